package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.report.ConceptCode;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;
import renlador.value.SequenceValue;

import java.util.Vector;

/**
 * This class represents a Key Object Document node.
 */
public class KeyObjectDocument extends DicomRecord
{
  private String documentNumber = "";
  protected String contentDate = "";
  protected String contentTime = "";
  protected String description = "";
  protected ConceptCode conceptName = null;

  /**
   * Constructs a new instance bound to the specified dataset.
   *
   * @param dataSet DICOM object with fields populated with data.
   * @param tree Data tree this node belongs to.
   * @param item Associated data block from the DICOM object.
   */
  public KeyObjectDocument(DicomObject dataSet, DicomTree tree, SequenceItem item)
  {
    super(dataSet, tree, item);
    // Key object documents are always marked as file based.
    fileBased = true;
  }

  /**
   * Constructs a new instance from the document number only.
   *
   * @param documentNumber Document number to create item with.
   * @param tree Data tree this node belongs to.
   */
  public KeyObjectDocument(String documentNumber, DicomTree tree)
  {
    super("KEY OBJECT DOC",
          "", "", "", tree);
    this.documentNumber = documentNumber;
    fileBased = true;
  }

  /**
   * Creates the display image set of this document, marked as archived.
   */
  @Override
  public ImageSet createDisplayImage()
  {
    // Display images of this document are always flagged as archived.
    ImageSet ps = super.createDisplayImage();
    ps.setArchived(true);
    return ps;
  }

  /**
   * Returns the document number.
   *
   * @return String Document number.
   */
  public String getDocumentNumber()
  {
    return documentNumber;
  }

  /**
   * Reads data from the elements in the main data set used.
   */
  @Override
  public void readFields()
  {
    // Uses findChild on the dataset, while load reads root elements with getElement.
    SequenceItem item = null;
    DicomElement element = null;

    element = dataSet.findChild("0020,0013");
    if (element != null)
    {
      documentNumber = element.getValue();
    }

    element = dataSet.findChild("0008,0023");
    if (element != null)
    {
      contentDate = element.getValue();
    }

    element = dataSet.findChild("0008,0033");
    if (element != null)
    {
      contentTime = element.getValue();
    }

    // Only the first item of the concept name sequence is used; an empty sequence leaves the
    // concept null.
    SequenceValue seq = (SequenceValue)dataSet.findChild("0040,A043");
    if (seq != null)
    {
      Vector vect = seq.getItems();
      if (vect.size() > 0)
      {
        item = (SequenceItem)vect.elementAt(0);
        conceptName = new ConceptCode();
        conceptName.load(item);
      }
    }
  }

  /**
   * Reads data from the elements in the root of the specified data set.
   *
   * @param dataSet DICOM object with fields populated with data.
   */
  public void loadFields(DicomObject dataSet)
  {
    SequenceItem item = null;
    DicomElement e = null;

    e = dataSet.getElement("0020,0013");
    if (e != null)
    {
      // Assumes the instance number element is an integer string value; another type throws a cast
      // exception.
      IntegerStringValue value = (IntegerStringValue)e;
      documentNumber = value.getValue();
    }

    e = dataSet.getElement("0008,0023");
    if (e != null)
    {
      contentDate = e.getValue();
    }

    e = dataSet.getElement("0008,0033");
    if (e != null)
    {
      contentTime = e.getValue();
    }

    e = null;
    SequenceValue seq = (SequenceValue)dataSet.getElement("0040,A043");
    if (seq != null)
    {
      Vector vect = seq.getItems();
      if (vect.size() > 0)
      {
        item = (SequenceItem)vect.elementAt(0);
        conceptName = new ConceptCode();
        conceptName.load(item);
      }
    }
  }

  /**
   * Compares two SR documents numerically by their document numbers.
   *
   * @param o Object to compare with.
   */
  @Override
  public int compareTo(Object o)
  {
    // Any non-document compares as smaller, so this ordering is not symmetric with other record
    // types.
    if (o instanceof KeyObjectDocument == false)
      return -1;
    if (this.equals(o))
      return 0;

    //now no object is a null and we are NOT 'equal' to the other one
    KeyObjectDocument doc = (KeyObjectDocument)o;

    // Empty numbers sort first; when both are empty this side is reported smaller.
    if (documentNumber.equals(""))
      return -1;
    if (doc.getDocumentNumber().equals(""))
      return 1;

    int docNumber1 = 0;
    int docNumber2 = 0;

    try
    {
      // Numbers are compared as integers after trimming, so " 10" sorts after "9"; an unparsable
      // value sorts before the other.
      docNumber1 = Integer.parseInt(documentNumber.trim());
    }
    catch (Exception e)
    {
      return -1;
    }

    try
    {
      docNumber2 = Integer.parseInt(doc.getDocumentNumber().trim());
    }
    catch (Exception e)
    {
      return 1;
    }

    if (docNumber1 > docNumber2)
      return 1;
    else if (docNumber1 < docNumber2)
      return -1;
    else
      return 0;  //numerically equal
  }

  /**
   * Compares two SR document objects by document number and secondary reference.
   *
   * @param o Object to compare with.
   * @return boolean Comparison result.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof KeyObjectDocument == false)
      return false;
    KeyObjectDocument doc = (KeyObjectDocument)o;
    // Equality needs both document number and secondary reference to match, joined with a dot;
    // hashCode uses only the reference, which keeps equal objects hashing alike.
    String val1 = documentNumber + "." + refSecondary;
    String val2 = doc.documentNumber + "." + doc.refSecondary;
  	return (val1.equals(val2));
  }

  /**
   * Returns calculated hash code for this object.
   *
   * @return int Calculated hash code.
   */
  @Override
  public int hashCode()
  {
    return refSecondary.hashCode();
  }

  /**
   * Returns user displayable string representation of this specific object.
   *
   * @return String Most descriptive string found about the object.
   */
  @Override
  public String toString()
  {
    // Placeholder nodes show only an ellipsis.
    if (placeholder == true)
      return "...";
    return "SR Document number: " + documentNumber;
  }

  public String getDescription()
  {
    return description;
  }

  public String getContentDate()
  {
    return contentDate;
  }

  public String getContentTime()
  {
    return contentTime;
  }

  public ConceptCode getConceptName()
  {
    return conceptName;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setContentDate(String contentDate)
  {
    this.contentDate = contentDate;
  }

  public void setContentTime(String contentTime)
  {
    this.contentTime = contentTime;
  }

}
