/*
 * Collects the options for a JPEG-2000 export and runs an ImageExporter on a background thread.
 * The options are which images, lossless or lossy with a 0–10 level, DPI, and cropping.
 * initComponents prefills every control from viewer.settings. Button and slider events pass
 * through actionPerformed and stateChanged to small handlers that enable or disable dependent
 * controls. exportImages validates the DPI, saves all choices back to viewer.settings and checks
 * that a series with instances is loaded. It then configures the exporter and, in mode 1, asks for
 * a .jp2 file before starting the thread. The dialog is also the exporter's listener.
 */
package imageviewer.dialogs;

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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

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
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *	Presents the user with a dialog asking to configure the parameters for the
 * JPEG-2000 image export.
 *
 */
public class Jpeg2000ExportDialog extends JDialog implements StringCallback, ActionListener, ChangeListener {

	/**
	 * Source of messages, settings, the image panel and the dialog style; both constructors assign
	 * it before initComponents, which reads it throughout.
	 */
	ImageViewer viewer = null;
	/**
	 * A value of 1 selects the local-file flow (local title, file chooser, base path); any other
	 * value selects the server title and the other output flags in exportImages.
	 */
	private int exportMode = 1;
	/**
	 * Replaced on every export attempt, and set back to null when the image panel refuses an
	 * export of the current image or the selected series.
	 */
	ImageExporter exporter = null;
	private JRadioButton allImagesButton;
	private JRadioButton allImgsSSButton;
	JButton cancelButton;
	/**
	 * Keeps the lossless and lossy buttons mutually exclusive.
	 */
	private ButtonGroup compressionGroup;
	private JLabel compressionTypeLabel;
	private JLabel compressionLabel;
	/**
	 * Runs from 0 (the default minimum) to 10; a higher level gives a lower compression rate in
	 * exportImages.
	 */
	private JSlider compressionSlider;
	private JLabel compressionValueLabel;
	/**
	 * Enabled only for the current-image and selected-series scopes; the scope handlers also
	 * untick it whenever they disable it.
	 */
	private JCheckBox cropCheckBox;
	private JRadioButton currentImageButton;
	private JRadioButton curImgSSButton;
	private JRadioButton curScreenSSButton;
	private JRadioButton curSeSSButton;
	private JRadioButton selectedSeriesButton;
	private JLabel dpiLabel;
	private JTextPane warningPane;
	private JLabel expImagesLabel;
	/**
	 * Makes the eight scope buttons mutually exclusive; the restore chain in initComponents always
	 * leaves exactly one of them selected.
	 */
	private ButtonGroup scopeGroup;
	/**
	 * Both constructors make this the root pane's default button, so pressing Enter in the dialog
	 * starts the export.
	 */
	JButton exportButton;
	private JPanel optionsPanel;
	private JRadioButton keyImagesButton;
	private JRadioButton losslessButton;
	private JRadioButton lossyButton;
	private JLabel resolutionLabel;
	/**
	 * Free text that is only parsed and range-checked (1 to 2400) when Export is pressed.
	 */
	private JTextField resolutionField;
	private JLabel iconLabel;
	
	/**
	 *  Creates a new Jpeg2000ExportDialog using the given parent frame.
	 * The dialog can be modal or not.
	 */
	public Jpeg2000ExportDialog(ImageViewer viewer, Frame parent, boolean modal, int destination) {
		// modal decides whether showing the dialog blocks the parent. destination becomes
		// exportMode, which must be stored before initComponents because the title is chosen from
		// it.
		super(parent, modal);
		this.viewer = viewer;
		exportMode = destination;
		initComponents();
		// This has to come after initComponents, because exportButton only exists once that method
		// has run.
		getRootPane().setDefaultButton(exportButton);
		SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
	}

