/*
 * Holds one item of windowing data: the referenced images it applies to, window center, width and
 * explanation, and an optional lookup table with its descriptor and explanation. load reads these
 * from a sequence item, turning the LUT descriptor and data into plain ints whatever their stored
 * VR, and save writes them back. lutData decides the output form: when it is non-null save writes
 * a single-item LUT sequence, otherwise it writes the three window elements. mergeAnnotation keeps
 * the referenced image list free of duplicate UID pairs by folding frames into an existing entry.
 */
package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.DecimalStringValue;
import renlador.value.LongStringValue;
import renlador.value.OtherWordElement;
import renlador.value.SequenceValue;
import renlador.value.SignedShortElement;
import renlador.value.UnsignedShortElement;

import java.util.Vector;

public class VoiLutItem {

    /**
     * Used to build each ReferencedImage and, in save, for the LUT explanation's character set.
     */
    private PresentationState owner = null;

    /* Referenced images */
    private Vector annotations = new Vector();

    /* Windowing fields */
    private double windowCenter = 0.0;
    private double windowWidth = 0.0;
    private String windowExplanation = "";

    /* LUT Data */
    private int lutEntryCount = 0;
    private int lutFirstValue = 0;
    private int lutBitsPerEntry = 8;
    /**
     * Null means no LUT; save relies on this to choose between writing the LUT or the window
     * values.
     */
    private int lutData[] = null;
    private String lutExplanation = "";

    public VoiLutItem(PresentationState owner) {
        this.owner = owner;
    }

    /**
     * Missing or empty elements leave the current field values in place. Referenced images are
     * appended, not replaced, so loading twice adds duplicates that mergeAnnotation does not
     * remove.
     */
    public void load(SequenceItem item) {
	ReferencedImage tempImage;
	SignedShortElement tempSsElement;
	UnsignedShortElement tempUsElement;
	SequenceValue tempSeqValue;
	SequenceItem tempItem;
	Vector tempVec;
	LongStringValue tempLsValue;
	OtherWordElement tempOwElement;
	DicomElement tempElement;
	DecimalStringValue tempDsValue;
	short sTemp[];


	/* Referenced image sequence */
	tempSeqValue = (SequenceValue) item.findChild("0008,1140");
	if (tempSeqValue != null) {
	    tempVec = tempSeqValue.getItems();
	    // Null items are skipped; each other item becomes a ReferencedImage loaded from it and
	    // appended in sequence order.
	    for (int i = 0; i < tempVec.size(); i++) {
		tempItem = (SequenceItem) tempVec.elementAt(i);
		if (tempItem != null) {
		    tempImage = new ReferencedImage(owner);
		    tempImage.load(tempItem);
		    annotations.addElement(tempImage);
		}
	    }
	}

	/* VOI LUT sequence, first item only */
	tempSeqValue = (SequenceValue) item.findChild("0028,3010");
	// Only item 0 is read; any further LUT items in the sequence are ignored.
	if (tempSeqValue != null && tempSeqValue.getItems().size() > 0) {
	    tempItem = tempSeqValue.getItem(0);

	    /* LUT Descriptor */
	    tempElement = tempItem.findChild("0028,3002");
	    // The descriptor is read only when getLength() is 6; otherwise count, first value and bits
	    // per entry keep their defaults of 0, 0 and 8, or earlier values.
	    if (tempElement != null && tempElement.getLength() == 6) {
		if (tempElement.getVr().equalsIgnoreCase("SS")) {
		    tempSsElement = (SignedShortElement) tempElement;
		    // Signed shorts are masked to their unsigned value for count and bit depth, so a
		    // stored -1 becomes 65535, while the first value stays signed, so -100 stays -100.
		    lutEntryCount = (int) (tempSsElement.getValues())[0] & 0xFFFF;
		    lutFirstValue = (int) (tempSsElement.getValues())[1];
		    lutBitsPerEntry = 
			(int) (tempSsElement.getValues())[2] & 0xFFFF;
		} else {
		    // Any VR other than SS is treated as unsigned short by this cast.
		    tempUsElement = (UnsignedShortElement) tempElement;
		    lutEntryCount = (tempUsElement.getValues())[0];
		    lutFirstValue = (tempUsElement.getValues())[1];
		    lutBitsPerEntry = (tempUsElement.getValues())[2];
		}
		// A stored count of 0 stands for 65536 entries; save turns 65536 back into 0, so a 0
		// loaded and saved comes out as 0 again.
		if (lutEntryCount == 0) {
		    lutEntryCount = 65536;
		}
	    }

	    /* LUT Explanation */
	    tempLsValue = (LongStringValue) tempItem.findChild("0028,3003");
	    if (tempLsValue != null && tempLsValue.getLength() != 0) {
		lutExplanation = tempLsValue.getValue();
	    }

	    /* LUT Data */
	    tempElement = (DicomElement) tempItem.findChild("0028,3006");
	    // The VR picks the conversion to int; a VR other than US, SS or OW leaves lutData
	    // unchanged.
	    if (tempElement != null && tempElement.getLength() != 0) {
		if (tempElement.getVr().equalsIgnoreCase("US")) {
		    tempUsElement = (UnsignedShortElement) tempElement;
		    lutData = tempUsElement.getValues();
		} else if (tempElement.getVr().equalsIgnoreCase("SS")) {
		    tempSsElement = (SignedShortElement) tempElement;
		    sTemp = tempSsElement.getValues();
		    // Signed values widen with their sign, so -5 stays -5 rather than becoming 65531.
		    lutData = new int[sTemp.length];
		    for (int i = 0; i < sTemp.length; i++) {
			lutData[i] = (int) sTemp[i];
		    }
		} else if (tempElement.getVr().equalsIgnoreCase("OW")) {
		    tempOwElement = (OtherWordElement) tempElement;
		    lutData = tempOwElement.getWords();
		}
	    }
	}

	/* Search for window center */
	tempDsValue = (DecimalStringValue) item.findChild("0028,1050");
	if (tempDsValue != null && tempDsValue.getLength() != 0) {
	    // Only the first value is used. Text that Double.parseDouble cannot read throws
	    // NumberFormatException out of load, after the fields above have already been set.
	    windowCenter = Double.parseDouble(tempDsValue.getValueAt(0));
	}

	/* Search for window width */
	tempDsValue = (DecimalStringValue) item.findChild("0028,1051");
	if (tempDsValue != null && tempDsValue.getLength() != 0) {
	    windowWidth = Double.parseDouble(tempDsValue.getValueAt(0));
	}

	/* Search for window explanation */
	tempLsValue = (LongStringValue) item.findChild("0028,1055");
	if (tempLsValue != null && tempLsValue.getLength() != 0) {
	    windowExplanation = tempLsValue.getValue();
	}
    }

