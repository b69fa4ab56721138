package renlador.tags;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Static registry of DICOM tag lists per module. Each tag is a "gggg,eeee" string of hex group and
 * element, upper case, matched only by exact string equality.
 */
public class ModuleTags
{
    /** The tags for each module, keyed by module name. */
    private static final Hashtable moduleTags = new Hashtable();

    // --- Initialise the module-tag dictionaries so they can be accessed
    // --- by class methods
    static
    {
        // EQUIPMENT
        Vector equipmentTags = new Vector();
        // Equipment module tags. Order is the insertion order and is kept by the Vector; callers
        // iterating the list see it in this order.
        equipmentTags.addElement("0008,0070");
        equipmentTags.addElement("0008,0080");
        equipmentTags.addElement("0008,0081");
        equipmentTags.addElement("0008,1010");
        equipmentTags.addElement("0008,1040");
        equipmentTags.addElement("0008,1090");
        equipmentTags.addElement("0018,1000");
        equipmentTags.addElement("0018,1020");
        equipmentTags.addElement("0018,1050");
        equipmentTags.addElement("0018,1200");
        equipmentTags.addElement("0018,1201");
        equipmentTags.addElement("0028,0120");

        // GENERAL IMAGE
        Vector generalImageTags = new Vector();
        generalImageTags.addElement("0020,0013"); //InstanceNumber
        generalImageTags.addElement("0020,0020"); //PatientOrientation
        generalImageTags.addElement("0008,0023"); //ContentDate
        generalImageTags.addElement("0008,0033"); //ContentTime
        generalImageTags.addElement("0008,0008"); //ImageType
        generalImageTags.addElement("0020,0012"); //AcquisitionNumber
        generalImageTags.addElement("0008,0022"); //AcquisitionDate
        generalImageTags.addElement("0008,0032"); //AcquisitionTime
        generalImageTags.addElement("0008,002A"); //AcquisitionDatetime
        // The same tag string may appear more than once in one list. The (1st)/(2nd) markers below
        // show that repeats are intended, so the list cannot be treated as a set.
        generalImageTags.addElement("0008,1140");
        generalImageTags.addElement("0008,1150");
        generalImageTags.addElement("0008,1155");
        generalImageTags.addElement("0008,1160"); //RefFrameNumber (1st)
        generalImageTags.addElement("0008,2111"); //DerivationDescription
        generalImageTags.addElement("0008,2112"); //SourceImageSequence
        // Repeats 0008,1150 from above. Removing duplicates would change the list's size and the
        // positions of later entries.
        generalImageTags.addElement("0008,1150"); //ReferencedSOPClassUID (2nd)
        generalImageTags.addElement("0008,1155"); //ReferencedSOPInstanceUID (2nd)
        generalImageTags.addElement("0008,1160"); //RefFrameNumber (2nd)
        generalImageTags.addElement("0020,1002"); //ImagesInAcquisition
        generalImageTags.addElement("0020,4000"); //ImageComments
        generalImageTags.addElement("0028,0300"); //QualityControlImage
        generalImageTags.addElement("0028,0301"); //BurnedInAnnotation
        generalImageTags.addElement("0028,2110"); //LossyImageCompression
        generalImageTags.addElement("0028,2112"); //LossyImageCompressionRatio
        generalImageTags.addElement("0088,0200"); //IconImageSequence
        // Tags from groups outside 0008/0020/0028 are allowed. The list is not sorted by tag.
        generalImageTags.addElement("2050,0020"); //PresentationLUTShape

        // MRIMAGE
        Vector mrImageTags = new Vector();
        // Only three tags are listed for this module. getTags("MRIMAGE") returns exactly these.
        mrImageTags.addElement("0018,0080"); //RepetitionTime
        mrImageTags.addElement("0018,0081"); //EchoTime
        mrImageTags.addElement("0018,0094"); //PercentPhaseFieldOfView

        // IMAGEPIXEL
        Vector imagePixelTags = new Vector();
        imagePixelTags.addElement("0028,0002"); //SamplesPerPixel
        imagePixelTags.addElement("0028,0004"); //PhotometricInterpretation
        imagePixelTags.addElement("0028,0008"); //NumberOfFrames
        imagePixelTags.addElement("0028,0010"); //Rows
        imagePixelTags.addElement("0028,0011"); //Columns
        imagePixelTags.addElement("0028,0100"); //BitsAllocated
        imagePixelTags.addElement("0028,0101"); //BitsStored
        imagePixelTags.addElement("0028,0102"); //HighBit
        imagePixelTags.addElement("0028,0103"); //PixelRepresentation
        // 7FE0,0010 sits in the middle of the list rather than last. Code that assumes pixel data
        // ends the list would be wrong here.
        imagePixelTags.addElement("7FE0,0010"); //PixelData
        imagePixelTags.addElement("0028,0006"); //PlanarConfiguration
        imagePixelTags.addElement("0028,0034"); //PixelAspectRatio
        imagePixelTags.addElement("0028,0106"); //SmallestImagePixelValue
        imagePixelTags.addElement("0028,0107"); //LargestImagePixelValue
        imagePixelTags.addElement("0028,1101"); //RedPaletteColorLUTDescriptor
        imagePixelTags.addElement("0028,1102"); //GreenPaletteColorLUTDescriptor
        imagePixelTags.addElement("0028,1103"); //BluePaletteColorLUTDescriptor
        imagePixelTags.addElement("0028,1201"); //RedPaletteColorLUTData
        imagePixelTags.addElement("0028,1202"); //GreenPaletteColorLUTData
        imagePixelTags.addElement("0028,1203"); //BluePaletteColorLUTData

        // IMAGEPLANE
        Vector imagePlaneTags = new Vector();
        imagePlaneTags.addElement("0028,0030"); //PixelSpacing
        imagePlaneTags.addElement("0020,0037"); //ImageOrientation
        imagePlaneTags.addElement("0020,0032"); //ImagePositionPatient
        imagePlaneTags.addElement("0018,0050"); //SliceThickness
        imagePlaneTags.addElement("0020,1041"); //SliceLocation

        // METAINFO
        Vector metaInfoTags = new Vector();
        // The 0002 group entries belong to the file meta information and are kept as their own
        // module.
        metaInfoTags.addElement("0002,0000"); //GroupLengthMetaInfo
        metaInfoTags.addElement("0002,0001"); //FileMetaInfoVersion
        metaInfoTags.addElement("0002,0002"); //MediaStorageSOPClassUID
        metaInfoTags.addElement("0002,0003"); //MediaStorageSOPInstanceUID
        metaInfoTags.addElement("0002,0010"); //TransferSyntaxUID
        metaInfoTags.addElement("0002,0012"); //ImplementationClassUID
        metaInfoTags.addElement("0002,0013"); //ImplementationVersion
        metaInfoTags.addElement("0002,0016"); //SourceAETitle
        metaInfoTags.addElement("0002,0100"); //PrivateInformationCreatorID
        metaInfoTags.addElement("0002,0102"); //PrivateInformation

        // PATIENT
        Vector patientTags = new Vector();
        patientTags.addElement("0010,0010"); //PN PatientName
        patientTags.addElement("0010,0020"); //LO PatientID
        patientTags.addElement("0010,0030"); //DA PatientBirthDate
        patientTags.addElement("0010,0040"); //CS PatientSex
        patientTags.addElement("0008,1120"); //SQ Referenced Patient Sequence
        // 0008,1150 and 0008,1155 also appear in the GENERALIMAGE, SERIES and STUDY lists. Each
        // module holds its own Vector, so editing one list does not change the others.
        patientTags.addElement("0008,1150"); //UI Referenced SOP Class UID
        patientTags.addElement("0008,1155"); //UI Referenced SOP Instance UID
        patientTags.addElement("0010,0032"); //TM Patient Birth Time
        patientTags.addElement("0010,1000"); //LO Other Patient IDs
        patientTags.addElement("0010,1001"); //PN Other Patient Names
        patientTags.addElement("0010,2160"); //SH Ethnic Group
        patientTags.addElement("0010,4000"); //LT Patient Comments

        // SERIES
        Vector seriesTags = new Vector();
        seriesTags.addElement("0008,0060"); //ModalityTag
        seriesTags.addElement("0020,000E"); //SeriesInstanceUID
        seriesTags.addElement("0020,0011"); //SeriesNumber
        seriesTags.addElement("0020,0060"); //Laterality
        seriesTags.addElement("0008,0021"); //SeriesDate
        seriesTags.addElement("0008,0031"); //SeriesTime
        seriesTags.addElement("0008,1050"); //PN Performing Physician Name
        seriesTags.addElement("0018,1030"); //LO Protocol Name
        seriesTags.addElement("0008,103E"); //LO Series Description
        seriesTags.addElement("0008,1070"); //PN Operators Name
        seriesTags.addElement("0008,1111"); //Referenced Performed Procedure Step Sequence
        seriesTags.addElement("0008,1150"); //UI Referenced SOP Class UID
        seriesTags.addElement("0008,1155"); //UI Referenced SOP Instance UID
        seriesTags.addElement("0018,0015"); //CS Body Part Examined
        seriesTags.addElement("0018,5100"); //CS Patient Position
        seriesTags.addElement("0028,0108"); //Smallest Pixel Value in Series
        seriesTags.addElement("0028,0109"); //Largest Pixel Value in Series
        seriesTags.addElement("0040,0275"); //SQ Request Attributes Sequence
        seriesTags.addElement("0040,1001"); //SH Requested Procedure ID
        seriesTags.addElement("0040,0009"); //SH Scheduled Procedure Step ID
        seriesTags.addElement("0040,0007"); //LO Scheduled Procedure Step Description
        seriesTags.addElement("0040,0008"); //SQ Scheduled Protocol Code Sequence

        // Performed Procedure Step Attributes
        seriesTags.addElement("0040,0253"); //SH Performed Procedure Step ID
        seriesTags.addElement("0040,0244"); //DA Performed Procedure Step Start Date
        seriesTags.addElement("0040,0245"); //TM Performed Procedure Step Start Time
        seriesTags.addElement("0040,0254"); //LO Performed Procedure Step Description
        seriesTags.addElement("0040,0260"); //SQ Performed Protocol Code Sequence
        seriesTags.addElement("0040,0280"); //ST Comments on the Performed Procedure Step

        // STUDY
        Vector studyTags = new Vector();
        // Uppercase hex letters such as "000D" must match the casing callers use, because lookups
        // compare exact strings.
        studyTags.addElement("0020,000D"); //StudyInstanceUID
        studyTags.addElement("0008,0020"); //StudyDate
        studyTags.addElement("0008,0030"); //StudyTime
        studyTags.addElement("0008,0090"); //Referring physician
        studyTags.addElement("0020,0010"); //StudyID
        studyTags.addElement("0008,0050"); //AccessionNumber
        studyTags.addElement("0008,1030"); //StudyDescription
        studyTags.addElement("0008,1048"); //Physicians of Record
        studyTags.addElement("0008,1060"); //Physicians Reading Study
        studyTags.addElement("0008,1110"); //Referenced Study Sequence
        studyTags.addElement("0008,1150"); //Referenced SOP Class UID
        studyTags.addElement("0008,1155"); //Referenced SOP Instance UID
        studyTags.addElement("0008,1032"); //Procedure Code Sequence
        studyTags.addElement("0032,4000"); //Study Comments

        // CLINICALTRIAL
        Vector clinicalTrialTags = new Vector();
        clinicalTrialTags.addElement("0012,0010"); //ClinicalTrialSponsor
        clinicalTrialTags.addElement("0012,0020"); //ProtocolID
        clinicalTrialTags.addElement("0012,0021"); //ProtocolName
        clinicalTrialTags.addElement("0012,0030"); //SiteID
        clinicalTrialTags.addElement("0012,0031"); //SiteName
        clinicalTrialTags.addElement("0012,0040"); //SubjectID
        clinicalTrialTags.addElement("0012,0042"); //SubjectReadingID
        clinicalTrialTags.addElement("0012,0050"); //TimepointID
        clinicalTrialTags.addElement("0012,0051"); //TimepointDescription
        clinicalTrialTags.addElement("0012,0060"); //CoordinatingCenterName
        clinicalTrialTags.addElement("0012,0062"); //PatientIdentityRemoved
        clinicalTrialTags.addElement("0012,0063"); //DeidentificationMethod
        clinicalTrialTags.addElement("0012,0064"); //DeidentificationMethodCodeSequence

        // Keys are upper-case names with no spaces. getTags is case sensitive, so "Patient" finds
        // nothing.
        moduleTags.put("EQUIPMENT", equipmentTags);
        moduleTags.put("GENERALIMAGE", generalImageTags);
        moduleTags.put("MRIMAGE", mrImageTags);
        moduleTags.put("IMAGEPIXEL", imagePixelTags);
        moduleTags.put("IMAGEPLANE", imagePlaneTags);
        moduleTags.put("METAINFO", metaInfoTags);
        moduleTags.put("PATIENT", patientTags);
        moduleTags.put("SERIES", seriesTags);
        moduleTags.put("STUDY", studyTags);
        moduleTags.put("CLINICALTRIAL", clinicalTrialTags);
    }


    /**
    * Returns a Vector containing all DICOM tags for the specified
    * module.  If no such module exists, null is returned.
    */
    public static Vector getTags(String moduleName)
    {
        // Returns the shared Vector itself, so changes a caller makes are seen by every later
        // caller. An unknown name gives null, and a null name makes Hashtable throw
        // NullPointerException.
        return (Vector)moduleTags.get(moduleName);
    }
}
