/*
 * Builds and drives a non-modal search window with up to two tabs: a Query tab, whose filters are
 * posted to the study-query URL (or applied locally by the tree model in push mode), and a
 * Worklist tab, whose status and AE-title filters go through the same query. Each answer is parsed
 * from XML into a fresh DicomTree and loaded into that tab's ImageTree. The sort toggles rewrite
 * the sort field and auto-load flag of the viewer's shared trees, then reload them. A double-click
 * on a tree row resets the hanging-protocol state and reaches openNode. openNode gathers display
 * images, asking about referenced series where relevant, applies a hanging protocol for studies,
 * and starts a FileSetScanner or FilesetLoader thread. The constructors run buildComponents first,
 * because every handler reads the widgets and trees it creates.
 */
package imageviewer.dialogs;

import com.toedter.calendar.JDateChooser;

import imageviewer.ImageViewer;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.input.StringCallback;
import imageviewer.loader.FilesetLoader;
import imageviewer.ui.FindTreeModel;
import imageviewer.ui.ImageTree;
import imageviewer.ui.TreeRowView;
import imageviewer.util.FileSetScanner;
import imageviewer.util.SwingUtils;
import imageviewer.net.UrlDownloader;

import renlador.model.DicomRecord;
import renlador.model.DicomTree;
import renlador.model.EncapsulatedDocument;
import renlador.model.ImageRecord;
import renlador.model.PatientNode;
import renlador.model.PresentationState;
import renlador.model.SeriesNode;
import renlador.model.SrDocument;
import renlador.model.StudyNode;
import renlador.util.NamedVectorList;
import renlador.util.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers itself as the listener for its own buttons, toggles, trees, tab pane and window
 * events, so actionPerformed, mousePressed, stateChanged and treeExpanded each tell the cases
 * apart by event source; of the StringCallback methods only rejectValue does anything.
 */
