/*
 * Converts one key object selection document between a DicomObject and plain fields. A dataset
 * passed to the constructor is read only when parse is called. addImage and the setters fill a
 * document built in memory, and loadIdentifiers copies patient and study attributes from another
 * dataset. buildDataset writes every field, plus newly built meta information and timestamps, into
 * a new DicomObject. The document title modifier is kept in titleModifier rather than in
 * contentItems: parse extracts it, and buildDataset writes it back as one item while skipping any
 * stored copy.
 */
package renlador.report;

import renlador.AppPaths;
import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.presentation.ReferencedSeries;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.DateValue;
import renlador.value.IntegerStringValue;
import renlador.value.LongStringValue;
import renlador.value.OtherByteValue;
import renlador.value.PersonNameValue;
import renlador.value.SequenceValue;
import renlador.value.ShortStringValue;
import renlador.value.TimeValue;
import renlador.value.UidValue;
import renlador.value.UnsignedLongElement;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Holds a key object selection document: flat patient, study and series fields, the referenced
 * study/series/instance tree, and the content items. It can be filled from a dataset with
 * parse or loadIdentifiers, and written out with buildDataset.
 */
public class KeyObjectDocument
{
	/**
	 * Source read by parse; it stays null for the no-argument constructor, which makes parse
	 * return without changing anything.
	 */
	private DicomObject dataset = null;
	private String sopInstanceUid = "";
	/**
	 * Default SOP class UID, written to both (0002,0002) and (0008,0016). parse overwrites neither
	 * this, sopInstanceUid nor specificCharacterSet.
	 */
	private String sopClassUid = "1.2.840.10008.5.1.4.1.1.88.59";
	/**
	 * Only loadIdentifiers sets this, and only from a non-empty (0008,0005). buildDataset writes
	 * it and hands it to the person name and string values it creates.
	 */
	private String specificCharacterSet = "";

	// Patient related attributes
	protected String patientName = "";
	protected String patientId = "";
	protected String patientBirthDate = "";
	protected String patientSex = "";

	// Study related attributes
	protected String studyInstanceUid = "";
	protected String studyDate = "";
	protected String studyTime = "";
	protected String referringPhysician = "";
	protected String studyId = "";
	protected String accessionNumber = "";
	protected String studyDescription = "";

	// Series related attributes
	protected String modality = "KO";
	protected String seriesInstanceUid = "";
	/**
	 * parse stores 0 here when the series number string is not a parsable integer; buildDataset
	 * writes it back as a decimal string.
	 */
	protected int seriesNumber = 0;
	protected String seriesDescription = "";
	protected String manufacturer = "";

	// Document related attributes
	protected int instanceNumber = 1;
	/**
	 * contentDate and contentTime are filled only by parse and are what compareTo orders documents
	 * by. buildDataset does not write them; it stamps the current date and time into (0008,0023)
	 * and (0008,0033) instead.
	 */
	protected String contentDate = "";
	protected String contentTime = "";

	// Content sequence
	protected Vector referencedSeriesList = new Vector();
	protected String valueType = "CONTAINER";
	/**
	 * First item of (0040,A043) as loaded by parse. buildDataset writes it only when conceptCode
	 * has no case in createConceptCode.
	 */
	protected ConceptCode conceptNameCode = null;
	protected String completionFlag = "";
	/**
	 * ContentItem objects in insertion order. addImage appends one per call and parse one per
	 * (0040,A730) item, including the title modifier item, which buildDataset then skips.
	 */
	protected Vector contentItems = new Vector();

	// Document concept code
	protected int conceptCode = 113000; // Of Interest
	/**
	 * buildDataset emits a title modifier item only for a nonzero value; parse resets this to 0
	 * when the stored code value is missing or not an integer.
	 */
	protected int titleModifier = 0; // No modifier

	/**
	 * Creates an empty document to be filled through addImage, the setters and loadIdentifiers;
	 * parse does nothing on it because no dataset is held.
	 */
	public KeyObjectDocument()
	{
	}

	/**
	 * Only stores the dataset; no field is filled until parse is called.
	 */
	public KeyObjectDocument(DicomObject theDataset)
	{
		dataset = theDataset;
	}

	public void setSopInstanceUid(String aUid)
	{
		sopInstanceUid = aUid;
	}

	public void setSeriesInstanceUid(String aUid)
	{
		seriesInstanceUid = aUid;
	}

	public void setSeriesNumber(int aNumber)
	{
		seriesNumber = aNumber;
	}

