package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.presentation.ReferencedSeries;
import renlador.presentation.ReferencedImage;
import renlador.util.NamedVectorList;
import renlador.value.SequenceItem;
import renlador.value.DateValue;
import renlador.value.TimeValue;

import java.util.Vector;

/**
 * This class stores and handles a study element.
 */
public class StudyNode extends DicomRecord
{
  private String studyDate = "";
  private String studyTime = "";
  private String studyDescription = "";
  private String studyUid = "";
  private String studyId = "";
  private String accessionNumber = "";
  private String referringPhysician = "";
  /**
   * All display flags default to off until setDisplayFlags is called.
   */
  private boolean showStudyDate = false;
  private boolean showStudyTime = false;
  private boolean showAccessionNumber = false;
  private boolean showStudyDescription = false;
  private boolean showReferringPhysician = false;
  private boolean showPatientName = false;
  private String label = "";
  private String summary = "";
  private boolean expanded = false;
  /**
   * Always true here, so toString shows the study date rather than the accession number.
   */
  private boolean useDateInTitle = true;
  private String groupName = "";

  /**
   * Constructs a new instances by using the specified necessary members.
   *
   * @param dataSet DICOM object with fields populated with data.
   * @param tree Data tree this node belongs to.
   * @param item Associated data block from the DICOM object.
   */
  public StudyNode(DicomObject dataSet, DicomTree tree, SequenceItem item)
  {
    super(dataSet, tree, item);
  }

  /**
   * Constructs a new instance from the study description and UID.
   *
   * @param studyDescription Description of the study.
   * @param studyUid Study instance UID.
   * @param tree Data tree this node belongs to.
   */
  public StudyNode(String studyDescription, String studyUid, DicomTree tree)
  {
    super("STUDY",
          "", "", "", tree);
    this.studyDescription = studyDescription;
    this.studyUid = studyUid;
  }