	/**
	 *  Constructor. Creates a new Jpeg2000ExportDialog using the applet's window as a parent frame.
	 * The dialog can be modal or not.
	 */
	public Jpeg2000ExportDialog(ImageViewer viewer, boolean modal, int destination) {
		// The parent is the window that contains viewer.applet, cast to Frame; that window has to
		// be a Frame (or absent) for the cast to succeed.
		super((Frame) SwingUtilities.getWindowAncestor(viewer.applet), modal);
		this.viewer = viewer;
		exportMode = destination;
		initComponents();
		getRootPane().setDefaultButton(exportButton);
		SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
	}
	
	//INTERFACE IMPLEMENTATIONS
	//Implements the StringCallback interface.
	public void acceptValue(String nullValue) {
		//Use invokeLater() so that pending events are handled first.
		SwingUtilities.invokeLater(new Jpeg2000DisableControlsTask(this));
	}
	
	/**
	 * invokeLater makes the task run on the event dispatch thread, after any events already
	 * queued, whichever thread calls this method; acceptValue does the same with a different task.
	 */
	public void rejectValue(String nullValue) {
		//Use invokeLater() so that pending events are handled first.
		SwingUtilities.invokeLater(new Jpeg2000ExportDoneTask(this));
	}


	/**
	 * Creates every control, prefills it from viewer.settings and the message bundle, and lays out
	 * the panel. The dialog registers itself as the listener on each button and on the slider, and
	 * actionPerformed then tells the sources apart.
	 */
	private void initComponents() {
		scopeGroup = new ButtonGroup();
		compressionGroup = new ButtonGroup();
		optionsPanel = new JPanel();
		expImagesLabel = new JLabel();
		currentImageButton = new JRadioButton();
		selectedSeriesButton = new JRadioButton();
		exportButton = new JButton();
		cancelButton = new JButton();
		compressionTypeLabel = new JLabel();
		losslessButton = new JRadioButton();
		lossyButton = new JRadioButton();
		compressionLabel = new JLabel();
		compressionValueLabel = new JLabel();
		compressionSlider = new JSlider();
		resolutionLabel = new JLabel();
		resolutionField = new JTextField();
		dpiLabel = new JLabel();
		keyImagesButton = new JRadioButton();
		allImagesButton = new JRadioButton();
		curImgSSButton = new JRadioButton();
		allImgsSSButton = new JRadioButton();
		curSeSSButton = new JRadioButton();
		curScreenSSButton = new JRadioButton();
		warningPane = new JTextPane();
		iconLabel = new JLabel();
		cropCheckBox = new JCheckBox();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(viewer.appConfig.messages.getString("export.J2KToLocalTitle"));
		setResizable(false);

		// Mode 1 puts the local-export title on both the panel border and the window; any other
		// mode puts the server title on both, replacing the title set just above.
		if(exportMode == 1) {
			optionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.J2KToLocalTitle")));
			setTitle(viewer.appConfig.messages.getString("export.J2KToLocalTitle"));
		}
		else {
			optionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.J2KToServerTitle")));
			setTitle(viewer.appConfig.messages.getString("export.J2KToServerTitle"));
		}
		
		expImagesLabel.setFont(expImagesLabel.getFont().deriveFont(expImagesLabel.getFont().getStyle() | java.awt.Font.BOLD));
		expImagesLabel.setText(viewer.appConfig.messages.getString("export.expImagesLabel"));

		scopeGroup.add(currentImageButton);
		currentImageButton.setText(viewer.appConfig.messages.getString("export.curImageCaption"));
		// A zero vertical and 2-pixel horizontal margin keeps the long column of radio buttons
		// compact.
		currentImageButton.setMargin(new Insets(0, 2, 0, 2));
		currentImageButton.addActionListener(this);

		scopeGroup.add(selectedSeriesButton);
		selectedSeriesButton.setText(viewer.appConfig.messages.getString("export.curSeriesCaption"));
		selectedSeriesButton.setMargin(new Insets(0, 2, 0, 2));
		selectedSeriesButton.addActionListener(this);

		exportButton.setText(viewer.appConfig.messages.getString("export.exportCaption"));
		exportButton.addActionListener(this);
		cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(this);

		compressionTypeLabel.setFont(compressionTypeLabel.getFont().deriveFont(compressionTypeLabel.getFont().getStyle() | java.awt.Font.BOLD));
		compressionTypeLabel.setText(viewer.appConfig.messages.getString("export.compressionTypeLabel"));

		compressionGroup.add(losslessButton);
		losslessButton.setText(viewer.appConfig.messages.getString("export.losslessCaption"));
		losslessButton.setMargin(new Insets(0, 2, 0, 2));
		losslessButton.addActionListener(this);
		
		compressionGroup.add(lossyButton);
		lossyButton.setText(viewer.appConfig.messages.getString("export.lossyCaption"));
		lossyButton.setMargin(new Insets(0, 2, 0, 2));
		// Any saved compression other than 'Lossy' (compared case-insensitively) falls back to
		// lossless. In that case the level label, the value and the slider start disabled,
		// matching what the lossless handler would set.
		if( viewer.settings.exportCompression.equalsIgnoreCase("Lossy") )
			lossyButton.setSelected(true);
		else {
			losslessButton.setSelected(true);
			compressionLabel.setEnabled(false);
			compressionValueLabel.setEnabled(false);
			compressionSlider.setEnabled(false);
		}
		lossyButton.addActionListener(this);
		
		compressionLabel.setText(viewer.appConfig.messages.getString("export.compressionLabel"));
		compressionValueLabel.setText( "" + viewer.settings.exportCompressionLevel );
		
		// With a maximum of 10 and the default minimum of 0 the slider has eleven positions, e.g.
		// 0, 1, ..., 10.
		compressionSlider.setMajorTickSpacing(5);
		compressionSlider.setMaximum(10);
		compressionSlider.setMinorTickSpacing(1);
		// The slider's model clamps values outside 0..10, e.g. a saved level of 12 is shown as 10
		// on the slider.
		compressionSlider.setValue( viewer.settings.exportCompressionLevel );
		// The listener is added after setValue, so prefilling does not fire stateChanged; the
		// value label was filled directly above instead.
		compressionSlider.addChangeListener(this);
		
		resolutionLabel.setFont(resolutionLabel.getFont().deriveFont(resolutionLabel.getFont().getStyle() | java.awt.Font.BOLD));
		resolutionLabel.setText(viewer.appConfig.messages.getString("export.resolutionLabel"));
		// Prefilled with the saved DPI as text; exportImages parses the text again on every
		// export.
		resolutionField.setText( "" + viewer.settings.j2kExportDpi);
		dpiLabel.setText("DPI");

		scopeGroup.add(keyImagesButton);
		keyImagesButton.setText(viewer.appConfig.messages.getString("export.keyImagesCaption"));
		keyImagesButton.setMargin(new Insets(0, 2, 0, 2));
		keyImagesButton.addActionListener(this);

		scopeGroup.add(allImagesButton);
		allImagesButton.setText(viewer.appConfig.messages.getString("export.allImagesCaption"));
		allImagesButton.setMargin(new Insets(0, 2, 0, 2));
		allImagesButton.addActionListener(this);

		scopeGroup.add(curImgSSButton);
		curImgSSButton.setText(viewer.appConfig.messages.getString("export.curImgSSCaption"));
		curImgSSButton.setMargin(new Insets(0, 2, 0, 2));
		curImgSSButton.addActionListener(this);

		scopeGroup.add(allImgsSSButton);
		allImgsSSButton.setText(viewer.appConfig.messages.getString("export.allImgsSSCaption"));
		allImgsSSButton.setMargin(new Insets(0, 2, 0, 2));
		allImgsSSButton.addActionListener(this);

		scopeGroup.add(curSeSSButton);
		curSeSSButton.setText(viewer.appConfig.messages.getString("export.curSeSSCaption"));
		curSeSSButton.setMargin(new Insets(0, 2, 0, 2));
		curSeSSButton.addActionListener(this);

		scopeGroup.add(curScreenSSButton);
		curScreenSSButton.setText(viewer.appConfig.messages.getString("export.curScreenSSCaption"));
		curScreenSSButton.setMargin(new Insets(0, 2, 0, 2));

		// Restores the saved scope by case-insensitive match. Any unrecognised value selects the
		// current-image button, including 'SelImage', which is the string exportImages saves for
		// that scope.
		if( viewer.settings.exportScope.equalsIgnoreCase("SelSeries") )
			selectedSeriesButton.setSelected(true);
		else if( viewer.settings.exportScope.equalsIgnoreCase("KeyImages") )
			keyImagesButton.setSelected(true);
		else if( viewer.settings.exportScope.equalsIgnoreCase("AllImages") )
 		allImagesButton.setSelected(true);
		else if( viewer.settings.exportScope.equalsIgnoreCase("CurImgSS") )
 		curImgSSButton.setSelected(true);
			else if( viewer.settings.exportScope.equalsIgnoreCase("AllImgsSS") )
 			allImgsSSButton.setSelected(true);
 				else if( viewer.settings.exportScope.equalsIgnoreCase("CurSeSS") )
 					curSeSSButton.setSelected(true);
 					else if( viewer.settings.exportScope.equalsIgnoreCase("CurScreenSS") )
 						curScreenSSButton.setSelected(true);
						else
	  					currentImageButton.setSelected(true);
		
		curScreenSSButton.addActionListener(this);

		// The label background and the missing border make the warning text pane look like a plain
		// label.
		warningPane.setBackground(UIManager.getDefaults().getColor("Label.background"));
		warningPane.setBorder(null);
		warningPane.setText(viewer.appConfig.messages.getString("export.eightBitWarningLabel"));
		iconLabel.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/Warning.png")));

		cropCheckBox.setText(viewer.appConfig.messages.getString("export.cropToVisibleCaption"));
		
		// The options panel uses swing-layout GroupLayout. Alignments are 1 LEADING, 2 TRAILING
		// and 3 BASELINE; sizes are -1 DEFAULT_SIZE and -2 PREFERRED_SIZE, with 32767 meaning
		// unlimited growth. addPreferredGap(0) inserts a related gap and (1) an unrelated one.
		org.jdesktop.layout.GroupLayout optionsPanelLayout = new org.jdesktop.layout.GroupLayout(optionsPanel);
		optionsPanel.setLayout(optionsPanelLayout);
		// Horizontally, two blocks share the left edge. The first holds the scope buttons and the
		// crop box, indented 10 pixels under their heading. The second holds the compression
		// controls (the level row indented a further 21), the DPI row, the warning row whose pane
		// grows from 344 pixels, and the buttons aligned to the right.
		optionsPanelLayout.setHorizontalGroup(optionsPanelLayout.createParallelGroup(1)
			.add(optionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.add(optionsPanelLayout.createParallelGroup(1)
					.add(optionsPanelLayout.createSequentialGroup()
						.add(optionsPanelLayout.createParallelGroup(1)
							.add(optionsPanelLayout.createSequentialGroup()
								.add(10, 10, 10)
								.add(currentImageButton))
							.add(expImagesLabel)
							.add(optionsPanelLayout.createSequentialGroup()
								.add(10, 10, 10)
								.add(optionsPanelLayout.createParallelGroup(1)
									.add(keyImagesButton)
									.add(selectedSeriesButton)
									.add(allImagesButton)
									.add(curImgSSButton)
									.add(allImgsSSButton)
									.add(curSeSSButton)
									.add(curScreenSSButton)
									.add(cropCheckBox))))
						.add(195, 195, 195))
					.add(optionsPanelLayout.createSequentialGroup()
						.add(optionsPanelLayout.createParallelGroup(1)
							.add(optionsPanelLayout.createSequentialGroup()
								.add(10, 10, 10)
								.add(losslessButton))
							.add(compressionTypeLabel)
							.add(optionsPanelLayout.createSequentialGroup()
								.add(10, 10, 10)
								.add(optionsPanelLayout.createParallelGroup(1)
									.add(optionsPanelLayout.createSequentialGroup()
										.add(21, 21, 21)
										.add(compressionLabel)
										.addPreferredGap(0)
										.add(compressionValueLabel)
										.add(18, 18, 18)
										.add(compressionSlider, -2, 133, -2))
									.add(lossyButton)))
							.add(optionsPanelLayout.createSequentialGroup()
								.add(resolutionLabel)
								.addPreferredGap(0)
								.add(resolutionField, -2, 51, -2)
								.addPreferredGap(0)
								.add(dpiLabel))
							.add(optionsPanelLayout.createSequentialGroup()
								.add(iconLabel)
								.addPreferredGap(1)
								.add(warningPane, -1, 344, 32767))
							.add(2, optionsPanelLayout.createSequentialGroup()
								.add(exportButton)
								.addPreferredGap(0)
								.add(cancelButton)))
						.addContainerGap()))));

		// Axis 1 is horizontal, so this gives Export and Cancel the same width; the later linkSize
		// call on axis 2 matches their heights.
		optionsPanelLayout.linkSize(new Component[] {cancelButton, exportButton}, 1);

		// Vertically everything forms one column: heading, the eight scope buttons, the crop box,
		// the compression heading and buttons, the level row, and the baseline-aligned DPI row.
		// Below these come the warning row with a 70-pixel pane and the buttons; the final
		// container gap may grow.
		optionsPanelLayout.setVerticalGroup(optionsPanelLayout.createParallelGroup(1)
			.add(optionsPanelLayout.createSequentialGroup()
				.add(expImagesLabel)
				.addPreferredGap(0)
				.add(currentImageButton)
				.addPreferredGap(0)
				.add(selectedSeriesButton)
				.addPreferredGap(0)
				.add(keyImagesButton)
				.addPreferredGap(0)
				.add(allImagesButton)
				.addPreferredGap(0)
				.add(curImgSSButton)
				.addPreferredGap(0)
				.add(allImgsSSButton)
				.addPreferredGap(0)
				.add(curSeSSButton)
				.addPreferredGap(0)
				.add(curScreenSSButton)
				.addPreferredGap(1)
				.add(cropCheckBox)
				.add(18, 18, 18)
				.add(compressionTypeLabel)
				.addPreferredGap(0)
				.add(losslessButton)
				.addPreferredGap(0)
				.add(lossyButton)
				.add(6, 6, 6)
				.add(optionsPanelLayout.createParallelGroup(1)
					.add(compressionLabel)
					.add(compressionValueLabel)
					.add(compressionSlider, -2, -1, -2))
				.add(18, 18, 18)
				.add(optionsPanelLayout.createParallelGroup(3)
					.add(resolutionLabel)
					.add(dpiLabel)
					.add(resolutionField, -2, -1, -2))
				.add(18, 18, 18)
				.add(optionsPanelLayout.createParallelGroup(1)
					.add(iconLabel)
					.add(warningPane, -2, 70, -2))
				.add(18, 18, 18)
				.add(optionsPanelLayout.createParallelGroup(3)
					.add(cancelButton)
					.add(exportButton))
				.addContainerGap(-1, 32767)));

		optionsPanelLayout.linkSize(new Component[] {cancelButton, exportButton}, 2);

		// Restores the saved crop choice; exportImages writes the box's state back on each export.
		cropCheckBox.setSelected( viewer.settings.j2kExportCropToVisible );
		
		//Layout for this dialog.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The outer layout stretches the options panel across the window's width and keeps the
		// panel at its preferred height.
		layout.setHorizontalGroup(layout.createParallelGroup(1)
			.add(optionsPanel, -1, -1, 32767));
		layout.setVerticalGroup(layout.createParallelGroup(1)
			.add(optionsPanel, -2, -1, -2));
		// pack() sizes the window from those preferred sizes, and since setResizable(false) was
		// called, that size stays fixed.
		pack();
	}
	
