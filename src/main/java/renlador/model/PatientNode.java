package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.util.NamedVectorList;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.DateValue;
import renlador.value.LongStringValue;
import renlador.value.PersonNameValue;

import java.util.Vector;

/**
 * This class stores and handles a patient element.
 */
public class PatientNode extends DicomRecord
{
  private String patientName = "";
  private String patientId = "";
  private String patientSex = "";
  private String birthDate = "";
  private String groupName = "";

  /**
   * Constructs a new instances by using the specified necessary members.
   *
   * @param dataSet DICOM object with fields populated with data.
   * @param tree Data tree this node belongs to.
   * @param item Associated data block from the DICOM object.
   */
  public PatientNode(DicomObject dataSet, DicomTree tree, SequenceItem item)
  {
    super(dataSet, tree, item);
  }

  /**
   * Constructs a new instance from the patient name and ID.
   *
   * @param patientName Name of the patient.
   * @param patientId ID of the patient.
   * @param tree Data tree this node belongs to.
   */
  public PatientNode(String patientName, String patientId, DicomTree tree)
  {
    super("PATIENT",
          "", "", "", tree);
    this.patientName = patientName;
    this.patientId = patientId;
  }

  /**
   * Gets all elements that are in the specified group and returns them in a
   * vector object.
   *
   * @return NamedVectorList List with all group items, or null.
   */
  public NamedVectorList createGroup()
  {
    // With a group name set here, all image paths of all studies go into one list under that name.
    if (groupName.length() > 0)
    {
      NamedVectorList vect = new NamedVectorList(this.toString());
      Vector v = new Vector();
      // Walks patient, study, series and image levels and collects image full paths.
      Vector studies = getChildrenOfType("STUDY", true);
      for (int i=0; i<studies.size(); i++)
      {
        StudyNode study = (StudyNode)studies.elementAt(i);
        Vector series = study.getChildrenOfType("SERIES", true);
        for (int j=0; j<series.size(); j++)
        {
          SeriesNode node = (SeriesNode)series.elementAt(j);
          Vector images = node.getChildren(true);
          for (int k=0; k<images.size(); k++)
          {
            DicomRecord record = (DicomRecord)images.elementAt(k);
            v.addElement(record.getFullPath());
          }
        }
      }
      vect.add(groupName, v);
      return vect;
    }

    // Otherwise each study supplies its own group; any study without one makes the whole result
    // null.
    NamedVectorList vect = new NamedVectorList(this.toString());
    Vector v = new Vector();
    Vector studies = getChildrenOfType("STUDY", true);
    for (int i=0; i<studies.size(); i++)
    {
      StudyNode study = (StudyNode)studies.elementAt(i);
      NamedVectorList vect2 = study.createGroup();
      if (vect2 == null)
        return null;  //one "no group" is the same as global no-group
      vect.addAll(vect2);
    }
    // Also null when there are no studies.
    if (vect.size() > 0)
      return vect;
    else
      return null;
  }

  /**
   * Returns the list with display elements for all of the series.
   */
  public Vector getSeriesList()
  {
    Vector vect = new Vector();
    Vector studies = getChildrenOfType("STUDY", true);
    for (int i=0; i<studies.size(); i++)
    {
      StudyNode study = (StudyNode)studies.elementAt(i);
      Vector series = study.getChildrenOfType("SERIES", true);
      for (int j=0; j<series.size(); j++)
      {
        SeriesNode node = (SeriesNode)series.elementAt(j);
        vect.addElement(node.createDisplayImage());
      }
    }
    return vect;
  }

  /**
   * Returns the patient name as parameter attribute string.
   *
   * @return String Name of the patient in DICOM PN format.
   */
  public String getPatientName()
  {
    return patientName;
  }

  /**
   * Returns the patient ID.
   *
   * @return String Patient ID.
   */
  public String getPatientId()
  {
    return patientId;
  }

  /**
   * Returns the patient birth date in DICOM format. Cannot be directly used by the
   * Java calendar functions.
   *
   * @return String Patient birth date.
   */
  public String getBirthDate()
  {
    return birthDate;
  }

