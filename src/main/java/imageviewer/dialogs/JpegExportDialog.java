package imageviewer.dialogs;

import org.jdesktop.layout.GroupLayout;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import imageviewer.ImageViewer;
import imageviewer.input.StringCallback;
import imageviewer.loader.ImageExporter;
import imageviewer.ui.ImageFileChooser;
import imageviewer.util.FileExtensionFilter;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This dialog manages the conversion and export of images
 * to a local or remote destination.
 */
public class JpegExportDialog extends JDialog implements StringCallback, ActionListener, ChangeListener {

	// ---------------------------------------------------------------------------------------------

	// Attributes --------------------------------------------------------------------------------

	/** Reference to the parent object. */
	ImageViewer viewer = null;

	/** Indicates if export is to local (1) or remote (0). */
	private int destination = 1;

	/** Reference to the exporter running the current export. */
	ImageExporter exporter = null;

	/**
	 * Every radio button below joins selectionGroup, so at most one export scope is selected at a
	 * time; startExport maps each one to a fixed scope number.
	 */
	private JRadioButton allImagesButton;
	private JRadioButton allImagesSSButton;
	JButton cancelButton;
	private JCheckBox cropCheckBox;
	private JRadioButton currentImageButton;
	private JRadioButton currentImageSSButton;
	private JRadioButton currentScreenSSButton;
	private JRadioButton currentSeriesSSButton;
	private JRadioButton currentSeriesButton;
	private JLabel dpiLabel;
	private JLabel exportImagesLabel;
	/**
	 * Holds all eight scope buttons, so selecting one clears the others, including a selection
	 * restored from settings.
	 */
	private ButtonGroup selectionGroup;
	JButton exportButton;
	private JPanel optionsPanel;
	private JScrollPane textAreaScrollPane;
	private JScrollPane textPaneScrollPane;
	private JTextArea textArea;
	private JTextPane textPane;
	private JRadioButton keyImagesButton;
	private JTextPane warningPane;
	private JLabel qualityLabel;
	private JSlider qualitySlider;
	private JLabel qualityValueLabel;
	private JLabel resolutionLabel;
	private JTextField resolutionField;
	private JLabel warningIconLabel;

	// ---------------------------------------------------------------------------------------------

	// Constructors ------------------------------------------------------------------------------

	/**
	 * Creates a new export dialog object.
	 * 
	 * @param viewer Reference to the parent object.
	 * @param parent Reference to the parent frame.
	 * @param modal True if the dialog tobe created is modal, false if not.
	 * @param destination The destination of the converted images.
	 */
	public JpegExportDialog(ImageViewer viewer, Frame parent, boolean modal, int destination) {
		super(parent, modal);
		this.viewer = viewer;
		// destination must be set before initComponents, which reads it to choose the title and
		// border.
		this.destination = destination;
		initComponents();
		// Pressing Enter triggers Export. This needs exportButton, which only exists once
		// initComponents has run.
		getRootPane().setDefaultButton(exportButton);
		// Called after initComponents, so the dialog already has its packed size when it is
		// placed.
		SwingUtils.positionDialogNear(this, viewer. appConfig.dialogStyle);
	}

	/**
	 * Creates a new export dialog object.
	 * 
	 * @param viewer Reference to the parent object.
	 * @param modal True if the dialog tobe created is modal, false if not.
	 * @param destination The destination of the converted images.
	 */
	public JpegExportDialog(ImageViewer viewer, boolean modal, int destination) {
		// The owner frame is the window containing the viewer's applet; the cast expects that
		// window to be a Frame.
		super((Frame) javax.swing.SwingUtilities.getWindowAncestor(viewer.applet), modal);
		// viewer must be set before initComponents, which reads its messages and settings.
		this.viewer = viewer;
		this.destination = destination;
		initComponents();
		getRootPane().setDefaultButton(exportButton);
		SwingUtils.positionDialogNear(this, viewer. appConfig.dialogStyle);
	}

	/**
	 * Callback called by the exporter when the export operation starts.
	 * 
	 * @param returnValue Value passed by the exporter.
	 */
	public void acceptValue(String returnValue) {
		// Exporter callbacks may arrive on the exporter's own thread, so the dialog work is handed
		// to the Swing event thread.
		javax.swing.SwingUtilities.invokeLater(new DisableControlsTask(this));
	}

