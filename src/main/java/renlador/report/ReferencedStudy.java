package renlador.report;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.presentation.ReferencedSeries;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;
import renlador.value.UidValue;

import java.util.Vector;

/**
 * This class holds a referenced study together with its referenced series.
 */
public class ReferencedStudy
{
  private String studyInstanceUid = "";
  private Vector references = new Vector();

  /**
   * Creates reference state data elements reading data from the specified
   * data set item.
   *
   * @param item Data set item with element data.
   *
   * @see renlador.value.SequenceItem
   */
  public void load(SequenceItem item)
  {
    DicomElement element = null;

    // A missing study UID leaves the previous value, which defaults to the empty string.
    element = item.findChild("0020,000D"); //Study Instance UID
    if (element != null)
      studyInstanceUid = element.getValue();

    SequenceValue seq = (SequenceValue)item.findChild("0008,1115");
    if (seq != null)
    {
      Vector vect = seq.getItems();
      for (int i=0; i<vect.size(); i++)
      {
        SequenceItem item2 = (SequenceItem)vect.elementAt(i);
        // Null items in the sequence are skipped rather than stored.
        if (item2 != null)
        {
          // Each series reference is read as a presentation state without image references.
          ReferencedSeries state = new ReferencedSeries(null);
          state.setReferencesImages(false);
          state.load(item2);
          references.addElement(state);
        }
      }
    }
  }

  /**
   * Writes reference series data elements into the specified data item.
   *
   * @param item Data item for adding elements with data.
   * @param depth Path depth of the data set item.
   * @param obj DICOM object the new sequence items belong to.
   */
  public void save(SequenceItem item, int depth, DicomObject obj)
  {
    // The sequence is added to the item before it is filled, so it precedes the study UID among
    // the children.
    SequenceValue seq = new SequenceValue();
    seq.setTag("0008,1115");
    seq.setByteOrder(depth);
    item.addChild(seq);

    //fill here the referenced series vector
    for (int i=0; i<references.size(); i++)
    {
      ReferencedSeries state = (ReferencedSeries)references.elementAt(i);
      // Image references are switched off on every stored state before saving, so only
      // series-level data is written.
      state.setReferencesImages(false);
      if (state != null)
      {
        // Each reference gets its own item owned by the same DICOM object.
        SequenceItem item2 = new SequenceItem(obj);
        state.save(item2, depth, obj);
        seq.addItem(item2);
      }
    }

    UidValue element_uid = new UidValue();
    element_uid.setTag("0020,000D");
    element_uid.setByteOrder(depth);
    element_uid.setValue(studyInstanceUid);

    item.addChild(element_uid);
  }

  /**
   * Returns the Study Instance UID of the referenced study.
   *
   * @return String Study instance UID.
   */
  public String getStudyInstanceUid()
  {
    return studyInstanceUid;
  }

  /**
   * Returns the vector with references to the individual series.
   *
   * @return Vector Vector with references.
   */
  public Vector getReferences()
  {
    return references;
  }

  /**
   * Sets the Study Instance UID of the referenced study.
   *
   * @param studyInstanceUid Study instance UID.
   */
  public void setStudyInstanceUid(String studyInstanceUid)
  {
    this.studyInstanceUid = studyInstanceUid;
  }

  /**
   * Adds the specified reference item to the list if it doesn't exist there yet
   * or returns reference to the existing item.
   *
   * @param state Presentation state reference to add to the vector.
   * @return ReferencedSeries The existing or the added reference.
   */
  public ReferencedSeries addOrFind(ReferencedSeries state)
  {
    // Lookup is by series UID ignoring case; the first match is returned and the argument is not
    // stored.
    for (int i=0; i<references.size(); i++)
    {
      ReferencedSeries temp = (ReferencedSeries)references.elementAt(i);
      String uid = state.getSeriesInstanceUid();
      if (uid.equalsIgnoreCase(temp.getSeriesInstanceUid()))
        return temp;
    }

    // Only reached when no stored state has the same series UID, so the list holds no duplicates
    // by that rule.
    references.addElement(state);

    return state;
  }

}
