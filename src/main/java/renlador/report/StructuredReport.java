/*
 * Builds an HTML view of a structured report held in a DicomObject. The dataset is given to the
 * constructor. parse() copies header values into fields through load(), then reads the verifier,
 * root concept and content sequences into VerifyingObserver, ConceptCode and ContentItem objects.
 * toHtml() reads no dataset directly, only these fields, so parse() must run first for the page to
 * show dataset values. toHtml() writes a header table, then picks one of two layouts by the SOP
 * class UID prefix: a fixed layout built from three searches over the top-level content items, or
 * a generic layout where each content item appends its own HTML.
 */
package renlador.report;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.AppPaths;
import renlador.labels.LabelRegistry;
import renlador.util.HtmlEscaper;
import renlador.value.SequenceItem;
import renlador.value.DateTimeElement;
import renlador.value.DateValue;
import renlador.value.PersonNameValue;
import renlador.value.SequenceValue;
import renlador.value.TimeValue;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the header fields and content tree of a DICOM Structured Report, filled from a dataset by
 * parse() and rendered as HTML by toHtml(). All string fields start as "" rather than null, so
 * rendering can concatenate them before any load.
 */
public class StructuredReport
{
	/**
	 * Source dataset for parse(); it stays null with the no-argument constructor, and then parse()
	 * does nothing.
	 */
	protected DicomObject	dataset = null;

	protected String sopClassUid = "";
	protected String accessionNumber = "";
        protected String patientName = "";
        protected String patientId = "";
        protected String patientBirthDate = "";
        protected String studyDescription = "";
	protected String studyId = "";
	protected String studyTime = "";
	protected String studyInstanceUid = "";
	protected String studyDate = "";
	protected String referringPhysicianName = "";
	protected String institutionName = "";
	protected String operatorName = "";
	/**
	 * The default "SR" is replaced by the dataset modality when parse() runs.
	 */
	protected String modality = "SR";
        protected String instanceNumber = "";
        /**
         * Defaults to 30000000; parse() replaces it with the dataset value, or with 0 when that
         * value is not an integer.
         */
        protected int maxBytes = 30000000;
        protected String seriesDescription = "";
        protected String protocolName = "";
        protected String contentLabel = "";
        protected String contentDescription = "";
	/**
	 * The defaults PARTIAL and UNVERIFIED stay in force when the dataset lacks the matching
	 * elements, because parse() only overwrites them when an element is found.
	 */
	protected int completionLevel = 1;
	protected String completionFlag = "PARTIAL";
	protected String verificationFlag = "UNVERIFIED";        
        protected String contentDate = "";
	protected String contentTime = "";
	/**
	 * Holds VerifyingObserver entries, one per item of the verifier sequence, in sequence order;
	 * toHtml() lists them only when verificationFlag is VERIFIED, ignoring case.
	 */
	protected Vector verifiers = new Vector();
        protected String conceptCode = "";
        protected String storageMode = "SEPARATE";
        protected String codingScheme = "DCMR";
        protected String templateVersion = "2000";
        /**
         * Concept taken from the first item of the root concept sequence; null until parse() finds
         * a non-empty sequence. Its code value picks the document title label in the fixed layout.
         */
        protected ConceptCode rootItem = null;
        protected String templateId = "";
        /**
         * Top-level ContentItem objects in dataset order; each holds its own children, which the
         * search methods walk one level deep.
         */
        protected Vector contentItems = new Vector();


	public StructuredReport()
	{
	}

	public StructuredReport(DicomObject dataset)
	{
		this.dataset = dataset;
	}




	/**
	 * Copies the patient and study header values from any DicomObject, not only the stored
	 * dataset, overwriting what the fields held; parse() calls it first.
	 */
	public void load(DicomObject obj)
        {
		accessionNumber = obj.getAccessionNumber();
        	patientName = obj.getPatientName();
        	patientId = obj.getPatientId();
        	patientBirthDate = obj.getPatientBirthDate();
        	studyDescription = obj.getStudyDescription();
		studyId = obj.getStudyId();
		studyTime = obj.getStudyTime();
		studyInstanceUid = obj.getStudyUid();
		studyDate = obj.getStudyDate();
		referringPhysicianName = obj.getReferringPhysician();
		institutionName = obj.getInstitutionName();
		operatorName = obj.getOperatorName();
	}