public class FindDialog extends JDialog
    implements StringCallback, ActionListener, ComponentListener, MouseListener, ChangeListener, TreeExpansionListener
{
	/**
	 * Match modes sent in the ...Match post fields. Their values equal the indices of the three
	 * match-combo entries, which buildComponents adds in the order starts with, contains, equal
	 * to, so runQuery can store getSelectedIndex directly.
	 */
	public static int MATCH_STARTS_WITH = 0;
	public static int MATCH_CONTAINS    = 1;
	public static int MATCH_EQUAL_TO    = 2;

	/**
	 * The owning viewer; its settings, appConfig, panels and playback control are read and changed
	 * throughout.
	 */
	private ImageViewer viewer = null;

	private String title;

	/**
	 * When true, the filter panel is hidden, the find tree gets no sort tree, AE titles are not
	 * fetched, no worklist tab is added, and double-clicks on the find tree go straight to
	 * openNode.
	 */
	private boolean openStudiesMode = false;

	/**
	 * Last applied Query-tab filters. runQuery copies them from the widgets, onNodeActivated posts
	 * them and resetQuery clears them; an empty string or a null date means no filter on that
	 * field.
	 */
	private String patientNameFilter = "";
	private int patientNameMatch = MATCH_STARTS_WITH;
	private String patientIdFilter = "";
	private int patientIdMatch = MATCH_STARTS_WITH;
	private String studyDescrFilter = "";
	private int studyDescrMatch = MATCH_STARTS_WITH;
	private String accessionFilter = "";
	private int accessionMatch = MATCH_STARTS_WITH;
	private String refPhysFilter = "";
	private int refPhysMatch = MATCH_STARTS_WITH;
	private Date studyDateFrom = null;
	private Date studyDateTo = null;
	/**
	 * Empty means all modalities, which is index 0 of the modality combo.
	 */
	private String modality = "";
	/**
	 * Empty when the combo shows the "all" label.
	 */
	private String callingAeTitle = "";
	private String calledAeTitle = "";

	/**
	 * Worklist filters, copied from the checkboxes and combos by runWorklistQuery and posted by
	 * onNodeSelected; runWorklistQuery stores "*" for an "all" AE entry, while resetWorklistQuery
	 * stores an empty string.
	 */
	private boolean readStatus = false;
	private boolean dictatedStatus = false;
	private boolean transcribedStatus = false;
	private boolean verifiedStatus = false;
	private boolean reportPresentStatus = false;
	private boolean reportCompleteStatus = false;
	private String worklistCallingAeTitle = "";
	private String worklistCalledAeTitle = "";

	/**
	 * Sort direction of each tree. The refresh...SortIcons methods copy it into the sort tree's
	 * auto-load flag, and the order handlers flip it when the already active toggle is clicked
	 * again.
	 */
	private boolean patientSortAscending = false;
	private boolean worklistSortAscending = false;

	public ImageTree patientTree = null;

	/**
	 * Set after the first worklist query, so selecting the Worklist tab triggers a query only
	 * once.
	 */
	private boolean worklistLoaded = false;
	public ImageTree worklistTree = null;

	/**
	 * Loaded in the constructors before buildComponents, which already puts them on the default
	 * sort toggles.
	 */
	private ImageIcon upArrowIcon = null;
	private ImageIcon downArrowIcon = null;

	/**
	 * Monitor shared by waitForQuery and rejectValue.
	 */
	private final Object queryLock = new Object();

	/**
	 * Hanging protocol chosen for the study being opened, plus up to two prior studies found for
	 * it. ruleResolved stops openNode from choosing again until resetView clears all four.
	 */
	private HangingProtocol loadRule = null;
	private boolean ruleResolved = false;
	private StudyNode refObject1 = null;
	private StudyNode refObject2 = null;
	
	/**
	 * Visibility and bounds saved by suspend; a non-null savedBounds marks a pending resume.
	 */
	private boolean savedVisible = false;
    private Rectangle savedBounds = null;

    private JTextField accessionField;
    private JLabel accessionLabel;
    private JComboBox accessionMatchCombo;
    private JRadioButton addToExistingRadio;
    private JComboBox calledAeCombo;
    private JLabel calledAeLabel;
    private JComboBox callingAeCombo;
    private JLabel callingAeLabel;
    private JRadioButton delExistingRadio;
    private JButton clearFilterButton;
    private JPanel filterHolderPanel;
    private JButton filterButton;
    private JPanel filterPanel;
    private ButtonGroup orderByGroup;
    private JPanel queryTabPanel;
    private JLabel treeHeaderLabel;
    private JPanel treePanel;
    private JScrollPane treeScrollPane;
    private JPanel viewOptionsPanel;
    private ButtonGroup rootTypeGroup;
    private JLabel treeViewTypeLabel;
    private JCheckBox fromDateCheckbox;
    private JDateChooser fromDateChooser;
    private JButton lastMonthButton;
    private JButton lastWeekButton;
    private JPanel loadOptionsPanel;
    private ButtonGroup loadOptionsGroup;
    private JLabel loadHeadingLabel;
    private JComboBox modalityCombo;
    private JLabel modalityLabel;
    private JLabel orderByLabel;
    private JToggleButton orderByBirthToggle;
    private JToggleButton orderByNameToggle;
    private JToggleButton orderByStudyDateToggle;
    private JToggleButton patientRootToggle;
    private JTextField patientIdField;
    private JLabel patientIdLabel;
    private JComboBox patientIdCombo;
    private JTextField patientNameField;
    private JLabel patientNameLabel;
    private JComboBox patientNameCombo;
    private JTabbedPane tabbedPane;
    private JTextField refPhysField;
    private JLabel refPhysLabel;
    private JComboBox refPhysCombo;
    private JLabel studyDateLabel;
    private JTextField studyDescrField;
    private JLabel studyDescrLabel;
    private JComboBox studyDescrCombo;
    private JToggleButton studyRootToggle;
    private JCheckBox toDateCheckbox;
    private JDateChooser toDateChooser;
    private JButton todayButton;
    private JComboBox calledAeWorklistCombo;
    private JLabel calledAeWorklistLabel;
    private JComboBox callingAeWorklistCombo;
    private JLabel callingAeWorklistLabel;
    private JButton clearWorklistFilterButton;
    private JPanel worklistNorthPanel;
    private JButton filterWorklistButton;
    private JPanel worklistFilterPanel;
    private ButtonGroup worklistOrderGroup;
    private JLabel worklistOrderByLabel;
    private JToggleButton worklistOrderByNameToggle;
    private JToggleButton worklistOrderByDateToggle;
    private JCheckBox dictatedCheckbox;
    private JCheckBox readCheckbox;
    private JCheckBox reportCompleteCheckbox;
    private JCheckBox reportPresentCheckbox;
    private JCheckBox transcribedCheckbox;
    private JCheckBox verifiedCheckbox;
    private JLabel studyStatusLabel;
    private JLabel worklistTreeHeaderLabel;
    private JPanel worklistTreePanel;
    private JPanel worklistViewOptionsPanel;
    private JPanel worklistPanel;

    /**
     * The owner is the Frame that contains viewer.applet, and the dialog is non-modal. The icons
     * must be loaded before buildComponents, which uses them, and the AE-title combos and date
     * choosers exist only after it, so initAeTitles and initDates must follow it.
     */
    public FindDialog(final ImageViewer viewer, GraphicsConfiguration gc, final String title,
                      final boolean openStudiesMode)
	{
        super((Frame)SwingUtilities.getWindowAncestor(viewer.applet),title,false,gc);
        this.viewer = viewer;
        this.title = title;
        this.openStudiesMode = openStudiesMode;

		upArrowIcon = SwingUtils.loadScaledIcon("UpArrow.png",viewer.settings.iconScale);
		downArrowIcon = SwingUtils.loadScaledIcon("DownArrow.png",viewer.settings.iconScale);

		// rowHeight is static on TreeRowView, so this sets the row height for every tree view, not
		// just the ones in this dialog.
		TreeRowView.rowHeight = SwingUtils.defaultRowHeight;

        // Build the UI
        buildComponents();

		initAeTitles();
        initDates();

        // Enter triggers the Query filter button when find is enabled, else the worklist filter
        // button; stateChanged switches the default button as tabs change.
        if (viewer.settings.enableFind)
        	getRootPane().setDefaultButton(filterButton);
        else if (viewer.settings.worklistEnabled) 
    		getRootPane().setDefaultButton(filterWorklistButton);
	
		setTitle(title);

		// This fixed size replaces the size set by the pack at the end of buildComponents; the
		// dialog is then centred on the screen chosen by findWinScreen.
		setSize(new Dimension(1024,720));
		SwingUtils.centerDialogOnScreen(this,
            SwingUtils.getScreenConfiguration(viewer.settings.findWinScreen),viewer.appConfig.dialogStyle);
    }

    /**
     * Same setup as the other constructor, but the dialog is owned by the given frame.
     */
    public FindDialog(final ImageViewer viewer, final JFrame parentFrame, GraphicsConfiguration gc, 
						final String title, final boolean openStudiesMode)
	{
        super(parentFrame,title,false,gc);
        this.viewer = viewer;
        this.title = title;
        this.openStudiesMode = openStudiesMode;

		upArrowIcon = SwingUtils.loadScaledIcon("UpArrow.png",viewer.settings.iconScale);
		downArrowIcon = SwingUtils.loadScaledIcon("DownArrow.png",viewer.settings.iconScale);

		TreeRowView.rowHeight = SwingUtils.defaultRowHeight;

        // Build the UI
        buildComponents();

		initAeTitles();
        initDates();

        if (viewer.settings.enableFind)
        	getRootPane().setDefaultButton(filterButton);
        else if (viewer.settings.worklistEnabled)
    		getRootPane().setDefaultButton(filterWorklistButton);

		setTitle(title);

		setSize(new Dimension(1024,720));
		SwingUtils.centerDialogOnScreen(this,
            SwingUtils.getScreenConfiguration(viewer.settings.findWinScreen),viewer.appConfig.dialogStyle);
    }

	/**
	 * Records visibility and bounds so a later resume can restore them; calling it twice before
	 * resume overwrites the first saved state.
	 */
	public void suspend(){
		savedVisible=this.isVisible();
        savedBounds=this.getBounds();
    }
	
    /**
     * Does nothing unless suspend ran since the last resume. The saved bounds are set both before
     * and after setVisible, so they are the last bounds applied whatever showing the window
     * changes. Clearing savedBounds turns a second resume into a no-op.
     */
    public void resume(){
        if (savedBounds!=null){
            this.setBounds(savedBounds);
            this.setVisible(savedVisible);
            this.setBounds(savedBounds);
            savedBounds=null;
        }
    }

	/**
	 * Fills the calling and called AE-title combos of both tabs; in open-studies mode nothing is
	 * added, so those combos stay empty. The server lists are fetched only in query connection
	 * mode or with the worklist enabled. Both loaders add each title to the find and worklist
	 * combos together, so checking only the find combo decides for both. When the server returns
	 * at least one title, no "all" entry is added and the first returned title becomes the initial
	 * selection.
	 */
	private void initAeTitles()
	{
		if (!openStudiesMode)
		{
			if (viewer.appConfig.connectionMode.equalsIgnoreCase("query") ||
				viewer.settings.worklistEnabled)
			{
				loadCallingAeTitles();
				loadCalledAeTitles();
			}

			// Make sure that there is at least one item in the AE title combos
			if (callingAeCombo.getItemCount() == 0)
			{
				callingAeCombo.addItem(viewer.appConfig.messages.getString("findFrame.allCallingAETitlesItemLabel"));
				callingAeWorklistCombo.addItem(viewer.appConfig.messages.getString("findFrame.allCallingAETitlesItemLabel"));
			}

			if (calledAeCombo.getItemCount() == 0)
			{
				calledAeCombo.addItem(viewer.appConfig.messages.getString("findFrame.allCalledAETitlesItemLabel"));
				calledAeWorklistCombo.addItem(viewer.appConfig.messages.getString("findFrame.allCalledAETitlesItemLabel"));
			}
		}
	}

	/**
	 * Both choosers start at the current moment; they stay disabled until their checkbox is
	 * ticked.
	 */
	private void initDates()
	{
		Date d = new Date();
		fromDateChooser.setDate(d);
		toDateChooser.setDate(d);
	}

	/**
	 * Posts the authentication token to callingAeTitlesUrl and appends each returned title to the
	 * find and worklist combos. An empty URL skips the request. A null or empty body, or an answer
	 * without exactly one CallingAETitlesResponse element, adds nothing. Only direct children of
	 * that element named CallingAETitle (case ignored) count, in document order: two such children
	 * give two new entries in each combo.
	 */
	private void loadCallingAeTitles()
	{
		if (viewer.appConfig.callingAeTitlesUrl.length() > 0)
		{
			Properties postData = new Properties();
			try
			{
				postData.setProperty("AuthenticationToken",viewer.appConfig.authToken);

				byte[] data = UrlDownloader.postBytes(viewer,viewer.appConfig.callingAeTitlesUrl,postData);
				if ((data == null) || (data.length == 0))
					return;

				ByteArrayInputStream in = new ByteArrayInputStream(data);
				Document xmlDoc = XmlUtils.getDocumentBuilder().parse(in);

				NodeList list = xmlDoc.getElementsByTagName("CallingAETitlesResponse");
				if (list.getLength() != 1)
					return;

				Node rootNode = list.item(0);
				list = rootNode.getChildNodes();
				for (int i=0; i<list.getLength(); i++)
				{
					Node node = list.item(i);
					if (node.getNodeName().equalsIgnoreCase("CallingAETitle"))
					{
						String aeTitle = XmlUtils.getText(node);
						callingAeCombo.addItem(aeTitle);
						callingAeWorklistCombo.addItem(aeTitle);
					}
				}
			}
			catch (Exception ex)
			{
				// Network and parse errors are only printed; titles added before the failure stay
				// in the combos.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Same request and parsing as loadCallingAeTitles, using calledAeTitlesUrl, the
	 * CalledAETitlesResponse element and its CalledAETitle children, and feeding the two called-AE
	 * combos.
	 */
	private void loadCalledAeTitles()
	{
		if (viewer.appConfig.calledAeTitlesUrl.length() > 0)
		{
			Properties postData = new Properties();
			try
			{
				postData.setProperty("AuthenticationToken",viewer.appConfig.authToken);

				byte[] data = UrlDownloader.postBytes(viewer,viewer.appConfig.calledAeTitlesUrl,postData);
				if ((data == null) || (data.length == 0))
					return;

				ByteArrayInputStream in = new ByteArrayInputStream(data);
				Document xmlDoc = XmlUtils.getDocumentBuilder().parse(in);

				NodeList list = xmlDoc.getElementsByTagName("CalledAETitlesResponse");
				if (list.getLength() != 1)
					return;

				Node rootNode = list.item(0);
				list = rootNode.getChildNodes();
				for (int i=0; i<list.getLength(); i++)
				{
					Node node = list.item(i);
					if (node.getNodeName().equalsIgnoreCase("CalledAETitle"))
					{
						String aeTitle = XmlUtils.getText(node);
						calledAeCombo.addItem(aeTitle);
						calledAeWorklistCombo.addItem(aeTitle);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Forgets the chosen hanging protocol and prior studies, so the next study opened by openNode
	 * resolves its rule again; mousePressed calls this before every double-click load.
	 */
	public void resetView()
	{
		loadRule = null;
		ruleResolved = false;
		refObject1 = null;
		refObject2 = null;
	}

	/**
	 * Picks the hanging protocol from protocolSelection and the number of matching rules.
	 * alwaysAsk with one or more rules, or askIfMany with more than one, shows the selection
	 * dialog and takes its result. askIfMany with exactly one rule, or applyFirstMatching with
	 * any, takes the first rule without asking. Example: askIfMany with three matches shows the
	 * dialog; with one match it takes that rule. In any other case loadRule keeps its value, which
	 * is null after resetView.
	 */
	public void resolveLoadRule(StudyNode study, boolean fromWorklist)
	{
		// The current study is registered with the protocol list before matching.
		viewer.settings.protocols.setCurrentStudy(study.getStudyUid());
		// Check if a dialog is needed for rule selection
		Vector rules = viewer.settings.protocols.findMatching(study);
		if (((rules.size() > 0) && viewer.settings.protocolSelection.equalsIgnoreCase("alwaysAsk")) ||
			((rules.size() > 1) && viewer.settings.protocolSelection.equalsIgnoreCase("askIfMany")))
		{
			// The dialog is parented to the viewer's frame when there is one; its selection is
			// read as soon as setVisible returns.
			HangingProtocolDialog dlg = null;
			if(viewer.frame!=null){
				dlg = new HangingProtocolDialog(viewer,viewer.frame,rules);
			}else{
				dlg = new HangingProtocolDialog(viewer,rules);
			}
			dlg.setVisible(true);
			loadRule = dlg.getSelected();
		}
		else if ((rules.size() == 1) && viewer.settings.protocolSelection.equalsIgnoreCase("askIfMany"))
			loadRule = (HangingProtocol)rules.elementAt(0);
		else if ((rules.size() > 0) && viewer.settings.protocolSelection.equalsIgnoreCase("applyFirstMatching"))
			loadRule = (HangingProtocol)rules.elementAt(0);

		// Determine the target IDs
		if (loadRule != null)
		{
			// The prior UIDs are blanked so that only priors found by resolveRelatedObjects end up
			// on the rule.
			loadRule.setStudyUid(study.getStudyUid());
		    loadRule.setPrior1StudyUid("");
		    loadRule.setPrior2StudyUid("");
		}

		// Marks the rule as decided so openNode does not ask again until resetView runs.
		ruleResolved = true;
	}

	/**
	 * Finds up to two prior studies of the same patient for loadRule; it does nothing without a
	 * rule, or when the rule is neither selectable nor visible. The patient's studies are walked
	 * in list order. Studies before the current one are skipped, and each later study that
	 * matchesPrior counts one step. The first match becomes refObject1 if the rule is selectable,
	 * the second becomes refObject2 if it is visible, and later matches are ignored. Example: list
	 * S3, S2 (current), S1, S0, with S1 and S0 matching, gives refObject1 = S1 and refObject2 =
	 * S0.
	 */
	public void resolveRelatedObjects(StudyNode study)
	{
		if (loadRule == null)
			return;

		if (loadRule.isSelectable() || loadRule.isVisible())
		{
			// Get the list of related objects; the tree is limited to the study level
			// and auto-loading is turned off while the list is built
			PatientNode patient = (PatientNode)study.getParent();
			// While the children are listed, the study's tree uses sort field 2 (the index
			// updatePatientSortIcons uses for study-date order) with auto-load off, so the walk
			// below follows that order. Afterwards the tree gets back the value read from
			// getMaxDepth and its previous auto-load flag.
			DicomTree tree = study.getTree();
			int curDepth = tree.getMaxDepth();
			boolean autoLoad = tree.getAutoLoad();
			tree.setSortField(2);
			tree.setAutoLoad(false);
			Vector relations = patient.getChildren(true);
			tree.setSortField(curDepth);
			tree.setAutoLoad(autoLoad);

			// -1 means the current study has not been reached yet; 0 means it has been reached but
			// no matching prior has been found.
			int idx = -1;
			for (int i=0; i<relations.size(); i++)
			{
				StudyNode relative = (StudyNode)relations.elementAt(i);
				if (idx < 0)
				{
					if (relative.equals(study))
						idx = 0;
				}
				else
				{
					if (loadRule.matchesPrior(relative))
					{
						idx++;
						// A first match is still counted when the rule is not selectable, so the
						// next match is checked against the visible slot.
						if ((idx == 1) && loadRule.isSelectable())
						{
							refObject1 = relative;
							loadRule.setPrior1StudyUid(refObject1.getStudyUid());
						}
						if ((idx == 2) && loadRule.isVisible())
						{
							refObject2 = relative;
							loadRule.setPrior2StudyUid(refObject2.getStudyUid());
						}
					}
				}
			}
		}
	}

	/**
	 * Loads a tree record into the viewer; an object that is not a DicomRecord does nothing.
	 * Depending on the record type it collects display images, and for patients and studies a
	 * group list from createGroup; studies also resolve the hanging protocol and priors. Series,
	 * image and presentation clicks may ask whether to add referenced series, and some answers
	 * cancel the load by returning early. A non-null group list goes to a FileSetScanner thread,
	 * otherwise any collected images go to a FilesetLoader thread. Either thread is started here
	 * and not waited for.
	 */
	public void openNode(Object obj, boolean openStudiesDialog, boolean fromWorklist, String accessPoint)
	{
		int objCount = 0;
		String objType = "";
		String studyUid = "";
		String seriesUid = "";
		String objUids = "";
		String rootNodeUid = "";
		// This tag, passed to FileSetScanner, tells which tree the load came from.
		if (fromWorklist)
			rootNodeUid = "LoadFromWorklistTree";
		else
			rootNodeUid = "LoadFromFindTree";

		NamedVectorList objPathList = null;

		// Question dialogs are parented to this dialog while it is shown, otherwise to the
		// viewer's parent component; runQuery and resetQuery choose their parent the same way.
		Component parent = null;
		if(this.isVisible()){
			parent=this;
		}else{
			parent=viewer.getParentComponent();
		}
		if (obj instanceof DicomRecord)
		{
			DicomRecord root = (DicomRecord)obj;
			PatientNode patient = null;
			StudyNode study = null;
			SeriesNode series = null;

			Vector images = new Vector();
			if (root.getType().equalsIgnoreCase("PATIENT"))
			{
				// Patient load: study UIDs are joined with a backslash (A and B give "A\B"), and
				// the patient's group list is built, so the scanner branch below loads it whenever
				// createGroup returns a list.
				objType = "PATIENT";
				patient = (PatientNode)root;

				studyUid = patient.getPatientId();
				Vector studies = patient.getChildrenOfType("STUDY",true);
				for (int i=0; i<studies.size(); i++)
				{
					StudyNode s = (StudyNode)studies.elementAt(i);
					if (objUids.length() > 0)
						objUids += "\\";
					objUids += s.getStudyUid();
				}

				objPathList = patient.createGroup();

				images = patient.getSeriesList();
			}
			else if (root.getType().equalsIgnoreCase("STUDY"))
			{
				patient = (PatientNode)root.getParent();
				// Study load: series UIDs are joined the same way, and the group list and display
				// images are built.
				objType = "STUDY";
				study = (StudyNode)root;

				studyUid = study.getStudyUid();
				String patientId = patient.getPatientId();

				Vector seriesList = study.getChildrenOfType("SERIES",true);
				for (int i=0; i<seriesList.size(); i++)
				{
					SeriesNode s = (SeriesNode)seriesList.elementAt(i);
					if (objUids.length() > 0)
						objUids += "\\";
					objUids += s.getSeriesUid();
				}

				// A non-null group list sends this study through the scanner branch, where the
				// images vector assembled below, prior images included, is not handed to a loader.
				objPathList = study.createGroup();

				images = study.getSeriesDisplayImages();

				// Rule resolution runs only once per load state; mousePressed calls resetView
				// before each double-click load.
				if (!ruleResolved)
					resolveLoadRule(study,fromWorklist);
				// Priors are searched on every study open, even when the rule was already
				// resolved, and are only taken if the rule allows them.
				resolveRelatedObjects(study);

				if (loadRule != null)
				{
					// Both prior image lists are inserted at the front, refObject1's first and
					// then refObject2's, so the final order is refObject2, refObject1, then the
					// clicked study.
					if (refObject1 != null)
						images.addAll(0,refObject1.getSeriesDisplayImages());
					if (refObject2 != null)
						images.addAll(0,refObject2.getSeriesDisplayImages());

					// The protocol is applied to the image panel before any load thread starts;
					// the side panel gets it only when the rule is selected.
					viewer.imagePanel.applyProtocol(loadRule,true);
					if (loadRule.isSelected())
						viewer.sidePanel.applyProtocol(loadRule);
				}
			}
			else if (root.getType().equalsIgnoreCase("SERIES"))
			{
				study = (StudyNode)root.getParent();
				// Series load: the clicked series' image comes first, and the UIDs of any added
				// referenced series follow its own UID, separated by backslashes (A, then B and C,
				// gives "A\B\C").
				objType = "SERIES";
				seriesUid = ((SeriesNode)root).getSeriesUid();
				studyUid = study.getStudyUid();
				images.addElement(((SeriesNode)root).createDisplayImage());
				// A presentation series is loaded only together with the series it references.
				// With no references, or with any choice other than 0, the method returns, and
				// nothing is loaded or hidden.
				if (((SeriesNode)root).isPresentation())
				{
					Vector refs = study.findSeriesReferencedBy((SeriesNode)root);
					if (refs.size() > 0)
					{
						int choice = SwingUtils.showQuestionChoice(parent,
								viewer.appConfig.messages.getString("findFrame.presSeriesWithRefClicked.msg"),
								viewer.appConfig.messages.getString("msg.dlg.generic.title"),0, viewer.appConfig.dialogStyle);
						if (choice == 0)
						{
							for (int i=0; i<refs.size(); i++)
							{
								SeriesNode s = (SeriesNode)refs.elementAt(i);
								images.addElement(s.createDisplayImage());
								if (seriesUid.length() > 0)
									seriesUid += "\\";
								seriesUid += s.getSeriesUid();
							}
						}
						else
							return;
					}
					else
						return;
				}
				else
				{
					// An image series is loaded in any case; choice 0 also adds the series that
					// reference it.
					Vector refs = study.findSeriesByReference(((SeriesNode)root).getSeriesUid());
					if (refs.size() > 0)
					{
						int choice = SwingUtils.showQuestionChoice(parent,
								viewer.appConfig.messages.getString("findFrame.imgSeriesWithRefClicked.msg"),
								viewer.appConfig.messages.getString("msg.dlg.generic.title"),0, viewer.appConfig.dialogStyle);

						if (choice == 0)
						{
							for (int i=0; i<refs.size(); i++)
							{
								SeriesNode s = (SeriesNode)refs.elementAt(i);
								images.addElement(s.createDisplayImage());
								if (seriesUid.length() > 0)
									seriesUid += "\\";
								seriesUid += s.getSeriesUid();
							}
						}
					}
				}
			}
			else if (root.getType().equalsIgnoreCase("IMAGE"))
			{
				series = (SeriesNode)root.getParent();
				// Image load: the image itself is always queued. Choice 0 adds the series found by
				// its secondary reference and collects their presentation UIDs, each one
				// prepended, so P1 then P2 gives "P2\P1".
				objType = "INSTANCE";
				studyUid = root.getRefSecondary();
				seriesUid = series.getSeriesUid();
				images.addElement(((ImageRecord)root).createDisplayImage());
				StudyNode s = (StudyNode)series.getParent();
				Vector refs = s.findSeriesByTitle(((ImageRecord)root).getRefSecondary());
				if (refs.size() > 0)
				{
					int choice = SwingUtils.showQuestionChoice(parent,
							viewer.appConfig.messages.getString("findFrame.imageWithRefClicked.msg"),
							viewer.appConfig.messages.getString("msg.dlg.generic.title"),0, viewer.appConfig.dialogStyle);
					if (choice == 0)
					{
						for (int i=0; i<refs.size(); i++)
						{
							SeriesNode ss = (SeriesNode)refs.elementAt(i);
							images.addElement(ss.createDisplayImage());

							Vector presRefs = ss.getChildrenOfType("PRESENTATION",true);
							for (int j=0; j<presRefs.size(); j++)
							{
								DicomRecord pres = (DicomRecord)presRefs.elementAt(j);
								if (objUids.length() > 0)
									objUids = pres.getRefSecondary() + "\\" + objUids;
								else
									objUids = pres.getRefSecondary();
							}
						}
					}
				}
			}
			else if (root.getType().equalsIgnoreCase("PRESENTATION"))
			{
				series = (SeriesNode)root.getParent();
				// Presentation-state load: as with a presentation series, it loads only with the
				// series its document references; no references, or any choice other than 0,
				// cancels. Each added series' child UIDs are appended after the existing ones.
				objType = "INSTANCE";
				studyUid = root.getRefSecondary();
				seriesUid = series.getSeriesUid();
				images.addElement(((PresentationState)root).createDisplayImage());
				StudyNode s = (StudyNode)series.getParent();
				Vector refs = s.findSeriesReferencedByDocument((PresentationState)root);
				if (refs.size() > 0)
				{
					int choice = SwingUtils.showQuestionChoice(parent,
							viewer.appConfig.messages.getString("findFrame.presStateWithRefClicked.msg"),
							viewer.appConfig.messages.getString("msg.dlg.generic.title"),0, viewer.appConfig.dialogStyle);
					if (choice == 0)
					{
						for (int i=0; i<refs.size(); i++)
						{
							SeriesNode ss = (SeriesNode)refs.elementAt(i);
							images.addElement(ss.createDisplayImage());

							Vector imgRefs = ss.getChildren(true);
							for (int j=0; j<imgRefs.size(); j++)
							{
								DicomRecord imgRef = (DicomRecord)imgRefs.elementAt(j);
								if (objUids.length() > 0)
									objUids = objUids + "\\";
								objUids = objUids + imgRef.getRefSecondary();
							}
						}
					}
					else
						return;
				}
				else
					return;
			}
			else if (root.getType().equalsIgnoreCase("SR DOCUMENT"))
			{
				series = (SeriesNode)root.getParent();
				// Structured reports and encapsulated documents load only their own display image,
				// without asking anything.
				objType = "INSTANCE";
				studyUid = root.getRefSecondary();
				seriesUid = series.getSeriesUid();
				images.addElement(((SrDocument)root).createDisplayImage());
			}
			else if (root.getType().equalsIgnoreCase("ENCAP DOC"))
			{
				series = (SeriesNode)root.getParent();
				study = (StudyNode)series.getParent();
				objType = "INSTANCE";
				studyUid = root.getRefSecondary();
				seriesUid = series.getSeriesUid();
				images.addElement(((EncapsulatedDocument)root).createDisplayImage());
			}

			// Hiding happens before any load thread starts, and only outside the open-studies
			// dialog with autoCloseFindFrame set; a record type matched by none of the branches
			// above still reaches this point with nothing to load.
			if (!openStudiesDialog && viewer.settings.autoCloseFindFrame)
				viewer.hideFindFrame();

			if (objPathList != null)
			{
				// The scanner runs in quick-scan mode on a normal-priority thread, tagged with the
				// tree the load came from.
				FileSetScanner scanner = new FileSetScanner(viewer,objPathList,true,rootNodeUid);
				scanner.setQuickScan(true);

				Thread thread = new Thread(scanner);
				thread.setPriority(Thread.NORM_PRIORITY);
				thread.start();
			}
			else if (images.size() > 0)
			{
				// The flag passed to setEnabled is true for worklist loads and whenever queued
				// loading is off. loadBehavior is the value the add-to-existing (0) and
				// delete-existing (1) radios set. The possibly null loadRule becomes the loader's
				// listener.
				boolean cancelAllowed = false;
				if (fromWorklist || !viewer.appConfig.queuedLoading)
					cancelAllowed = true;

				FilesetLoader loader = new FilesetLoader(viewer,images,viewer.settings.loadBehavior);
				loader.setEnabled(cancelAllowed);
				loader.setListener(loadRule);

				Thread thread = new Thread(loader);
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
		}
	}

	public void setControlsEnabled(boolean value)
	{
		// Switches both trees and all four filter buttons together; while the trees are disabled,
		// mousePressed ignores presses and runWorklistQuery returns at once.
		patientTree.setEnabled(value);
		filterButton.setEnabled(value);
		clearFilterButton.setEnabled(value);
		worklistTree.setEnabled(value);
		filterWorklistButton.setEnabled(value);
		clearWorklistFilterButton.setEnabled(value);
	}

	public void runQuery()
	{
		// Each filter is sent to the tree model and also copied into its field, with the combo
		// index stored as its match mode. In push mode the model filters the loaded tree and
		// nothing is sent. Otherwise onNodeActivated posts the filters, after a confirmation when
		// no filter is set. A choice of 1 cancels that query, but the copied fields keep their new
		// values.
		FindTreeModel model = (FindTreeModel)patientTree.getModel();
		model.setPatientNameFilter(patientNameField.getText().trim(),patientNameCombo.getSelectedIndex());
		model.setPatientIdFilter(patientIdField.getText().trim(),patientIdCombo.getSelectedIndex());
		model.setStudyDescrFilter(studyDescrField.getText().trim(),studyDescrCombo.getSelectedIndex());
		model.setAccessionFilter(accessionField.getText().trim(),accessionMatchCombo.getSelectedIndex());
		model.setRefPhysFilter(refPhysField.getText().trim(),refPhysCombo.getSelectedIndex());
		patientNameFilter = patientNameField.getText().trim();
		patientNameMatch = patientNameCombo.getSelectedIndex();
		patientIdFilter = patientIdField.getText().trim();
		patientIdMatch = patientIdCombo.getSelectedIndex();
		studyDescrFilter = studyDescrField.getText().trim();
		studyDescrMatch = studyDescrCombo.getSelectedIndex();
		accessionFilter = accessionField.getText().trim();
		accessionMatch = accessionMatchCombo.getSelectedIndex();
		refPhysFilter = refPhysField.getText().trim();
		refPhysMatch = refPhysCombo.getSelectedIndex();
		// Index 0 is the localised "all modalities" entry and is stored as an empty filter; any
		// other index stores its code, for example index 5 stores CT.
		int idx = modalityCombo.getSelectedIndex();
		if (idx != 0)
		{
			model.setModalityFilter((String)modalityCombo.getItemAt(idx));
			modality = (String)modalityCombo.getItemAt(idx);
		}
		else
		{
			model.setModalityFilter("");
			modality = "";
		}

		// The "all" label is stored as an empty title, so it counts as no filter in the check
		// below.
		idx = callingAeCombo.getSelectedIndex();
		callingAeTitle = (String)callingAeCombo.getItemAt(idx);
		if (callingAeTitle.equals(viewer.appConfig.messages.getString("findFrame.allCallingAETitlesItemLabel")))
			callingAeTitle = "";
		idx = calledAeCombo.getSelectedIndex();
		calledAeTitle = (String)calledAeCombo.getItemAt(idx);
		if (calledAeTitle.equals(viewer.appConfig.messages.getString("findFrame.allCalledAETitlesItemLabel")))
			calledAeTitle = "";

		// A date counts only when its checkbox is ticked; an unticked date goes to the model as
		// null even if its chooser holds a value.
		boolean fromDate = fromDateCheckbox.isSelected();
		studyDateFrom = null;
		boolean toDate = toDateCheckbox.isSelected();
		studyDateTo = null;
		if (fromDate)
			studyDateFrom = fromDateChooser.getDate();
		model.setFromDate(studyDateFrom);
		if (toDate)
			studyDateTo = toDateChooser.getDate();
		model.setToDate(studyDateTo);

		// Push mode filters what is already in the tree; the AE titles stored above take no part
		// in it.
		if (viewer.appConfig.connectionMode.equalsIgnoreCase("push"))
			model.applyFilter();
		else
		{
			if ((patientNameFilter.length() == 0) &&
				(patientIdFilter.length() == 0) &&
				(studyDescrFilter.length() == 0) &&
				(accessionFilter.length() == 0) &&
				(refPhysFilter.length() == 0) &&
				(modality.length() == 0) &&
				(callingAeTitle.length() == 0) &&
				(calledAeTitle.length() == 0) &&
				!fromDate &&
				!toDate)
			{
				Component parent = null;
				if(this.isVisible()){
					parent=this;
				}else{
					parent=viewer.getParentComponent();
				}
				int choice = SwingUtils.showQuestionChoice(parent,
						viewer.appConfig.messages.getString("findFrame.confirmQueryAllWarn.msg"),
						viewer.appConfig.messages.getString("warn.dlg.generic.title"),0,viewer.appConfig.dialogStyle);
				if (choice == 1)
					return;
			}

			onNodeActivated(null,false,null);
		}
	}

	/**
	 * The worklist query does nothing while the worklist tree is disabled, for example while
	 * setControlsEnabled(false) is in effect.
	 */
	public void runWorklistQuery(boolean reQuery)
	{
		if (!worklistTree.isEnabled())
			return;
		// The six flags are posted as the strings "true" or "false" by onNodeSelected; an "all" AE
		// entry is stored as "*".
		readStatus = readCheckbox.isSelected();
		dictatedStatus = dictatedCheckbox.isSelected();
		transcribedStatus = transcribedCheckbox.isSelected();
		reportPresentStatus = reportPresentCheckbox.isSelected();
		reportCompleteStatus = reportCompleteCheckbox.isSelected();
		verifiedStatus = verifiedCheckbox.isSelected();
		int idx = callingAeWorklistCombo.getSelectedIndex();
		worklistCallingAeTitle = (String)callingAeWorklistCombo.getItemAt(idx);
		if (worklistCallingAeTitle.equals(viewer.appConfig.messages.getString("findFrame.allCallingAETitlesItemLabel")))
			worklistCallingAeTitle = "*";
		idx = calledAeWorklistCombo.getSelectedIndex();
		worklistCalledAeTitle = (String)calledAeWorklistCombo.getItemAt(idx);
		if (worklistCalledAeTitle.equals(viewer.appConfig.messages.getString("findFrame.allCalledAETitlesItemLabel")))
			worklistCalledAeTitle = "*";

		onNodeSelected(null,false,reQuery,null);
	}

	public void resetQuery()
	{
		// Clears every Query-tab widget, every stored filter and the model's filter. In push mode
		// nothing more happens. Otherwise the user is asked to confirm an unfiltered query and,
		// unless they choose 1, onNodeActivated reloads the find tree with no filters; cancelling
		// leaves the filters cleared and the tree as it was.
		patientNameField.setText("");
		patientNameCombo.setSelectedIndex(0);
		patientIdField.setText("");
		patientIdCombo.setSelectedIndex(0);
		studyDescrField.setText("");
		studyDescrCombo.setSelectedIndex(0);
		accessionField.setText("");
		accessionMatchCombo.setSelectedIndex(0);
		refPhysField.setText("");
		refPhysCombo.setSelectedIndex(0);
		modalityCombo.setSelectedIndex(0);
		callingAeCombo.setSelectedIndex(0);
		calledAeCombo.setSelectedIndex(0);
		fromDateCheckbox.setSelected(false);
		toDateCheckbox.setSelected(false);
		Date d = new Date();
		fromDateChooser.setDate(d);
		toDateChooser.setDate(d);
		// The choosers are disabled to match their now unticked checkboxes.
		fromDateChooser.setEnabled(false);
		toDateChooser.setEnabled(false);
		((FindTreeModel)patientTree.getModel()).clearFilter();

		patientNameFilter = "";
		patientNameMatch = MATCH_STARTS_WITH;
		patientIdFilter = "";
		// The patient ID and referring physician filters are reset along with the others.
		patientIdMatch = MATCH_STARTS_WITH;
		refPhysFilter = "";
		refPhysMatch = MATCH_STARTS_WITH;
		studyDescrFilter = "";
		studyDescrMatch = MATCH_STARTS_WITH;
		accessionFilter = "";
		accessionMatch = MATCH_STARTS_WITH;
		modality = "";
		callingAeTitle = "";
		calledAeTitle = "";
		studyDateFrom = null;
		studyDateTo = null;

		if (!viewer.appConfig.connectionMode.equalsIgnoreCase("push"))
		{
			Component parent = null;
			if(this.isVisible()){
				parent=this;
			}else{
				parent=viewer.getParentComponent();
			}
			int choice = SwingUtils.showQuestionChoice(parent,
					viewer.appConfig.messages.getString("findFrame.confirmQueryAllWarn.msg"),
					viewer.appConfig.messages.getString("warn.dlg.generic.title"),0, viewer.appConfig.dialogStyle);
			if (choice == 1)
				return;

			onNodeActivated(null,false,null);
		}
	}

	public void resetWorklistQuery()
	{
		// Clears the worklist checkboxes and stored filters and queries the worklist at once, with
		// no confirmation; the AE titles are posted as empty strings.
		readCheckbox.setSelected(false);
		dictatedCheckbox.setSelected(false);
		transcribedCheckbox.setSelected(false);
		reportPresentCheckbox.setSelected(false);
		reportCompleteCheckbox.setSelected(false);
		verifiedCheckbox.setSelected(false);
		callingAeWorklistCombo.setSelectedIndex(0);
		calledAeWorklistCombo.setSelectedIndex(0);

		readStatus = false;
		dictatedStatus = false;
		transcribedStatus = false;
		reportPresentStatus = false;
		reportCompleteStatus = false;
		verifiedStatus = false;
		worklistCallingAeTitle = "";
		worklistCalledAeTitle = "";

		onNodeSelected(null,false,false,null);
	}

	/**
	 * The worklist tree's query and load. A null node sends the worklist filters as a study query
	 * (see queryStudies) and shows the answer in the worklist tree; a node is loaded into the
	 * viewer when loadFirst is set.
	 */
	public void onNodeSelected(DicomRecord node, boolean loadFirst, boolean fromWorklist,
		String accessPoint)
	{
		if (node == null)
		{
			Properties postData = new Properties();
			// Worklist=true plus the six status flags are posted alongside the two AE titles; for
			// example, a ticked read box sends ReadStatus=true.
			postData.setProperty("Worklist","true");
			postData.setProperty("ReadStatus",""+readStatus);
			postData.setProperty("DictatedStatus",""+dictatedStatus);
			postData.setProperty("TranscribedStatus",""+transcribedStatus);
			postData.setProperty("VerifiedStatus",""+verifiedStatus);
			postData.setProperty("ReportPresentStatus",""+reportPresentStatus);
			postData.setProperty("ReportCompleteStatus",""+reportCompleteStatus);
			postData.setProperty("CallingAETitle",worklistCallingAeTitle);
			postData.setProperty("CalledAETitle",worklistCalledAeTitle);
			// Results are sorted by the worklist sort options. worklistLoaded is set even after a
			// failed request, because queryStudies handles errors itself and still loads a tree.
			queryStudies(worklistTree,viewer.appConfig.getWorklistSortOptions(),postData);
			worklistLoaded = true;
		}
		else if (loadFirst)
			openNode(node,false,true,accessPoint);
	}

	/**
	 * The find tree's query and load. A null node sends the Query tab's filters (kept by runQuery)
	 * as a study query (see queryStudies) and shows the answer in the find tree, which is busy
	 * meanwhile; a node is loaded into the viewer when loadFirst is set, as in push mode. The
	 * answer holds every level of its studies, so expanding a node fetches nothing.
	 */
	public void onNodeActivated(DicomRecord node, boolean loadFirst, String accessPoint)
	{
		if (node == null)
		{
			// Dates are posted as eight-digit yyyyMMdd strings, and a null date as an empty
			// string.
			SimpleDateFormat dicomDate = new SimpleDateFormat("yyyyMMdd");
			Properties postData = new Properties();
			postData.setProperty("PatientName",patientNameFilter);
			postData.setProperty("PatientNameMatch",""+patientNameMatch);
			postData.setProperty("PatientID",patientIdFilter);
			postData.setProperty("PatientIDMatch",""+patientIdMatch);
			postData.setProperty("StudyDescription",studyDescrFilter);
			postData.setProperty("StudyDescriptionMatch",""+studyDescrMatch);
			postData.setProperty("AccessionNumber",accessionFilter);
			postData.setProperty("AccessionNumberMatch",""+accessionMatch);
			postData.setProperty("ReferringPhysician",refPhysFilter);
			postData.setProperty("ReferringPhysicianMatch",""+refPhysMatch);
			postData.setProperty("Modality",modality);
			postData.setProperty("StudyDateFrom",(studyDateFrom == null) ? "" : dicomDate.format(studyDateFrom));
			postData.setProperty("StudyDateTo",(studyDateTo == null) ? "" : dicomDate.format(studyDateTo));
			postData.setProperty("CallingAETitle",callingAeTitle);
			postData.setProperty("CalledAETitle",calledAeTitle);
			// The busy flag wraps the whole post and tree load, which run synchronously on the
			// calling thread.
			disableRecordActions(null);
			queryStudies(patientTree,viewer.appConfig.getLocalTree(),postData);
			enableRecordActions(null);
		}
		else if (loadFirst)
			openNode(node,openStudiesMode,false,accessPoint);
	}

	/**
	 * Sends a study query and shows its answer in the given tree, in place of the tree's previous
	 * content, sorted as sortOptions is at this moment. The request goes like the AE-title
	 * requests: a form POST to appConfig.queryStudiesUrl (start-up key queryStudiesURL) with
	 * AuthenticationToken and the filter fields (text filters with a ...Match field: 0 starts
	 * with, 1 contains, 2 equal to; dates yyyyMMdd; an empty field means no filter; the worklist
	 * adds Worklist=true and its status flags). The answer is XML with exactly one root:
	 *   <QueryResponse>
	 *     <Study>
	 *       <PatientID>..</PatientID> <PatientName>..</PatientName> <PatientBirthDate>..</PatientBirthDate>
	 *       <PatientSex>..</PatientSex> <StudyInstanceUID>..</StudyInstanceUID> <StudyDate>..</StudyDate>
	 *       <StudyTime>..</StudyTime> <StudyDescription>..</StudyDescription>
	 *       <AccessionNumber>..</AccessionNumber> <ReferringPhysician>..</ReferringPhysician>
	 *       <Modality>..</Modality>
	 *       <Series>
	 *         <SeriesInstanceUID>..</SeriesInstanceUID> <SeriesNumber>..</SeriesNumber>
	 *         <SeriesDescription>..</SeriesDescription> <Modality>..</Modality>
	 *         <Instance><SOPInstanceUID>..</SOPInstanceUID> <InstanceNumber>..</InstanceNumber> <URL>..</URL></Instance>
	 *         ...
	 *       </Series>
	 *       ...
	 *     </Study>
	 *     ...
	 *   </QueryResponse>
	 * Element names compare case-insensitively and a missing element is empty; dates are DICOM
	 * dates (yyyyMMdd), times hhmmss. The study's Modality stands for a series that names none.
	 * Each Instance's URL is the file that loading the study, series or instance downloads.
	 */
	private void queryStudies(ImageTree tree, DicomTree sortOptions, Properties postData)
	{
		// The sort field (read through getMaxDepth) and the auto-load flag are copied once from
		// sortOptions into the new tree.
		DicomTree result = new DicomTree();
		result.setSortField(sortOptions.getMaxDepth());
		result.setAutoLoad(sortOptions.getAutoLoad());
		try
		{
			postData.setProperty("AuthenticationToken",viewer.appConfig.authToken);
			byte[] data = UrlDownloader.postBytes(viewer,viewer.appConfig.queryStudiesUrl,postData);
			// A null or empty body, or an answer without exactly one QueryResponse element, leaves
			// the result empty; only direct Study children of that element are read.
			if ((data != null) && (data.length > 0))
			{
				Document xmlDoc = XmlUtils.getDocumentBuilder().parse(new ByteArrayInputStream(data));
				NodeList list = xmlDoc.getElementsByTagName("QueryResponse");
				if (list.getLength() == 1)
				{
					list = list.item(0).getChildNodes();
					for (int i=0; i<list.getLength(); i++)
						if (list.item(i).getNodeName().equalsIgnoreCase("Study"))
							addStudy(result,list.item(i));
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// loadTree runs even after an exception, so a failed query replaces the tree's previous
		// content with whatever was built before the failure, possibly nothing.
		tree.loadTree(result);
	}

	// One <Study> of a query answer, with its patient, series and instances, into the tree.
	private void addStudy(DicomTree tree, Node studyNode)
	{
		// addRecord's return value becomes the study's parent, so the study hangs under the record
		// the tree hands back, which need not be the object created here.
		PatientNode patient = new PatientNode(childText(studyNode,"PatientName"),childText(studyNode,"PatientID"),tree);
		patient.setBirthDate(childText(studyNode,"PatientBirthDate"));
		patient.setPatientSex(childText(studyNode,"PatientSex"));
		patient = (PatientNode)tree.addRecord(patient,false);
		StudyNode study = new StudyNode(childText(studyNode,"StudyDescription"),childText(studyNode,"StudyInstanceUID"),tree);
		study.setStudyDate(childText(studyNode,"StudyDate"));
		study.setStudyTime(childText(studyNode,"StudyTime"));
		study.setAccessionNumber(childText(studyNode,"AccessionNumber"));
		study.setReferringPhysician(childText(studyNode,"ReferringPhysician"));
		patient.addChild(study,false);
		NodeList list = studyNode.getChildNodes();
		for (int i=0; i<list.getLength(); i++)
		{
			Node seriesNode = list.item(i);
			if (!seriesNode.getNodeName().equalsIgnoreCase("Series"))
				continue;
			// A series without its own Modality takes the study's; if both are missing, the series
			// gets an empty modality.
			String seriesModality = childText(seriesNode,"Modality");
			if (seriesModality.length() == 0)
				seriesModality = childText(studyNode,"Modality");
			SeriesNode series = new SeriesNode(seriesModality,childText(seriesNode,"SeriesNumber"),
				childText(seriesNode,"SeriesInstanceUID"),childText(seriesNode,"SeriesDescription"),tree);
			study.addChild(series,false);
			NodeList instances = seriesNode.getChildNodes();
			for (int j=0; j<instances.getLength(); j++)
			{
				Node instanceNode = instances.item(j);
				if (!instanceNode.getNodeName().equalsIgnoreCase("Instance"))
					continue;
				// Each Instance becomes an ImageRecord named by its InstanceNumber, with the URL
				// as its file id and the SOP instance UID as its secondary reference.
				ImageRecord instance = new ImageRecord(childText(instanceNode,"InstanceNumber"),tree);
				instance.setFileId(childText(instanceNode,"URL"));
				instance.setRefSecondary(childText(instanceNode,"SOPInstanceUID"));
				series.addChild(instance,false);
			}
		}
	}

	// Text of the first child element of that name (case ignored), or "".
	private static String childText(Node parent, String name)
	{
		// Only direct children are searched, so a deeper element of the same name is not found; a
		// match's text is trimmed.
		NodeList list = parent.getChildNodes();
		for (int i=0; i<list.getLength(); i++)
			if (list.item(i).getNodeName().equalsIgnoreCase(name))
				return XmlUtils.getText(list.item(i)).trim();
		return "";
	}

	/**
	 * A null node marks the find tree as busy; enableRecordActions with a null node clears the flag
	 * again.
	 */
	public synchronized void disableRecordActions(DicomRecord node)
	{
		// A non-null node changes nothing; both record-action methods are synchronized on the
		// dialog.
		FindTreeModel model = (FindTreeModel)patientTree.getModel();
		if (node == null)
			model.setBusy(true);
	}

	/**
	 * Refreshes the sort arrows without reloading, then either clears the busy flag or reloads
	 * the node's branch.
	 */
	public synchronized void enableRecordActions(DicomRecord node)
	{
		FindTreeModel model = (FindTreeModel)patientTree.getModel();
		// updatePatientSortIcons writes the selected toggle's sort field into the local tree, and
		// refreshPatientSortIcons writes the direction into its auto-load flag, both without
		// reloading.
		updatePatientSortIcons(false);
		refreshPatientSortIcons(false);
		if (node == null)
			model.setBusy(false);
		else
			model.reload(node);
	}

	public void setTreeModel(DicomTree tree)
	{
		// Queues a LoadTask for this dialog and tree on the Swing event thread and returns before
		// that task runs.
		SwingUtilities.invokeLater(new LoadTask(this,tree));
	}

   public void mouseClicked(MouseEvent e) {}

   public void mouseEntered(MouseEvent e) {}

   public void mouseExited(MouseEvent e) {}

   /**
    * Acts only on double-presses over a DicomRecord row of an enabled tree; single presses,
    * presses on empty space and events from other components are ignored. Worklist rows go to
    * onNodeSelected. Find-tree rows go through onNodeActivated in query mode outside open-studies
    * mode, and straight to openNode otherwise. In all three cases openNode receives the node.
    */
   public void mousePressed(MouseEvent e)
   {
	    ImageTree tree = null;
	    boolean fromWorklist = false;

		if (e.getSource().equals(patientTree))
			tree = patientTree;
		else if (e.getSource().equals(worklistTree))
		{
			tree = worklistTree;
			fromWorklist = true;
		}

		if (tree == null)
			return;

		if (!tree.isEnabled())
			return;

		DicomRecord node = null;
		Object obj = null;
		// getRowForLocation returns -1 when the point is on no row, which skips the path lookup.
		if (tree.getRowForLocation(e.getX(),e.getY()) != -1)
		{
			TreePath clickPath = tree.getPathForLocation(e.getX(),e.getY());
			obj = clickPath.getLastPathComponent();
			if ((obj != null) && (obj instanceof DicomRecord))
				node = (DicomRecord)obj;
		}

		if (node == null)
			return;

		if (e.getClickCount() == 2)
		{
			// The event is consumed and resetView runs before the load, so each double-click
			// resolves the hanging protocol afresh.
			e.consume();
			resetView();
			if (fromWorklist)
				onNodeSelected(node,true,false,"LoadFromWorklistTree");
			else
			{
				if (viewer.appConfig.connectionMode.equalsIgnoreCase("query") && !openStudiesMode)
					onNodeActivated(node,true,"LoadFromFindTree");
				else
					openNode(obj,openStudiesMode,fromWorklist,"LoadFromFindTree");
			}
		}
   }

   public void mouseReleased(MouseEvent e) {}

   /**
    * Runs on every tab change. The worklist is queried only the first time its tab is selected,
    * and the Enter-key default button follows the selected tab.
    */
   public void stateChanged(ChangeEvent e)
   {
	   JTabbedPane tabs = (JTabbedPane)e.getSource();
	   if (tabs.getSelectedComponent().equals(worklistPanel))
	   {
	       // Run the worklist query
		   if (!worklistLoaded)
			   runWorklistQuery(false);

		   // Set the default button
		   getRootPane().setDefaultButton(filterWorklistButton);
	   }
       else if (tabs.getSelectedComponent().equals(queryTabPanel))
	   {
			// Set the default button
			getRootPane().setDefaultButton(filterButton);
	   }
   }

   public void treeCollapsed(TreeExpansionEvent e) {}

   /**
    * Reacts only when a DicomRecord that still has a placeholder child is expanded, passing it on
    * with loadFirst false.
    */
   public void treeExpanded(TreeExpansionEvent e)
   {
	    ImageTree tree = null;
	    boolean worklist = false;

		if (e.getSource().equals(patientTree))
			tree = patientTree;
		else if (e.getSource().equals(worklistTree))
		{
			tree = worklistTree;
			worklist = true;
		}

		if (tree == null)
			return;

		Object obj = e.getPath().getLastPathComponent();
		if ((obj == null) || !(obj instanceof DicomRecord))
			return;

		DicomRecord node = (DicomRecord)obj;
		if (node.hasPlaceholderChild())
		{
			if (worklist)
				onNodeSelected(node,false,false,null);
			else
				onNodeActivated(node,false,null);
		}
   }

   public void acceptValue(String value) {}

   /**
    * Wakes every thread blocked in waitForQuery when called with "QUERY_THREAD"; other values are
    * ignored, and value must not be null.
    */
   public void rejectValue(String value)
   {
	   if (value.equals("QUERY_THREAD"))
	   {
		   synchronized(queryLock)
		   {
			   queryLock.notifyAll();
		   }
	   }
   }

   /**
    * Blocks the calling thread until rejectValue("QUERY_THREAD") notifies queryLock. There is no
    * condition flag, so the notify must come after this thread has started waiting. An interrupt
    * or any other exception ends the wait silently.
    */
   public void waitForQuery()
   {
	   synchronized(queryLock)
	   {
	 	  try
	 	  {
			  queryLock.wait();
	 	  }
	 	  catch (Exception ee) {}
	   }
   }

   public void refreshTools()
   {
	   // Mirrors settings.loadBehavior in the load-option radios: 0 selects add-to-existing, 1
	   // delete-existing, and any other value leaves the selection unchanged.
	   if (viewer.settings.loadBehavior == 0)
		   addToExistingRadio.setSelected(true);
	   else if (viewer.settings.loadBehavior == 1)
		   delExistingRadio.setSelected(true);
   }

   /**
    * Applies the selected root toggle to the settings, the playback control and the find model's
    * level (0 patient root, 1 study root). Study-date order is allowed only with study root.
    * Switching to patient root while it is selected moves the selection to name order and reloads
    * the tree, keeping the current direction.
    */
   public void applyTreeRoot()
   {
	   if (patientRootToggle.isSelected())
	   {
		   viewer.settings.queryRetrieveLevel = "PatientRoot";
		   orderByStudyDateToggle.setEnabled(false);
		   viewer.playbackControl.updateTreeRootState();
		   ((FindTreeModel)patientTree.getModel()).setLevel(0);
			if (orderByStudyDateToggle.isSelected())
			{
				orderByStudyDateToggle.setSelected(false);
				orderByNameToggle.setSelected(true);
				updatePatientSortIcons(true);
			}
	   }
	   else if (studyRootToggle.isSelected())
	   {
		   viewer.settings.queryRetrieveLevel = "StudyRoot";
		   orderByStudyDateToggle.setEnabled(true);
		   viewer.playbackControl.updateTreeRootState();
		   ((FindTreeModel)patientTree.getModel()).setLevel(1);
	   }
   }

	/**
	 * Writes the selected order toggle's index into the local tree's sort field (0 name, 1 birth
	 * date, 2 study date), shows the direction arrow on that toggle and removes it from the other
	 * two. The direction itself is written by refreshPatientSortIcons. With loadTree set, the
	 * whole model reloads.
	 */
	public void updatePatientSortIcons(boolean loadTree)
	{
		if (orderByNameToggle.isSelected())
		{
			viewer.appConfig.getLocalTree().setSortField(0);
			if (patientSortAscending)
				orderByNameToggle.setIcon(upArrowIcon);
			else
				orderByNameToggle.setIcon(downArrowIcon);
			orderByBirthToggle.setIcon(null);
			orderByStudyDateToggle.setIcon(null);
		}
		else if (orderByBirthToggle.isSelected())
		{
			viewer.appConfig.getLocalTree().setSortField(1);
			if (patientSortAscending)
				orderByBirthToggle.setIcon(upArrowIcon);
			else
				orderByBirthToggle.setIcon(downArrowIcon);
			orderByNameToggle.setIcon(null);
			orderByStudyDateToggle.setIcon(null);
		}
		else if (orderByStudyDateToggle.isSelected())
		{
			viewer.appConfig.getLocalTree().setSortField(2);
			if (patientSortAscending)
				orderByStudyDateToggle.setIcon(upArrowIcon);
			else
				orderByStudyDateToggle.setIcon(downArrowIcon);
			orderByNameToggle.setIcon(null);
			orderByBirthToggle.setIcon(null);
		}
		if (loadTree)
			((FindTreeModel)patientTree.getModel()).reload(null);
	}

	/**
	 * Redraws the arrow on the selected toggle and stores patientSortAscending in the local tree's
	 * auto-load flag, leaving the sort field and the other icons alone; for example, ascending
	 * name order shows the up arrow and sets the flag true.
	 */
	public void refreshPatientSortIcons(boolean loadTree)
	{
		if (orderByNameToggle.isSelected())
		{
			if (patientSortAscending)
				orderByNameToggle.setIcon(upArrowIcon);
			else
				orderByNameToggle.setIcon(downArrowIcon);
		}
		else if (orderByBirthToggle.isSelected())
		{
			if (patientSortAscending)
				orderByBirthToggle.setIcon(upArrowIcon);
			else
				orderByBirthToggle.setIcon(downArrowIcon);
		}
		else if (orderByStudyDateToggle.isSelected())
		{
			if (patientSortAscending)
				orderByStudyDateToggle.setIcon(upArrowIcon);
			else
				orderByStudyDateToggle.setIcon(downArrowIcon);
		}
		viewer.appConfig.getLocalTree().setAutoLoad(patientSortAscending);
		if (loadTree)
			((FindTreeModel)patientTree.getModel()).reload(null);
	}

	/**
	 * Worklist counterpart of updatePatientSortIcons, with only two options: name writes sort
	 * field 0 and study date writes 2.
	 */
	public void updateWorklistSortIcons(boolean loadTree)
	{
		if (worklistOrderByNameToggle.isSelected())
		{
			viewer.appConfig.getWorklistSortOptions().setSortField(0);
			if (worklistSortAscending)
				worklistOrderByNameToggle.setIcon(upArrowIcon);
			else
				worklistOrderByNameToggle.setIcon(downArrowIcon);
			worklistOrderByDateToggle.setIcon(null);
		}
		else if (worklistOrderByDateToggle.isSelected())
		{
			viewer.appConfig.getWorklistSortOptions().setSortField(2);
			if (worklistSortAscending)
				worklistOrderByDateToggle.setIcon(upArrowIcon);
			else
				worklistOrderByDateToggle.setIcon(downArrowIcon);
			worklistOrderByNameToggle.setIcon(null);
		}
		if (loadTree)
			((FindTreeModel)worklistTree.getModel()).reload(null);
	}

	/**
	 * Worklist counterpart of refreshPatientSortIcons: redraws the active arrow and stores
	 * worklistSortAscending in the worklist sort options' auto-load flag.
	 */
	public void refreshWorklistSortIcons(boolean loadTree)
	{
		if (worklistOrderByNameToggle.isSelected())
		{
			if (worklistSortAscending)
				worklistOrderByNameToggle.setIcon(upArrowIcon);
			else
				worklistOrderByNameToggle.setIcon(downArrowIcon);
		}
		else if (worklistOrderByDateToggle.isSelected())
		{
			if (worklistSortAscending)
				worklistOrderByDateToggle.setIcon(upArrowIcon);
			else
				worklistOrderByDateToggle.setIcon(downArrowIcon);
		}
		viewer.appConfig.getWorklistSortOptions().setAutoLoad(worklistSortAscending);
		if (loadTree)
			((FindTreeModel)worklistTree.getModel()).reload(null);
	}

    /**
     * Creates every widget, wires this dialog in as their listener, and lays out the two tabs and
     * the load-option panel. It reads upArrowIcon and downArrowIcon, so the constructors load
     * those first. It ends with pack, whose size the constructors then override.
     */
    private void buildComponents() {
        rootTypeGroup = new ButtonGroup();
        orderByGroup = new ButtonGroup();
        worklistOrderGroup = new ButtonGroup();
        loadOptionsGroup = new ButtonGroup();
        tabbedPane = new JTabbedPane();
        queryTabPanel = new JPanel();
        filterHolderPanel = new JPanel();
        filterPanel = new JPanel();
        patientNameLabel = new JLabel();
        patientNameCombo = new JComboBox<>();
        patientNameField = new JTextField();
        patientIdLabel = new JLabel();
        patientIdCombo = new JComboBox<>();
        patientIdField = new JTextField();
        refPhysLabel = new JLabel();
        refPhysCombo = new JComboBox<>();
        refPhysField = new JTextField();
        accessionLabel = new JLabel();
        accessionMatchCombo = new JComboBox<>();
        accessionField = new JTextField();
        studyDescrLabel = new JLabel();
        studyDescrCombo = new JComboBox<>();
        studyDescrField = new JTextField();
        modalityLabel = new JLabel();
        modalityCombo = new JComboBox<>();
        studyDateLabel = new JLabel();
        fromDateCheckbox = new JCheckBox();
        toDateCheckbox = new JCheckBox();
        fromDateChooser = new JDateChooser();
        toDateChooser = new JDateChooser();
        todayButton = new JButton();
        lastWeekButton = new JButton();
        lastMonthButton = new JButton();
        callingAeLabel = new JLabel();
        callingAeCombo = new JComboBox<>();
        calledAeLabel = new JLabel();
        calledAeCombo = new JComboBox<>();
        filterButton = new JButton();
        clearFilterButton = new JButton();
        viewOptionsPanel = new JPanel();
        treeViewTypeLabel = new JLabel();
        patientRootToggle = new JToggleButton();
        studyRootToggle = new JToggleButton();
        orderByLabel = new JLabel();
        orderByNameToggle = new JToggleButton();
        orderByBirthToggle = new JToggleButton();
        orderByStudyDateToggle = new JToggleButton();
        treePanel = new JPanel();
        treeHeaderLabel = new JLabel();
		// In open-studies mode the find tree gets no sort tree; otherwise it shares the viewer's
		// local tree, which the sort handlers change.
		if(openStudiesMode){
			patientTree = new ImageTree(viewer,null);
		}else{
			patientTree = new ImageTree(viewer,viewer.appConfig.getLocalTree());
		}
		// The tree root type is set before the icons are chosen
		if(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot")) {
        	((FindTreeModel)patientTree.getModel()).setLevel(0);
        } else {
        	((FindTreeModel)patientTree.getModel()).setLevel(1);
        }
        // Presses and expansions on the find tree come back to mousePressed and treeExpanded here.
        patientTree.addMouseListener(this);
        patientTree.addTreeExpansionListener(this);
        treeScrollPane = new JScrollPane();
        worklistPanel = new JPanel();
        worklistNorthPanel = new JPanel();
        worklistFilterPanel = new JPanel();
        studyStatusLabel = new JLabel();
        readCheckbox = new JCheckBox();
        dictatedCheckbox = new JCheckBox();
        transcribedCheckbox = new JCheckBox();
        reportPresentCheckbox = new JCheckBox();
        reportCompleteCheckbox = new JCheckBox();
        verifiedCheckbox = new JCheckBox();
        callingAeWorklistLabel = new JLabel();
        callingAeWorklistCombo = new JComboBox<>();
        calledAeWorklistLabel = new JLabel();
        calledAeWorklistCombo = new JComboBox<>();
        filterWorklistButton = new JButton();
        clearWorklistFilterButton = new JButton();
        worklistViewOptionsPanel = new JPanel();
        worklistOrderByLabel = new JLabel();
        worklistOrderByNameToggle = new JToggleButton();
        worklistOrderByDateToggle = new JToggleButton();
        worklistTreePanel = new JPanel();
        worklistTreeHeaderLabel = new JLabel();
        loadOptionsPanel = new JPanel();
        loadHeadingLabel = new JLabel();
        addToExistingRadio = new JRadioButton();
        delExistingRadio = new JRadioButton();

        addComponentListener(this);

        queryTabPanel.setLayout(new BorderLayout());

        filterPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("findFrame.filterFrameTitle")));
        // In open-studies mode the whole filter panel is hidden; only the tree and view options
        // remain usable.
        if (openStudiesMode)
            filterPanel.setVisible(false);
        patientNameLabel.setText(viewer.appConfig.messages.getString("findFrame.patientNameLabel"));
        // Every match combo gets the same three entries in this order, so a selected index equals
        // the MATCH_ constant it stands for.
        patientNameCombo.addItem(viewer.appConfig.messages.getString("findFrame.startsWithItemLabel"));
        patientNameCombo.addItem(viewer.appConfig.messages.getString("findFrame.containsItemLabel"));
        patientNameCombo.addItem(viewer.appConfig.messages.getString("findFrame.equalToItemLabel"));
        patientIdLabel.setText(viewer.appConfig.messages.getString("findFrame.patientIDLabel"));
        patientIdCombo.addItem(viewer.appConfig.messages.getString("findFrame.startsWithItemLabel"));
        patientIdCombo.addItem(viewer.appConfig.messages.getString("findFrame.containsItemLabel"));
        patientIdCombo.addItem(viewer.appConfig.messages.getString("findFrame.equalToItemLabel"));
        refPhysLabel.setText(viewer.appConfig.messages.getString("findFrame.refPhysNameLabel"));
        refPhysLabel.setVisible(viewer.settings.showRefPhysFilter);
        refPhysCombo.addItem(viewer.appConfig.messages.getString("findFrame.startsWithItemLabel"));
        refPhysCombo.addItem(viewer.appConfig.messages.getString("findFrame.containsItemLabel"));
        refPhysCombo.addItem(viewer.appConfig.messages.getString("findFrame.equalToItemLabel"));
        refPhysCombo.setVisible(viewer.settings.showRefPhysFilter);
        accessionLabel.setText(viewer.appConfig.messages.getString("findFrame.accessionNumLabel"));
		accessionLabel.setVisible(viewer.settings.showAccessionFilter);
        accessionMatchCombo.addItem(viewer.appConfig.messages.getString("findFrame.startsWithItemLabel"));
        accessionMatchCombo.addItem(viewer.appConfig.messages.getString("findFrame.containsItemLabel"));
        accessionMatchCombo.addItem(viewer.appConfig.messages.getString("findFrame.equalToItemLabel"));
        accessionMatchCombo.setVisible(viewer.settings.showAccessionFilter);
        accessionField.setVisible(viewer.settings.showAccessionFilter);
        studyDescrLabel.setText(viewer.appConfig.messages.getString("findFrame.studyDescrLabel"));
        studyDescrCombo.addItem(viewer.appConfig.messages.getString("findFrame.startsWithItemLabel"));
        studyDescrCombo.addItem(viewer.appConfig.messages.getString("findFrame.containsItemLabel"));
        studyDescrCombo.addItem(viewer.appConfig.messages.getString("findFrame.equalToItemLabel"));
        modalityLabel.setText(viewer.appConfig.messages.getString("findFrame.modalityLabel"));
        // The first entry is the localised "all" label; runQuery treats index 0 as no filter and
        // sends any other entry's code unchanged.
        modalityCombo.addItem(viewer.appConfig.messages.getString("findFrame.allModalitiesItemLabel"));
        modalityCombo.addItem("AU");
        modalityCombo.addItem("BI");
        modalityCombo.addItem("CD");
        modalityCombo.addItem("CR");
        modalityCombo.addItem("CT");
        modalityCombo.addItem("DD");
        modalityCombo.addItem("DF");
        modalityCombo.addItem("DG");
        modalityCombo.addItem("DX");
        modalityCombo.addItem("ECG");
        modalityCombo.addItem("EPS");
        modalityCombo.addItem("ES");
        modalityCombo.addItem("GM");
        modalityCombo.addItem("HC");
        modalityCombo.addItem("HD");
        modalityCombo.addItem("IO");
        modalityCombo.addItem("IVUS");
        modalityCombo.addItem("KO");
        modalityCombo.addItem("LS");
        modalityCombo.addItem("MG");
        modalityCombo.addItem("MR");
        modalityCombo.addItem("NM");
        modalityCombo.addItem("OP");
        modalityCombo.addItem("OT");
        modalityCombo.addItem("PR");
        modalityCombo.addItem("PT");
        modalityCombo.addItem("PX");
        modalityCombo.addItem("RF");
        modalityCombo.addItem("RG");
        modalityCombo.addItem("RTDOSE");
        modalityCombo.addItem("RTIMAGE");
        modalityCombo.addItem("RTPLAN");
        modalityCombo.addItem("RTRECORD");
        modalityCombo.addItem("RTSTRUCT");
        modalityCombo.addItem("SC");
        modalityCombo.addItem("SM");
        modalityCombo.addItem("SMR");
        modalityCombo.addItem("SR");
        modalityCombo.addItem("ST");
        modalityCombo.addItem("TG");
        modalityCombo.addItem("US");
        modalityCombo.addItem("XA");
        modalityCombo.addItem("XC");
        studyDateLabel.setText(viewer.appConfig.messages.getString("findFrame.studyDateLabel"));
        fromDateCheckbox.setText(viewer.appConfig.messages.getString("findFrame.fromLabel"));
        fromDateCheckbox.addActionListener(this);
        toDateCheckbox.setText(viewer.appConfig.messages.getString("findFrame.toLabel"));
        toDateCheckbox.addActionListener(this);
        // The choosers stay disabled until their checkbox, or one of the date shortcut buttons,
        // enables them.
        fromDateChooser.setEnabled(false);
        toDateChooser.setEnabled(false);
        todayButton.setText(viewer.appConfig.messages.getString("findFrame.todayCaption"));
        todayButton.addActionListener(this);
        lastWeekButton.setText(viewer.appConfig.messages.getString("findFrame.lastWeekCaption"));
        lastWeekButton.addActionListener(this);
        lastMonthButton.setText(viewer.appConfig.messages.getString("findFrame.lastMonthCaption"));
        lastMonthButton.addActionListener(this);
        callingAeLabel.setText(viewer.appConfig.messages.getString("findFrame.callingAETitleLabel"));
        // The find-tab AE filters are shown only in query connection mode, and only when their
        // show setting is on.
        if (!viewer.appConfig.connectionMode.equalsIgnoreCase("query") || !viewer.settings.showCallingAeFilter)
            callingAeLabel.setVisible(false);
        else
            callingAeLabel.setVisible(true);
        if (!viewer.appConfig.connectionMode.equalsIgnoreCase("query") || !viewer.settings.showCallingAeFilter)
            callingAeCombo.setVisible(false);
        else
            callingAeCombo.setVisible(true);
        calledAeLabel.setText(viewer.appConfig.messages.getString("findFrame.calledAETitleLabel"));
        if (!viewer.appConfig.connectionMode.equalsIgnoreCase("query") || !viewer.settings.showCalledAeFilter)
            calledAeLabel.setVisible(false);
        else
            calledAeLabel.setVisible(true);
        if (!viewer.appConfig.connectionMode.equalsIgnoreCase("query") || !viewer.settings.showCalledAeFilter)
            calledAeCombo.setVisible(false);
        else
            calledAeCombo.setVisible(true);
        filterButton.setText(viewer.appConfig.messages.getString("findFrame.filterCaption"));
        filterButton.addActionListener(this);
        clearFilterButton.setText(viewer.appConfig.messages.getString("findFrame.clearFilterCaption"));
        clearFilterButton.addActionListener(this);
        // The numbers are swing-layout constants: in groups 1 is leading, 2 trailing and 3
        // baseline; in sizes -1 is default, -2 preferred and 32767 unbounded; addPreferredGap(0)
        // is a related gap; linkSize 1 is horizontal and 2 vertical.
        org.jdesktop.layout.GroupLayout jPanelLayout2 = new org.jdesktop.layout.GroupLayout(filterPanel);
        filterPanel.setLayout(jPanelLayout2);
        jPanelLayout2.setHorizontalGroup(jPanelLayout2.createParallelGroup(1)
                .add(jPanelLayout2.createSequentialGroup().addContainerGap()
                .add(jPanelLayout2.createParallelGroup(1)
                .add(jPanelLayout2.createSequentialGroup()
                .add(jPanelLayout2.createParallelGroup(2, false).add(1, jPanelLayout2.createSequentialGroup().add(patientIdLabel).addPreferredGap(0).add(patientIdCombo, -2, -1, -2).addPreferredGap(0).add(patientIdField, -2, -1, -2))
                .add(1, jPanelLayout2.createSequentialGroup().add(patientNameLabel).addPreferredGap(0).add(patientNameCombo, -2, -1, -2).addPreferredGap(0).add(patientNameField, -2, 200, -2))).add(18, 18, 32767)
                .add(jPanelLayout2.createParallelGroup(1).add(jPanelLayout2.createSequentialGroup().add(accessionLabel).addPreferredGap(0).add(accessionMatchCombo, -2, -1, -2)).add(jPanelLayout2.createSequentialGroup().add(studyDescrLabel).addPreferredGap(0).add(studyDescrCombo, -2, -1, -2))
                .add(jPanelLayout2.createSequentialGroup().add(modalityLabel).addPreferredGap(0).add(modalityCombo, -2, -1, -2))).addPreferredGap(0).add(jPanelLayout2.createParallelGroup(1).add(studyDescrField, -2, -1, -2).add(accessionField, -2, -1, -2)))
                .add(jPanelLayout2.createSequentialGroup().add(jPanelLayout2.createParallelGroup(1).add(callingAeLabel).add(calledAeLabel)).addPreferredGap(0).add(jPanelLayout2.createParallelGroup(1).add(calledAeCombo, -2, -1, -2).add(callingAeCombo, -2, -1, -2)))
                .add(jPanelLayout2.createSequentialGroup().add(filterButton).addPreferredGap(0).add(clearFilterButton))
                .add(jPanelLayout2.createSequentialGroup().add(jPanelLayout2.createParallelGroup(1).add(refPhysLabel).add(studyDateLabel)).addPreferredGap(0)
                .add(jPanelLayout2.createParallelGroup(1)
                .add(jPanelLayout2.createSequentialGroup().add(jPanelLayout2.createParallelGroup(1).add(fromDateCheckbox).add(toDateCheckbox)).addPreferredGap(0)
                .add(jPanelLayout2.createParallelGroup(1).add(jPanelLayout2.createSequentialGroup().add(fromDateChooser, -2, 153, -2).addPreferredGap(0).add(todayButton).addPreferredGap(0).add(lastWeekButton).addPreferredGap(0).add(lastMonthButton)).add(toDateChooser, -2, 153, -2)))
                .add(jPanelLayout2.createSequentialGroup().add(refPhysCombo, -2, -1, -2).addPreferredGap(0).add(refPhysField, -2, -1, -2))))).addContainerGap()));
        jPanelLayout2.linkSize(new Component[] {accessionLabel, calledAeLabel, callingAeLabel, modalityLabel, patientIdLabel, patientNameLabel, refPhysLabel, studyDateLabel, studyDescrLabel}, 1);
        jPanelLayout2.linkSize(new Component[] {lastMonthButton, lastWeekButton, todayButton}, 1);
        jPanelLayout2.linkSize(new Component[] {clearFilterButton, filterButton}, 1);
        jPanelLayout2.linkSize(new Component[] {accessionMatchCombo, calledAeCombo, callingAeCombo, fromDateCheckbox, modalityCombo, patientIdCombo, patientNameCombo, refPhysCombo, studyDescrCombo, toDateCheckbox}, 1);
        jPanelLayout2.linkSize(new Component[] {accessionField, patientIdField, patientNameField, refPhysField, studyDescrField}, 1);
        jPanelLayout2.setVerticalGroup(jPanelLayout2.createParallelGroup(1)
                .add(jPanelLayout2.createSequentialGroup().add(jPanelLayout2.createParallelGroup(3).add(patientNameLabel).add(patientNameCombo, -2, -1, -2).add(patientNameField, -2, -1, -2).add(accessionLabel).add(accessionMatchCombo, -2, -1, -2).add(accessionField, -2, -1, -2))
                .addPreferredGap(0).add(jPanelLayout2.createParallelGroup(3).add(patientIdLabel).add(patientIdCombo, -2, -1, -2).add(patientIdField, -2, -1, -2).add(studyDescrCombo, -2, -1, -2).add(studyDescrLabel).add(studyDescrField, -2, -1, -2))
                .addPreferredGap(0).add(jPanelLayout2.createParallelGroup(1).add(jPanelLayout2.createParallelGroup(3).add(refPhysLabel).add(refPhysCombo, -2, -1, -2).add(refPhysField, -2, -1, -2)).add(jPanelLayout2.createParallelGroup(3).add(modalityLabel).add(modalityCombo, -2, -1, -2)))
                .addPreferredGap(0)
                .add(jPanelLayout2.createParallelGroup(1)
                .add(jPanelLayout2.createSequentialGroup().add(jPanelLayout2.createParallelGroup(1).add(jPanelLayout2.createParallelGroup(3).add(fromDateCheckbox).add(studyDateLabel)).add(fromDateChooser, -2, -1, -2)).addPreferredGap(0)
                .add(jPanelLayout2.createParallelGroup(1).add(toDateChooser, -2, -1, -2)
                .add(jPanelLayout2.createSequentialGroup().add(toDateCheckbox).addPreferredGap(0).add(jPanelLayout2.createParallelGroup(3).add(callingAeCombo, -2, -1, -2).add(callingAeLabel)).addPreferredGap(0).add(jPanelLayout2.createParallelGroup(3).add(calledAeCombo, -2, -1, -2).add(calledAeLabel))))
                .add(18, 18, 18).add(jPanelLayout2.createParallelGroup(3).add(filterButton).add(clearFilterButton))).add(jPanelLayout2.createParallelGroup(3).add(todayButton).add(lastWeekButton).add(lastMonthButton))).addContainerGap(-1, 32767)));
        jPanelLayout2.linkSize(new Component[] {accessionField, patientIdField, patientNameField, refPhysField, studyDescrField, studyDescrCombo}, 2);
        jPanelLayout2.linkSize(new Component[] {lastMonthButton, lastWeekButton, todayButton}, 2);
        jPanelLayout2.linkSize(new Component[] {clearFilterButton, filterButton}, 2);

        refPhysField.setVisible(viewer.settings.showRefPhysFilter);

        viewOptionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("findFrame.viewOptionsFrameTitle")));
        treeViewTypeLabel.setText(viewer.appConfig.messages.getString("findFrame.treeViewTypeLabel"));
        rootTypeGroup.add(patientRootToggle);
        patientRootToggle.setText(viewer.appConfig.messages.getString("findFrame.patientRootCaption"));
        patientRootToggle.setMargin(new Insets(0, 14, 0, 14));
        patientRootToggle.setIcon(SwingUtils.loadScaledIcon("Patient.png",viewer.settings.iconScale));
        patientRootToggle.addActionListener(this);
        rootTypeGroup.add(studyRootToggle);
        studyRootToggle.setText(viewer.appConfig.messages.getString("findFrame.studyRootCaption"));
        studyRootToggle.setMargin(new Insets(0, 14, 0, 14));
        studyRootToggle.setIcon(SwingUtils.loadScaledIcon("Study.png",viewer.settings.iconScale));
        studyRootToggle.addActionListener(this);
        orderByLabel.setText(viewer.appConfig.messages.getString("findFrame.orderByLabel"));
        orderByGroup.add(orderByNameToggle);
        orderByNameToggle.setText(viewer.appConfig.messages.getString("findFrame.orderByPatNameCaption"));
        orderByNameToggle.setMargin(new Insets(0, 14, 0, 14));
        orderByNameToggle.addActionListener(this);
        orderByGroup.add(orderByBirthToggle);
        orderByBirthToggle.setText(viewer.appConfig.messages.getString("findFrame.orderByPatBirthdateCaption"));
        orderByBirthToggle.setMargin(new Insets(0, 14, 0, 14));
        orderByBirthToggle.addActionListener(this);
        orderByGroup.add(orderByStudyDateToggle);
        orderByStudyDateToggle.setText(viewer.appConfig.messages.getString("findFrame.orderByStudyDateCaption"));
        orderByStudyDateToggle.setMargin(new Insets(0, 14, 0, 14));
        orderByStudyDateToggle.addActionListener(this);
        org.jdesktop.layout.GroupLayout jPanelLayout = new org.jdesktop.layout.GroupLayout(viewOptionsPanel);
        viewOptionsPanel.setLayout(jPanelLayout);
        jPanelLayout.setHorizontalGroup(jPanelLayout.createParallelGroup(1)
                .add(jPanelLayout.createSequentialGroup().addContainerGap().add(jPanelLayout.createParallelGroup(1).add(treeViewTypeLabel).add(orderByLabel)).addPreferredGap(0)
                .add(jPanelLayout.createParallelGroup(1).add(jPanelLayout.createSequentialGroup().add(patientRootToggle).addPreferredGap(0).add(studyRootToggle)).add(jPanelLayout.createSequentialGroup().add(orderByNameToggle).addPreferredGap(0).add(orderByBirthToggle).addPreferredGap(0).add(orderByStudyDateToggle))).addContainerGap()));
        jPanelLayout.linkSize(new Component[] {orderByBirthToggle, orderByNameToggle, orderByStudyDateToggle, patientRootToggle, studyRootToggle}, 1);
        jPanelLayout.setVerticalGroup(jPanelLayout.createParallelGroup(1).add(jPanelLayout.createSequentialGroup().add(jPanelLayout.createParallelGroup(3).add(treeViewTypeLabel).add(patientRootToggle).add(studyRootToggle)).addPreferredGap(0).add(jPanelLayout.createParallelGroup(3).add(orderByLabel).add(orderByNameToggle).add(orderByBirthToggle).add(orderByStudyDateToggle)).addContainerGap(-1, 32767)));
        jPanelLayout.linkSize(new Component[] {orderByBirthToggle, orderByNameToggle, orderByStudyDateToggle, patientRootToggle, studyRootToggle}, 2);

        // The root toggle follows settings.queryRetrieveLevel; any other value leaves both toggles
        // unselected.
        if (viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"))
			patientRootToggle.setSelected(true);
		else if (viewer.settings.queryRetrieveLevel.equalsIgnoreCase("StudyRoot"))
			studyRootToggle.setSelected(true);

        // PatientRoot starts with ascending name order and StudyRoot with descending study-date
        // order. Only the toggle and arrow are set here; the shared tree's sort field follows when
        // updatePatientSortIcons next runs, for example from enableRecordActions after a query.
        if (viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"))
        {
        	patientSortAscending = true;
            orderByNameToggle.setSelected(true);
            orderByNameToggle.setIcon(upArrowIcon);
        }
        else if (viewer.settings.queryRetrieveLevel.equalsIgnoreCase("StudyRoot"))
        {
        	patientSortAscending = false;
            orderByStudyDateToggle.setSelected(true);
            orderByStudyDateToggle.setIcon(downArrowIcon);
        }
        viewer.playbackControl.updateTreeRootState();

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(filterHolderPanel);
        filterHolderPanel.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(1).add(filterPanel, -1, -1, 32767).add(viewOptionsPanel, -1, 1072, 32767));
        layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().add(filterPanel, -2, -1, -2).addPreferredGap(0).add(viewOptionsPanel, -2, -1, -2).addContainerGap(-1, 32767)));

        queryTabPanel.add(filterHolderPanel,BorderLayout.NORTH);

        treePanel.setLayout(new BorderLayout());

        treeHeaderLabel.setText(viewer.appConfig.messages.getString("findFrame.treeHeaderLabel"));
        if (openStudiesMode)
            treeHeaderLabel.setText(viewer.appConfig.messages.getString("openStudiesFrame.treeHeaderLabel"));
        treePanel.add(treeHeaderLabel,BorderLayout.NORTH);

        treeScrollPane.setViewportView(patientTree);
        treePanel.add(treeScrollPane,BorderLayout.CENTER);

        queryTabPanel.add(treePanel,BorderLayout.CENTER);

        // The Query tab is added in open-studies mode or when find is enabled; the Worklist tab is
        // added further down, only outside open-studies mode and with the worklist enabled.
        if (openStudiesMode || viewer.settings.enableFind)
            tabbedPane.addTab(viewer.appConfig.messages.getString("findFrame.findTabTitle"),queryTabPanel); 

        worklistPanel.setLayout(new BorderLayout());

        worklistFilterPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("findFrame.worklist.filterFrameTitle")));
        studyStatusLabel.setFont(studyStatusLabel.getFont().deriveFont(studyStatusLabel.getFont().getStyle() | Font.BOLD));
        studyStatusLabel.setText(viewer.appConfig.messages.getString("findFrame.worklist.studyStausLabel"));
        readCheckbox.setText(viewer.appConfig.messages.getString("findFrame.worklist.readCaption"));
        dictatedCheckbox.setText(viewer.appConfig.messages.getString("findFrame.worklist.dictatedCaption"));
        transcribedCheckbox.setText(viewer.appConfig.messages.getString("findFrame.worklist.transcribedCaption"));
        reportPresentCheckbox.setText(viewer.appConfig.messages.getString("findFrame.worklist.repPresentCaption"));
        reportCompleteCheckbox.setText(viewer.appConfig.messages.getString("findFrame.worklist.repCompleteCaption"));
        verifiedCheckbox.setText(viewer.appConfig.messages.getString("findFrame.worklist.verifiedCaption"));
        callingAeWorklistLabel.setFont(callingAeWorklistLabel.getFont().deriveFont(callingAeWorklistLabel.getFont().getStyle() | Font.BOLD));
        callingAeWorklistLabel.setText(viewer.appConfig.messages.getString("findFrame.callingAETitleLabel"));
        // The worklist AE filters depend only on their show settings, not on the connection mode.
        if (!viewer.settings.showCallingAeFilter)
            callingAeWorklistLabel.setVisible(false);
        else
            callingAeWorklistLabel.setVisible(true);
        if (!viewer.settings.showCallingAeFilter)
            callingAeWorklistCombo.setVisible(false);
        else
            callingAeWorklistCombo.setVisible(true);
        calledAeWorklistLabel.setFont(calledAeWorklistLabel.getFont().deriveFont(calledAeWorklistLabel.getFont().getStyle() | Font.BOLD));
        calledAeWorklistLabel.setText(viewer.appConfig.messages.getString("findFrame.calledAETitleLabel"));
        if (!viewer.settings.showCalledAeFilter)
            calledAeWorklistLabel.setVisible(false);
        else
            calledAeWorklistLabel.setVisible(true);
        if (!viewer.settings.showCalledAeFilter)
            calledAeWorklistCombo.setVisible(false);
        else
            calledAeWorklistCombo.setVisible(true);
        filterWorklistButton.setText(viewer.appConfig.messages.getString("findFrame.filterCaption"));
        filterWorklistButton.addActionListener(this);
        clearWorklistFilterButton.setText(viewer.appConfig.messages.getString("findFrame.clearFilterCaption"));
        clearWorklistFilterButton.addActionListener(this);
        org.jdesktop.layout.GroupLayout jPanelLayout3 = new org.jdesktop.layout.GroupLayout(worklistFilterPanel);
        worklistFilterPanel.setLayout(jPanelLayout3);
        jPanelLayout3.setHorizontalGroup(jPanelLayout3.createParallelGroup(1)
                .add(jPanelLayout3.createSequentialGroup().addContainerGap()
                .add(jPanelLayout3.createParallelGroup(1)
                .add(jPanelLayout3.createSequentialGroup().add(jPanelLayout3.createParallelGroup(1).add(studyStatusLabel).add(callingAeWorklistLabel).add(calledAeWorklistLabel)).addPreferredGap(0)
                .add(jPanelLayout3.createParallelGroup(1)
                .add(jPanelLayout3.createSequentialGroup().add(readCheckbox).add(18, 18, 18).add(dictatedCheckbox).add(18, 18, 18).add(transcribedCheckbox).add(18, 18, 18).add(reportPresentCheckbox).add(18, 18, 18).add(reportCompleteCheckbox)
                .add(18, 18, 18).add(verifiedCheckbox)).add(callingAeWorklistCombo, -2, -1, -2).add(calledAeWorklistCombo, -2, -1, -2))).add(jPanelLayout3.createSequentialGroup().add(filterWorklistButton).addPreferredGap(0).add(clearWorklistFilterButton))).addContainerGap(-1, 32767)));
        jPanelLayout3.linkSize(new Component[] {clearWorklistFilterButton, filterWorklistButton}, 1);
        jPanelLayout3.linkSize(new Component[] {calledAeWorklistLabel, callingAeWorklistLabel, studyStatusLabel}, 1);
        jPanelLayout3.linkSize(new Component[] {dictatedCheckbox, readCheckbox, reportCompleteCheckbox, reportPresentCheckbox, transcribedCheckbox, verifiedCheckbox}, 1);
        jPanelLayout3.linkSize(new Component[] {calledAeWorklistCombo, callingAeWorklistCombo}, 1);
        jPanelLayout3.setVerticalGroup(jPanelLayout3.createParallelGroup(1)
                .add(jPanelLayout3.createSequentialGroup().add(jPanelLayout3.createParallelGroup(3).add(studyStatusLabel).add(readCheckbox).add(dictatedCheckbox).add(transcribedCheckbox).add(reportPresentCheckbox).add(reportCompleteCheckbox).add(verifiedCheckbox)).addPreferredGap(0).add(jPanelLayout3.createParallelGroup(3).add(callingAeWorklistLabel).add(callingAeWorklistCombo, -2, -1, -2))
                .addPreferredGap(0).add(jPanelLayout3.createParallelGroup(3).add(calledAeWorklistLabel).add(calledAeWorklistCombo, -2, -1, -2)).add(18, 18, 18).add(jPanelLayout3.createParallelGroup(3).add(filterWorklistButton).add(clearWorklistFilterButton)).addContainerGap(-1, 32767)));
        jPanelLayout3.linkSize(new Component[] {calledAeWorklistCombo, callingAeWorklistCombo}, 2);
        jPanelLayout3.linkSize(new Component[] {clearWorklistFilterButton, filterWorklistButton}, 2);
        jPanelLayout3.linkSize(new Component[] {calledAeWorklistLabel, callingAeWorklistLabel, studyStatusLabel}, 2);
        jPanelLayout3.linkSize(new Component[] {dictatedCheckbox, readCheckbox, reportCompleteCheckbox, reportPresentCheckbox, transcribedCheckbox, verifiedCheckbox}, 2);

		// The report format hides a status box: dicom hides transcribed, and plainText hides
		// report-present.
		if (viewer.appConfig.reportFormat.equals("dicom"))
			transcribedCheckbox.setVisible(false);
		if (viewer.appConfig.reportFormat.equals("plainText"))
			reportPresentCheckbox.setVisible(false);
		if (viewer.appConfig.reportFormat.equals("plainText"))
			reportPresentCheckbox.setVisible(false);

        worklistViewOptionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("findFrame.viewOptionsFrameTitle")));
        worklistOrderByLabel.setText(viewer.appConfig.messages.getString("findFrame.orderByLabel"));
        worklistOrderGroup.add(worklistOrderByNameToggle);
        worklistOrderByNameToggle.setText(viewer.appConfig.messages.getString("findFrame.orderByPatNameCaption"));
        worklistOrderByNameToggle.setMargin(new Insets(0, 14, 0, 14));
        worklistOrderByNameToggle.addActionListener(this);
        worklistOrderGroup.add(worklistOrderByDateToggle);
        worklistOrderByDateToggle.setSelected(true);
        worklistOrderByDateToggle.setText(viewer.appConfig.messages.getString("findFrame.orderByStudyDateCaption"));
        worklistOrderByDateToggle.setMargin(new Insets(0, 14, 0, 14));
        worklistOrderByDateToggle.addActionListener(this);
        org.jdesktop.layout.GroupLayout jPanelLayout4 = new org.jdesktop.layout.GroupLayout(worklistViewOptionsPanel);
        worklistViewOptionsPanel.setLayout(jPanelLayout4);
        jPanelLayout4.setHorizontalGroup(jPanelLayout4.createParallelGroup(1).add(jPanelLayout4.createSequentialGroup().addContainerGap().add(worklistOrderByLabel).addPreferredGap(1).add(worklistOrderByNameToggle).addPreferredGap(0).add(worklistOrderByDateToggle).addContainerGap(1095, 32767)));
        jPanelLayout4.linkSize(new Component[] {worklistOrderByNameToggle, worklistOrderByDateToggle}, 1);
        jPanelLayout4.setVerticalGroup(jPanelLayout4.createParallelGroup(1).add(jPanelLayout4.createSequentialGroup().add(jPanelLayout4.createParallelGroup(3).add(worklistOrderByLabel).add(worklistOrderByNameToggle).add(worklistOrderByDateToggle)).addContainerGap(-1, 32767)));
        jPanelLayout4.linkSize(new Component[] {worklistOrderByNameToggle, worklistOrderByDateToggle}, 2);

        // Set the date order as default
        worklistSortAscending = false;
        worklistOrderByDateToggle.setSelected(true);
        worklistOrderByDateToggle.setIcon(downArrowIcon);

        org.jdesktop.layout.GroupLayout layout2 = new org.jdesktop.layout.GroupLayout(worklistNorthPanel);
        worklistNorthPanel.setLayout(layout2);
        layout2.setHorizontalGroup(layout2.createParallelGroup(1).add(worklistFilterPanel, -1, -1, 32767).add(layout2.createSequentialGroup().add(worklistViewOptionsPanel, -1, -1, 32767).add(10, 10, 10)));
        layout2.setVerticalGroup(layout2.createParallelGroup(1).add(layout2.createSequentialGroup().add(worklistFilterPanel, -2, -1, -2).addPreferredGap(0).add(worklistViewOptionsPanel, -2, -1, -2).addContainerGap(-1, 32767)));

        worklistPanel.add(worklistNorthPanel,BorderLayout.NORTH);

        worklistTreePanel.setLayout(new BorderLayout());

        worklistTreeHeaderLabel.setText(viewer.appConfig.messages.getString("findFrame.treeHeaderLabel"));
        if (openStudiesMode)
            treeHeaderLabel.setText(viewer.appConfig.messages.getString("openStudiesFrame.treeHeaderLabel"));
        worklistTreePanel.add(worklistTreeHeaderLabel,BorderLayout.NORTH);

		// The worklist tree sorts by the viewer's worklist sort options, and its model is switched
		// to worklist mode.
		worklistTree = new ImageTree(viewer,viewer.appConfig.getWorklistSortOptions());
		((FindTreeModel)worklistTree.getModel()).setWorklistMode(true);
        worklistTree.addTreeExpansionListener(this);
        worklistTree.addMouseListener(this);
        worklistTreePanel.add(worklistTree,BorderLayout.CENTER);
        worklistPanel.add(worklistTreePanel,BorderLayout.CENTER);
        if (!openStudiesMode)
        {
            if (viewer.settings.worklistEnabled)
                tabbedPane.addTab(viewer.appConfig.messages.getString("findFrame.worklistTabTitle"),worklistPanel); 
        }
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        // The listener is added after the tabs, so adding them does not call stateChanged.
        tabbedPane.addChangeListener(this);

        loadOptionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("loadingOptionsFrame.frameTitle")));
        loadHeadingLabel.setText(viewer.appConfig.messages.getString("loadingOptionsFrame.options.headingLabel"));
        loadOptionsGroup.add(addToExistingRadio);
        // Add-to-existing starts selected; refreshTools then changes the selection to match
        // settings.loadBehavior.
        addToExistingRadio.setSelected(true);
        addToExistingRadio.setText(viewer.appConfig.messages.getString("loadingOptionsFrame.options.addToExistingCaption"));
        addToExistingRadio.addActionListener(this);
        loadOptionsGroup.add(delExistingRadio);
        delExistingRadio.setText(viewer.appConfig.messages.getString("loadingOptionsFrame.options.delExistingCaption"));
        delExistingRadio.addActionListener(this);
        org.jdesktop.layout.GroupLayout jPanelLayout5 = new org.jdesktop.layout.GroupLayout(loadOptionsPanel);
        loadOptionsPanel.setLayout(jPanelLayout5);
        jPanelLayout5.setHorizontalGroup(jPanelLayout5.createParallelGroup(1).add(jPanelLayout5.createSequentialGroup().addContainerGap().add(jPanelLayout5.createParallelGroup(1).add(delExistingRadio).add(loadHeadingLabel).add(addToExistingRadio)).addContainerGap(689, 32767)));
        jPanelLayout5.setVerticalGroup(jPanelLayout5.createParallelGroup(1).add(jPanelLayout5.createSequentialGroup().add(loadHeadingLabel).addPreferredGap(0).add(addToExistingRadio).addPreferredGap(0).add(delExistingRadio).addContainerGap(-1, 32767)));

		refreshTools();

        getContentPane().add(loadOptionsPanel, BorderLayout.SOUTH);
        
        pack();
    }

    /**
     * Dispatches on source identity to the handler for that widget; events from any other source
     * are ignored.
     */
    public void actionPerformed(ActionEvent evt) {
        if(evt.getSource()==fromDateCheckbox){
            toggleFromDate(evt);
        }else if(evt.getSource()==toDateCheckbox){
            toggleToDate(evt);
        }else if(evt.getSource()==todayButton){
            setDatesToday(evt);
        }else if(evt.getSource()==lastWeekButton){
            setDatesLastWeek(evt);
        }else if(evt.getSource()==lastMonthButton){
            setDatesLastMonth(evt);
        }else if(evt.getSource()==filterButton){
            onSearch(evt);
        }else if(evt.getSource()==clearFilterButton){
            onClear(evt);
        }else if(evt.getSource()==patientRootToggle){
            onPatientRootAction(evt);
		}else if(evt.getSource()==studyRootToggle){
			onStudyRootAction(evt);
        }else if(evt.getSource()==orderByNameToggle){
			onPatientNameOrder(evt);
        }else if(evt.getSource()==orderByBirthToggle){
			onPatientBirthOrder(evt);
        }else if(evt.getSource()==orderByStudyDateToggle){
			onStudyDateOrder(evt);
        }else if(evt.getSource()==filterWorklistButton){
			onWorklistSearch(evt);
        }else if(evt.getSource()==clearWorklistFilterButton){
			onWorklistClear(evt);
        }else if(evt.getSource()==worklistOrderByNameToggle){
			onWorklistNameOrder(evt);
        }else if(evt.getSource()==worklistOrderByDateToggle){
			onWorklistDateOrder(evt);
        }else if(evt.getSource()==addToExistingRadio){
			onAddToExisting(evt);
        }else if(evt.getSource()==delExistingRadio){
			onDeleteExisting(evt);
        }
    }

    public void componentHidden(ComponentEvent evt) {
    }

    public void componentMoved(ComponentEvent evt) {
    }

    public void componentResized(ComponentEvent evt) {
    }

    /**
     * Only the dialog's own shown event reaches onShown.
     */
    public void componentShown(ComponentEvent evt) {
        if(evt.getSource()==this){
        onShown(evt);
        }
    }

    /**
     * Each chooser is editable only while its checkbox is ticked.
     */
    private void toggleFromDate(ActionEvent evt) {
		fromDateChooser.setEnabled(fromDateCheckbox.isSelected());
    }

    private void toggleToDate(ActionEvent evt) {
		toDateChooser.setEnabled(toDateCheckbox.isSelected());
    }

    /**
     * Ticks and enables both date filters and sets both to now; the filter takes effect only with
     * the next Filter press.
     */
    private void setDatesToday(ActionEvent evt) {
		fromDateChooser.setEnabled(true);
		toDateChooser.setEnabled(true);
		fromDateCheckbox.setSelected(true);
		toDateCheckbox.setSelected(true);
		Date d = new Date();
		fromDateChooser.setDate(d);
		toDateChooser.setDate(d);
    }

    /**
     * The range runs from seven days back to now: on day 10 of a month it gives day 3 to day 10.
     */
    private void setDatesLastWeek(ActionEvent evt) {
		fromDateChooser.setEnabled(true);
		toDateChooser.setEnabled(true);
		fromDateCheckbox.setSelected(true);
		toDateCheckbox.setSelected(true);
		GregorianCalendar today = (GregorianCalendar)GregorianCalendar.getInstance();
		GregorianCalendar weekAgo = (GregorianCalendar)today.clone();
		weekAgo.add(GregorianCalendar.DAY_OF_MONTH,-7);
		fromDateChooser.setDate(weekAgo.getTime());
		toDateChooser.setDate(today.getTime());
    }

    /**
     * The range is 30 days back, not a calendar month: from day 31 of a 31-day month it gives day
     * 1 of the same month.
     */
    private void setDatesLastMonth(ActionEvent evt) {
		fromDateChooser.setEnabled(true);
		toDateChooser.setEnabled(true);
		fromDateCheckbox.setSelected(true);
		toDateCheckbox.setSelected(true);
		GregorianCalendar today = (GregorianCalendar)GregorianCalendar.getInstance();
		GregorianCalendar monthAgo = (GregorianCalendar)today.clone();
		monthAgo.add(GregorianCalendar.DAY_OF_MONTH,-30);
		fromDateChooser.setDate(monthAgo.getTime());
		toDateChooser.setDate(today.getTime());
    }

    /**
     * Both root toggles call applyTreeRoot, which reads whichever toggle the button group has
     * selected.
     */
    private void onPatientRootAction(ActionEvent evt) {
		applyTreeRoot();
    }

	private void onStudyRootAction(ActionEvent evt) {
		applyTreeRoot();
	}

    /**
     * getMaxDepth is compared with 0, the index updatePatientSortIcons gives name order. A match
     * means name order was already active, so the click flips the direction and only refreshes;
     * otherwise name order is applied with the direction kept. Example: with descending name
     * order, clicking name again switches to ascending with the up arrow.
     */
    private void onPatientNameOrder(ActionEvent evt) {
		boolean sameOption = false;
		if (viewer.appConfig.getLocalTree().getMaxDepth() == 0)
			sameOption = true;
		if (sameOption)
		{
			patientSortAscending = !patientSortAscending;
			refreshPatientSortIcons(true);
		}
		else
			updatePatientSortIcons(true);
    }

	/**
	 * Same as onPatientNameOrder, using birth-date index 1.
	 */
	private void onPatientBirthOrder(ActionEvent evt) {
		boolean sameOption = false;
		if (viewer.appConfig.getLocalTree().getMaxDepth() == 1)
			sameOption = true;
		if (sameOption)
		{
			patientSortAscending = !patientSortAscending;
			refreshPatientSortIcons(true);
		}
		else
			updatePatientSortIcons(true);
	}

    /**
     * Same as onPatientNameOrder, using study-date index 2.
     */
    private void onStudyDateOrder(ActionEvent evt) {
		boolean sameOption = false;
		if (viewer.appConfig.getLocalTree().getMaxDepth() == 2)
			sameOption = true;
		if (sameOption)
		{
			patientSortAscending = !patientSortAscending;
			refreshPatientSortIcons(true);
		}
		else
			updatePatientSortIcons(true);
    }

    /**
     * Worklist name order: a repeat click flips worklistSortAscending, a first click applies index
     * 0 and keeps the direction.
     */
    private void onWorklistNameOrder(ActionEvent evt) {
		boolean sameOption = false;
		if (viewer.appConfig.getWorklistSortOptions().getMaxDepth() == 0)
			sameOption = true;
		if (sameOption)
		{
			worklistSortAscending = !worklistSortAscending;
			refreshWorklistSortIcons(true);
		}
		else
			updateWorklistSortIcons(true);
    }

    /**
     * Worklist date order, using index 2 in the same way.
     */
    private void onWorklistDateOrder(ActionEvent evt) {
		boolean sameOption = false;
		if (viewer.appConfig.getWorklistSortOptions().getMaxDepth() == 2)
			sameOption = true;
		if (sameOption)
		{
			worklistSortAscending = !worklistSortAscending;
			refreshWorklistSortIcons(true);
		}
		else
			updateWorklistSortIcons(true);
    }

    private void onWorklistSearch(ActionEvent evt) {
		runWorklistQuery(false);
    }

    private void onWorklistClear(ActionEvent evt) {
		resetWorklistQuery();
    }

    private void onSearch(ActionEvent evt) {
        runQuery();
    }

    private void onClear(ActionEvent evt) {
        resetQuery();
    }

    /**
     * Stores 0 in settings.loadBehavior, which the next FilesetLoader reads; the playback control
     * refreshes its own tools so it stays in step.
     */
    private void onAddToExisting(ActionEvent evt) {
		viewer.settings.loadBehavior = 0;
		viewer.playbackControl.refreshTools();
    }

    /**
     * Stores 1 in settings.loadBehavior, read the same way by the next load.
     */
    private void onDeleteExisting(ActionEvent evt) {
		viewer.settings.loadBehavior = 1;
		viewer.playbackControl.refreshTools();
    }

	private void onShown(ComponentEvent evt) {
	}
}
