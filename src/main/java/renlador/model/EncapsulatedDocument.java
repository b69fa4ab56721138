/*
 * Models an encapsulated-document entry of a DICOM directory tree, keeping its instance number,
 * content date and time, document title and MIME type as strings that start empty. Values come
 * either from a full DicomObject through loadFields or from the record's own directory item
 * through readFields. Each of these sets only the fields whose element is present, so calling both
 * merges the two sources. The instance number together with refSecondary drives equality and
 * hashing, and the parsed number gives the sort order in compareTo.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;

/**
 * An encapsulated document in a DICOM DIR
 */
public class EncapsulatedDocument extends DicomRecord {
    private String number = "";
    private String contentDate = "";
    private String contentTime = "";
    private String documentTitle = "";
    private String mimeType = "";

    /**
     * Builds a record from a parsed object and its directory item, which readFields later reads
     * through the inherited dataSet; it is marked file based, like the numbered constructor.
     */
    public EncapsulatedDocument(DicomObject obj, DicomTree tree,
        SequenceItem dataSet) {
        super(obj, tree, dataSet);
        fileBased = true;
    }

    /**
     * Creates a record known only by its instance number, with the type label fixed and the other
     * superclass strings empty; the remaining fields stay empty until loadFields or a setter fills
     * them.
     */
    public EncapsulatedDocument(String number, DicomTree tree) {
        super("ENCAP DOC", "", "", "", tree);

        this.number = number;
        fileBased = true;
    }

    public void loadFields(DicomObject obj) {
        DicomElement elem = obj.getElement("0008,0023");

        if (elem != null) {
            contentDate = elem.getValue();
        }

        elem = obj.getElement("0008,0033");

        if (elem != null) {
            contentTime = elem.getValue();
        }

        elem = obj.getElement("0020,0013");

        // The cast needs the element under this tag to be an IntegerStringValue; any other element
        // type throws ClassCastException here.
        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = obj.getElement("0042,0010");

        if (elem != null) {
            documentTitle = elem.getValue();
        }

        elem = obj.getElement("0042,0012");

        if (elem != null) {
            mimeType = elem.getValue();
        }
    }

    @Override
    public void readFields() {
        DicomElement elem = dataSet.findChild("0008,0023");

        if (elem != null) {
            contentDate = elem.getValue();
        }

        elem = dataSet.findChild("0008,0033");

        if (elem != null) {
            contentTime = elem.getValue();
        }

        elem = dataSet.findChild("0020,0013");

        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = dataSet.findChild("0042,0010");

        if (elem != null) {
            documentTitle = elem.getValue();
        }

        elem = dataSet.findChild("0042,0012");

        if (elem != null) {
            mimeType = elem.getValue();
        }
    }

    /**
     * Returns 1 for any object that is not an EncapsulatedDocument, and 0 when equals holds.
     * Otherwise an empty or unparsable own number sorts first, then an empty or unparsable other
     * number sorts last, and the trimmed integers decide the rest. For example, number " 12"
     * against "3" parses to 12 and 3 and returns 1.
     */
    @Override
    public int compareTo(Object rec) {
        if (!(rec instanceof EncapsulatedDocument)) {
            return 1;
        }

        if (equals(rec)) {
            return 0;
        }

        EncapsulatedDocument ps = (EncapsulatedDocument) rec;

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
        if (!(rec instanceof EncapsulatedDocument)) {
            return false;
        }

        EncapsulatedDocument ps = (EncapsulatedDocument) rec;

        // Joining number and refSecondary with a dot checks both values in one string test, so two
        // records with the same number but a different refSecondary are not equal.
        return (number + "." + refSecondary).equals(ps.number + "." +
            ps.refSecondary);
    }

    @Override
    public int hashCode() {
        // Hashes refSecondary alone, so records that differ only by number may share a hash, and
        // equals then tells them apart.
        return refSecondary.hashCode();
    }

    @Override
    public String toString() {
        if (placeholder) {
            return "...";
        }

        return "Encapsultated Document Record number: " + number;
    }

    public String getNumber() {
        return number;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setContentDate(String value) {
        contentDate = value;
    }

    public void setContentTime(String value) {
        contentTime = value;
    }
}
