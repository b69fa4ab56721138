/*
 * A directory record whose readFields keeps the first value of element 0004,1600 from its data set
 * as a long, leaving zero when the element is absent.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.UnsignedLongElement;

//------------------------------------------------------------------
public class ItemOffsetNode extends DicomRecord
{
  private long offset2 = 0L;

  //-----------------------------------------------------------------------------
  // Instance methods
  //-----------------------------------------------------------------------------

  //------------------------------------------------------------------
  public ItemOffsetNode(DicomObject dcm, DicomTree tree,
                        SequenceItem metaGroupItem)
  {
    super(dcm, tree, metaGroupItem);
  }


  //------------------------------------------------------------------
  @Override
  public void readFields()
  {
    DicomElement elem = dataSet.findChild("0004,1600");

    if (elem != null)
    {
      // The element is cast to UnsignedLongElement and only index 0 is kept, so the element must
      // be of that class and hold at least one value.
      offset2 = ((UnsignedLongElement)elem).getValues()[0];
    }
  }

}
