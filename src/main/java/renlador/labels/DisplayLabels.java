package renlador.labels;

import java.util.Properties;

/** This class is used to contain all of the labels used by the display,
 * keyed by label name.
 */
public class DisplayLabels
{

    protected Properties labels = new Properties();

    public DisplayLabels()
    {
        loadLabels();
    }
    
    /**
     * Fills the built-in defaults; a key put again overwrites its earlier text.
     */
    public void loadLabels() {
        labels.put("textOverlay.mpgMovieImageTextLabel", "MPEG Movie\n(Managed by external application)\nDouble-click to launch movie player");
        labels.put("textOverlay.pdfDocImageTextLabel", "PDF Document\n(Managed by external application)\nDouble-click to launch document viewer");
        labels.put("sr.docTitleLabel", "Document Title:");
        labels.put("sr.instNumLabel", "Instance Number:");
        labels.put("sr.subjectLabel", "Subject:");
        labels.put("sr.subjPatientLabel", "Patient");
        labels.put("sr.subjFetusLabel", "Fetus");
        labels.put("sr.subjSpecimenLabel", "Specimen");
        labels.put("sr.patientLabel", "Patient:");
        labels.put("sr.studyLabel", "Study:");
        labels.put("sr.patientNameLabel", "Patient Name:");
        labels.put("sr.patientIDLabel", "Patient ID:");
        labels.put("sr.patientBirthDateLabel", "Patient Birth Date:");
        labels.put("sr.patientSexLabel", "Patient Sex:");
        labels.put("sr.refPhysicianLabel", "Referring Physician:");
        labels.put("sr.completionFlagLabel", "Completion Flag:");
        labels.put("sr.complPartialLabel", "Partial");
        labels.put("sr.complCompleteLabel", "Complete");
        labels.put("sr.verificationFlagLabel", "Verification Flag:");
        labels.put("sr.verifUnverifiedLabel", "Unverified");
        labels.put("sr.verifVerifiedLabel", "Verified");
        labels.put("sr.contentDateTimeLabel", "Content Date/Time:");
        labels.put("sr.bestIllustrOfFindingLabel", "Best Illustration of Finding:");
        labels.put("sr.imageLinkLabel", "View Image");
        // The key suffix after "sr.docTitle." is a document title code; a code not listed here
        // falls back to the placeholder in getString.
        labels.put("sr.docTitle.18745-0", "Cardiac Catheterization Report");
        labels.put("sr.docTitle.11540-2", "CT Abdomen Report");
        labels.put("sr.docTitle.11538-6", "CT Chest Report");
        labels.put("sr.docTitle.11539-4", "CT Head Report");
        labels.put("sr.docTitle.18747-6", "CT Report");
        labels.put("sr.docTitle.18748-4", "Diagnostic Imaging Report");
        labels.put("sr.docTitle.11522-0", "Echocardiography Report");
        labels.put("sr.docTitle.18760-9", "Ultrasound Report");
        labels.put("sr.docTitle.11541-0", "MRI Head Report");
        labels.put("sr.docTitle.18755-9", "MRI Report");
        labels.put("sr.docTitle.18756-7", "MRI Spine Report");
        labels.put("sr.docTitle.18757-5", "Nuclear Medicine Report");
        labels.put("sr.docTitle.11525-3", "Ultrasound Obstetric and Gyn Report");
        labels.put("sr.docTitle.18758-3", "PET Scan Report");
        labels.put("sr.docTitle.11528-7", "Radiology Report");
    }

    /** Returns the display name for a label key
     *
     * @param key the label key
     *
     * @return the label for the specified key, or "[empty]" if none
     *
     */
    public String getString(String key)
    {

        // Properties stores objects, so the cast assumes only strings were put.
        String label = (String)labels.get(key);
        if (label == null)
        {
            label = "[empty]";
        }
        // Trimming applies to stored labels too, so leading or trailing spaces in a label never
        // reach the display.
        return label.trim();
    }
}