	public void setSeriesDescription(String aDesc)
	{
		seriesDescription = aDesc;
	}

	public void setInstanceNumber(int aNumber)
	{
		instanceNumber = aNumber;
	}

	/**
	 * Any int is accepted. A value without a case in createConceptCode makes buildDataset fall
	 * back to conceptNameCode.
	 */
	public void setConceptCode(int aNumber)
	{
		conceptCode = aNumber;
	}

	/**
	 * Callers should pass 0 or one of 113014 to 113017, the only codes createTitleModifierItem
	 * builds an item for; buildDataset stores whatever that method returns.
	 */
	public void setTitleModifier(int aNumber)
	{
		titleModifier = aNumber;
	}

	public String getStudyDate()
	{
		return studyDate;
	}

	public String getStudyTime()
	{
		return studyTime;
	}

	public String getStudyDescription()
	{
		return studyDescription;
	}

	public String getAccessionNumber()
	{
		return accessionNumber;
	}

	public String getModality()
	{
		return modality;
	}

	public String getReferringPhysician()
	{
		return referringPhysician;
	}

	public String getPatientName()
	{
		return patientName;
	}

	public String getPatientId()
	{
		return patientId;
	}

	public String getPatientBirthDate()
	{
		return patientBirthDate;
	}

	public String getPatientSex()
	{
		return patientSex;
	}

	public String getStudyInstanceUid()
	{
		return studyInstanceUid;
	}

	public String getSeriesInstanceUid()
	{
		return seriesInstanceUid;
	}

	public String getStudyId()
	{
		return studyId;
	}

	public int getSeriesNumber()
	{
		return seriesNumber;
	}

	public String getSeriesDescription()
	{
		return seriesDescription;
	}

	public String getSopInstanceUid()
	{
		return sopInstanceUid;
	}

	public String getSopClassUid()
	{
		return sopClassUid;
	}

	public int getInstanceNumber()
	{
		return instanceNumber;
	}

	public int getConceptCode()
	{
		return conceptCode;
	}

	public int getTitleModifier()
	{
		return titleModifier;
	}

	/**
	 * Appends a content item for the frame and records the frame's study, series and SOP instance
	 * UIDs in a three-level tree, reusing existing nodes matched by UID at each level. Adding the
	 * same frame twice therefore yields two content items but still one ReferencedInstance.
	 * referencedSeriesList holds ReferencedStudy objects despite its name.
	 */
	public void addImage(DicomFrame aFrame)
	{
		ContentItem item = ContentItem.fromImageFrame(aFrame);
		contentItems.addElement(item);
		
		ReferencedStudy rStudy = null;
		ReferencedSeries rSeries = null;
		ReferencedInstance rImage = null;
		int x;
		// Find or create the reference administration for the frame.
		// Try to find a ReferencedStudy entry for the item.
		for (x = 0; x < referencedSeriesList.size(); x++)
		{
			ReferencedStudy rs = (ReferencedStudy) referencedSeriesList.elementAt(x);
			// Matching uses the study UID of the frame's source dataset and String.equals, so the
			// UIDs must agree character for character, padding included.
			if (rs.getStudyInstanceUid().equals(aFrame.getDicomObject().getStudyUid()))
			{
				rStudy = rs;
				break;
			}
		}
		// If none was found, create a new ReferencedStudy object.
		if (rStudy == null)
		{
			rStudy = new ReferencedStudy();
			rStudy.setStudyInstanceUid(aFrame.getDicomObject().getStudyUid());
			referencedSeriesList.addElement(rStudy);
		}
		// The study node exists at this point, whether found or created, so its series references
		// are searched next.
		for (x = 0; x < rStudy.getReferences().size(); x++)
		{
			ReferencedSeries rs = (ReferencedSeries) rStudy.getReferences().elementAt(x);
			if (rs.getSeriesInstanceUid().equals(aFrame.getDicomObject().getSeriesUid()))
			{
				rSeries = rs;
				break;
			}
		}
		// If none was found, create a new ReferencedSeries object.
		if (rSeries == null)
		{
			// Built without a source item; setSeriesInstanceUid supplies the UID that later
			// addImage calls match on.
			rSeries = new ReferencedSeries(null);
			rSeries.setReferencesImages(false);
			rSeries.setSeriesInstanceUid(aFrame.getDicomObject().getSeriesUid());
			rStudy.addOrFind(rSeries);
		}
		// Try to find a ReferencedImage entry for this particular image
		for (x = 0; x < rSeries.getReferencedSeries().size(); x++)
		{
			ReferencedInstance ri = (ReferencedInstance) rSeries.getReferencedSeries().elementAt(x);
			if (ri.getReferencedSopInstanceUid().equals(aFrame.getDicomObject().getSopInstanceUid()))
			{
				rImage = ri;
				break;
			}
		}
		// If none was found, create a new ReferencedImage object.
		if (rImage == null)
		{
			// The new reference carries the SOP class and instance UIDs of the frame's dataset;
			// later frames from the same dataset find this entry instead of adding another.
			ReferencedInstance ri = new ReferencedInstance();
			ri.setReferencedSopClassUid(aFrame.getDicomObject().getSopClassUid());
			ri.setReferencedSopInstanceUid(aFrame.getDicomObject().getSopInstanceUid());
			rSeries.addReferencedSeries(ri);
		}
	}