	/**
	 * Callback called by the exporter when the export operation ends, whether or not it succeeded.
	 * 
	 * @param reason The reason for the failure.
	 */
	public void rejectValue(String reason) {
		// As with acceptValue, the work is queued on the Swing event thread; the reason text is
		// not passed on.
		javax.swing.SwingUtilities.invokeLater(new JpegExportDoneTask(this));
	}

	// ---------------------------------------------------------------------------------------------

	// Initialization -----------------------------------------------------------------------------

	/**
	 * Creates the components and user interface of the dialog.
	 */
	private void initComponents() {
		// Every component is created before any is configured, because the layout code below
		// refers to all of them.
		selectionGroup = new javax.swing.ButtonGroup();
		textAreaScrollPane = new javax.swing.JScrollPane();
		textArea = new javax.swing.JTextArea();
		textPaneScrollPane = new javax.swing.JScrollPane();
		textPane = new javax.swing.JTextPane();
		optionsPanel = new javax.swing.JPanel();
		exportImagesLabel = new javax.swing.JLabel();
		currentImageButton = new javax.swing.JRadioButton();
		currentSeriesButton = new javax.swing.JRadioButton();
		qualityLabel = new javax.swing.JLabel();
		qualitySlider = new javax.swing.JSlider();
		qualityValueLabel = new javax.swing.JLabel();
		resolutionLabel = new javax.swing.JLabel();
		resolutionField = new javax.swing.JTextField();
		dpiLabel = new javax.swing.JLabel();
		exportButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		keyImagesButton = new javax.swing.JRadioButton();
		allImagesButton = new javax.swing.JRadioButton();
		currentImageSSButton = new javax.swing.JRadioButton();
		currentSeriesSSButton = new javax.swing.JRadioButton();
		currentScreenSSButton = new javax.swing.JRadioButton();
		allImagesSSButton = new javax.swing.JRadioButton();
		warningPane = new javax.swing.JTextPane();
		warningIconLabel = new javax.swing.JLabel();
		cropCheckBox = new javax.swing.JCheckBox();

		textArea.setColumns(20);
		textArea.setRows(5);
		textAreaScrollPane.setViewportView(textArea);

		textPaneScrollPane.setViewportView(textPane);

		// Closing the window disposes the dialog, the same as Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Provisional title; the destination check below always replaces it.
		setTitle(viewer.appConfig.messages.getString("export.JPGToLocalTitle"));
		setResizable(false);

		// Any destination other than 1 gets the server title, although startExport only handles 0
		// and 1.
		if (destination == 1) {
			setTitle(viewer.appConfig.messages.getString("export.JPGToLocalTitle"));
			optionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.JPGToLocalTitle")));
		} else {
			setTitle(viewer.appConfig.messages.getString("export.JPGToServerTitle"));
			optionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.JPGToServerTitle")));
		}

		// OR-ing BOLD into the current style keeps any italic already set on the font.
		exportImagesLabel.setFont(exportImagesLabel.getFont().deriveFont(exportImagesLabel.getFont().getStyle() | java.awt.Font.BOLD));
		exportImagesLabel.setText(viewer.appConfig.messages.getString("export.expImagesLabel")); // NOI18N

		selectionGroup.add(currentImageButton);
		currentImageButton.setText(viewer.appConfig.messages.getString("export.curImageCaption")); // NOI18N
		currentImageButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		currentImageButton.addActionListener(this);

		selectionGroup.add(currentSeriesButton);
		currentSeriesButton.setText(viewer.appConfig.messages.getString("export.curSeriesCaption")); // NOI18N
		currentSeriesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		currentSeriesButton.addActionListener(this);

		qualityLabel.setFont(qualityLabel.getFont().deriveFont(qualityLabel.getFont().getStyle() | java.awt.Font.BOLD));
		qualityLabel.setText(viewer.appConfig.messages.getString("export.qualityLabel")); // NOI18N

		// The maximum is left at the JSlider default of 100, giving a range of 1 to 100, shown as
		// a percentage and later divided by 100.
		qualitySlider.setMajorTickSpacing(10);
		qualitySlider.setMinimum(1);
		qualitySlider.setMinorTickSpacing(2);
		// JSlider keeps its value within 1 to 100. A stored value outside that range is clamped
		// here, while the label below still shows the stored number.
		qualitySlider.setValue(viewer.settings.exportQuality);
		// The listener is added after setValue, so setting the initial value does not fire
		// stateChanged.
		qualitySlider.addChangeListener(this);

		// The label starts from the saved value; from then on updateQualityLabel keeps it in step
		// with the slider.
		qualityValueLabel.setText(viewer.settings.exportQuality + "%");

		resolutionLabel.setFont(resolutionLabel.getFont().deriveFont(resolutionLabel.getFont().getStyle() | java.awt.Font.BOLD));
		resolutionLabel.setText(viewer.appConfig.messages.getString("export.resolutionLabel")); // NOI18N

		// A saved DPI outside 1 to 2400 is shown here as is and only refused when Export is
		// pressed.
		resolutionField.setText("" + viewer.settings.jpgExportDpi);

		dpiLabel.setText("DPI");

		exportButton.setText(viewer.appConfig.messages.getString("export.exportCaption")); // NOI18N
		exportButton.addActionListener(this);

		cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption")); // NOI18N
		cancelButton.addActionListener(this);

		selectionGroup.add(keyImagesButton);
		keyImagesButton.setText(viewer.appConfig.messages.getString("export.keyImagesCaption")); // NOI18N
		keyImagesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		keyImagesButton.addActionListener(this);

		selectionGroup.add(allImagesButton);
		allImagesButton.setText(viewer.appConfig.messages.getString("export.allImagesCaption")); // NOI18N
		allImagesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		allImagesButton.addActionListener(this);

		selectionGroup.add(currentImageSSButton);
		currentImageSSButton.setText(viewer.appConfig.messages.getString("export.curImgSSCaption"));
		currentImageSSButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		currentImageSSButton.addActionListener(this);

		selectionGroup.add(currentSeriesSSButton);
		currentSeriesSSButton.setText(viewer.appConfig.messages.getString("export.curSeSSCaption"));
		currentSeriesSSButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		currentSeriesSSButton.addActionListener(this);

		selectionGroup.add(currentScreenSSButton);
		currentScreenSSButton.setText(viewer.appConfig.messages.getString("export.curScreenSSCaption"));
		currentScreenSSButton.setMargin(new java.awt.Insets(0, 2, 0, 2));

		// A stored selection that matches no known key, including "SelImage", falls back to the
		// current image button.
		if (viewer.settings.exportSelection.equalsIgnoreCase("SelSeries"))
			currentSeriesButton.setSelected(true);
		else if (viewer.settings.exportSelection.equalsIgnoreCase("KeyImages"))
			keyImagesButton.setSelected(true);
		else if (viewer.settings.exportSelection.equalsIgnoreCase("AllImages"))
			allImagesButton.setSelected(true);
		else if (viewer.settings.exportSelection.equalsIgnoreCase("CurImgSS"))
			currentImageSSButton.setSelected(true);
		else if (viewer.settings.exportSelection.equalsIgnoreCase("AllImgsSS"))
			allImagesSSButton.setSelected(true);
		else if (viewer.settings.exportSelection.equalsIgnoreCase("CurSeSS"))
			currentSeriesSSButton.setSelected(true);
		else if (viewer.settings.exportSelection.equalsIgnoreCase("CurScreenSS"))
			currentScreenSSButton.setSelected(true);
		else
			currentImageButton.setSelected(true);
		// This listener is attached after the saved selection is restored; setSelected does not
		// fire action events, so no handler runs during setup.
		currentScreenSSButton.addActionListener(this);

		// This button may already be selected by the restore above before it joins the group. add
		// keeps that selection because no other member is selected in that case.
		selectionGroup.add(allImagesSSButton);
		allImagesSSButton.setText(viewer.appConfig.messages.getString("export.allImgsSSCaption"));
		allImagesSSButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
		allImagesSSButton.addActionListener(this);

		// Matching the label background and dropping the border makes the warning read as plain
		// label text.
		warningPane.setBackground(UIManager.getDefaults().getColor("Label.background"));
		warningPane.setBorder(null);
		warningPane.setText(viewer.appConfig.messages.getString("export.lossyWarningLabel"));

		// The icon must be on the class path at this resource path; a null URL here makes the
		// ImageIcon constructor fail.
		warningIconLabel.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/Warning.png"))); // NOI18N

		cropCheckBox.setText(viewer.appConfig.messages.getString("export.cropToVisibleCaption"));

		// Group layout of the options panel: horizontal arrangement first, then vertical
		GroupLayout l = new GroupLayout(optionsPanel);
		// The horizontal group is set first and the vertical group after; each component must
		// appear in both for the layout to place it.
		optionsPanel.setLayout(l);
		// The numbers are GroupLayout constants. In a group, 1 is leading alignment, 2 trailing
		// and 3 baseline. In addPreferredGap, 0 is a related gap and 1 an unrelated one. As sizes,
		// -1 means default and -2 means preferred.
		l.setHorizontalGroup(l.createParallelGroup(1)
		        .add(l.createSequentialGroup().addContainerGap()
		                .add(l.createParallelGroup(1)
		                        .add(l.createSequentialGroup()
		                                .add(l.createParallelGroup(1).add(exportImagesLabel).add(l.createSequentialGroup().add(10, 10, 10).add(l.createParallelGroup(1).add(currentSeriesButton)
		                                        .add(currentImageButton).add(keyImagesButton).add(allImagesButton).add(currentImageSSButton)
		                                        .add(allImagesSSButton).add(currentSeriesSSButton).add(currentScreenSSButton).add(cropCheckBox))))
		                                .add(10, 10, 10))
		                        .add(l.createSequentialGroup()
		                                .add(l.createParallelGroup(1)
		                                        .add(l.createSequentialGroup().add(warningIconLabel).addPreferredGap(1).add(warningPane, -1, 344, Short.MAX_VALUE))
		                                        .add(l.createSequentialGroup().add(qualityLabel).addPreferredGap(0).add(qualityValueLabel).addPreferredGap(0).add(qualitySlider, -2, 133, -2))
		                                        .add(l.createSequentialGroup().add(resolutionLabel).addPreferredGap(0).add(resolutionField, -2, 51, -2).addPreferredGap(0).add(dpiLabel))
		                                        .add(2, l.createSequentialGroup().add(exportButton).addPreferredGap(0).add(cancelButton)))
		                                .addContainerGap()))));
		// Links the sizes of the Cancel and Export buttons so they come out the same width.
		l.linkSize(new Component[] { cancelButton, exportButton }, 1);
		// Each option block is separated by an 18-pixel gap. The final container gap can grow
		// without limit, so any extra height falls below the buttons.
		l.setVerticalGroup(l.createParallelGroup(1)
		        .add(l.createSequentialGroup().add(exportImagesLabel).addPreferredGap(0).add(currentImageButton).addPreferredGap(0).add(currentSeriesButton).addPreferredGap(0).add(keyImagesButton).addPreferredGap(0)
		                .add(allImagesButton).addPreferredGap(0).add(currentImageSSButton).addPreferredGap(0).add(allImagesSSButton).addPreferredGap(0).add(currentSeriesSSButton).addPreferredGap(0)
		                .add(currentScreenSSButton).addPreferredGap(1).add(cropCheckBox).add(18, 18, 18)
		                .add(l.createParallelGroup(1).add(l.createParallelGroup(3).add(qualityLabel).add(qualityValueLabel)).add(qualitySlider, -2, -1, -2)).add(18, 18, 18)
		                .add(l.createParallelGroup(3).add(resolutionLabel).add(dpiLabel).add(resolutionField, -2, -1, -2)).add(18, 18, 18)
		                .add(l.createParallelGroup(1).add(warningPane, -2, 70, -2).add(warningIconLabel)).add(18, 18, 18)
		                .add(l.createParallelGroup(3).add(cancelButton).add(exportButton)).addContainerGap(-1, Short.MAX_VALUE)));
		// The same link is applied again along the other axis so both buttons also have the same
		// height.
		l.linkSize(new Component[] { cancelButton, exportButton }, 2);

		// The crop box starts from the saved setting whatever scope is selected; the selection
		// handlers only change it after the user clicks a scope button.
		cropCheckBox.setSelected(viewer.settings.jpgExportCropToVisible);

		// The options panel fills the content pane across and keeps its preferred height.
		GroupLayout l2 = new GroupLayout(getContentPane());
		getContentPane().setLayout(l2);
		l2.setHorizontalGroup(l2.createParallelGroup(1).add(optionsPanel, -1, -1, Short.MAX_VALUE));
		l2.setVerticalGroup(l2.createParallelGroup(1).add(optionsPanel, -2, -1, -2));

		// The dialog is not resizable, so the size fixed by pack is the final size.
		pack();
	}

