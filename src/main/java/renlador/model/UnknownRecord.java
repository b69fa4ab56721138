/*
 * Fallback record that createRecord builds for a missing, empty or unrecognised record type, with
 * no extra attributes.
 */
package renlador.model;

import renlador.DicomObject;
import renlador.value.SequenceItem;

public class UnknownRecord extends DicomRecord
{
  public UnknownRecord(DicomObject file, DicomTree tree, SequenceItem dataset)
  {
    super(file, tree, dataset);
  }


  @Override
  public void readFields()
  {
    //
    // Nothing to do
    //
  }
}