	/**
	 * Only IMAGE items (value type compared ignoring case) whose referenced SOP instance UID
	 * equals the frame's are considered. The item is then asked about the frame number plus one;
	 * for example, a frame whose getFrameNumber is 0 is tested with 1. Returns true at the first
	 * match and false when no item matches or contentItems is empty.
	 */
	public boolean containsImage(DicomFrame df)
	{
		String uid = df.getDicomObject().getSopInstanceUid();
		for (int x = 0; x < contentItems.size(); x++)
		{
			ContentItem ci = (ContentItem)contentItems.elementAt(x);
			if (ci.getValueType().equalsIgnoreCase("IMAGE") && ci.getReferencedSopInstanceUid().equals(uid))
			{
				if (ci.appliesToFrame(df.getFrameNumber() + 1))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fills the fields from the constructor's dataset. Patient, study, series and content
	 * attributes are replaced, while referencedSeriesList and contentItems are appended to, so a
	 * second call duplicates those entries. An element fetched with getElement that is absent
	 * leaves its field unchanged.
	 */
	public void parse()
	{
		if (dataset == null)
		{
			return;
		}
		ReferencedStudy rs;
		SequenceItem item = null;
		DicomElement element;
		SequenceValue sv;
		patientName = dataset.getPatientName();
		patientId = dataset.getPatientId();
		patientBirthDate = dataset.getPatientBirthDate();
		patientSex = dataset.getPatientSex();
		studyInstanceUid = dataset.getStudyUid();
		studyDate = dataset.getStudyDate();
		studyTime = dataset.getStudyTime();
		referringPhysician = dataset.getReferringPhysician();
		studyId = dataset.getStudyId();
		// Accession number is read from (0008,0050), as in loadIdentifiers.
		element = dataset.getElement("0008,0050");
		if (element != null)
		{
			accessionNumber = element.getValue();
		}
		studyDescription = dataset.getStudyDescription();
		modality = dataset.getModality();
		seriesInstanceUid = dataset.getSeriesUid();
		// Series and instance numbers arrive as strings. Any parse failure, including a null
		// string, gives 0, so an unparsable instance number replaces the default 1 with 0.
		String stemp = dataset.getSeriesNumber();
		try
		{
			seriesNumber = Integer.parseInt(stemp);
		}
		catch (Exception e)
		{
			seriesNumber = 0;
		}
		seriesDescription = dataset.getSeriesDescription();
		manufacturer = dataset.getManufacturer();
		stemp = dataset.getInstanceNumber();
		try
		{
			instanceNumber = Integer.parseInt(stemp);
		}
		catch (Exception e)
		{
			instanceNumber = 0;
		}
		// Content date and time are read only here. A document built with the no-argument
		// constructor keeps both empty, which sorts it before any parsed document in compareTo.
		element = dataset.getElement("0008,0023");
		if (element != null)
		{
			contentDate = element.getValue();
		}
		element = dataset.getElement("0008,0033");
		if (element != null)
		{
			contentTime = element.getValue();
		}
		
		// The element at (0040,A375) is cast to SequenceValue. Each of its items becomes one
		// ReferencedStudy, filled by ReferencedStudy.load.
		sv = (SequenceValue) dataset.getElement("0040,A375");
		if (sv != null)
		{
			Vector v = sv.getItems();
			for (int x = 0; x < v.size(); x++)
			{
				item = (SequenceItem) v.elementAt(x);
				rs = new ReferencedStudy();
				rs.load(item);
				referencedSeriesList.addElement(rs);
			}
		}

		// valueType defaults to CONTAINER and is written back unchanged to (0040,A040).
		element = dataset.getElement("0040,A040");
		if (element != null)
		{
			valueType = element.getValue();
		}

		// Only the first item of (0040,A043) is used. A non-numeric code value sets conceptCode to
		// 0; createConceptCode(0) returns null, so buildDataset then writes conceptNameCode back
		// as loaded.
		sv = (SequenceValue) dataset.getElement("0040,A043");
		if (sv != null)
		{
			Vector v = sv.getItems();
			if (v.size() > 0)
			{
				item = (SequenceItem) v.elementAt(0);
				conceptNameCode = new ConceptCode();
				conceptNameCode.load(item);
				try
				{
					conceptCode = Integer.parseInt(conceptNameCode.getCodeValue());
				}
				catch (Exception e)
				{
					conceptCode = 0;
				}
			}
		}

		element = dataset.getElement("0040,A032");
		if (element != null)
		{
			completionFlag = element.getValue();
		}

		// Every content item is kept, including the one whose concept name code value is 113011.
		// That item's concept code also becomes titleModifier: a code value of 113015 gives
		// 113015, while a missing or non-numeric one gives 0.
		sv = (SequenceValue) dataset.getElement("0040,A730");
		if (sv != null)
		{
			Vector v = sv.getItems();
			for (int x = 0; x < v.size(); x++)
			{
				item = (SequenceItem) v.elementAt(x);
				ContentItem ci = new ContentItem();
				ci.load(item);
				if (ci.getConceptName() != null)
				{
					if (ci.getConceptName().getCodeValue().equals("113011"))
					{
						// The document title modifier is handled via an individual variable.
						try
						{
							titleModifier = Integer.parseInt(ci.getConceptCode().getCodeValue());
						}
						catch (Exception e)
						{
							titleModifier = 0;
						}
					}
				}
				contentItems.addElement(ci);
			}
		}
	}

	/**
	 * Creates a new DicomObject with byte order bo and writes, in this order: the file meta group,
	 * patient, study and series attributes, the reference tree, the document concept name, fixed
	 * continuity and template elements, and the content sequence. No field of this object is
	 * assigned, and each call stamps the current local time.
	 */
	public DicomObject buildDataset(int bo)
	{
		ShortStringValue shsv;
		LongStringValue lsv;
		SequenceItem item;
		DateValue dv;
		TimeValue tv;
		SequenceValue sv;
		CodeStringElement cse;

		// Allocate a new dataset object and set the attributes that determine
		// how to interpret the elements that follow.
		DicomObject d = new DicomObject();
		d.setByteOrder(bo);

		//
		// Begin writing file meta information
		//
		long groupLength = 0L;
		// (0002,0000) is added first but gets its value only after the other group 0002 elements
		// are encoded, because that value is the sum of their encoded lengths, excluding its own.
		// A new meta element must add its length to groupLength before setValues is called.
		UnsignedLongElement ule = new UnsignedLongElement();
		ule.setTag("0002,0000");
		// Every meta element uses byte order code 1 regardless of bo; only the elements from
		// (0008,0005) onward follow bo.
		ule.setByteOrder(1);
		d.addElement(ule);

		int s = 2;
		byte[] abyte0 = new byte[s];
		abyte0[0] = 0;
		abyte0[1] = 1;
		OtherByteValue obv = new OtherByteValue();
		obv.setTag("0002,0001");
		obv.setBytes(abyte0, false);
		obv.setByteOrder(1);
		d.addElement(obv);
		groupLength += obv.getEncodedLength();

		UidValue uv = new UidValue();
		uv.setTag("0002,0002");
		uv.setValue(sopClassUid);
		uv.setByteOrder(1);
		d.addElement(uv);
		groupLength = groupLength + uv.getEncodedLength();

		uv = new UidValue();
		uv.setTag("0002,0003");
		uv.setValue(sopInstanceUid);
		uv.setByteOrder(1);
		d.addElement(uv);
		groupLength = groupLength + uv.getEncodedLength();

		uv = new UidValue();
		uv.setTag("0002,0010");
		// The transfer syntax UID is derived from the same bo code used for the rest of the
		// dataset, so the header names the encoding of the body.
		uv.setValue(TransferSyntax.codeToUid(bo));
		uv.setByteOrder(1);
		d.addElement(uv);
		groupLength = groupLength + uv.getEncodedLength();

		uv = new UidValue();
		uv.setTag("0002,0012");
		// Implementation class UID and version name come from AppPaths, so every document this
		// program writes carries the same pair.
		uv.setValue(AppPaths.getImplementationClassUid());
		uv.setByteOrder(1);
		d.addElement(uv);
		groupLength = groupLength + uv.getEncodedLength();

		shsv = new ShortStringValue();
		shsv.setTag("0002,0013");
		shsv.setValue(AppPaths.getImplementationVersionName());
		shsv.setByteOrder(1);
		d.addElement(shsv);
		groupLength = groupLength + shsv.getEncodedLength();

		// Set file meta group length (0002,0000)
		long alength[] =
		{
			groupLength
		};
		ule.setValues(alength);

		//
		// End of file meta information
		//

		CodeStringElement specificCharacterSetElement = new CodeStringElement();
		specificCharacterSetElement.setTag("0008,0005");
		specificCharacterSetElement.setValue(specificCharacterSet);
		specificCharacterSetElement.setByteOrder(bo);
		d.addElement(specificCharacterSetElement);

		// A single Calendar reading supplies both the instance creation and content date/time, so
		// all four elements carry the same moment. Calendar.MONTH counts from 0, hence the +1:
		// January (0) becomes "01". The results are YYYYMMDD and HHMMSS, with each part
		// zero-padded.
		Calendar calRightNow = GregorianCalendar.getInstance();
		String strNow;
		strNow = "" + NumberFormatter.toPaddedDecimal(calRightNow.get(Calendar.YEAR), 4);
		strNow += NumberFormatter.toPaddedDecimal(calRightNow.get(Calendar.MONTH) + 1, 2);
		strNow += NumberFormatter.toPaddedDecimal(calRightNow.get(Calendar.DAY_OF_MONTH), 2);
		String strDate = strNow;
		strNow = "" + NumberFormatter.toPaddedDecimal(calRightNow.get(Calendar.HOUR_OF_DAY), 2);
		strNow += NumberFormatter.toPaddedDecimal(calRightNow.get(Calendar.MINUTE), 2);
		strNow += NumberFormatter.toPaddedDecimal(calRightNow.get(Calendar.SECOND), 2);
		String strTime = strNow;

		dv = new DateValue();
		dv.setTag("0008,0012");
		dv.setAndValidate(strDate);
		dv.setByteOrder(bo);
		d.addElement(dv);

		tv = new TimeValue();
		tv.setTag("0008,0013");
		tv.setValue(strTime);
		tv.setByteOrder(bo);
		d.addElement(tv);

		uv = new UidValue();
		uv.setTag("0008,0016");
		uv.setValue(sopClassUid);
		uv.setByteOrder(bo);
		d.addElement(uv);

		uv = new UidValue();
		uv.setTag("0008,0018");
		uv.setValue(sopInstanceUid);
		uv.setByteOrder(bo);
		d.addElement(uv);

		PersonNameValue pnv = new PersonNameValue();
		pnv.setTag("0010,0010");
		pnv.setCharacterSet(specificCharacterSet);
		pnv.parseValue(patientName);
		pnv.setByteOrder(bo);
		d.addElement(pnv);

		lsv = new LongStringValue();
		lsv.setTag("0010,0020");
		lsv.setCharacterSet(specificCharacterSet);
		lsv.setAndValidate(patientId);
		lsv.setByteOrder(bo);
		d.addElement(lsv);

		dv = new DateValue();
		dv.setTag("0010,0030");
		dv.setAndValidate(patientBirthDate);
		dv.setByteOrder(bo);
		d.addElement(dv);

		cse = new CodeStringElement();
		cse.setTag("0010,0040");
		cse.setValue(patientSex);
		cse.setByteOrder(bo);
		d.addElement(cse);

		uv = new UidValue();
		uv.setTag("0020,000D");
		uv.setValue(studyInstanceUid);
		uv.setByteOrder(bo);
		d.addElement(uv);

		shsv = new ShortStringValue();
		shsv.setTag("0020,0010");
		shsv.setCharacterSet(specificCharacterSet);
		shsv.setValue(studyId);
		shsv.setByteOrder(bo);
		d.addElement(shsv);

		dv = new DateValue();
		dv.setTag("0008,0020");
		dv.setAndValidate(studyDate);
		dv.setByteOrder(bo);
		d.addElement(dv);

		tv = new TimeValue();
		tv.setTag("0008,0030");
		tv.setValue(studyTime);
		tv.setByteOrder(bo);
		d.addElement(tv);

		shsv = new ShortStringValue();
		shsv.setTag("0008,0050");
		shsv.setCharacterSet(specificCharacterSet);
		shsv.setByteOrder(bo);
		shsv.setValue(accessionNumber);
		d.addElement(shsv);

		pnv = new PersonNameValue();
		pnv.setTag("0008,0090");
		pnv.setCharacterSet(specificCharacterSet);
		pnv.parseValue(referringPhysician);
		pnv.setByteOrder(bo);
		d.addElement(pnv);

		lsv = new LongStringValue();
		lsv.setTag("0008,1030");
		lsv.setCharacterSet(specificCharacterSet);
		lsv.setAndValidate(studyDescription);
		lsv.setByteOrder(bo);
		d.addElement(lsv);

		cse = new CodeStringElement();
		cse.setTag("0008,0060");
		cse.setByteOrder(bo);
		cse.setValue(modality);
		d.addElement(cse);

		lsv = new LongStringValue();
		lsv.setTag("0008,103E");
		lsv.setCharacterSet(specificCharacterSet);
		lsv.setAndValidate(seriesDescription);
		lsv.setByteOrder(bo);
		d.addElement(lsv);

		uv = new UidValue();
		uv.setTag("0020,000E");
		uv.setValue(seriesInstanceUid);
		uv.setByteOrder(bo);
		d.addElement(uv);

		IntegerStringValue isv = new IntegerStringValue();
		isv.setTag("0020,0011");
		isv.parseValue("" + seriesNumber);
		isv.setByteOrder(bo);
		d.addElement(isv);

		// (0008,1111) is written as an empty sequence; no item is added to it here.
		sv = new SequenceValue();
		sv.setTag("0008,1111");
		sv.setByteOrder(bo);
		d.addElement(sv);

		lsv = new LongStringValue();
		lsv.setTag("0008,0070");
		lsv.setCharacterSet(specificCharacterSet);
		lsv.setAndValidate(manufacturer);
		lsv.setByteOrder(bo);
		d.addElement(lsv);

		isv = new IntegerStringValue();
		isv.setTag("0020,0013");
		isv.parseValue("" + instanceNumber);
		isv.setByteOrder(bo);
		d.addElement(isv);

		// Uses the current clock rather than contentDate and contentTime. A parsed document
		// written out again therefore carries a new content timestamp, which compareTo sees once
		// the result is parsed.
		dv = new DateValue();
		dv.setTag("0008,0023");
		dv.setAndValidate(strDate);
		dv.setByteOrder(bo);
		d.addElement(dv);

		tv = new TimeValue();
		tv.setTag("0008,0033");
		tv.setValue(strTime);
		tv.setByteOrder(bo);
		d.addElement(tv);

		sv = new SequenceValue();
		sv.setTag("0040,A375");
		sv.setByteOrder(bo);
		d.addElement(sv);

		// Store all referenced studies, series and images.
		for (int x = 0; x < referencedSeriesList.size(); x++)
		{
			ReferencedStudy rs = (ReferencedStudy) referencedSeriesList.elementAt(x);
			// Null entries are skipped; each study is saved into its own item of (0040,A375).
			if (rs != null)
			{
				item = new SequenceItem(d);
				rs.save(item, bo, d);
				sv.addItem(item);
			}
		}

		cse = new CodeStringElement();
		cse.setTag("0040,A040");
		cse.setValue(valueType);
		cse.setByteOrder(bo);
		d.addElement(cse);

		sv = new SequenceValue();
		sv.setTag("0040,A043");
		sv.setByteOrder(bo);
		d.addElement(sv);

		// The concept name sequence always gets exactly one item, filled by the ConceptCode save
		// below.
		item = new SequenceItem(d);
		item.setByteOrder(bo);
		sv.addItem(item);

		// Unmapped codes make createConceptCode return null; the concept name code loaded by parse
		// is written instead, and without one this save call throws NullPointerException.
		ConceptCode cc = createConceptCode(conceptCode);
		if (cc == null)
		{
			cc = conceptNameCode;
		}
		cc.save(item, bo);

		// Continuity of content is always written as SEPARATE, whatever was parsed.
		cse = new CodeStringElement();
		cse.setTag("0040,A050");
		cse.setValue("SEPARATE");
		cse.setByteOrder(bo);
		d.addElement(cse);

		// Add Template Identification
		sv = new SequenceValue();
		sv.setTag("0040,A504");
		sv.setByteOrder(bo);
		d.addElement(sv);

		// One template item holds mapping resource DCMR and template identifier 2010 as child
		// elements.
		item = new SequenceItem(d);
		sv.addItem(item);

		cse = new CodeStringElement();
		cse.setTag("0008,0105");
		cse.setValue("DCMR");
		cse.setByteOrder(bo);
		item.addChild(cse);

		cse = new CodeStringElement();
		cse.setTag("0040,DB00");
		cse.setValue("2010");
		cse.setByteOrder(bo);
		item.addChild(cse);

		sv = new SequenceValue();
		sv.setTag("0040,A730");
		sv.setByteOrder(bo);
		d.addElement(sv);

		// The modifier item goes first in (0040,A730), ahead of every stored content item.
		if (titleModifier != 0)
		{
			ContentItem ci = createTitleModifierItem(titleModifier);
			SequenceItem newItem = new SequenceItem(d);
			ci.store(newItem, bo, d);
			sv.addItem(newItem);
		}

		// Save all items in the list to the content item sequence.
		for (int x = 0; x < contentItems.size(); x++)
		{
			ContentItem ci = (ContentItem)contentItems.elementAt(x);
			// Items with concept name code value 113011 are dropped because the modifier was
			// already written from titleModifier above. Without this, a parsed document would
			// carry the modifier twice, or keep a stale one after setTitleModifier.
			if (ci.getConceptName() != null)
			{
				if (ci.getConceptName().getCodeValue().equals("113011"))
				{
					// The document title modifier is handled as a single item.
					continue;
				}
			}
			SequenceItem newItem = new SequenceItem(d);
			ci.store(newItem, bo, d);
			sv.addItem(newItem);
		}

		return d;
	}

	/**
	 * Copies character set, study, referring physician, manufacturer and patient attributes from
	 * the argument, not from the dataset held by this object. An element is taken only when it
	 * exists and has non-zero length; for example, an empty (0010,0030) leaves patientBirthDate as
	 * it was. seriesInstanceUid, the SOP UIDs and the content lists are not touched.
	 */
	public void loadIdentifiers(DicomObject dataset)
	{
		DicomElement element;

		element = dataset.getElement("0008,0005");
		if (element != null && element.getLength() != 0L)
		{
			specificCharacterSet = element.getValue();
		}
		element = dataset.getElement("0008,0020");
		if (element != null && element.getLength() != 0L)
		{
			studyDate = element.getValue();
		}
		element = dataset.getElement("0008,0030");
		if (element != null && element.getLength() != 0L)
		{
			studyTime = element.getValue();
		}
		element = dataset.getElement("0008,0050");
		if (element != null && element.getLength() != 0L)
		{
			accessionNumber = element.getValue();
		}
		element = dataset.getElement("0008,1030");
		if (element != null && element.getLength() != 0L)
		{
			studyDescription = element.getValue();
		}
		element = dataset.getElement("0008,0070");
		if (element != null && element.getLength() != 0L)
		{
			manufacturer = element.getValue();
		}
		element = dataset.getElement("0008,0090");
		if (element != null && element.getLength() != 0L)
		{
			referringPhysician = element.getValue();
		}

		element = dataset.getElement("0010,0010");
		if (element != null && element.getLength() != 0L)
		{
			patientName = element.getValue();
		}
		element = dataset.getElement("0010,0020");
		if (element != null && element.getLength() != 0L)
		{
			patientId = element.getValue();
		}
		element = dataset.getElement("0010,0030");
		if (element != null && element.getLength() != 0L)
		{
			patientBirthDate = element.getValue();
		}
		element = dataset.getElement("0010,0040");
		if (element != null && element.getLength() != 0L)
		{
			patientSex = element.getValue();
		}

		element = dataset.getElement("0020,000D");
		if (element != null && element.getLength() != 0L)
		{
			studyInstanceUid = element.getValue();
		}
		element = dataset.getElement("0020,0010");
		if (element != null && element.getLength() != 0L)
		{
			studyId = element.getValue();
		}
	}

	/**
	 * Maps a numeric document title code to a DCM ConceptCode whose code value is the same number
	 * as text, together with its meaning. Any other code, including 0 and 113011, returns null,
	 * and buildDataset answers that by using conceptNameCode.
	 */
	public static ConceptCode createConceptCode(int aCode)
	{
		ConceptCode retVal = new ConceptCode();
		switch (aCode)
		{
			case 113000 : // Of Interest
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113000");
				retVal.setCodeMeaning("Of Interest");
				break;
			case 113001 : // Rejected for Quality Reasons
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113001");
				retVal.setCodeMeaning("Rejected for Quality Reasons");
				break;
			case 113002 : // For Referring Provider
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113002");
				retVal.setCodeMeaning("For Referring Provider");
				break;
			case 113003 : // For Surgery
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113003");
				retVal.setCodeMeaning("For Surgery");
				break;
			case 113004 : // For Teaching
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113004");
				retVal.setCodeMeaning("For Teaching");
				break;
			case 113005 : // For Conference
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113005");
				retVal.setCodeMeaning("For Conference");
				break;
			case 113006 : // For Therapy
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113006");
				retVal.setCodeMeaning("For Therapy");
				break;
			case 113007 : // For Patient
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113007");
				retVal.setCodeMeaning("For Patient");
				break;
			case 113008 : // For Peer Review
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113008");
				retVal.setCodeMeaning("For Peer Review");
				break;
			case 113009 : // For Research
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113009");
				retVal.setCodeMeaning("For Research");
				break;
			case 113010 : // Quality Issue
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113010");
				retVal.setCodeMeaning("Quality Issue");
				break;
			case 113013 : // Best in Set
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113013");
				retVal.setCodeMeaning("Best In Set");
				break;
			case 113018 : // For Printing
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113018");
				retVal.setCodeMeaning("For Printing");
				break;
			case 113020 : // For Report Attachment
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113020");
				retVal.setCodeMeaning("For Report Attachment");
				break;
			case 113030 : // Manifest
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113030");
				retVal.setCodeMeaning("Manifest");
				break;
			case 113031 : // Signed Manifest
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113031");
				retVal.setCodeMeaning("Signed Manifest");
				break;
			case 113032 : // Complete Study Content
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113032");
				retVal.setCodeMeaning("Complete Study Content");
				break;
			case 113033 : // Signed Complete Study Content
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113033");
				retVal.setCodeMeaning("Signed Complete Study Content");
				break;
			case 113034 : // Complete Acquisition Content
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113034");
				retVal.setCodeMeaning("Complete Acquisition Content");
				break;
			case 113035 : // Signed Complete Acquisition Content
				retVal.setCodingSchemeDesignator("DCM");
				retVal.setCodeValue("113035");
				retVal.setCodeMeaning("Signed Complete Acquisition Content");
				break;
			default :
				retVal = null;
				break;
		}
		return retVal;
	}

	/**
	 * Builds a CODE content item with relationship HAS CONCEPT MOD, whose concept name is DCM
	 * 113011 and whose concept code value is aCode as text. Only 113014 to 113017 get a meaning;
	 * for any other code the partly built item is discarded and null is returned.
	 */
	public static ContentItem createTitleModifierItem(int aCode)
	{
		ContentItem retVal = new ContentItem();
		retVal.setValueType("CODE");
		retVal.setRelationshipType("HAS CONCEPT MOD");
		retVal.setConceptName(new ConceptCode());
		retVal.conceptName.setCodingSchemeDesignator("DCM");
		retVal.conceptName.setCodeValue("113011");
		retVal.conceptName.setCodeMeaning("Document Title Modifier");
		retVal.setConceptCode(new ConceptCode());
		retVal.conceptCode.setCodingSchemeDesignator("DCM");
		retVal.conceptCode.setCodeValue("" + aCode);
		switch (aCode)
		{
			case 113014 : // Study
				retVal.conceptCode.setCodeMeaning("Study");
				break;
			case 113015 : // Series
				retVal.conceptCode.setCodeMeaning("Series");
				break;
			case 113016 : // Performed Procedure Step
				retVal.conceptCode.setCodeMeaning("Performed Procedure Step");
				break;
			case 113017 : // Stage-View
				retVal.conceptCode.setCodeMeaning("Stage-View");
				break;
			default :
				retVal = null;
				break;
		}
		return retVal;
	}

	/**
	 * Orders documents by contentDate, then contentTime, using String.compareTo. For equal-length
	 * digit strings, text order matches numeric order, e.g. "093000" sorts before "101500". An
	 * empty value sorts before any non-empty one, and the result is a raw difference rather than
	 * only -1, 0 or 1. A non-KeyObjectDocument argument throws ClassCastException.
	 * KeyObjectCollection.findLatestDocument replaces its pick only on a positive result, so on a
	 * tie the first-added document wins.
	 */
	public int compareTo(Object obj)
	{
		KeyObjectDocument ko = (KeyObjectDocument)obj;
		int retVal = 0;
		retVal = contentDate.compareTo(ko.contentDate);
		if (retVal == 0)
		{
			retVal = contentTime.compareTo(ko.contentTime);
		}
		return retVal;
	}
}