        public void parse()
        {
		// With no dataset, every field keeps its initial value.
		if (dataset == null)
			return;

                SequenceValue sequence = null;

                load(dataset);
                sopClassUid = dataset.getSopClassUid();
                contentDescription = dataset.getContentDescription();
                modality = dataset.getModality();
                instanceNumber = dataset.getInstanceNumber();

		// Any value that Integer.parseInt rejects, including null, makes the catch set maxBytes to
		// 0, so "abc" gives 0 while "1000" gives 1000.
		String sMaxBytes = dataset.getMaxBytes();
		try { maxBytes = Integer.parseInt(sMaxBytes); }
                catch (Exception ex) { setMaxBytes(0); }

                seriesDescription = dataset.getSeriesDescription();
                protocolName = dataset.getProtocolName();
                contentLabel = dataset.getContentLabel();

		String sCompletionLevel = dataset.getCompletionLevel();
		// Same fallback as maxBytes: a completion level of "2" becomes 2, and anything unparsable
		// becomes 0 rather than keeping the default of 1.
		try { setCompletionLevel(Integer.parseInt(sCompletionLevel)); }
                catch (Exception ex) { setCompletionLevel(0); }

		// Each single-valued element below overwrites its field only when the element is present,
		// so an absent element leaves that field at its default.
		DicomElement element = dataset.getElement("0040,A491");
                if (element != null)
                        setCompletionFlag(element.getValue());

		element = dataset.getElement("0040,A493");
                if (element != null)
                        setVerificationFlag(element.getValue());

		element = dataset.getElement("0008,0023");
                if (element != null)
                        setContentDate(element.getValue());

		element = dataset.getElement("0008,0033");
                if (element != null)
                        setContentTime(element.getValue());

                // The element is cast to SequenceValue and each item becomes a VerifyingObserver;
                // verifiers is only appended to, so a second parse() call adds the same observers
                // again.
                sequence = (SequenceValue)dataset.getElement("0040,A073");
                if (sequence != null)
                {
                        Vector items = sequence.getItems();
                        for (int i=0; i < items.size(); i++)
                        {
                        	SequenceItem item = (SequenceItem)items.elementAt(i);
				VerifyingObserver observer = new VerifyingObserver();
                        	observer.loadFromItem(item);
				verifiers.addElement(observer);
			}
                }

		element = dataset.getElement("0040,A040");
                if (element != null)
                        setConceptCode(element.getValue());

		element = dataset.getElement("0040,A050");
                if (element != null)
                        setStorageMode(element.getValue());

                // Only the first item is read; an empty sequence leaves rootItem null.
                sequence = (SequenceValue)dataset.getElement("0040,A043");
                if (sequence != null)
                {
                        Vector items = sequence.getItems();
			if (items.size() > 0)
                        {
                        	SequenceItem item = (SequenceItem)items.elementAt(0);
                        	setRootItem(new ConceptCode());
                        	rootItem.load(item);
			}
                }

		element = dataset.getElement("0040,A032");
                if (element != null)
                        setTemplateId(element.getValue());

                // Each item loads its own subtree into a ContentItem; like verifiers, contentItems
                // grows with every parse() call.
                sequence = (SequenceValue)dataset.getElement("0040,A730");
                if (sequence != null)
                {
                        Vector items = sequence.getItems();
                        for (int i=0; i < items.size(); i++)
                        {
                        	SequenceItem item = (SequenceItem)items.elementAt(i);
                        	ContentItem contentItem = new ContentItem();
                        	contentItem.load(item);
				contentItems.addElement(contentItem);
			}
                }
        }



