/*
 * Represents one series record in the DICOM directory tree, with modality, series UID, number and
 * description taken from its data set by readFields or passed to the second constructor. As child
 * records are added, addChild notes in seven flags which special record types the series holds.
 * createDisplayImage copies those flags and the child records into an ImageSet. Equality and
 * hashing use the UID alone, while compareTo orders by numeric series number and then by UID.
 */
package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;
import renlador.value.LongStringValue;
import renlador.value.UidValue;

import java.util.Vector;

//------------------------------------------------------------------
public class SeriesNode extends DicomRecord
{
  /**
   * Flags start false, and only addChild sets them, never back to false.
   */
  private boolean presentation = false;
  private boolean srDocument   = false;
  private boolean rtDose       = false;
  private boolean rtStructureSet = false;
  private boolean rtPlan       = false;
  private boolean rtTreatRecord = false;
  private boolean keyObjectDoc = false;

  /**
   * Empty by default, so toString, compareTo and hashCode still work when the elements are absent.
   */
  private String  modality     = "";
  private String  seriesUid    = "";
  private String  seriesNumber = "";
  private String  description  = "";

  //-----------------------------------------------------------------------------
  // Instance methods
  //-----------------------------------------------------------------------------

  //------------------------------------------------------------------
  public SeriesNode(DicomObject dcm, DicomTree tree,
                    SequenceItem seriesItem)
  {
    super(dcm, tree, seriesItem);
  }


  //------------------------------------------------------------------
  public SeriesNode(String modality, String number, String uid,
                    String desc, DicomTree tree)
  {
    // Unlike the first constructor, the series fields come from the parameters, with the type
    // fixed as SERIES and the other three super arguments empty.
    super("SERIES", "", "", "", tree);
    this.modality     = modality;
    this.seriesNumber = number;
    this.seriesUid    = uid;
    this.description  = desc;
  }


  //------------------------------------------------------------------
  @Override
  public DicomRecord addChild(DicomRecord rec, boolean addInFront)
  {
    // The superclass adds the child first, and its result is returned unchanged after the type
    // check.
    DicomRecord result = super.addChild(rec, addInFront);

    // Types match ignoring case, so "rt dose" sets rtDose, while a type matching none of the seven
    // leaves every flag as it was.
    if (rec.getType().equalsIgnoreCase("PRESENTATION"))
    {
      presentation = true;
    }
    else if (rec.getType().equalsIgnoreCase("SR DOCUMENT"))
    {
      srDocument = true;
    }
    else if (rec.getType().equalsIgnoreCase("RT DOSE"))
    {
      rtDose = true;
    }
    else if (rec.getType().equalsIgnoreCase("RT STRUCTURE SET"))
    {
      rtStructureSet = true;
    }
    else if (rec.getType().equalsIgnoreCase("RT PLAN"))
    {
      rtPlan = true;
    }
    else if (rec.getType().equalsIgnoreCase("RT TREAT RECORD"))
    {
      rtTreatRecord = true;
    }
    else if (rec.getType().equalsIgnoreCase("KEY OBJECT DOC"))
    {
      keyObjectDoc = true;
    }

    return result;
  }


  //------------------------------------------------------------------
  @Override
  public ImageSet createDisplayImage()
  {
    // The set is named by the same text toString returns.
    ImageSet set = new ImageSet(toString());

    // Each flag feeds exactly one ImageSet property, so a new flag needs both a branch in addChild
    // and a setter call here.
    set.setVisible(presentation);
    set.setSelected(srDocument);
    set.setInverted(rtDose);
    set.setLoaded(rtStructureSet);
    set.setLocked(rtPlan);
    set.setHidden(rtTreatRecord);
    set.setArchived(keyObjectDoc);

    set.setKind(seriesUid);

    // Every child returned is cast to DicomRecord and contributes its full path, both reference
    // values and itself.
    Vector images = getChildren(true);

    for (int ii = 0; ii < images.size(); ii++)
    {
      DicomRecord rec = (DicomRecord)images.elementAt(ii);

      set.addImage(rec.getFullPath(),
                   rec.getRefPrimary(),
                   rec.getRefSecondary(),
                   rec);
    }

    return set;
  }


  //------------------------------------------------------------------
  public String getModality()
  {
    return modality;
  }