  /**
   * Sets whether the specified fields would be included in the display string or not.
   *
   * @param useStudyDate Whether the study date is shown.
   * @param useStudyTime Whether the study time is shown.
   * @param useAccessionNumber Whether the accession number is shown.
   * @param useStudyDescription Whether the study description is shown.
   * @param useReferringPhysician Whether the referring physician is shown.
   * @param usePatientName Whether the patient name is shown.
   */
  public void setDisplayFlags(boolean useStudyDate, boolean useStudyTime,
                              boolean useAccessionNumber, boolean useStudyDescription,
                              boolean useReferringPhysician, boolean usePatientName)
  {
    showStudyDate = useStudyDate;
    showStudyTime = useStudyTime;
    showAccessionNumber = useAccessionNumber;
    showStudyDescription = useStudyDescription;
    showReferringPhysician = useReferringPhysician;
    showPatientName = usePatientName;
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

  public boolean isStudyDateShown()
  {
    return showStudyDate;
  }

  public boolean isStudyTimeShown()
  {
    return showStudyTime;
  }

  public boolean isAccessionNumberShown()
  {
    return showAccessionNumber;
  }

  public boolean isStudyDescriptionShown()
  {
    return showStudyDescription;
  }

  public boolean isReferringPhysicianShown()
  {
    return showReferringPhysician;
  }

  public boolean isPatientNameShown()
  {
    return showPatientName;
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  /**
   * Finds and returns vector of series whose presentation states reference
   * images from the specified series.
   *
   * @param refSeriesUid UID of the series to find references to.
   * @return Vector Vector with SeriesNodes referencing the specified series.
   */
  public Vector findSeriesByReference(String refSeriesUid)
  {
    SeriesNode node = null;
    Vector vect = new Vector();

    boolean stop = false;
    // Every series child is scanned; only presentation series are examined and each is added at
    // most once.
    Vector series = getChildrenOfType("SERIES", true);
    for (int i=0; i<series.size(); i++)
    {
      node = (SeriesNode)series.elementAt(i);
      boolean found = false;

      if (node.isPresentation())
      {
        Vector children = node.getChildrenOfType("PRESENTATION", true);
        // The found flag ends the inner loops early once this series matched.
        for (int j=0; j<children.size() && found == false; j++)
        {
          renlador.model.PresentationState ps = (renlador.model.PresentationState)children.elementAt(j);
          Vector refs = ps.getReferences();
          for (int k=0; k<refs.size() && found == false; k++)
          {
            ReferencedSeries ps2 = (ReferencedSeries)refs.elementAt(k);
            // Series UIDs are compared ignoring case.
            if (ps2.getSeriesInstanceUid().equalsIgnoreCase(refSeriesUid))
            {
              vect.addElement(node);
              found = true;
            }
          }
        }
      }
    }

    return vect;
  }

  /**
   * Finds and returns vector of series whose presentation states reference
   * the image with the specified instance UID.
   *
   * @param refImageUid UID of the image to find references to.
   * @return Vector Vector with SeriesNodes referencing the specified image.
   */
  public Vector findSeriesByTitle(String refImageUid)
  {
    // Despite the name, this matches referenced image instance UIDs, ignoring case.
    SeriesNode node = null;
    Vector vect = new Vector();

    boolean stop = false;
    Vector series = getChildrenOfType("SERIES", true);
    for (int i=0; i<series.size(); i++)
    {
      node = (SeriesNode)series.elementAt(i);
      boolean found = false;

      if (node.isPresentation())
      {
        Vector children = node.getChildrenOfType("PRESENTATION", true);
        for (int j=0; j<children.size() && found == false; j++)
        {
          renlador.model.PresentationState ps = (renlador.model.PresentationState)children.elementAt(j);
          Vector refs = ps.getReferences();
          for (int k=0; k<refs.size() && found == false; k++)
          {
            ReferencedSeries ps2 = (ReferencedSeries)refs.elementAt(k);
            Vector images = ps2.getReferencedImages();
            for (int n=0; n<images.size() && found == false; n++)
            {
              ReferencedImage ri = (ReferencedImage)images.elementAt(n);
              if (ri.getInstanceUid().equalsIgnoreCase(refImageUid))
              {
                vect.addElement(node);
                found = true;
                // The break leaves only the image loop; the outer loops stop through the found
                // flag.
                break;
              }
            }
          }
        }
      }
    }

    return vect;
  }

  /**
   * Finds and returns vector of non-presentation series that are referenced
   * by the specified presentation node.
   *
   * @param state Presentation node whose references to look for.
   * @return Vector Vector with SeriesNodes referenced by the specified node.
   */
  public Vector findSeriesReferencedByDocument(renlador.model.PresentationState state)
  {
    SeriesNode node = null;
    Vector vect = new Vector();

    boolean stop = false;
    Vector series = getChildrenOfType("SERIES", true);
    for (int i=0; i<series.size(); i++)
    {
      node = (SeriesNode)series.elementAt(i);
      boolean found = false;

      // Only non-presentation series can be results here.
      if (node.isPresentation() == true)
        continue;

      // The series is listed when any reference of the given node names its series UID.
      Vector refs = state.getReferences();
      for (int j=0; j<refs.size() && found == false; j++)
      {
        ReferencedSeries ps = (ReferencedSeries)refs.elementAt(j);
        if (ps.getSeriesInstanceUid().equalsIgnoreCase(node.getSeriesUid()))
        {
          vect.addElement(node);
          found = true;
          break;
        }
      }
    }

    return vect;
  }

  /**
   * Finds and returns vector of not-presentation series whose presentation states referenced images from the specified series.
   *
   * @param series Series which reference list we're interested in.
   * @return Vector with series referenced by the specified series.
   */
  public Vector findSeriesReferencedBy(SeriesNode series)
  {
    renlador.model.PresentationState ps = null;
    Vector vect = new Vector();

    Vector children = getChildrenOfType("SERIES", true);
    for (int i=0; i<children.size(); i++)
    {
      SeriesNode node = (SeriesNode)children.elementAt(i);
      boolean found = false;

      if (node.isPresentation() == true)
        continue;

      // The given series' presentation children are rescanned for every candidate series.
      Vector refs = series.getChildrenOfType("PRESENTATION", true);
      for (int j=0; j<refs.size() && found == false; j++)
      {
        ps = (renlador.model.PresentationState)refs.elementAt(j);
        Vector states = ps.getReferences();
        for (int k=0; k<states.size() && found == false; k++)
        {
          ReferencedSeries ps2 = (ReferencedSeries)states.elementAt(k);
          if (ps2.getSeriesInstanceUid().equalsIgnoreCase(node.getSeriesUid()))
          {
            vect.addElement(node);
            found = true;
            break;
          }
        }
      }
    }

    return vect;
  }

  /**
   * Returns the list with display elements for all of the series.
   */
  public Vector getSeriesDisplayImages()
  {
    Vector vect = new Vector();
    Vector series = getChildrenOfType("SERIES", true);
    for (int i=0; i<series.size(); i++)
    {
      SeriesNode node = (SeriesNode)series.elementAt(i);
      vect.addElement(node.createDisplayImage());
    }
    return vect;
  }

  /**
   * Gets the paths of all images of this study under the display group name.
   *
   * @return NamedVectorList List with all group items, or null if no group is set.
   */
  public NamedVectorList createGroup()
  {
    // Without a group name no list is built and null is returned, which PatientNode treats as no
    // grouping.
    if (groupName.length() > 0)
    {
      NamedVectorList vect = new NamedVectorList(this.toString());
      Vector v = new Vector();
      Vector series = getChildrenOfType("SERIES", true);
      for (int i=0; i<series.size(); i++)
      {
        SeriesNode record = (SeriesNode)series.elementAt(i);
        Vector images = record.getChildren(true);
        for (int j=0; j<images.size(); j++)
        {
          DicomRecord record2 = (DicomRecord)images.elementAt(j);
          // Collects full paths of every child of every series under one group name.
          v.addElement(record2.getFullPath());
        }
      }
      vect.add(groupName, v);
      return vect;
    }
    return null;
  }

  /**
   * Returns the description found in the dataset.
   *
   * @return String Study description from (0008,1030).
   */
  public String getStudyDescription()
  {
    return studyDescription;
  }

  /**
   * Returns the study date in DICOM format. Cannot be directly used by the
   * Java calendar functions.
   *
   * @return String Study date in DICOM format.
   */
  public String getStudyDate()
  {
    return studyDate;
  }

  /**
   * Returns the study time in DICOM format. Cannot be directly used by the
   * Java calendar functions.
   *
   * @return String Study time in DICOM format.
   */
  public String getStudyTime()
  {
    return studyTime;
  }

  /**
   * Returns the unique identifier for this study.
   *
   * @return String Study Instance UID.
   */
  public String getStudyUid()
  {
    return studyUid;
  }

  /**
   * Returns the accession number for this study.
   *
   * @return String Accession number (0008,0050).
   */
  public String getAccessionNumber()
  {
    return accessionNumber;
  }

  /**
   * Returns the referring physician name.
   *
   * @return String Name of the referring physician.
   */
  public String getReferringPhysician()
  {
    return referringPhysician;
  }

  /**
   * Sets the study date used in the dataset.
   *
   * @param studyDate Date to use for displaying.
   */
  public void setStudyDate(String studyDate)
  {
    this.studyDate = studyDate;
  }

  /**
   * Sets the study time used in the dataset.
   *
   * @param studyTime Time string to use.
   */
  public void setStudyTime(String studyTime)
  {
    this.studyTime = studyTime;
  }

  /**
   * Sets the study Id used in the dataset.
   *
   * @param studyId Study ID to use for displaying.
   */
  public void setStudyId(String studyId)
  {
    this.studyId = studyId;
  }

  /**
   * Sets the accession number for this study.
   *
   * @param accessionNumber Number to use.
   */
  public void setAccessionNumber(String accessionNumber)
  {
    this.accessionNumber = accessionNumber;
  }

  /**
   * Sets the referring physician name.
   *
   * @param referringPhysician Name of the physician in text format.
   */
  public void setReferringPhysician(String referringPhysician)
  {
    this.referringPhysician = referringPhysician;
  }

  /**
   * Reads data from the study elements in the main data set used.
   */
  @Override
  public void readFields()
  {
    DicomElement element = null;

    element = dataSet.findChild("0008,0020");
    if (element != null)
      studyDate = element.getValue();

    element = dataSet.findChild("0008,0030");
    if (element != null)
      studyTime = element.getValue();

    // Text fields get the node charset before their value is read; date, time and UID do not.
    element = dataSet.findChild("0008,1030");
    if (element != null)
    {
      element.setCharacterSet(charset);
      studyDescription = element.getValue();
    }

    element = dataSet.findChild("0020,000D");
    if (element != null)
      studyUid = element.getValue();

    element = dataSet.findChild("0020,0010");
    if (element != null)
    {
      element.setCharacterSet(charset);
      studyId = element.getValue();
    }

    element = dataSet.findChild("0008,0050");
    if (element != null)
    {
      element.setCharacterSet(charset);
      accessionNumber = element.getValue();
    }

    element = dataSet.findChild("0008,0090");
    if (element != null)
    {
      element.setCharacterSet(charset);
      referringPhysician = element.getValue();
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
    String desc = "";
    if (placeholder == true)
      return "...";

    // Title shows the description with either the formatted date or the accession number.
    if (useDateInTitle == true)
      desc += "Study: \"" + studyDescription +"\" [Date: " + DateValue.formatDate(studyDate) + "]";
    else
      desc += "Study: \"" + studyDescription + "\" [Acc. Num.: " + accessionNumber + "]";

    return desc;
  }

  /**
   * Compares two Study nodes either by patient or by study date/time,
   * then by study UID.
   *
   * @param o Object to compare with.
   */
  @Override
  public int compareTo(Object o)
  {
    if (o instanceof StudyNode == false)
      return -1;
    if (this.equals(o))
      return 0;

    int result = 0;
  	StudyNode node = (StudyNode)o;

    // Dates and times are normalised and joined so string comparison orders by date then time.
    String date1 = DateValue.formatDate(studyDate) + "-" +
                   TimeValue.normalizeTime(studyTime);
    String date2 = DateValue.formatDate(node.getStudyDate()) + "-" +
                   TimeValue.normalizeTime(node.getStudyTime());

    // With no tree or depth 2, studies are ordered by date; at depth 0 or 1 by parent patient
    // first, then date.
    if (tree == null || tree.getMaxDepth() == 2)
    {
      result = date1.compareTo(date2);
    }
    else if (tree.getMaxDepth() == 0 || tree.getMaxDepth() == 1)
    {
      // Assumes the parent is a patient node; another parent type throws a cast exception.
      PatientNode n1 = (PatientNode)getParent();
      PatientNode n2 = (PatientNode)node.getParent();
      if (n1 != null && n2 != null)
        result = n1.compareTo(n2);
      if (result != 0)
        return result;  //different patients are ordered by patient

      result = date1.compareTo(date2);
    }

    // The study UID breaks ties so distinct studies do not compare equal.
    if (result == 0)
      result = studyUid.compareTo(node.getStudyUid());

    // Without a tree or without auto load the order is reversed, newest first.
    if (tree == null || tree.getAutoLoad() == false)
      result = -result;

    return result;
  }

  /**
   * Compares two Study nodes.
   *
   * @param o Object to compare with.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof StudyNode == false)
      return false;
  	StudyNode n = (StudyNode)o;

    // Studies under different patients are never equal; if either parent is missing only the UID
    // counts.
    PatientNode n1 = (PatientNode)getParent();
    PatientNode n2 = (PatientNode)n.getParent();
    if (n1 != null && n2 != null && !(n1.equals(n2)))
      return false;  //if you do have parents, they are not the same

  	return (studyUid.equals(n.studyUid));
  }

  /**
   * Returns calculated hash code for this object.
   *
   * @return int Calculated hash code.
   */
  @Override
  public int hashCode()
  {
    // Hashes the UID only, consistent with equals, which always requires equal UIDs.
    return studyUid.hashCode();
  }
}