        /**
         * Builds the whole page in one StringBuffer; storages is passed unchanged to ContentItem,
         * which uses it to resolve image URLs.
         */
        public String toHtml(Vector storages)
        {
		StringBuffer buf = new StringBuffer();

		URL url;

                // The patient summary joins the formatted name, ID, study description and
                // formatted birth date: with ID "123" and description "CT", the middle reads " [ID
                // = 123], CT, ".
                String text = PersonNameValue.formatName(patientName) + " [ID = " + patientId + "], "
                        + studyDescription + ", " + DateValue.formatDate(patientBirthDate);

                String text2 = DateValue.formatDate(studyDate) + ", " + TimeValue.normalizeTime(studyTime);

	        buf.append("<html>\n");
	        buf.append("<head>\n");
	        buf.append("<title>Structured Report</title>\n");
	        buf.append("</head>\n");
	        buf.append("<body>\n");

		// Header table rows alternate between #EEEEEE and #CCCCCC backgrounds, and each row pairs
		// a localized label with an escaped value.
		buf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\" bgcolor=\"#FFFFFF\">\n");
		buf.append("<tr bgcolor=\"#EEEEEE\">\n");
		buf.append("<td width=\"200\"><font size=\"3\" face=\"Helvetica\"><strong>"
			+ LabelRegistry.getLabels().getString("sr.patientLabel")
			+ "&nbsp;&nbsp;</strong></font></td>\n");
		buf.append("<td width=\"400\"><font size=\"3\" face=\"Helvetica\">"
			+ HtmlEscaper.escape(text) + "&nbsp;</font></td>\n");
		buf.append("</tr>\n");
		buf.append("<tr bgcolor=\"#CCCCCC\">\n");
		buf.append("<td width=\"200\"><font size=\"3\" face=\"Helvetica\"><strong>"
			+ LabelRegistry.getLabels().getString("sr.studyLabel")
			+ "&nbsp;&nbsp;</strong></font></td>\n");
		buf.append("<td width=\"400\"><font size=\"3\" face=\"Helvetica\">"
			+ HtmlEscaper.escape(text2) + "&nbsp;</font></td>\n");
		buf.append("</tr>\n");
		buf.append("<tr bgcolor=\"#EEEEEE\">\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\"><strong>"
			+ LabelRegistry.getLabels().getString("sr.refPhysicianLabel")
			+ "&nbsp;&nbsp;</strong></font></td>\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\">"
			+ HtmlEscaper.escape(PersonNameValue.formatName(referringPhysicianName)) + "&nbsp;</font></td>\n");
		buf.append("</tr>\n");
		buf.append("<tr bgcolor=\"#CCCCCC\">\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\"><strong>"
			+ LabelRegistry.getLabels().getString("sr.completionFlagLabel")
			+ "&nbsp;&nbsp;</strong></font></td>\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\">"
			+ HtmlEscaper.escape(completionFlag) + "&nbsp;</font></td>\n");
		buf.append("</tr>\n");
		buf.append("<tr bgcolor=\"#EEEEEE\">\n");

		buf.append("<td><font size=\"3\" face=\"Helvetica\"><strong>"
			+ LabelRegistry.getLabels().getString("sr.verificationFlagLabel")
			+ "&nbsp;&nbsp;</strong></font></td>\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\">"
			+ HtmlEscaper.escape(verificationFlag) + "&nbsp;");
		// Verifier lines appear only for a VERIFIED flag in any letter case; each line gives the
		// name, the organization in brackets, then the formatted verification date-time.
		if (verificationFlag.equalsIgnoreCase("VERIFIED"))
		{
			for (int j=0; j < verifiers.size(); j++)
			{
				VerifyingObserver verifier =
					(VerifyingObserver)verifiers.elementAt(j);
				buf.append("<br>" + HtmlEscaper.escape(PersonNameValue.formatName(
					verifier.getVerifyingObserverName())));
        			buf.append(" [" + HtmlEscaper.escape(verifier.getVerifyingOrganization()) + "]");
        			buf.append(", " + DateTimeElement.formatDateTime(verifier.getVerificationDateTime()));
			}
		}
		buf.append("</font></td>\n");

		buf.append("</tr>\n");
		buf.append("<tr bgcolor=\"#CCCCCC\">\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\"><strong>"
			+ LabelRegistry.getLabels().getString("sr.contentDateTimeLabel")
			+ "&nbsp;&nbsp;</strong></font></td>\n");
		buf.append("<td><font size=\"3\" face=\"Helvetica\">"
			+ HtmlEscaper.escape(DateValue.formatDate(contentDate))
			+ ", "
			+ HtmlEscaper.escape(TimeValue.normalizeTime(contentTime)) + "&nbsp;</font></td>\n");
		buf.append("</tr>\n");

		buf.append("</table>\n");

		buf.append("<br><hr>\n");

