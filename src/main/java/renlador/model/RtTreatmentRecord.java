/*
 * Models an RT treatment-record entry of a DICOM directory tree, keeping its instance number and
 * treatment date and time as strings that start empty. loadFields reads them from a full
 * DicomObject and readFields reads them from the record's directory item, each skipping absent
 * elements. Number plus refSecondary give equality, refSecondary gives the hash, and the parsed
 * number gives the order in compareTo.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;

/**
 * An RT treatment record in a DICOM DIR
 */
public class RtTreatmentRecord extends DicomRecord {
    private String number = "";

    private String treatmentDate = "";
    private String treatmentTime = "";

    public RtTreatmentRecord(DicomObject obj, DicomTree tree,
        SequenceItem dataSet) {
        super(obj, tree, dataSet);
        fileBased = true;
    }

    /**
     * Creates a record known only by its instance number, with the type label fixed; the treatment
     * date and time stay empty until a read fills them.
     */
    public RtTreatmentRecord(String number, DicomTree tree) {
        super("RT TREAT RECORD", "", "", "", tree);

        this.number = number;
        fileBased = true;
    }

    /**
     * Takes the superclass image set and sets it hidden before returning it.
     */
    @Override
    public ImageSet createDisplayImage() {
        ImageSet imageSet = super.createDisplayImage();

        imageSet.setHidden(true);

        return imageSet;
    }

    public void loadFields(DicomObject obj) {
        DicomElement elem = obj.getElement("0020,0013");

        if (elem != null) {
            // The cast needs an IntegerStringValue under this tag, otherwise ClassCastException is
            // thrown.
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = obj.getElement("3008,0250");

        if (elem != null) {
            treatmentDate = elem.getValue();
        }

        elem = obj.getElement("3008,0251");

        if (elem != null) {
            treatmentTime = elem.getValue();
        }
    }

    @Override
    public void readFields() {
        DicomElement elem = dataSet.findChild("0020,0013");

        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = dataSet.findChild("3008,0250");

        if (elem != null) {
            treatmentDate = elem.getValue();
        }

        elem = dataSet.findChild("3008,0251");

        if (elem != null) {
            treatmentTime = elem.getValue();
        }
    }

    /**
     * Returns -1 for objects that are not RtTreatmentRecord and 0 when equals holds. An empty or
     * non-numeric own number sorts first and such an other number sorts last; otherwise the
     * trimmed integers decide, so "2" against "15" returns -1.
     */
    @Override
    public int compareTo(Object rec) {
        if (!(rec instanceof RtTreatmentRecord)) {
            return -1;
        }

        if (equals(rec)) {
            return 0;
        }

        RtTreatmentRecord ps = (RtTreatmentRecord) rec;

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
        if (!(rec instanceof RtTreatmentRecord)) {
            return false;
        }

        RtTreatmentRecord ps = (RtTreatmentRecord) rec;

        // Number and refSecondary must both match, compared as one dot-joined string; hashCode
        // uses refSecondary alone.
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

        return "RT Treatment number: " + number;
    }

    public String getNumber() {
        return number;
    }
}