  //------------------------------------------------------------------
  public String getSeriesUid()
  {
    return seriesUid;
  }


  //------------------------------------------------------------------
  public String getSeriesNumber()
  {
    return seriesNumber;
  }


  //------------------------------------------------------------------
  public String getDescription()
  {
    return description;
  }


  //------------------------------------------------------------------
  @Override
  public void readFields()
  {
    // Modality
    DicomElement elem = dataSet.findChild("0008,0060");

    if (elem != null)
    {
      // A missing element keeps the earlier value, while a present one is cast to its value class
      // and throws ClassCastException if it is of another class.
      modality = ((CodeStringElement)elem).getValue();
    }

    // Series Instance UID
    elem = dataSet.findChild("0020,000E");

    if (elem != null)
    {
      seriesUid = ((UidValue)elem).getValue();
    }

    // Series Number
    elem = dataSet.findChild("0020,0011");

    if (elem != null)
    {
      seriesNumber = ((IntegerStringValue)elem).getValue();
    }

    // Series Description
    elem = dataSet.findChild("0008,103E");

    if (elem != null)
    {
      // Deal with international extended character sets
      elem.setCharacterSet(charset);

      // The character set is applied before getValue so the description is read with it, and the
      // other three elements skip this step.
      description = ((LongStringValue)elem).getValue();
    }
  }


  //------------------------------------------------------------------
  @Override
  public String toString()
  {
    if (placeholder) return "...";

    return "Series: # " + seriesNumber
                        + " [" + modality
                        + ", \"" + description + "\"]";
  }


  //------------------------------------------------------------------
  @Override
  public int compareTo(Object obj)
  {
    // Anything that is not a series gets -1, so this series sorts before it.
    if (!(obj instanceof SeriesNode)) return-1;

    // A matching UID gives 0 before any numbers are read, which keeps compareTo consistent with
    // equals.
    if (equals(obj)) return 0;

    SeriesNode series = (SeriesNode)obj;

    int result = 0;

    String num1 = seriesNumber.trim();
    String num2 = series.getSeriesNumber().trim();

    // When both numbers are present they compare as integers, so "10" sorts after "9", and an
    // empty number sorts before a present one.
    if (num1.length() > 0 && num2.length() > 0)
    {
      int num = 0;

      try
      {
        // A number that fails to parse stays 0, so "abc" against "5" compares as 0 < 5 and gives
        // -1.
        num = Integer.parseInt(num1);
      }
      catch (Exception e) { result = 0; }

      int numCompare = 0;

      try
      {
        numCompare = Integer.parseInt(num2);
      }
      catch (Exception e) { result = 0; }

      if (num > numCompare) result = 1;
      else if (num < numCompare) result = -1;
    }
    else if (num1.length() == 0 &&  num2.length() > 0) result  = -1;
    else if (num2.length() == 0 &&  num1.length() > 0) result  =  1;

    // Equal numbers, including two empty or two unparsable ones, fall back to the UIDs' string
    // order.
    if (result == 0)
    {
      result = seriesUid.compareTo(series.getSeriesUid());
    }

    return result;
  }


  //------------------------------------------------------------------
  public boolean isPresentation()
  {
    return presentation;
  }


  //------------------------------------------------------------------
  public boolean isSrDocument()
  {
    return srDocument;
  }


  //------------------------------------------------------------------
  public boolean isRtDose()
  {
    return rtDose;
  }


  //------------------------------------------------------------------
  public boolean isRtStructureSet()
  {
    return rtStructureSet;
  }


  //------------------------------------------------------------------
  public boolean isRtPlan()
  {
    return rtPlan;
  }


  //------------------------------------------------------------------
  public boolean isRtTreatRecord()
  {
    return rtTreatRecord;
  }


  //------------------------------------------------------------------
  public boolean isKeyObjectDoc()
  {
    return keyObjectDoc;
  }


  //------------------------------------------------------------------
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof SeriesNode)) return false;

    SeriesNode series = (SeriesNode)obj;

    // Only the UID counts, so records with the same UID but different numbers or descriptions are
    // equal.
    return seriesUid.equals(series.seriesUid);
  }


  //------------------------------------------------------------------
  @Override
  public int hashCode()
  {
    // Matches equals, so records with the same UID hash alike in sets and maps.
    return seriesUid.hashCode();
  }

}