	/**
	 *	Event handler for the buttons found in this dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the identity of the event source; events from any other source are
		// ignored.
		if( e.getSource() == exportButton )
			exportImages(e);
		else if( e.getSource() == cancelButton )
			closeDialog(e);
			else if( e.getSource() == losslessButton )
				onLosslessSelected(e);
				else if( e.getSource() == lossyButton )
					onLossySelected(e);
					else if( e.getSource() == currentImageButton )
						onCurrentImageSelected( e );
						else if( e.getSource() == selectedSeriesButton )
							onSelectedSeriesSelected( e );
							else if( e.getSource() == keyImagesButton )
								onKeyImagesSelected( e );
								else if( e.getSource() == allImagesButton )
									onAllImagesSelected( e );
									else if( e.getSource() == curImgSSButton )
										onCurImgSSSelected( e );
										else if( e.getSource() == allImgsSSButton )
											onAllImgsSSSelected( e );
											else if( e.getSource() == curSeSSButton )
												onCurSeSSSelected( e );
												else if( e.getSource() == curScreenSSButton )
													onCurScreenSSSelected( e );
	}

	public void stateChanged(ChangeEvent e) {
		// Only the compression slider is registered with this listener, but the source is still
		// checked.
		if( e.getSource() == compressionSlider )
			updateCompressionValue(e);
	}


	/**
	 * Runs on the event thread when Export is pressed. It validates the DPI and saves every choice
	 * to viewer.settings. If no current series with instances exists, it shows a warning and
	 * stops; otherwise, in mode 1, it asks for a file. Finally it starts the exporter thread for
	 * the chosen scope. Settings are saved before the file chooser and the editability checks, so
	 * they persist even if the export then stops.
	 */
	private void exportImages(ActionEvent e) {
		//Validate the data before actually processing it.
		int resolution = 300; //default
		try {
			// The trimmed text is parsed, and any failure (empty, letters, too large for an int)
			// yields -1. Values outside 1..2400 also become -1, e.g. ' 600 ' gives 600 while '0'
			// and '3000' give -1.
			resolution = Integer.parseInt( resolutionField.getText().trim() );
		}
		catch( Exception ex ) {
			resolution = -1;
		}
		if( resolution < 1 || resolution > 2400 )
			resolution = -1;

		// -1 marks invalid input; after the error message the dialog stays open so the field can
		// be corrected.
		if( resolution == -1 ) {
			SwingUtils.showMessageDialog(viewer.getParentComponent(), 
				viewer.appConfig.messages.getString("export.invalidExpResolutionError.msg"), 
				viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
			return;
		}
		
		//Convert the slider value (0 to 10) to a compression rate between 1 and 0.
		float compressionRate = 1.0f;
		// Inverts the 0..10 level into a rate from 1.0 down to 0.0, e.g. level 3 gives (10 - 3) /
		// 10 = 0.7. The rate is computed even when lossless is chosen.
		compressionRate = (10.0f - compressionSlider.getValue() ) / 10.0f;
		
		//Save the user's choice for possible future reuse.
		if( selectedSeriesButton.isSelected() )
			viewer.settings.exportScope = "SelSeries";
		else if( currentImageButton.isSelected() )
				viewer.settings.exportScope = "SelImage";
				else if( keyImagesButton.isSelected() )
					viewer.settings.exportScope = "KeyImages";
					else if( allImagesButton.isSelected() )
						viewer.settings.exportScope = "AllImages";
						else if( curImgSSButton.isSelected() )
							viewer.settings.exportScope = "CurImgSS";
							else if( allImgsSSButton.isSelected() )
								viewer.settings.exportScope = "AllImgsSS";
								else if( curSeSSButton.isSelected() )
									viewer.settings.exportScope = "CurSeSS";
									else if( curScreenSSButton.isSelected() )
										viewer.settings.exportScope = "CurScreenSS";

		// Along with the scope string chosen just above, the crop flag, compression type, DPI and
		// level are stored before any check that could end the export.
		viewer.settings.j2kExportCropToVisible = cropCheckBox.isSelected();
								
		if( losslessButton.isSelected() )
			viewer.settings.exportCompression = "Lossless";
		else if( lossyButton.isSelected() )
				viewer.settings.exportCompression = "Lossy";

		viewer.settings.j2kExportDpi = resolution;

		viewer.settings.exportCompressionLevel = compressionSlider.getValue();

		//Extract the image and series from the selectedImage, if any.
		DicomFrame selectedImage = viewer.imagePanel.getCurrentFrame();
		// index stays -1 and images stays null when no frame is shown or the frame has no series;
		// the check below then stops the export.
		int index = -1;
		ImageSeries selectedSeries = null;
		Vector images = null;
		if( selectedImage != null ) {
			index = selectedImage.getIndex();
			selectedSeries = selectedImage.getSeries();
			if( selectedSeries != null )
				images = selectedSeries.getInstances();
		}
		
		//If no images have been loaded, display a warning message.
		if( images == null ) {
			// Reaching the exporter setup means images is non-null, which implies selectedSeries
			// is non-null too. A series whose getInstances returns null is handled just like
			// having no image at all.
			SwingUtils.showMessageDialog(
					viewer.getParentComponent(), 
					viewer.appConfig.messages.getString("warn.dlg.noImageToExportWarn.msg"),
					viewer.appConfig.messages.getString("warn.dlg.generic.title"), 
					JOptionPane.WARNING_MESSAGE, viewer.appConfig.dialogStyle);
			return;
		}

		//Set up the exporter, which will be run in its own thread.
		exporter = new ImageExporter(viewer, this, selectedSeries.getSeriesIndex(), index);
		// This dialog is registered as the exporter's listener and is also passed to its
		// constructor; the dialog implements StringCallback, whose two methods queue follow-up
		// tasks.
		exporter.setListener(this);
		exporter.setFormat( "J2K" );
		exporter.setLossless2( losslessButton.isSelected() );
		exporter.setJpegQuality(resolution);
		exporter.setCompressionRate(compressionRate);
		exporter.setUseSelection( cropCheckBox.isSelected() );
		
		//Ask the user for a filename for the output file. Allow only JPEG-2000 files
		//to be saved by providing only one filter in the file chooser.
		if( exportMode == 1 ) {
			// Mode 1 only: opens a save dialog limited to .jp2 files and seeded with the last
			// pathname saved in settings.
			ImageFileChooser chooser = new ImageFileChooser(viewer);
			FileExtensionFilter filter = new FileExtensionFilter();
			filter.addExtension("jp2");
			filter.setDescription("JPEG-2000 Image Files");
			chooser.setFileFilter(filter);
			chooser.setSelectedFile( new File(viewer.settings.j2kExportPathname) );
			// Cancel and error both return without starting anything, while the settings saved
			// above are kept.
			int selection = chooser.showSaveDialog(getContentPane());
			//Three possible values: cancel, approve and error.
			if (selection != JFileChooser.APPROVE_OPTION)
				return;

			String filename = chooser.getSelectedFile().getAbsolutePath();
			// The extension check ignores case: 'scan' becomes 'scan.jp2', and 'SCAN.JP2' is kept
			// as it is.
			if( !filename.toLowerCase().endsWith(".jp2") )
				filename += ".jp2";

			if( filename.trim().length() == 0 ) {
				SwingUtils.showMessageDialog(viewer.getParentComponent(), 
					viewer.appConfig.messages.getString("export.invalidExpPathnameError.msg"), 
					viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
				return;
			}
			
			//Remember the file name for possible further reuse.
			viewer.settings.j2kExportPathname = filename;
			
			// Mode 1 passes output flags (true, false) together with the chosen file as the base
			// path; the other modes pass (false, true) and no path.
			exporter.setOutputFlags(true, false);
			exporter.setBasePath(filename);
		}
		else {
			exporter.setOutputFlags(false, true);
		}

		//Now create a new thread to run the exporter and start it.
		Thread exporterThread = new Thread( exporter );
		//Run it at normal priority.
		exporterThread.setPriority(Thread.NORM_PRIORITY);
		
		// Scopes map to exporter indices 0 to 7 in button order. Only the current image (0) and
		// the selected series (1) first ask the image panel through checkEditable(false). If it
		// refuses, the exporter is dropped and the thread already built is never started.
		if( currentImageButton.isSelected() ) {
			//Abort if the image panel is not ready for the export.
			if( !viewer.imagePanel.checkEditable(false) ) {
				exporter = null;
				return;
			}
			exporter.setExportScope( 0 );
			exporterThread.start();
		}
		else if( selectedSeriesButton.isSelected() ) {
			//Abort if the image panel is not ready for the export.
			if( !viewer.imagePanel.checkEditable(false) ) {
				exporter = null;
				return;
			}
			exporter.setExportScope( 1 );
			exporterThread.start();
		}
		else if( keyImagesButton.isSelected() ) {
			exporter.setExportScope( 2 );
			exporterThread.start();
		}
		else if( allImagesButton.isSelected() ) {
			exporter.setExportScope( 3 );
			exporterThread.start();
		}
		else if( curImgSSButton.isSelected() ) {
			exporter.setExportScope( 4 );
			exporterThread.start();
		}
		else if( allImgsSSButton.isSelected() ) {
			exporter.setExportScope( 5 );
			exporterThread.start();
		}
		else if( curSeSSButton.isSelected() ) {
			exporter.setExportScope( 6 );
			exporterThread.start();
		}
		else if( curScreenSSButton.isSelected() ) {
			exporter.setExportScope( 7 );
			exporterThread.start();
		}
	}
	
	private void closeDialog(ActionEvent e) {
		// Cancel only disposes the window and leaves the exporter field as it is.
		dispose();
	}

	private void updateCompressionValue(ChangeEvent evt) {
		// Copies the slider position into the value label on every change, including intermediate
		// positions while dragging.
		compressionValueLabel.setText( "" + compressionSlider.getValue() );
	}

	private void onLosslessSelected(ActionEvent evt) {
		// The lossless and lossy handlers are identical and both read lossyButton, so whichever
		// one fires, the level controls end up enabled exactly when lossy is selected.
		compressionLabel.setEnabled( lossyButton.isSelected() );
		compressionValueLabel.setEnabled( lossyButton.isSelected() );
		compressionSlider.setEnabled( lossyButton.isSelected() );
	}

	private void onLossySelected(ActionEvent evt) {
		compressionLabel.setEnabled( lossyButton.isSelected() );
		compressionValueLabel.setEnabled( lossyButton.isSelected() );
		compressionSlider.setEnabled( lossyButton.isSelected() );
	}

	private void onCurrentImageSelected(ActionEvent evt) {
		// All eight scope handlers are identical. Cropping is offered only for the current image
		// or the selected series, and disabling the box also clears it, so exportImages then saves
		// false. For example, choosing key images unticks a previously ticked box.
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onSelectedSeriesSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onKeyImagesSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onAllImagesSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onCurImgSSSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onAllImgsSSSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onCurSeSSSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

	private void onCurScreenSSSelected(ActionEvent evt) {
		cropCheckBox.setEnabled( currentImageButton.isSelected() || selectedSeriesButton.isSelected() );
		if( !cropCheckBox.isEnabled() )
			cropCheckBox.setSelected(false);
	}

}