	// ---------------------------------------------------------------------------------------------

	// Events handling ----------------------------------------------------------------------------

	/**
	 * Dispatches the event fired by one of the components of this window.
	 * 
	 * @param event Reference to the event object.
	 */
	public void actionPerformed(ActionEvent event) {
		// Radio buttons are compared by identity, so each button must be registered with this
		// listener for its handler to run.
		if (event.getSource() == exportButton)
			startExport(event);
		else if (event.getSource() == cancelButton)
			onCancel(event);
		else if (event.getSource() == currentImageButton)
			onCurrentImageSelected(event);
		else if (event.getSource() == currentSeriesButton)
			onSelectedSeriesSelected(event);
		else if (event.getSource() == keyImagesButton)
			onKeyImagesSelected(event);
		else if (event.getSource() == allImagesButton)
			onAllImagesSelected(event);
		else if (event.getSource() == currentImageSSButton)
			onCurImgSSSelected(event);
		else if (event.getSource() == allImagesSSButton)
			onAllImgsSSSelected(event);
		else if (event.getSource() == currentSeriesSSButton)
			onCurSeSSSelected(event);
		else if (event.getSource() == currentScreenSSButton)
			onCurScreenSSSelected(event);
	}

	/**
	 * Dispatches the state change event fired by one of the components of this
	 * window.
	 * 
	 * @param event Reference to the event object.
	 */
	public void stateChanged(ChangeEvent event) {
		// Only the quality slider registers this listener; the source check keeps any other source
		// from changing the label.
		if (event.getSource() == qualitySlider)
			updateQualityLabel(event);
	}

