/*
 * Models an RT structure-set entry of a DICOM directory tree: its instance number, label, date and
 * time, all empty until read. loadFields takes them from a full DicomObject and readFields takes
 * them from the record's directory item; each overwrites only the fields whose element exists.
 * Equality uses number and refSecondary, hashing uses refSecondary alone, and compareTo orders
 * records by their parsed instance number.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;

/**
 * An RT structure set in a DICOM DIR
 */
public class RtStructureSet extends DicomRecord {
    private String number = "";
    private String structureSetLabel = "";
    private String structureSetDate = "";
    private String structureSetTime = "";

    public RtStructureSet(DicomObject obj, DicomTree tree,
        SequenceItem dataSet) {
        super(obj, tree, dataSet);
        fileBased = true;
    }

    /**
     * Creates a record known only by its instance number, with the type label fixed; label, date
     * and time stay empty until loadFields or readFields runs.
     */
    public RtStructureSet(String number, DicomTree tree) {
        super("RT STRUCTURE SET", "", "", "", tree);

        this.number = number;
        fileBased = true;
    }

    /**
     * Marks the superclass image set as loaded before handing it back; a null from the superclass
     * would throw here.
     */
    @Override
    public ImageSet createDisplayImage() {
        ImageSet imageSet = super.createDisplayImage();

        imageSet.setLoaded(true);

        return imageSet;
    }

    /**
     * An absent element leaves the field at its previous value, which starts as an empty string.
     */
    public void loadFields(DicomObject obj) {
        DicomElement elem = obj.getElement("0020,0013");

        if (elem != null) {
            // The cast needs an IntegerStringValue under this tag; another element type throws
            // ClassCastException.
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = obj.getElement("3006,0002");

        if (elem != null) {
            structureSetLabel = elem.getValue();
        }

        elem = obj.getElement("3006,0008");

        if (elem != null) {
            structureSetDate = elem.getValue();
        }

        elem = obj.getElement("3006,0009");

        if (elem != null) {
            structureSetTime = elem.getValue();
        }
    }

    @Override
    public void readFields() {
        DicomElement elem = dataSet.findChild("0020,0013");

        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = dataSet.findChild("3006,0002");

        if (elem != null) {
            structureSetLabel = elem.getValue();
        }

        elem = dataSet.findChild("3006,0008");

        if (elem != null) {
            structureSetDate = elem.getValue();
        }

        elem = dataSet.findChild("3006,0009");

        if (elem != null) {
            structureSetTime = elem.getValue();
        }
    }

    /**
     * Returns -1 for objects that are not RtStructureSet and 0 when equals holds. An empty or
     * unparsable own number sorts first and such an other number sorts last; otherwise the trimmed
     * integers decide, so "4" against "04" parses to 4 and 4 and returns 0.
     */
    @Override
    public int compareTo(Object rec) {
        if (!(rec instanceof RtStructureSet)) {
            return -1;
        }

        if (equals(rec)) {
            return 0;
        }

        RtStructureSet ps = (RtStructureSet) rec;

        if (number.equals("")) {
            return -1;
        }

        if (ps.getNumber().equals("")) {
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
            val2 = Integer.parseInt(ps.getNumber().trim());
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
        if (!(rec instanceof RtStructureSet)) {
            return false;
        }

        RtStructureSet ps = (RtStructureSet) rec;

        // Number and refSecondary must both match; they are compared as one dot-joined string.
        return (number + "." + refSecondary).equals(ps.number + "." +
            ps.refSecondary);
    }

    @Override
    public int hashCode() {
        // Only refSecondary is hashed, so records that differ only by number share a hash and
        // equals separates them.
        return refSecondary.hashCode();
    }

    @Override
    public String toString() {
        if (placeholder) {
            return "...";
        }

        return "RT Structure number: " + number;
    }

    public String getNumber() {
        return number;
    }
}
