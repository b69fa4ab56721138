package renlador.rtstruct;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;

import java.util.Vector;

/**This class parses the contents of a Radiotherapy Structure Set
   Dicom object (modality = RTSTRUCT).  The RT Structure Set
   object defines 0 or more ROI's (Regions Of Interest), each of
   which holds a set of contours.*/
public class RtStructureSet
{
   private DicomObject dataset = null;
   private String note = "";

   private String sopClassUid = "1.2.840.10008.5.1.4.1.1.481.3";
   private String comments = "";

   // Patient details
   protected String patientName = "";
   protected String patientId = "";
   protected String patientBirthDate = "";
   protected String patientSex = "";

   // Study details
   protected String studyUid = "";
   protected String seriesDescriptionText = "";
   protected String studyTime = "";
   protected String referringPhysician = "";
   protected String studyId = "";
   protected String studyIdCopy = "";
   protected String studyDescription = "";

  // Series details
   protected String modality = "RTSTRUCT";
   protected String seriesUid = "";
   protected int seriesNumber = 0;
   protected String seriesDescription = "";
   protected String manufacturer = "";

   // Structure set details
   protected String structureSetLabel = "";
   protected String structureSetName = "";
   protected String structureSetDescription = "";
   protected int instanceNumber = 1;
   protected String structureSetDate = "";
   protected String structureSetTime = "";

   // ROI's
   protected Vector rois = new Vector();

    public RtStructureSet()
    {
    }

    /**Constructor.  Pass in an instance of DicomObject containing the
       contents of an RT Structure Set.  Use parse() to read the attributes.*/
    public RtStructureSet(DicomObject dicomObject)
    {
        dataset = dicomObject;
    }


    /**Read the attributes from the underlying Dicom object.*/
    public void parse()
    {
      if (dataset == null)
         return;

      String s;
      DicomElement e;
      SequenceItem d2;

      Vector v;
      SequenceValue sv;
      Roi roi;

      // Each value is copied once here; later edits to the dataset are not reflected until parse()
      // is called again.
      patientName = dataset.getPatientName();
      patientId = dataset.getPatientId();
      patientBirthDate = dataset.getPatientBirthDate();
      patientSex = dataset.getPatientSex();

      //Study Information Module
      studyUid = dataset.getStudyUid();
      seriesDescriptionText = dataset.getSeriesDescription();
      studyTime = dataset.getStudyTime();
      referringPhysician = dataset.getReferringPhysician();
      studyId = dataset.getStudyId();
      // studyIdCopy is filled from the same Study ID as studyId, so the two start out equal.
      studyIdCopy = dataset.getStudyId();
      studyDescription = dataset.getStudyDescription();

      modality = dataset.getModality();
      seriesUid = dataset.getSeriesUid();
      s = dataset.getSeriesNumber();
      // A missing or non-numeric Series Number becomes 0 rather than failing the whole load.
      try {
         seriesNumber = Integer.parseInt(s);
      }
      catch (Exception ex) {
         seriesNumber = 0;
      }
      seriesDescription = dataset.getSeriesDescription();
      manufacturer = dataset.getManufacturer();

      // Each structure set attribute keeps its previous value when its element is absent.
      e = dataset.getElement("3006,0002");
      if (e != null)
         structureSetLabel = e.getValue();
      e = dataset.getElement("3006,0004");
      if (e != null)
         structureSetName = e.getValue();
      e = dataset.getElement("3006,0006");
      if (e != null)
         structureSetDescription = e.getValue();
      String sval = dataset.getInstanceNumber();
      // A non-numeric Instance Number becomes 0, not the field default of 1.
      try {
         instanceNumber = Integer.parseInt(sval);
      }
      catch (Exception ex) {
         instanceNumber = 0;
      }
      e = dataset.getElement("3006,0008");
      if (e != null)
         structureSetDate = e.getValue();
      e = dataset.getElement("3006,0009");
      if (e != null)
         structureSetTime = e.getValue();

      // Each item in this sequence becomes one Roi, in sequence order. Calling parse() twice
      // appends a second set of ROIs to rois.
      sv = (SequenceValue)dataset.getElement("3006,0039");
      if (sv != null) {
         v = sv.getItems();
         for (int i =0; i < v.size(); i++) {
            d2 = (SequenceItem)v.elementAt(i);
            // The Roi needs this structure set as its parent.
            roi = new Roi(this);
            roi.load(d2);
            rois.addElement(roi);
         }
      }
    }

  /**Get an unbroken vector of contours to simplify processing where
     the ROI of an individual contour is not relevant.*/
  public Vector getContours()
  {
     Vector v = new Vector();
     Roi roi;
     RoiContour cc;
     Vector v2;

     for (int i = 0; i < rois.size(); i++) {
        roi = (Roi)rois.elementAt(i);
        v2 = roi.getContours();
        for (int j = 0; j < v2.size(); j++) {
           cc = (RoiContour)v2.elementAt(j);
           v.addElement(cc);
        }
     }
     return (v);
  }
}
