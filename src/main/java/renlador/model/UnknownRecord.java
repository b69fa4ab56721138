package renlador.model;

import renlador.DicomObject;
import renlador.value.DataItem2;

public class UnknownRecord extends DicomRecord
{
  public UnknownRecord(DicomObject file, DicomTree tree, DataItem2 dataset)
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