  /**
   * Returns the patient sex as value extracted from the dataset.
   *
   * @return String Patient sex.
   */
  public String getPatientSex()
  {
    return patientSex;
  }

  /**
   * Sets the patient birth date in DICOM date.
   *
   * @param birthDate Birth date.
   */
  public void setBirthDate(String birthDate)
  {
    this.birthDate = birthDate;
  }

  /**
   * Sets the patient Sex.
   *
   * @param patientSex Sex.
   */
  public void setPatientSex(String patientSex)
  {
    this.patientSex = patientSex;
  }

  /**
   * Indicates that this item belongs to specific display group.
   *
   * @param groupName Name of the group used to display this item.
   */
  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  /**
   * Reads data from the patient elements in the main data set used.
   */
  @Override
  public void readFields()
  {
    DicomElement element = null;

    element = dataSet.findChild("0010,0010");
    if (element != null)
    {
      // Each element gets the node charset before it is read, so names decode with the dataset's
      // character set.
      element.setCharacterSet(charset);
      // Casts assume each tag holds its expected value type; a different type throws a cast
      // exception.
      PersonNameValue value = (PersonNameValue)element;
      patientName = value.getValue();
    }

    element = dataSet.findChild("0010,0020");
    if (element != null)
    {
      element.setCharacterSet(charset);
      LongStringValue value = (LongStringValue)element;
      patientId = value.getValue();
    }

    element = dataSet.findChild("0010,0030");
    if (element != null)
    {
      element.setCharacterSet(charset);
      DateValue value = (DateValue)element;
      birthDate = value.getValue();
    }

    element = dataSet.findChild("0010,0040");
    if (element != null)
    {
      element.setCharacterSet(charset);
      CodeStringElement value = (CodeStringElement)element;
      patientSex = value.getValue();
    }

  }

  /**
   * Returns user displayable string representation of this specific object.
   *
   * @return String Most descriptive string found about the object.
   */
  @Override
  public String toString()
  {
    return "Patient: " + patientName + " [ID: " + patientId + "]";
  }

  /**
   * Compares two Patient nodes either by name, date of birth or patient id.
   *
   * @param o Object to compare with.
   * @return int Comparison value.
   */
  @Override
  public int compareTo(Object o)
  {
    if (o instanceof PatientNode == false)
      return -1;
    if (this.equals(o))
      return 0;

    int result = 0;
  	PatientNode node = (PatientNode)o;

    // Without a tree or at depth 0, patients are ordered by formatted name ignoring case.
    if (tree == null || tree.getMaxDepth() == 0)
    {
      String name1 = PersonNameValue.formatName(patientName);
      String name2 = PersonNameValue.formatName(node.patientName);
      result = name1.compareToIgnoreCase(name2);
    }
    else if (tree.getMaxDepth() == 1)
    {
      String date1 = DateValue.formatDate(birthDate);
      String date2 = DateValue.formatDate(node.getBirthDate());
      result = date1.compareTo(date2);
    }
    else
    {
      // Any other depth compares the raw names ignoring case.
      result = patientName.compareToIgnoreCase(node.getPatientName());
    }

    // Patient ID breaks ties between differing patients.
    if (result == 0)
      result = patientId.compareTo(node.getPatientId());

    // Reversed only when a tree exists without auto load; StudyNode also reverses when there is no
    // tree.
    if (tree != null && tree.getAutoLoad() == false)
      result = -result;

    return result;
  }

  /**
   * Compares two Patient nodes.
   *
   * @param o Object to compare with.
   * @return boolean Comparison result.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof PatientNode == false)
      return false;
  	PatientNode n = (PatientNode)o;

  	// Patients are equal exactly when their IDs match, so same-named patients with different IDs
  	// stay distinct.
  	return (patientId.equals(n.patientId));
  }

  /**
   * Returns calculated hash code for this object.
   *
   * @return int Calculated hash code.
   */
  @Override
  public int hashCode()
  {
    return patientId.hashCode();
  }
}
