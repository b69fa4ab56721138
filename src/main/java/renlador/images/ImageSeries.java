/*
 * Groups the frames of one series in a Vector sorted by DicomFrame.compareTo, and orders whole
 * series by patient, study time, series number and instance number. addInstance finds the
 * insertion point by scanning backwards, then renumbers the frames from there with setIndex. It
 * also records each new DicomObject in a table keyed by SOP instance UID and instance number,
 * which drives the multi-frame flag. containsInstance relies on the sorted order to stop early.
 */
package renlador.images;

import renlador.DicomObject;
import renlador.value.DateValue;
import renlador.value.PersonNameValue;
import renlador.value.TimeValue;

import java.util.Hashtable;
import java.util.Vector;

public class ImageSeries implements Comparable
{
/**
 * Kept in ascending DicomFrame.compareTo order; containsInstance and addInstance both depend on
 * it.
 */
private Vector instances = new Vector();
private Hashtable studies = new Hashtable();

private boolean multiFrame = false;
private String seriesUid = "";
private String patientName =  "";
private String patientId = "";
private String seriesNumber = "";
private String studyDate = "";
private String studyTime = "";
private String protocolName = "";
private String instanceNumber = "";
private int seriesIndex = -1;


public ImageSeries(String _seriesUid)
{
	seriesUid = _seriesUid;
}

/**
 * Compares patients only when IDs differ, by formatted name and then ID, and compares study
 * date-time and series number only when series numbers differ. Remaining ties fall to the instance
 * number compared as an integer, so "9" sorts before "12". If this instance number does not parse
 * the result is -1; otherwise, if the other's does not parse, it is 1.
 */
public int compareTo(Object _obj)
{
	if (!(_obj instanceof ImageSeries)) return -1;
	ImageSeries ref = (ImageSeries) _obj;
	int res = 0;
	if (!patientId.equals(ref.patientId))
	{
		res = PersonNameValue.formatName(patientName).compareTo
			(PersonNameValue.formatName(ref.patientName));
		if (res != 0) return res;
		res = patientId.compareTo(ref.patientId);
		if (res != 0) return res;
	}
	if (!seriesNumber.equals(ref.seriesNumber))
	{
		// Normalized date and time are joined as date-time, so one string comparison orders by
		// date and then by time.
		res = (DateValue.formatDate(studyDate) + "-" + TimeValue.normalizeTime(this.studyTime)).compareTo
			(DateValue.formatDate(ref.getStudyDate()) + "-" + TimeValue.normalizeTime(ref.getStudyTime()));
		if (res != 0) return res;
		res = seriesNumber.compareTo(ref.seriesNumber);
		if (res != 0) return res;
	}
	int numA = 0;
	int numB = 0;
	try {numA = Integer.parseInt(instanceNumber.trim());}
	catch(Exception ex) {return -1;}
	try {numB = Integer.parseInt(ref.getInstanceNumber().trim());}
	catch(Exception ex) {return 1;}
	if (numA > numB) res = 1;
	else if (numA < numB) res = -1;
	else res = 0;
	return res;
}

/**
 * Scans from the end; once an element ranks below the frame, no equal-ranked element can come
 * earlier, so the search stops. Equal-ranked elements are tested with equals, because several
 * frames can share a rank.
 */
public synchronized boolean containsInstance(DicomFrame _frame)
{
	for(int i=this.size()-1; i >= 0; i--)
	{
		DicomFrame op = (DicomFrame) instances.elementAt(i);
		int res = op.compareTo(_frame);
		if (res < 0) return false;
		else if (res == 0)
		{
			// najde-li prvek s danym indexem (muze jich byt i vice!), projde i ty
			// s mensim indexem pro kontrolu, jestli aspon jeden z nich je
			// shodny s poslanym framem
			if (op.equals(_frame)) return true;
		}
	}
	return false;
}

public synchronized boolean hasStudy(DicomObject _dicomObject)
{
	String dueid = _dicomObject.getSopInstanceUid() +
		"." + _dicomObject.getInstanceNumber();
	if (studies.containsKey(dueid)) return true;
	else return false;
}

private void putStudy(DicomObject _dicomObject)
{
	String dueid = _dicomObject.getSopInstanceUid() +
		"." + _dicomObject.getInstanceNumber();
	studies.put(dueid, _dicomObject);
	return;
}

public synchronized boolean isMultiFrame()
{
	return this.multiFrame;
}

public int size()
{
	if (instances == null) return 0;
	else return instances.size();
}

public int getSeriesIndex()
{
	return this.seriesIndex;
}

public String getSeriesUid()
{
	return this.seriesUid;
}

public void setProtocolName(String _protocol)
{
	this.protocolName = _protocol;
}

public void setSeriesNumber(String _seriesNo)
{
	this.seriesNumber = _seriesNo;
}

public String getProtocolName()
{
	return this.protocolName;
}

public void setSeriesIndex(int _index)
{
	this.seriesIndex = _index;
}

/**
 * A frame that is already present is removed and inserted again, so its position follows its
 * current ranking.
 */
public synchronized void addInstance(DicomFrame _frame)
{
	if (this.containsInstance(_frame)) 
	{
		// instance uz je v serii - vyndame ji a vlozime znovu
		instances.remove(_frame);
	}
	DicomObject dob = _frame.getDicomObject();
	_frame.setSeries(this);
	int index = 0;
	int cnt = this.size();
	// The frame goes right after the last element that ranks below it, ahead of any equal-ranked
	// ones; if none ranks below, it goes to index 0. Example: with ranks [1,3,3,5], a new 3 is
	// inserted at index 1.
	for(int i=cnt-1; i >= 0; i--)
	{
		DicomFrame op = (DicomFrame) instances.elementAt(i);
		int res = op.compareTo(_frame);
		if (res < 0) 
		{
			// index vkladaneho prvku je vyssi, vkladej jej za prvek
			// s ordinalem i
			
			index = i+1;
			break;
		}
	}
	instances.insertElementAt(_frame, index);
	// nejdrive zvetsim pocet, pak nastavim indexy...
	cnt++;
	// Only elements from the insertion point onward have shifted, so only they are renumbered.
	for(int i=index; i < cnt; i++) 
	{
		DicomFrame op = (DicomFrame) instances.elementAt(i);
		op.setIndex(i);
	}
	// aktualizuji multiframe a studie
	if (!this.hasStudy(dob))
	{
		this.putStudy(dob);
		if (!multiFrame)
		{
			if (dob.getFrameCount() > 1) multiFrame = true;
		}
	}
	return;
}

/**
 * Returns the internal Vector itself, so changes made by callers act on the series directly.
 */
public Vector getInstances()
{
	return this.instances;
}

public DicomFrame getInstance(int _index)
{
	if ((_index < 0) || (_index >= instances.size())) return null;
	return (DicomFrame) instances.elementAt(_index);
}

/**
 * Collects distinct non-null DicomObjects in instance order, detecting duplicates with equals.
 */
public Vector getStudies()
{
	Vector res = new Vector();
	for(int i=0; i < instances.size(); i++)
	{
		DicomObject dob = ((DicomFrame) instances.elementAt(i)).getDicomObject();
		if ((dob != null) && !res.contains(dob)) res.addElement(dob);
	}
	return res;
}

public String getStudyDate()
{
	return studyDate;
}

public String getStudyTime()
{
	return this.studyTime;
}

public String getInstanceNumber()
{
	return this.instanceNumber;
}

public void setPatientName(String _name)
{
	this.patientName = _name;
}

public void setPatientId(String _id)
{
	this.patientId = _id;
}

public void setStudyDate(String _date)
{
	this.studyDate = _date;
}

public void setStudyTime(String _time)
{
	this.studyTime = _time;
}

public void setInstanceNumber(String _number)
{
	this.instanceNumber = _number;
}

}
