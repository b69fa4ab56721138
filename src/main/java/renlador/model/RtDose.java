/*
 * Models an RT dose entry of a DICOM directory tree, keeping only its instance number and a dose
 * comment, both empty until read. loadFields reads them from a full DicomObject and readFields
 * reads them from the record's directory item; both skip absent elements. Number plus refSecondary
 * define equality, refSecondary alone gives the hash, and the parsed number gives the sort order.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;

/**
 * An RT dose in a DICOM DIR
 *
 */
public class RtDose extends DicomRecord {
    private String number = "";
    private String comment = "";

    public RtDose(DicomObject obj, DicomTree tree, SequenceItem dataSet) {
        super(obj, tree, dataSet);
        fileBased = true;
    }

    /**
     * Creates a record known only by its instance number, with the type label fixed; the comment
     * stays empty until a read fills it.
     */
    public RtDose(String number, DicomTree tree) {
        super("RT DOSE", "", "", "", tree);

        this.number = number;
        fileBased = true;
    }

    /**
     * Takes the superclass image set and sets it inverted before returning it.
     */
    @Override
    public ImageSet createDisplayImage() {
        ImageSet imageSet = super.createDisplayImage();

        imageSet.setInverted(true);

        return imageSet;
    }

    public void loadFields(DicomObject obj) {
        DicomElement elem = obj.getElement("0020,0013");

        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = obj.getElement("3004,000A");

        if (elem != null) {
            comment = elem.getValue();
        }
    }

    @Override
    public void readFields() {
        DicomElement elem = dataSet.findChild("0020,0013");

        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = dataSet.findChild("3004,000A");

        if (elem != null) {
            comment = elem.getValue();
        }
    }

    /**
     * Returns -1 for objects that are not RtDose and 0 when equals holds. An empty or non-numeric
     * own number sorts first and such an other number sorts last, so "" against "5" returns -1 and
     * "5" against "x" returns 1 before any integer comparison.
     */
    @Override
    public int compareTo(Object rec) {
        if (!(rec instanceof RtDose)) {
            return -1;
        }

        if (equals(rec)) {
            return 0;
        }

        RtDose ps = (RtDose) rec;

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
        if (!(rec instanceof RtDose)) {
            return false;
        }

        RtDose ps = (RtDose) rec;

        // Equal only when number and refSecondary both match, checked as one dot-joined string.
        return (number + "." + refSecondary).equals(ps.number + "." +
            ps.refSecondary);
    }

    @Override
    public int hashCode() {
        return refSecondary.hashCode();
    }

    @Override
    public String toString() {
        if (placeholder) {
            return "...";
        }

        return "RT Dose number: " + number;
    }

    public String getNumber() {
        return number;
    }
}
