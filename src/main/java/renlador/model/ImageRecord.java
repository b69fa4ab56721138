package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;

/**
 * An image directory record, ordered by numeric image number and identified by image number plus
 * secondary reference UID.
 */
public class ImageRecord  extends DicomRecord
{
  private String imageNumber = "";
  private String imageType = "";
  private int numberOfFrames = 0;


  public ImageRecord(DicomObject file, DicomTree tree, SequenceItem dataSet)
  {
    super(file, tree, dataSet);
    fileBased = true;
  }


  public ImageRecord(String imageNumber, DicomTree tree)
  {
    super("IMAGE", "", "", "", tree);
    this.imageNumber = imageNumber;
    fileBased = true;
  }


  public String getImageNumber()
  {
    return imageNumber;
  }


  public int getNumberOfFrames()
  {
    return numberOfFrames;
  }


  public void setNumberOfFrames(int numberOfFrames)
  {
    this.numberOfFrames = numberOfFrames;
  }


  public void setImageType(String imageType)
  {
    this.imageType = imageType;
  }


  @Override
  public void readFields()
  {
    // An absent element leaves the previous value.
    DicomElement element = dataSet.findChild("0008,0008");
    if (element != null)
    {
      imageType = element.getValue();
    }

    element = dataSet.findChild("0020,0013");
    if (element != null)
    {
      imageNumber = element.getValue();
    }

    element = dataSet.findChild("0028,0008");
    if (element != null)
    {
      String frames = element.getValue();
      try
      {
        // A non-integer or null value leaves zero frames.
        numberOfFrames = Integer.parseInt(frames.trim());
      }
      catch (Exception ex)
      {
        //
        // The number of frames is not an integer
        //
        numberOfFrames = 0;
      }
    }
  }


  /**
   * "2" sorts before "10", where string order would put "10" first. A record of another class, an
   * empty number or a non-integer number on this side gives -1.
   */
  @Override
  public int compareTo(Object o)
  {
    //
    // Compare images based on their integer image number,
    // with images that have no number coming first
    //
    int result = 0;

    if (!(o instanceof ImageRecord))
      result = -1;
    else if (equals(o))
      result = 0;
    else
    {
      ImageRecord eo = (ImageRecord)o;

      if (imageNumber.equals(""))
        result = -1;
      else if (eo.getImageNumber().equals(""))
        result = 1;
      else
      {
        int thisInt = 0;
        int otherInt = 0;

        try
        {
          thisInt = Integer.parseInt(imageNumber.trim());

          try
          {
            otherInt = Integer.parseInt(eo.getImageNumber().trim());

            if (thisInt > otherInt)
            {
              result = 1;
            }
            else if (thisInt < otherInt)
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
            // The other image number is not an integer
            //
            result = 1;
          }
        }
        catch (Exception ex)
        {
          //
          // This image number is not an integer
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
    // We only consider the object to represent the same image if it
    // has the same image number and the same secondary reference UID
    //
    boolean result = true;

    if (!(o instanceof ImageRecord))
    {
      result = false;
    }
    else
    {
      ImageRecord out = (ImageRecord)o;
      result = (imageNumber + "." + refSecondary).equals(out.imageNumber + "." + out.refSecondary);
    }

    return result;
  }


  /**
   * Only the UID is hashed, not the image number.
   */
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
    // The displayed entry corresponds to the image number associated
    // with the image
    //
    String result = "";

    if (placeholder)
      result = "...";
    else
      result = "Image number: " + imageNumber;

    return result;
  }
}