    /**
     * The referenced image sequence comes first, followed by either the LUT sequence or the window
     * elements, never both.
     */
    public void save(SequenceItem item, int depth, DicomObject dob) {
	ReferencedImage tempImage;
	SequenceItem tempItem;
	SequenceValue item3010;
	SequenceValue tempSeqValue;
	LongStringValue tempLoValue;
	UnsignedShortElement tempUsElement;
	UnsignedShortElement item3002;
	DecimalStringValue tempDsValue;
	int values[] = null;

	/* Referenced image sequence */
	tempSeqValue = new SequenceValue();
	tempSeqValue.setTag("0008,1140");
	tempSeqValue.setByteOrder(depth);
	// The sequence is added even when there are no annotations, so it is written empty in that
	// case.
	item.addChild(tempSeqValue);

	/* Referenced images */
        for (int i = 0; i < annotations.size(); i++) {
            tempImage = (ReferencedImage) annotations.elementAt(i);
	    if (tempImage != null) {
		tempItem = new SequenceItem(dob);
		tempImage.save(tempItem, depth, dob);
		tempSeqValue.addItem(tempItem);
	    }
        }

	/* A LUT, when present, is written instead of the window values */
	if (lutData != null) {
	    /* VOI LUT Sequence */
	    item3010 = new SequenceValue();
	    // Exactly one item is written, matching load, which only reads the first.
	    item3010.setTag("0028,3010");
	    item3010.setByteOrder(depth);
	    item.addChild(item3010);

	    /* Start an item */
	    tempItem = new SequenceItem(dob);
	    item3010.addItem(tempItem);

	    /* LUT Descriptor */
	    values = new int[3];
	    // The 65536 that load makes from a stored 0 is written back as 0.
	    if (lutEntryCount == 65536) {
		values[0] = 0;
	    } else {
		values[0] = lutEntryCount;
	    }
	    values[1] = lutFirstValue;
	    values[2] = lutBitsPerEntry;
	    // The descriptor and, further down, the LUT data are always written as unsigned shorts,
	    // whichever VR they were loaded from.
	    item3002 = new UnsignedShortElement();
	    item3002.setTag("0028,3002");
	    item3002.setValues(values);
	    item3002.setByteOrder(depth);
	    tempItem.addChild(item3002);

	    /* LUT Explanation */
	    tempLoValue = new LongStringValue();
	    tempLoValue.setTag("0028,3003");
	    tempLoValue.setCharacterSet(owner.getCharacterSet());
	    tempLoValue.setAndValidate(lutExplanation);
	    tempLoValue.setByteOrder(depth);
	    tempItem.addChild(tempLoValue);

	    /* LUT data */
	    tempUsElement = new UnsignedShortElement();
	    tempUsElement.setTag("0028,3006");
	    tempUsElement.setValues(lutData);
	    tempUsElement.setByteOrder(depth);
	    tempItem.addChild(tempUsElement);

	} else {
	    /* Window Center */
	    tempDsValue = new DecimalStringValue();
	    tempDsValue.setTag("0028,1050");
	    tempDsValue.setByteOrder(depth);
	    // String concatenation gives Java's double text, so a center of 40 is written as "40.0".
	    tempDsValue.parseValue("" + windowCenter);
	    item.addChild(tempDsValue);

	    /* Window Width */
	    tempDsValue = new DecimalStringValue();
	    tempDsValue.setTag("0028,1051");
	    tempDsValue.setByteOrder(depth);
	    tempDsValue.parseValue("" + windowWidth);
	    item.addChild(tempDsValue);

	    /* Window Explanation */
	    tempLoValue = new LongStringValue();
	    tempLoValue.setTag("0028,1055");
	    tempLoValue.setByteOrder(depth);
	    tempLoValue.setAndValidate(windowExplanation);
	    item.addChild(tempLoValue);
	}

    }

