/*
 * Models a structured-report entry of a DICOM directory tree: its instance number, completion and
 * verification flags, content date and time, the latest verification date and time, and the first
 * concept-name code. loadFields reads a full DicomObject and, for verified reports, scans all
 * verifiers for the greatest date and time. readFields reads the record's directory item without
 * that scan and takes the number without a cast. The description is set only through
 * setDescription. Equality, hashing and ordering work on number and refSecondary in the same way
 * as the other record types.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.report.ConceptCode;
import renlador.images.ImageSet;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;
import renlador.value.SequenceValue;

import java.util.Vector;

/**
 * A structured report document in a DICOM DIR
 *
 */
public class SrDocument extends DicomRecord {
    private String number = "";

    protected String completionFlag = "";
    protected String verificationFlag = "";
    /**
     * Starts as "00000000" so that the first verifier value comparing greater as a string replaces
     * it; if no verifier supplies a greater value it keeps this starting value.
     */
    protected String verificationDateTime = "00000000";
    protected String contentDate = "";
    protected String contentTime = "";
    protected String description = "";
    /**
     * Stays null until a concept-name sequence with at least one item is read, so callers of
     * getConceptName must handle null.
     */
    protected ConceptCode conceptName = null;

    public SrDocument(DicomObject obj, DicomTree tree, SequenceItem dataSet) {
        super(obj, tree, dataSet);
        fileBased = true;
    }

    /**
     * Creates a record known only by its instance number, with the type label fixed; the flags,
     * content date and time and description stay empty until loaded or set.
     */
    public SrDocument(String number, DicomTree tree) {
        super("SR DOCUMENT", "", "", "", tree);

        this.number = number;
        fileBased = true;
    }

    /**
     * Takes the superclass image set and marks it selected before returning it.
     */
    @Override
    public ImageSet createDisplayImage() {
        ImageSet imageSet = super.createDisplayImage();

        imageSet.setSelected(true);

        return imageSet;
    }

    /**
     * Reads from the directory item. Unlike loadFields, it takes the number from the plain element
     * value without a cast and skips the verifier scan, so on this path verificationDateTime keeps
     * its starting value.
     */
    @Override
    public void readFields() {
        DicomElement elem = null;

        elem = dataSet.findChild("0020,0013");

        if (elem != null) {
            number = elem.getValue();
        }

        elem = dataSet.findChild("0040,A491");

        if (elem != null) {
            completionFlag = elem.getValue();
        }

        elem = dataSet.findChild("0040,A493");

        if (elem != null) {
            verificationFlag = elem.getValue();
        }

        elem = dataSet.findChild("0008,0023");

        if (elem != null) {
            contentDate = elem.getValue();
        }

        elem = dataSet.findChild("0008,0033");

        if (elem != null) {
            contentTime = elem.getValue();
        }

        // Only the first item of the concept-name sequence is used; an absent or empty sequence
        // leaves conceptName unchanged.
        SequenceValue sq = (SequenceValue) dataSet.findChild("0040,A043");

        if (sq != null) {
            Vector items = sq.getItems();

            if (items.size() > 0) {
                SequenceItem item = (SequenceItem) items.elementAt(0);
                conceptName = new ConceptCode();
                conceptName.load(item);
            }
        }
    }

    public void loadFields(DicomObject obj) {
        DicomElement elem = obj.getElement("0020,0013");

        if (elem != null) {
            // The cast needs an IntegerStringValue under this tag, otherwise ClassCastException is
            // thrown.
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = obj.getElement("0040,A491");

        if (elem != null) {
            completionFlag = elem.getValue();
        }

        elem = obj.getElement("0040,A493");

        if (elem != null) {
            verificationFlag = elem.getValue();
        }

        elem = obj.getElement("0008,0023");

        if (elem != null) {
            contentDate = elem.getValue();
        }

        elem = obj.getElement("0008,0033");

        if (elem != null) {
            contentTime = elem.getValue();
        }

        elem = null;

        DicomElement elem2 = null;

        // The verifier scan runs only when the flag is exactly "VERIFIED"; any other value,
        // including one in lower case, skips it.
        if (verificationFlag.equals("VERIFIED")) {
            SequenceValue sq = (SequenceValue) obj.getElement("0040,A073");

            if (sq != null) {
                Vector items = sq.getItems();

                // keep the latest verification date/time of all verifiers
                for (int i = 0; i < items.size(); i++) {
                    SequenceItem item = (SequenceItem) items.elementAt(i);

                    if (item != null) {
                        elem = item.findChild("0040,A030");

                        if (elem != null) {
                            // Values are compared as strings, character by character: "0012" is
                            // greater than "0005" and replaces it, while a value equal to the
                            // current one leaves it unchanged.
                            if (elem.getValue().compareTo(verificationDateTime) > 0) {
                                verificationDateTime = elem.getValue();
                            }
                        }
                    }
                }
            }
        }

        // The concept name is read after the verifier scan and, as in readFields, only from the
        // first item.
        SequenceValue sq = (SequenceValue) obj.getElement("0040,A043");

        if (sq != null) {
            Vector items = sq.getItems();

            if (items.size() > 0) {
                SequenceItem item = (SequenceItem) items.elementAt(0);
                conceptName = new ConceptCode();
                conceptName.load(item);
            }
        }
    }

    /**
     * Returns -1 for objects that are not SrDocument and 0 when equals holds. An empty or
     * unparsable own number sorts first and such an other number sorts last; otherwise the trimmed
     * integers decide, so "9" against "10" returns -1.
     */
    @Override
    public int compareTo(Object rec) {
        if (!(rec instanceof SrDocument)) {
            return -1;
        }

        if (equals(rec)) {
            return 0;
        }

        SrDocument sd = (SrDocument) rec;

        if (number.equals("")) {
            return -1;
        }

        if (sd.getNumber().equals("")) {
            return 1;
        }

        int val1 = 0;
        int val2 = 0;

        try {
            val1 = Integer.parseInt(number.trim());
        } catch (Exception ex) {
            return -1;
        }

        try {
            val2 = Integer.parseInt(sd.getNumber().trim());
        } catch (Exception ex) {
            return 1;
        }

        if (val1 > val2) {
            return 1;
        }

        if (val1 < val2) {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object rec) {
        if (!(rec instanceof SrDocument)) {
            return false;
        }

        SrDocument sd = (SrDocument) rec;

        // Equal only when number and refSecondary both match, compared as one dot-joined string.
        return (number + "." + refSecondary).equals(sd.number + "." +
            sd.refSecondary);
    }

    @Override
    public int hashCode() {
        // Hashes refSecondary alone; records that differ only by number may collide, and equals
        // then tells them apart.
        return refSecondary.hashCode();
    }

    @Override
    public String toString() {
        if (placeholder) {
            return "...";
        } else {
            return "SR Document number: " + number;
        }
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns an empty string unless setDescription has been called, because neither read method
     * fills the description.
     */
    public String getDescription() {
        return description;
    }

    public String getContentDate() {
        return contentDate;
    }

    public String getContentTime() {
        return contentTime;
    }

    public ConceptCode getConceptName() {
        return conceptName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCompletionFlag(String value) {
        completionFlag = value;
    }

    public void setVerificationFlag(String value) {
        verificationFlag = value;
    }

    public void setContentDate(String value) {
        contentDate = value;
    }

    public void setContentTime(String value) {
        contentTime = value;
    }
}
