/*
 * Represents an RT plan entry in the directory tree as a file-based record holding a plan number,
 * label, date and time. These four values come either from the record's directory dataset through
 * readFields, which initFromDataSet calls, or from a complete plan object through loadFields.
 * Equality, hashing, ordering and the display label depend on the plan number and the secondary
 * reference UID. Sorting children and the duplicate checks in addChild and addRecord therefore
 * rely on these two values.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;

public class RtPlanRecord extends DicomRecord
{
  private String planNumber = "";
  private String planLabel = "";
  private String planDate = "";
  private String planTime = "";


  public RtPlanRecord(DicomObject file, DicomTree tree, SequenceItem dataSet)
  {
    super(file, tree, dataSet);
    // A file-based record has its file Id replaced by the source record's full path when
    // copyBranch imports it into another tree.
    fileBased = true;
  }


  public RtPlanRecord(String planNumber, DicomTree tree)
  {
    //
    // Create a record that is not backed by a dataset
    //
    super("RT PLAN", "", "", "", tree);
    // Only the plan number is set here, and there is no dataset, so readFields needs a record from
    // the other constructor.
    this.planNumber = planNumber;
    fileBased = true;
  }


  @Override
  public ImageSet createDisplayImage()
  {
    //
    // Plans are shown as locked image sets
    //
    ImageSet displayImage = super.createDisplayImage();
    // Takes the one-image set that the base class builds from the full path and the primary and
    // secondary reference UIDs, then marks it locked.
    displayImage.setLocked(true);

    return displayImage;
  }


  /**
   * Reads the same four tags as readFields, but looks them up in a whole DICOM object instead of
   * the directory record; a tag that is absent leaves its field unchanged.
   */
  public void loadFields(DicomObject dicomFile)
  {
    DicomElement element = dicomFile.getElement("0020,0013");
    if (element != null)
    {
      planNumber = ((IntegerStringValue)element).getValue();
    }

    element = dicomFile.getElement("300A,0002");
    if (element != null)
    {
      planLabel = element.getValue();
    }

    element = dicomFile.getElement("300A,0006");
    if (element != null)
    {
      planDate = element.getValue();
    }

    element = dicomFile.getElement("300A,0007");
    if (element != null)
    {
      planTime = element.getValue();
    }
  }


  @Override
  public void readFields()
  {
    // A tag that is absent leaves the field at its empty default.
    DicomElement element = dataSet.findChild("0020,0013");
    if (element != null)
    {
      planNumber = ((IntegerStringValue)element).getValue();
    }

    element = dataSet.findChild("300A,0002");
    if (element != null)
    {
      planLabel = element.getValue();
    }

    element = dataSet.findChild("300A,0006");
    if (element != null)
    {
      planDate = element.getValue();
    }

    element = dataSet.findChild("300A,0007");
    if (element != null)
    {
      planTime = element.getValue();
    }
  }


  @Override
  public int compareTo(Object o)
  {
    //
    // Compare plans based on the Plan number attribute value
    //
    int result = 0;

    // A plan reports itself as smaller than any object that is not a plan.
    if (!(o instanceof RtPlanRecord))
      result = -1;
    else if (equals(o))
      result = 0;
    else
    {
      RtPlanRecord eo = (RtPlanRecord)o;

      // If this plan has an empty number, the result is -1 before the other number is looked at.
      if (planNumber.equals(""))
        result = -1;
      else if (eo.getPlanNumber().equals(""))
        result = 1;
      else
      {
        int thisNumber = 0;
        int otherNumber = 0;

        try
        {
          // Numbers compare as trimmed integers, so "10" follows " 9", where string order would
          // put "10" first. A number that fails to parse gives -1 on this side and 1 on the other.
          thisNumber = Integer.parseInt(planNumber.trim());

          try
          {
            otherNumber = Integer.parseInt(eo.getPlanNumber().trim());

            if (thisNumber > otherNumber)
            {
              result = 1;
            }
            else if (thisNumber < otherNumber)
            {
              result = -1;
            }
            else
            {
              result = 0;
            }
          }
          catch (Exception ex)
          {
            //
            // The other plan number is not an integer
            //
            result = 1;
          }
        }
        catch (Exception ex)
        {
          //
          // This plan number is not an integer
          //
          result = -1;
        }
      }
    }

    return result;
  }


  @Override
  public boolean equals(Object o)
  {
    //
    // We only consider the object to represent the same plan if it
    // has the same Plan number and the same secondary reference UID
    //
    boolean result = true;

    if (!(o instanceof RtPlanRecord))
    {
      result = false;
    }
    else
    {
      RtPlanRecord p = (RtPlanRecord)o;
      // The number and the UID are joined with a dot, so number "3" with UID "1.2" gives the key
      // "3.1.2".
      result = (planNumber + "." + refSecondary).equals(p.planNumber + "." + p.refSecondary);
    }

    return result;
  }


  @Override
  public int hashCode()
  {
    //
    // Hash on the secondary reference UID
    //
    return refSecondary.hashCode();
  }


  @Override
  public String toString()
  {
    //
    // The displayed entry shows the plan number
    //
    String result = "";

    // A placeholder child is shown as an ellipsis instead of a plan number.
    if (placeholder)
      result = "...";
    else
      result ="RT Plan number: " + planNumber;

    return result;
  }


  public String getPlanNumber()
  {
    return planNumber;
  }
}