	/**
	 * Start the actual export of images, performing sanity checks and differentiating
	 * between the "local" and the "remote" cases.
	 *
	 * @param event Reference to the event object.
	 */
	private void startExport(ActionEvent event) {
		// -1 marks an invalid value; defaultResolution is never read below.
		int resolution = -1;
		int defaultResolution = 300;

		// Check for correctness of the exort resolution.
		try {
			// Non-numeric or empty text throws here and is treated as invalid; for example " 300 "
			// parses to 300 after trim.
			resolution = Integer.parseInt(resolutionField.getText().trim());
		} catch (Exception exception) {
			resolution = -1;
		}
		// Accepted range is 1 to 2400 inclusive.
		if (resolution < 1 || resolution > 2400)
			resolution = -1;
		// -1 marks both a parse failure and an out-of-range value, so one message covers both. The
		// dialog stays open so the value can be corrected.
		if (resolution == -1) {
			SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("export.invalidExpResolutionError.msg"),
			        viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,viewer. appConfig.dialogStyle);
			return;
		}

		// Maps the slider percentage to a 0.01 to 1.0 rate; for example 85 becomes 0.85.
		float compRate =  (float) ((float) qualitySlider.getValue()/100.0);

		// Store the info about the export selection
		if (currentSeriesButton.isSelected())
			viewer.settings.exportSelection = "SelSeries";
		else if (currentImageButton.isSelected())
			viewer.settings.exportSelection = "SelImage";
		else if (keyImagesButton.isSelected())
			viewer.settings.exportSelection = "KeyImages";
		else if (allImagesButton.isSelected())
			viewer.settings.exportSelection = "AllImages";
		else if (currentImageSSButton.isSelected())
			viewer.settings.exportSelection = "CurImgSS";
		else if (allImagesSSButton.isSelected())
			viewer.settings.exportSelection = "AllImgsSS";
		else if (currentSeriesSSButton.isSelected())
			viewer.settings.exportSelection = "CurSeSS";
		else if (currentScreenSSButton.isSelected())
			viewer.settings.exportSelection = "CurScreenSS";
		// Settings are saved before the series check, so they are kept even when there is nothing
		// to export.
		viewer.settings.jpgExportCropToVisible = cropCheckBox.isSelected();
		// Only a resolution that passed the 1 to 2400 check reaches the settings.
		viewer.settings.jpgExportDpi = resolution;
		viewer.settings.exportQuality = qualitySlider.getValue();