    /* Public accessors */
    public Vector getAnnotations() { return annotations; }
    public double getWindowCenter() { return windowCenter; }
    public double getWindowWidth() { return windowWidth; }
    public int getLutEntryCount() { return lutEntryCount; }
    public int getLutFirstValue() { return lutFirstValue; }
    public int getLutBitsPerEntry() { return lutBitsPerEntry; }
    public int[] getLutData() { return lutData; }


    /**
     * Returns the entry that now stands for abc in the list, which may be an older object rather
     * than abc, so callers should go on with the returned value.
     */
    public ReferencedImage mergeAnnotation(ReferencedImage abc) {
	ReferencedImage tempAnno;
	int[] frames;

	/* Merges a particular annotation into the list, and
	 * returns that found in the list. */
	for (int i = 0; i < annotations.size(); i++) {
	    tempAnno = (ReferencedImage) annotations.elementAt(i);
	    // Entries match when both SOP class UID and instance UID are equal, ignoring case; only
	    // the first match is used.
	    if (abc.getSopClassUid().equalsIgnoreCase(tempAnno.getSopClassUid()) &&
		abc.getInstanceUid().equalsIgnoreCase(tempAnno.getInstanceUid())) {
		/* This annotation matches */
		if (tempAnno.getFrames() == null) {
		    /* Prior is empty, so nothing to merge */
		    return tempAnno;
		} else if (abc.getFrames() == null) {
		    /* New is empty, so just clear list */
		    tempAnno.setFrames((int[]) null);
		    return tempAnno;
		} else {
		    /* Merge the lists */
		    frames = abc.getFrames();
		    // Each of abc's frames goes through addFrame on the stored entry, so the entry keeps
		    // its old frames plus these, for example frames {1,2} merged with {3} gives the frames
		    // passed to addFrame as 1, 2, then 3.
		    for (int j = 0; j < frames.length; j++) {
			tempAnno.addFrame(frames[j]);
		    }
		    return tempAnno;
		}
	    }
	}

	/* We reach here if no matches are found */
	annotations.addElement(abc);
	// With no match, abc itself is appended and returned.
	return abc;
    }

    public void setWindowCenter(double windowCenter) { 
	this.windowCenter = windowCenter;
    }

    public void setWindowWidth(double windowWidth) { 
	this.windowWidth = windowWidth;
    }

    public void setWindowExplanation(String windowExplanation) {
	this.windowExplanation = windowExplanation;
    }


    /**
     * A count of 65536 is written by save as 0; any other value is written as given.
     */
    public void setLutEntryCount(int lutEntryCount) {
	this.lutEntryCount = lutEntryCount;
    }

    public void setLutFirstValue(int lutFirstValue) {
	this.lutFirstValue = lutFirstValue;
    }

    public void setLutBitsPerEntry(int lutBitsPerEntry) {
	this.lutBitsPerEntry = lutBitsPerEntry;
    }

    /**
     * Passing a non-null array makes save write the LUT sequence instead of the window center,
     * width and explanation.
     */
    public void setLutData(int[] lutData) {
	this.lutData = lutData;
    }

    public void setLutExplanation(String lutExplanation) {
	this.lutExplanation = lutExplanation;
    }

}