	       	// The SOP class UID prefix selects the layout: a match gives the fixed title, subject,
	       	// findings and illustration sections, and any other UID uses the generic rendering
	       	// below.
	       	if (sopClassUid.startsWith(AppPaths.uidPrefix()))
                {
			// The title label key is built from the root code value, so a root code X looks up
			// "sr.docTitle.X".
			String docTitle = LabelRegistry.getLabels().getString("sr.docTitle." + rootItem.getCodeValue());
			buf.append("<p><font size=\"6\" face=\"Helvetica\"><em><strong>"
				+ HtmlEscaper.escape(docTitle) + "</strong></em></font></p>\n");

			// The subject paragraph appears only when a top-level item with the subject concept
			// name exists.
			ContentItem item = findSubjectContext();
			if (item != null)
                	{
				buf.append("<p>\n");
				buf.append("<font size=\"4\" face=\"Helvetica\"><em><strong>\n");
				buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.subjectLabel")) + "\n");
				buf.append("</strong></em></font><br>\n");
				buf.append("<font size=\"3\" face=\"Helvetica\">\n");

				// Picks the label from the item's concept code value, not its concept name; a code
				// value outside the three checked leaves the paragraph with a heading and no text.
				ConceptCode concept = item.getConceptCode();
                        	if (concept != null)
				{
					if (concept.getCodeValue().equals("121025"))
						buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.subjPatientLabel")));
	       	        		else if (concept.getCodeValue().equals("121026"))
						buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.subjFetusLabel")));
	       	        		else if (concept.getCodeValue().equals("121027"))
						buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.subjSpecimenLabel")));
				}

				buf.append("</font>\n");
				buf.append("</p>\n");
			}

			// The findings text is the value of the TEXT child found by findFindingsText(),
			// escaped before it is written.
			text = getFindingsText();
			if (text != null)
                	{
				buf.append("<p>\n");
				buf.append("<font size=\"4\" face=\"Helvetica\"><em><strong>\n");
				buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.findingsLabel")) + "\n");
				buf.append("</strong></em></font><br>\n");
				buf.append("<font size=\"3\" face=\"Helvetica\">\n");
				buf.append(HtmlEscaper.escape(text) + "\n");
				buf.append("</font>\n");
				buf.append("</p>\n");
			}

			item = findBestIllustration();
			if (item != null)
                	{
				// A null URL drops the img tag, but the link paragraph is still written.
				url = item.exportImageUrl(storages);

				buf.append("<p>\n");
				buf.append("<font size=\"4\" face=\"Helvetica\"><em><strong>\n");
				buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.bestIllustrOfFindingLabel")) + "\n");
				buf.append("</strong></em></font><br>\n");
				if (url != null)
					buf.append("<img vspace='10' src='" + url.toString() + "'><br>\n");

				buf.append("<font size=\"3\" face=\"Helvetica\">\n");
				buf.append("<a href='file://ImgSOPInstUID-"
					+ HtmlEscaper.escape(String.valueOf(item.getReferencedSopInstanceUid()))
					+ "-" + HtmlEscaper.escape(String.valueOf(item.getFrameNumbers())) + "'>\n");
				buf.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.imageLinkLabel")));
				buf.append("</a>\n");
				buf.append("</font>\n");
				buf.append("</p>\n");
			}
		}


		else
		{
			// Generic layout: the root meaning is the title when a root exists, then each
			// top-level item renders itself with depth 0 as the starting level.
			if (rootItem != null)
				buf.append("<p><font size=\"6\" face=\"Helvetica\"><em><strong>"
					+ HtmlEscaper.escape(rootItem.getCodeMeaning()) + "</strong></em></font></p>\n");
			for (int i=0; i < contentItems.size(); i++)
			{
        			ContentItem item = (ContentItem)contentItems.elementAt(i);
                		item.appendHtml(buf, 0, storages);
			}
		}

		buf.append("<br><hr>\n");
		buf.append("<p>&nbsp;</p>\n");
	        buf.append("</body>\n");
	        buf.append("</html>\n");

