/*
 * Models a presentation-state entry of a DICOM directory tree: its instance number, label,
 * description, creator name, creation date and time, and the series it references. Values come
 * from a full DicomObject through loadFields or from the record's directory item through
 * readFields. Both set only the fields whose element is present, and both append one
 * ReferencedSeries for each non-null item of the referenced-series sequence. Equality and hashing
 * rest on number and refSecondary, and compareTo sorts records by their numeric instance number.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;
import renlador.value.SequenceValue;

import java.util.Vector;

/**
 * A Presentation State in a DICOM DIR
 *
 */
public class PresentationState extends DicomRecord {
    private String number = "";

    private String label = "";
    private String description = "";
    private String creatorName = "";

    private String creationDate = "";
    private String creationTime = "";

    /**
     * Holds ReferencedSeries objects in the order they were read. Nothing in this class clears it,
     * so calling loadFields and readFields, or either one twice, appends every series again.
     */
    private Vector references = new Vector();

    public PresentationState(DicomObject obj, DicomTree tree,
        SequenceItem dataSet) {
        super(obj, tree, dataSet);
        fileBased = true;
    }

    /**
     * Creates a record known only by its instance number, with the type label fixed and the other
     * superclass strings empty; the other fields and the reference list stay empty until
     * loadFields runs.
     */
    public PresentationState(String number, DicomTree tree) {
        super("PRESENTATION", "", "", "", tree);

        this.number = number;
        fileBased = true;
    }

    /**
     * Takes the image set built by the superclass and marks it visible before returning it; a null
     * from the superclass would throw here.
     */
    @Override
    public ImageSet createDisplayImage() {
        ImageSet imageSet = super.createDisplayImage();

        imageSet.setVisible(true);

        return imageSet;
    }

    public void loadFields(DicomObject obj) {
        DicomElement elem = obj.getElement("0020,0013");

        if (elem != null) {
            // The cast needs the element under this tag to be an IntegerStringValue; any other
            // element type throws ClassCastException.
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = obj.getElement("0070,0080");

        if (elem != null) {
            label = elem.getValue();
        }

        elem = obj.getElement("0070,0081");

        if (elem != null) {
            description = elem.getValue();
        }

        elem = obj.getElement("0070,0082");

        if (elem != null) {
            creationDate = elem.getValue();
        }

        elem = obj.getElement("0070,0083");

        if (elem != null) {
            creationTime = elem.getValue();
        }

        elem = obj.getElement("0070,0084");

        if (elem != null) {
            creatorName = elem.getValue();
        }

        // The referenced-series element is cast to SequenceValue. Null items are skipped, and each
        // other item is loaded into a new ReferencedSeries and appended in sequence order.
        SequenceValue sb = (SequenceValue) obj.getElement("0008,1115");

        if (sb != null) {
            Vector items = sb.getItems();

            for (int i = 0; i < items.size(); i++) {
                SequenceItem item = (SequenceItem) items.elementAt(i);

                if (item != null) {
                    renlador.presentation.ReferencedSeries series = new renlador.presentation.ReferencedSeries(null);
                    series.load(item);
                    references.addElement(series);
                }
            }
        }
    }

    @Override
    public void readFields() {
        DicomElement elem = dataSet.findChild("0020,0013");

        if (elem != null) {
            number = ((IntegerStringValue) elem).getValue();
        }

        elem = dataSet.findChild("0070,0080");

        if (elem != null) {
            label = elem.getValue();
        }

        elem = dataSet.findChild("0070,0081");

        if (elem != null) {
            description = elem.getValue();
        }

        elem = dataSet.findChild("0070,0082");

        if (elem != null) {
            creationDate = elem.getValue();
        }

        elem = dataSet.findChild("0070,0083");

        if (elem != null) {
            creationTime = elem.getValue();
        }

        elem = dataSet.findChild("0070,0084");

        if (elem != null) {
            creatorName = elem.getValue();
        }

        // Uses the same sequence handling as loadFields, but on the directory item, so it adds to
        // whatever references loadFields has already stored.
        SequenceValue sb = (SequenceValue) dataSet.findChild("0008,1115");

        if (sb != null) {
            Vector items = sb.getItems();

            for (int i = 0; i < items.size(); i++) {
                SequenceItem item = (SequenceItem) items.elementAt(i);

                if (item != null) {
                    renlador.presentation.ReferencedSeries series = new renlador.presentation.ReferencedSeries(null);
                    series.load(item);
                    references.addElement(series);
                }
            }
        }
    }

    /**
     * Returns -1 for any object that is not a PresentationState, and 0 when equals holds.
     * Otherwise an empty or unparsable own number sorts first and an empty or unparsable other
     * number sorts last; after that the trimmed integers decide. For example, "7" against " 10"
     * parses to 7 and 10 and returns -1.
     */
    @Override
    public int compareTo(Object rec) {
        if (!(rec instanceof PresentationState)) {
            return -1;
        }

        if (equals(rec)) {
            return 0;
        }

        PresentationState ps = (PresentationState) rec;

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
        if (!(rec instanceof PresentationState)) {
            return false;
        }

        PresentationState ps = (PresentationState) rec;

        // Matches only when both number and refSecondary agree, compared as one dot-joined string.
        return (number + "." + refSecondary).equals(ps.number + "." +
            ps.refSecondary);
    }

    @Override
    public int hashCode() {
        // Hashes refSecondary alone, so records that differ only by number can collide, and equals
        // then separates them.
        return refSecondary.hashCode();
    }

    @Override
    public String toString() {
        if (placeholder) {
            return "...";
        }

        return "Presentation State number: " + number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the internal vector itself, so a caller who changes it changes this record's
     * references.
     */
    public Vector getReferences() {
        return references;
    }
}
