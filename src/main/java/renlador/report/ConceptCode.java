package renlador.report;

import renlador.DicomElement;
import renlador.value.SequenceItem;
import renlador.value.LongStringValue;
import renlador.value.ShortStringValue;

/**
 * This class represents a coded concept.
 */
public class ConceptCode
{
  /**
   * All fields start as empty strings, so getters never return null unless a setter was given
   * null.
   */
  private String codeValue = "";
  private String codingSchemeDesignator = "";
  private String codingSchemeVersion = "";
  private String codeMeaning = "";

  /**
   * Initializes all of the fields using an item in the DICOM file.
   *
   * @param item A data item in the DICOM SR document.
   */
  public void load(SequenceItem item)
  {
    // Each field is replaced only when its tag is present; absent tags leave the previous or
    // default empty value.
    DicomElement element = null;

    element = item.findChild("0008,0100");
    if (element != null)
      codeValue = element.getValue();

    element = item.findChild("0008,0102");
    if (element != null)
      codingSchemeDesignator = element.getValue();

    element = item.findChild("0008,0103");
    if (element != null)
      codingSchemeVersion = element.getValue();

    element = item.findChild("0008,0104");
    if (element != null)
      codeMeaning = element.getValue();
  }

  /**
   * Saves an item with all of the fields data putting it in the specified DICOM file.
   *
   * @param item A data item in the DICOM SR document.
   * @param depth Depth of this concept node in the document tree.
   */
  public void save(SequenceItem item, int depth)
  {
    // Code value and designator are always written, even when empty.
    ShortStringValue element_code = new ShortStringValue();
    // depth is used as each element's byte order setting.
    element_code.setTag("0008,0100");
    element_code.setByteOrder(depth);
    element_code.setValue(codeValue);

    ShortStringValue element_csd = new ShortStringValue();
    element_csd.setTag("0008,0102");
    element_csd.setByteOrder(depth);
    element_csd.setValue(codingSchemeDesignator);

    // The coding scheme version is written only when non-empty, so a concept loaded without
    // (0008,0103) saves back without it.
    ShortStringValue element_csv = null;
    if (codingSchemeVersion.length() > 0)
    {
      element_csv = new ShortStringValue();
      element_csv.setTag("0008,0103");
      element_csv.setByteOrder(depth);
      element_csv.setValue(codingSchemeVersion);
    }

    // The meaning is always written too, even when it is empty.
    LongStringValue element_meaning = new LongStringValue();
    element_meaning.setTag("0008,0104");
    element_meaning.setByteOrder(depth);
    element_meaning.setAndValidate(codeMeaning);

    // Children are added after all elements are built, in tag order: value, designator, optional
    // version, meaning.
    item.addChild(element_code);
    item.addChild(element_csd);
    if (element_csv != null)
      item.addChild(element_csv);
    item.addChild(element_meaning);
  }

  /**
   * Returns the code value as String.
   *
   * @return String Code value.
   */
  public String getCodeValue()
  {
    return codeValue;
  }

  /**
   * Returns the coding scheme designator.
   *
   * @return String Designator.
   */
  public String getCodingSchemeDesignator()
  {
    return codingSchemeDesignator;
  }

  /**
   * Returns the code meaning that describes this concept value.
   *
   * @return String Description of the code.
   */
  public String getCodeMeaning()
  {
    return codeMeaning;
  }

  /**
   * Sets the value of the code.
   *
   * @param codeValue Code value.
   */
  public void setCodeValue(String codeValue)
  {
    this.codeValue = codeValue;
  }

  /**
   * Sets the designator for this coding scheme.
   *
   * @param codingSchemeDesignator Designator.
   */
  public void setCodingSchemeDesignator(String codingSchemeDesignator)
  {
    this.codingSchemeDesignator = codingSchemeDesignator;
  }

  /**
   * Sets the meaning of this code value.
   *
   * @param codeMeaning Description of the code.
   */
  public void setCodeMeaning(String codeMeaning)
  {
    this.codeMeaning = codeMeaning;
  }
}