		return buf.toString();
        }





        public String getPatientName()  { return patientName; }
	public String getPatientId()  { return patientId; }
	public String getPatientBirthDate()  { return patientBirthDate; }
	public String getStudyDescription()  { return studyDescription; }
	public String getStudyTime()  { return studyTime; }
	public String getStudyDate()  { return studyDate; }

        public int getCompletionLevel() { return completionLevel; }
        public String getInstanceNumber() { return instanceNumber; }
        public String getCompletionFlag()  { return completionFlag; }
        public String getVerificationFlag()  { return verificationFlag; }
        public String getContentDate()  { return contentDate; }
        public String getContentTime()  { return contentTime; }

	public ConceptCode getRootItem()  { return rootItem; }



        public void setMaxBytes(int maxBytes) { this.maxBytes = maxBytes; }
        public void setCompletionLevel(int completionLevel) { this.completionLevel = completionLevel; }
        public void setCompletionFlag(String completionFlag) { this.completionFlag = completionFlag; }
        public void setVerificationFlag(String verificationFlag) { this.verificationFlag = verificationFlag; }
        public void setContentDate(String contentDate) { this.contentDate = contentDate; }
        public void setContentTime(String contentTime) { this.contentTime = contentTime; }
        public void setConceptCode(String conceptCode) { this.conceptCode = conceptCode; }
	public void setRootItem(ConceptCode rootItem) { this.rootItem = rootItem; }
	public void setTemplateId(String templateId) { this.templateId = templateId; }
	public void setStorageMode(String storageMode) { this.storageMode = storageMode; }




	/**
	 * Returns the first top-level item whose concept name code is "121024", or null; children are
	 * not searched, and items without a concept name are skipped.
	 */
	public ContentItem findSubjectContext()
        {
                for (int i=0; i < contentItems.size(); i++)
                {
                        ContentItem item = (ContentItem)contentItems.elementAt(i);
                	ConceptCode concept = item.getConceptName();
                	if (concept != null)
			{
				if (concept.getCodeValue().equals("121024"))
                        	return item;
			}
		}
                return null;
        }



	/**
	 * Looks one level down. For each top-level item whose concept name code is "121070", it
	 * returns that item's first child of value type TEXT. A container with no TEXT child does not
	 * end the search, because later top-level items are still checked. Returns null when nothing
	 * matches.
	 */
	public ContentItem findFindingsText()
        {
                for (int i=0; i < contentItems.size(); i++)
                {
                        ContentItem item = (ContentItem)contentItems.elementAt(i);
                	ConceptCode concept = item.getConceptName();
                	Vector children = null;
                	if (concept != null)
			{
                        	if (concept.getCodeValue().equals("121070"))
				{
                        		children = item.getChildren();
                        		for (int j=0; j < children.size(); j++)
					{
						// Reusing item here does not disturb the outer loop, which fetches its own
						// item at the start of each pass.
						item = (ContentItem)children.elementAt(j);
						if (item.getValueType().equals("TEXT"))
                        				return item;
					}
                        	}

			}
		}
                return null;
        }




	/**
	 * Gives "" instead of null when no findings TEXT item exists.
	 */
	public String getFindingsText()
        {
		ContentItem item = findFindingsText();
		return (item != null) ? item.getTextValue() : "";
        }


	/**
	 * Same walk as findFindingsText(), but returns the first IMAGE child, which toHtml() uses for
	 * the illustration and the image link.
	 */
	public ContentItem findBestIllustration()
        {
                for (int i=0; i < contentItems.size(); i++)
                {
                        ContentItem item = (ContentItem)contentItems.elementAt(i);
                	ConceptCode concept = item.getConceptName();
                	Vector children = null;
                	if (concept != null)
			{
                        	if (concept.getCodeValue().equals("121070"))
				{
                        		children = item.getChildren();
                        		for (int j=0; j < children.size(); j++)
					{
						item = (ContentItem)children.elementAt(j);
						if (item.getValueType().equals("IMAGE"))
                        				return item;
					}
                        	}

			}
		}
                return null;
        }






    /**
     * Lookup tables from code value strings to English display text, filled once by the static
     * block when the class is loaded.
     */
    private static Hashtable DOCUMENT_TITLES = new Hashtable();
    private static Hashtable SUBJECT_TYPES  = new Hashtable();

    static
    {
   		// LOINC document codes

		DOCUMENT_TITLES.put	("18745-0", 	"Cardiac Catheterization Report");
		DOCUMENT_TITLES.put	("11540-2", 	"CT Abdomen Report");
		DOCUMENT_TITLES.put	("11538-6", 	"CT Chest Report");
		DOCUMENT_TITLES.put	("11539-4", 	"CT Head Report");
		DOCUMENT_TITLES.put	("18747-6", 	"CT Report");
		DOCUMENT_TITLES.put	("18748-4", 	"Diagnostic Imaging Report");
		DOCUMENT_TITLES.put	("11522-0", 	"Echocardiography Report");
		DOCUMENT_TITLES.put	("18760-9", 	"Ultrasound Report");
		DOCUMENT_TITLES.put	("11541-0", 	"MRI Head Report");
		DOCUMENT_TITLES.put	("18755-9", 	"MRI Report");
		DOCUMENT_TITLES.put	("18756-7", 	"MRI Spine Report");
		DOCUMENT_TITLES.put	("18757-5", 	"Nuclear Medicine Report");
		DOCUMENT_TITLES.put	("11525-3", 	"Ultrasound Obstetric and Gyn Report");
		DOCUMENT_TITLES.put	("18758-3", 	"PET Scan Report");
		DOCUMENT_TITLES.put	("11528-7", 	"Radiology Report");


		// The subject keys are the same three code values that toHtml() tests when it chooses the
		// subject label.
		SUBJECT_TYPES.put	("121025", 	"Patient");
		SUBJECT_TYPES.put	("121026", 	"Fetus");
		SUBJECT_TYPES.put	("121027", 	"Specimen");

	}




}