		// Checks if there is an active series
		int imageIndex = -1;
		// Both the frame and its series must be present; instances stays null if either is
		// missing.
		DicomFrame dicomFrame = viewer.imagePanel.getCurrentFrame();
		ImageSeries series = null;
		java.util.Vector instances = null;
		if (dicomFrame != null) {
			// imageIndex stays -1 when no frame is current, but that case returns below before the
			// value is used.
			imageIndex = dicomFrame.getIndex();
			series = dicomFrame.getSeries();
			if (series != null) {
				instances = series.getInstances();
			}
		}
		if (instances == null) {
			SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("warn.dlg.noImageToExportWarn.msg"),
			        viewer.appConfig.messages.getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE, viewer.appConfig.dialogStyle);
			return;
		}
		// series is non-null here, since instances is only assigned when series is non-null.
		exporter = new ImageExporter(viewer, this, series.getSeriesIndex(), imageIndex);
		exporter.setListener(this);
		exporter.setFormat("JPEG");
		exporter.setLossless2(false);
		// Pass the chosen DPI resolution.
		exporter.setJpegQuality(resolution);

		// The quality percentage goes to the exporter as a compression rate between 0.01 and 1.0.
		exporter.setCompressionRate(compRate);
		// Option to crop to selection
		exporter.setUseSelection(cropCheckBox.isSelected());

		// A local export asks the user for the destination pathname.
		if (destination == 1) {
			ImageFileChooser fileChooser = new ImageFileChooser(viewer);
			FileExtensionFilter filter = new FileExtensionFilter();
			filter.addExtension("jpg");
			filter.setDescription("JPEG Image Files");
			fileChooser.setFileFilter(filter);
			// The chooser opens on the last exported path.
			fileChooser.setSelectedFile(new File(viewer.settings.jpgExportPathname));
			// Cancelling or closing the chooser leaves the dialog open and starts nothing. The
			// settings saved above are kept.
			if (fileChooser.showSaveDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			String pathname = fileChooser.getSelectedFile().getAbsolutePath();
			// The suffix check is case-insensitive, so "scan.JPG" keeps its name and "scan"
			// becomes "scan.jpg".
			if (!pathname.toLowerCase().endsWith(".jpg")) pathname += ".jpg";
			// The absolute path already has ".jpg" added at this point, so this check does not
			// fail for a plain empty entry.
			if (pathname.trim().length() == 0) {
				SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("export.invalidExpPathnameError.msg"),
				        viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
				return;
			} else {
				// The stored pathname includes any added suffix, so the next chooser opens on that
				// exact file.
				viewer.settings.jpgExportPathname = pathname;
				// Local export: the first flag is set and a base path is given. Remote export sets
				// only the second flag and no path.
				exporter.setOutputFlags(true, false);
				exporter.setBasePath(pathname);
			}
		} else if (destination == 0) {
			exporter.setOutputFlags(false, true);
		}

		// An ImageExporter object runs in its own thread.
		Thread expThread = new Thread(exporter);
		// The thread is created here but only started after a scope is chosen; if no branch
		// matches, it never runs.
		expThread.setPriority(Thread.NORM_PRIORITY);

		// Images are exported later by the exporter's thread; here only the scope is set.
		// The current image and series options first check that the image panel is ready.
		if (currentImageButton.isSelected()) {
			// Only the current image and current series scopes need a ready image panel; when it
			// is not ready the exporter is dropped and the dialog stays open.
			if (!viewer.imagePanel.checkEditable(false)) {
				// The scope, crop, DPI and quality settings saved above stay changed even though
				// nothing is exported.
				exporter = null;
				return;
			}
			// Scope numbers 0 to 7 follow the order of the radio buttons; the exporter reads them
			// on its own thread.
			exporter.setExportScope(0);
			// start is called only after setExportScope, so the new thread sees the scope already
			// chosen.
			expThread.start();
		} else if (currentSeriesButton.isSelected()) {
			if (!viewer.imagePanel.checkEditable(false)) {
				exporter = null;
				return;
			}
			exporter.setExportScope(1);
			expThread.start();
		} else if (keyImagesButton.isSelected()) {
			exporter.setExportScope(2);
			expThread.start();
		} else if (allImagesButton.isSelected()) {
			exporter.setExportScope(3);
			expThread.start();
		} else if (currentImageSSButton.isSelected()) {
			exporter.setExportScope(4);
			expThread.start();
		} else if (allImagesSSButton.isSelected()) {
			exporter.setExportScope(5);
			expThread.start();
		} else if (currentSeriesSSButton.isSelected()) {
			exporter.setExportScope(6);
			expThread.start();
		} else if (currentScreenSSButton.isSelected()) {
			exporter.setExportScope(7);
			expThread.start();
		}
	}

	/**
	 * Closes this window.
	 * 
	 * @param event The event object for this action.
	 */
	private void onCancel(ActionEvent event) {
		// Only the dialog is closed. The code here does not reach an exporter thread that was
		// already started, and settings saved by an earlier Export stay.
		dispose();
	}

	/**
	 * Keeps the percent label in step with the slider while it is dragged.
	 */
	private void updateQualityLabel(ChangeEvent event) {
	    qualityValueLabel.setText(qualitySlider.getValue() + "%");
    }
	//
	// Enable/disable the crop option on selection
	//
	/**
	 * Enable/disable the "crop" option when export of current image is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onCurrentImageSelected(ActionEvent event) {
		// All selection handlers share this one rule: crop is available only for the current image
		// or current series scope, and it is cleared when disabled so a hidden choice is not
		// exported.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		// Disabling alone would leave a checked box checked. It must also be cleared because
		// startExport reads isSelected, not isEnabled.
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Enable/disable the "crop" option when export of current series is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onSelectedSeriesSelected(ActionEvent event) {
		// Same rule as onCurrentImageSelected. The result depends only on which button is
		// selected, not on which handler ran, so this always enables the box.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Enable/disable the "crop" option when export of key images is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onKeyImagesSelected(ActionEvent event) {
		// The group allows only one selection, so with key images chosen the condition is false
		// and the crop box is always disabled and cleared.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Disable the "crop" option when export of all images is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onAllImagesSelected(ActionEvent event) {
		// With all images chosen, neither qualifying button can be selected, so the crop box is
		// always disabled and cleared.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Enable/disable the "crop" option when export of the current
	 * image snapshot is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onCurImgSSSelected(ActionEvent event) {
		// A snapshot of the current image does not qualify for cropping, so the crop box is always
		// disabled and cleared here.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Disable the "crop" option when export of all screen shots is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onAllImgsSSSelected(ActionEvent event) {
		// With all screenshots chosen, the crop box is always disabled and cleared.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Enable/disable the "crop" option when export of the current
	 * series snapshot is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onCurSeSSSelected(ActionEvent event) {
		// A snapshot of the current series does not qualify, so the crop box is always disabled
		// and cleared.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}

	/**
	 * Enable/disable the "crop" option when export of the current screen is selected.
	 * 
	 * @param event The event object for this action.
	 */
	private void onCurScreenSSSelected(ActionEvent event) {
		// This handler only runs for clicks after setup, because its listener is attached after
		// the saved selection is restored. It always disables and clears the crop box.
		cropCheckBox.setEnabled(currentImageButton.isSelected() || currentSeriesButton.isSelected());
		if (!cropCheckBox.isEnabled())
			cropCheckBox.setSelected(false);
	}
}
