/*
 * Edits the print header and footer. Each has an optional image, with a path and a height in
 * millimetres, and an optional text line with its own font and inserted placeholder tokens. The
 * constructor builds every widget in buildLayout, and loadSettings then copies viewer.settings
 * into those widgets and into two working style sets. Each checkbox and button gets a listener
 * object built with a reference to this dialog. The package-level methods below do the toggling,
 * the file and font choosing and the token insertion. Nothing reaches viewer.settings until OK
 * runs applySettings, which checks both heights before it writes anything.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.ui.FontChooserDialog;
import imageviewer.ui.ImageFileChooser;
import imageviewer.util.FileExtensionFilter;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jdesktop.layout.GroupLayout;

/**
 * Diálogo para la edición y configuración de los parámetros de la cabecera y el píe de página
 */
public class PrintPrefsDialog extends JDialog {

	//Referencia al visor
	private ImageViewer viewer = null;

	//Estilos de los textos de cabecera y pie
	private MutableAttributeSet headerStyle = null;
	private MutableAttributeSet footerStyle = null;

	/** Creates new form PrintPrefsDialog */
	public PrintPrefsDialog(ImageViewer viewer, Dialog parentDialog) {
		// Passing true makes the dialog modal over parentDialog.
		super(parentDialog, true);
		this.viewer = viewer;

		//Crear la interfaz y cargar los datos
		buildLayout();
		loadSettings();
		getRootPane().setDefaultButton(okButton);
		SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
	}

	/**
	 * Pushes the stored settings into the widgets. The header and footer sections are filled the
	 * same way: an image group driven by headerEnabled/footerEnabled, then a text group driven by
	 * headerTextEnabled/footerTextEnabled.
	 */
	private void loadSettings() {
		//Preparar los datos de la cabecera
		headerEnableBox.setSelected(viewer.settings.headerEnabled);
		// Each dependent control's enabled state follows its checkbox's stored value and replaces
		// the disabled state buildLayout gave it, so a section that was on opens editable. The
		// controls listed here must match those toggled by updateHeaderImageControls.
		headerImageLabel.setEnabled(viewer.settings.headerEnabled);
		headerImageField.setEnabled(viewer.settings.headerEnabled);
		// The path field is read-only, so after this load its text can change only through
		// browseForFile.
		headerImageField.setText(viewer.settings.headerImagePath);
		headerBrowseButton.setEnabled(viewer.settings.headerEnabled);
		headerHeightLabel.setEnabled(viewer.settings.headerEnabled);
		headerHeightField.setEnabled(viewer.settings.headerEnabled);
		// The height is stored as an int and shown as its decimal text, so 15 appears as "15";
		// applySettings parses it back.
		headerHeightField.setText("" + viewer.settings.headerImageHeight);
		headerMmLabel.setEnabled(viewer.settings.headerEnabled);

		// The text group uses the same pattern with eleven controls, matching
		// updateHeaderTextControls.
		headerTextBox.setSelected(viewer.settings.headerTextEnabled);
		headerTextLabel.setEnabled(viewer.settings.headerTextEnabled);
		headerTextField.setEnabled(viewer.settings.headerTextEnabled);
		headerTextField.setText(viewer.settings.headerText);
		headerFontButton.setEnabled(viewer.settings.headerTextEnabled);
		headerDynFieldsLabel.setEnabled(viewer.settings.headerTextEnabled);
		headerPatientNameButton.setEnabled(viewer.settings.headerTextEnabled);
		headerPatientIdButton.setEnabled(viewer.settings.headerTextEnabled);
		headerStudyDescrButton.setEnabled(viewer.settings.headerTextEnabled);
		headerStudyDateButton.setEnabled(viewer.settings.headerTextEnabled);
		headerStudyTimeButton.setEnabled(viewer.settings.headerTextEnabled);
		headerModalityButton.setEnabled(viewer.settings.headerTextEnabled);
		headerSeriesDescrButton.setEnabled(viewer.settings.headerTextEnabled);

		//Preparar los datos del pie
		footerEnableBox.setSelected(viewer.settings.footerEnabled);
		footerImageLabel.setEnabled(viewer.settings.footerEnabled);
		footerImageField.setEnabled(viewer.settings.footerEnabled);
		footerImageField.setText(viewer.settings.footerImagePath);
		footerBrowseButton.setEnabled(viewer.settings.footerEnabled);
		footerHeightLabel.setEnabled(viewer.settings.footerEnabled);
		footerHeightField.setEnabled(viewer.settings.footerEnabled);
		footerHeightField.setText("" + viewer.settings.footerImageHeight);
		footerMmLabel.setEnabled(viewer.settings.footerEnabled);

		footerTextBox.setSelected(viewer.settings.footerTextEnabled);
		footerTextLabel.setEnabled(viewer.settings.footerTextEnabled);
		footerTextField.setEnabled(viewer.settings.footerTextEnabled);
		footerTextField.setText(viewer.settings.footerText);
		footerFontButton.setEnabled(viewer.settings.footerTextEnabled);
		footerDynFieldsLabel.setEnabled(viewer.settings.footerTextEnabled);
		footerPatientNameButton.setEnabled(viewer.settings.footerTextEnabled);
		footerPatientIdButton.setEnabled(viewer.settings.footerTextEnabled);
		footerStudyDescrButton.setEnabled(viewer.settings.footerTextEnabled);
		footerStudyDateButton.setEnabled(viewer.settings.footerTextEnabled);
		footerStudyTimeButton.setEnabled(viewer.settings.footerTextEnabled);
		footerModalityButton.setEnabled(viewer.settings.footerTextEnabled);
		footerSeriesDescrButton.setEnabled(viewer.settings.footerTextEnabled);

		//Leer los estilos para los textos de cabecera y de pie
		headerStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(headerStyle, viewer.settings.headerFontFamily);
		StyleConstants.setFontSize(headerStyle, viewer.settings.headerFontSize);
		StyleConstants.setBold(headerStyle, viewer.settings.headerFontBold);
		StyleConstants.setItalic(headerStyle, viewer.settings.headerFontItalic);
		StyleConstants.setForeground(headerStyle, viewer.settings.headerTextColor);
		footerStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(footerStyle, viewer.settings.footerFontFamily);
		StyleConstants.setFontSize(footerStyle, viewer.settings.footerFontSize);
		StyleConstants.setBold(footerStyle, viewer.settings.footerFontBold);
		StyleConstants.setItalic(footerStyle, viewer.settings.footerFontItalic);
		StyleConstants.setForeground(footerStyle, viewer.settings.footerTextColor);
	}

	//Aplicar los cambios en la configuración
	private boolean applySettings() {
		//Verificar la validez de los datos que se introdujeron
		String headerHeightText = headerHeightField.getText();
		// 10.0 is only a starting value: on a parse failure the error flag, not this number,
		// decides the outcome.
		double headerHeight = 10.0;
		int headerHeightError = 0;
		try {
			// parseDouble ignores surrounding spaces and accepts forms such as "1e1" (10.0). Text
			// that is not a number throws, and the catch turns that into the error flag.
			headerHeight = Double.parseDouble(headerHeightText);
		}
		catch (Exception excep) {
			headerHeightError = 1;
		}
		// Passes only a parsed value with 1.0 <= h <= 100.0, so "0.5" and "101" fail while "1" and
		// "100" pass. When both fields are bad, only the header message appears because this check
		// returns first.
		if (!(headerHeightError == 0 && !(headerHeight < 1.0) && !(headerHeight > 100.0))) {
			SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("printFrame.header.imgHeightError.msg"), viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
			headerHeightField.requestFocus();
			return false;
		}
		String footerHeightText = footerHeightField.getText();
		double footerHeight = 10.0;
		int footerHeightError = 0;
		try {
			footerHeight = Double.parseDouble(footerHeightText);
		}
		catch (Exception excep) {
			footerHeightError = 1;
		}
		// Same range rule and the same focus-and-return behaviour for the footer height, reached
		// only once the header height is valid.
		if (!(footerHeightError == 0 && !(footerHeight < 1.0) && !(footerHeight > 100.0))) {
			SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("printFrame.footer.imgHeightError.msg"), viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
			footerHeightField.requestFocus();
			return false;
		}

		//Actualizar los datos de la cabecera
		viewer.settings.headerEnabled = headerEnableBox.isSelected();
		// The cast truncates toward zero, so "12.9" is stored as 12 and "1.5" as 1. The range
		// check ran on the unrounded value.
		viewer.settings.headerImageHeight = (int)headerHeight;
		viewer.settings.headerImagePath = headerImageField.getText();
		viewer.settings.headerTextEnabled = headerTextBox.isSelected();
		viewer.settings.headerText = headerTextField.getText();
		// Copies family, size, bold, italic and colour out of the working style set into the plain
		// settings fields.
		if (headerStyle != null) {
			viewer.settings.headerFontFamily = StyleConstants.getFontFamily(headerStyle);
			viewer.settings.headerFontSize = StyleConstants.getFontSize(headerStyle);
			viewer.settings.headerFontBold = StyleConstants.isBold(headerStyle);
			viewer.settings.headerFontItalic = StyleConstants.isItalic(headerStyle);
			viewer.settings.headerTextColor = StyleConstants.getForeground(headerStyle);
		}

		//Actualizar los datos del pie
		viewer.settings.footerEnabled = footerEnableBox.isSelected();
		viewer.settings.footerImageHeight = (int)footerHeight;
		viewer.settings.footerImagePath = footerImageField.getText();
		viewer.settings.footerTextEnabled = footerTextBox.isSelected();
		viewer.settings.footerText = footerTextField.getText();
		if (footerStyle != null) {
			viewer.settings.footerFontFamily = StyleConstants.getFontFamily(footerStyle);
			viewer.settings.footerFontSize = StyleConstants.getFontSize(footerStyle);
			viewer.settings.footerFontBold = StyleConstants.isBold(footerStyle);
			viewer.settings.footerFontItalic = StyleConstants.isItalic(footerStyle);
			viewer.settings.footerTextColor = StyleConstants.getForeground(footerStyle);
		}

		return true;
	}

	//Insertar en el lugar del caret el texto proporcionado
	private void insertAtCaret(JTextField field, String text) {
		int caret = field.getCaretPosition();
		String origText = text;
		String currText = field.getText();
		// The substring bounds hold because the caret was read from this same text, so it lies
		// between 0 and its length.
		field.setText(currText.substring(0, caret) + origText + currText.substring(caret));
		// setText resets the caret, so focus is returned to the field and the saved position plus
		// the inserted length is restored. Otherwise the next token would land in the wrong place
		// after a button click took focus.
		field.requestFocus();
		field.setCaretPosition(caret + origText.length());
	}

	//Elegir un archivo de imagen y poner su ruta en el campo
	private void browseForFile(JTextField field) {
		ImageFileChooser fileChooser = new ImageFileChooser(viewer);
		FileExtensionFilter fileFilter = new FileExtensionFilter();
		fileFilter.addExtension("bmp");
		fileFilter.addExtension("gif");
		fileFilter.addExtension("jpg");
		fileFilter.addExtension("png");
		fileFilter.addExtension("tif");
		fileFilter.setDescription("Image Files");
		fileChooser.setFileFilter(fileFilter);
		fileChooser.setSelectedFile(new File(field.getText()));
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			field.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Widgets created in buildLayout. Each is assigned there before loadSettings or any handler
	 * reads it.
	 */
	private JButton cancelButton;
	private JCheckBox footerEnableBox;
	private JCheckBox footerTextBox;
	private JCheckBox headerEnableBox;
	private JCheckBox headerTextBox;
	private JButton footerModalityButton;
	private JButton footerPatientIdButton;
	private JButton footerPatientNameButton;
	private JButton footerSeriesDescrButton;
	private JButton footerStudyDateButton;
	private JButton footerStudyDescrButton;
	private JButton footerStudyTimeButton;
	private JLabel footerDynFieldsLabel;
	private JButton footerFontButton;
	private JButton footerBrowseButton;
	private JTextField footerHeightField;
	private JLabel footerHeightLabel;
	private JLabel footerMmLabel;
	private JTextField footerImageField;
	private JLabel footerImageLabel;
	private JPanel footerPanel;
	private JTextField footerTextField;
	private JLabel footerTextLabel;
	private JButton headerModalityButton;
	private JButton headerPatientIdButton;
	private JButton headerPatientNameButton;
	private JButton headerSeriesDescrButton;
	private JButton headerStudyDateButton;
	private JButton headerStudyDescrButton;
	private JButton headerStudyTimeButton;
	private JLabel headerDynFieldsLabel;
	private JButton headerFontButton;
	private JButton headerBrowseButton;
	private JTextField headerHeightField;
	private JLabel headerHeightLabel;
	private JLabel headerMmLabel;
	private JTextField headerImageField;
	private JLabel headerImageLabel;
	private JPanel headerPanel;
	private JTextField headerTextField;
	private JLabel headerTextLabel;
	private JButton okButton;

	/**
	 * Creates every widget, sets captions from viewer.appConfig.messages and attaches listeners.
	 * It then arranges the header panel, the footer panel and the OK/Cancel row with the
	 * swing-layout GroupLayout and packs the dialog. Dependent controls start disabled while their
	 * checkboxes do not, and loadSettings afterwards sets the real states.
	 */
	private void buildLayout() {
		headerPanel = new JPanel();
		headerEnableBox = new JCheckBox();
		headerImageLabel = new JLabel();
		headerImageField = new JTextField();
		headerBrowseButton = new JButton();
		headerHeightLabel = new JLabel();
		headerHeightField = new JTextField();
		headerMmLabel = new JLabel();
		headerTextBox = new JCheckBox();
		headerTextLabel = new JLabel();
		headerTextField = new JTextField();
		headerFontButton = new JButton();
		headerDynFieldsLabel = new JLabel();
		headerPatientNameButton = new JButton();
		headerPatientIdButton = new JButton();
		headerStudyDescrButton = new JButton();
		headerStudyDateButton = new JButton();
		headerStudyTimeButton = new JButton();
		headerModalityButton = new JButton();
		headerSeriesDescrButton = new JButton();
		footerPanel = new JPanel();
		footerEnableBox = new JCheckBox();
		footerImageLabel = new JLabel();
		footerImageField = new JTextField();
		footerBrowseButton = new JButton();
		footerHeightLabel = new JLabel();
		footerHeightField = new JTextField();
		footerMmLabel = new JLabel();
		footerTextBox = new JCheckBox();
		footerTextLabel = new JLabel();
		footerTextField = new JTextField();
		footerFontButton = new JButton();
		footerDynFieldsLabel = new JLabel();
		footerPatientNameButton = new JButton();
		footerPatientIdButton = new JButton();
		footerStudyDescrButton = new JButton();
		footerStudyDateButton = new JButton();
		footerStudyTimeButton = new JButton();
		footerModalityButton = new JButton();
		footerSeriesDescrButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();

		// Closing the window disposes it without calling applySettings, so it acts like Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(viewer.appConfig.messages.getString("srPrintPrefsFrame.frameTitle"));
		// Size comes only from pack at the end of this method, so the layout's preferred sizes are
		// final.
		setResizable(false);
		headerPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("printFrame.header.frameTitle")));
		headerEnableBox.setText(viewer.appConfig.messages.getString("printFrame.header.enableHeaderImageLabel"));
		headerEnableBox.addActionListener(new AccessActionForwarder(this));

		headerImageLabel.setText(viewer.appConfig.messages.getString("printFrame.header.headerImagePathnameLabel"));
		headerImageLabel.setEnabled(false);

		// The path field is read-only, so an image path can be set only through the Browse button
		// and browseForFile.
		headerImageField.setEditable(false);
		headerImageField.setEnabled(false);

		headerBrowseButton.setText(viewer.appConfig.messages.getString("printFrame.header.headerImageBrowseCaption"));
		headerBrowseButton.setEnabled(false);
		headerBrowseButton.addActionListener(new HeaderImageBrowseForwarder(this));

		headerHeightLabel.setText(viewer.appConfig.messages.getString("printFrame.header.headerImageHeightLabel"));
		headerHeightLabel.setEnabled(false);

		// The height field stays editable when enabled, unlike the path field; applySettings
		// validates whatever is typed into it.
		headerHeightField.setEnabled(false);

		headerMmLabel.setText("mm");
		headerMmLabel.setEnabled(false);

		headerTextBox.setText(viewer.appConfig.messages.getString("printFrame.header.enableHeaderTextLabel"));
		headerTextBox.addActionListener(new HeaderTextControlsForwarder(this));

		headerTextLabel.setText(viewer.appConfig.messages.getString("printFrame.header.headerTextLabel"));
		headerTextLabel.setEnabled(false);

		// The single space is only an initial value; loadSettings replaces it with the stored
		// header text.
		headerTextField.setText(" ");
		headerTextField.setEnabled(false);

		headerFontButton.setText(viewer.appConfig.messages.getString("printFrame.header.fontCaption"));
		headerFontButton.setEnabled(false);
		headerFontButton.addActionListener(new HeaderFontForwarder(this));

		headerDynFieldsLabel.setText(viewer.appConfig.messages.getString("printFrame.header.dynFieldsPanel.frameTitle"));
		headerDynFieldsLabel.setEnabled(false);

		// The seven placeholder buttons share their caption keys with the footer's buttons; only
		// the listener objects differ.
		headerPatientNameButton.setText(viewer.appConfig.messages.getString("printFrame.insPatientNameCaption"));
		headerPatientNameButton.setEnabled(false);
		headerPatientNameButton.addActionListener(new HeaderPatientNameForwarder(this));

		headerPatientIdButton.setText(viewer.appConfig.messages.getString("printFrame.insPatientIDCaption"));
		headerPatientIdButton.setEnabled(false);
		headerPatientIdButton.addActionListener(new HeaderPatientIdForwarder(this));

		headerStudyDescrButton.setText(viewer.appConfig.messages.getString("printFrame.insStudyDescrCaption"));
		headerStudyDescrButton.setEnabled(false);
		headerStudyDescrButton.addActionListener(new HeaderStudyDescrForwarder(this));

		headerStudyDateButton.setText(viewer.appConfig.messages.getString("printFrame.insStudyDateCaption"));
		headerStudyDateButton.setEnabled(false);
		headerStudyDateButton.addActionListener(new HeaderStudyDateForwarder(this));

		headerStudyTimeButton.setText(viewer.appConfig.messages.getString("printFrame.insStudyTimeCaption"));
		headerStudyTimeButton.setEnabled(false);
		headerStudyTimeButton.addActionListener(new HeaderStudyTimeForwarder(this));

		headerModalityButton.setText(viewer.appConfig.messages.getString("printFrame.insModalityCaption"));
		headerModalityButton.setEnabled(false);
		headerModalityButton.addActionListener(new HeaderModalityForwarder(this));

		headerSeriesDescrButton.setText(viewer.appConfig.messages.getString("printFrame.insSeriesDescrCaption"));
		headerSeriesDescrButton.setEnabled(false);
		headerSeriesDescrButton.addActionListener(new HeaderSeriesDescrForwarder(this));

		// Horizontally, the image and text rows are indented 21 pixels under their checkboxes and
		// the placeholder buttons a further 10. The path and text fields take a preferred width of
		// 350 pixels and the height field 50.
		GroupLayout headerLayout = new GroupLayout(headerPanel);
		headerPanel.setLayout(headerLayout);
		headerLayout.setHorizontalGroup(headerLayout.createParallelGroup(1).add(headerLayout.createSequentialGroup().addContainerGap().add(headerLayout.createParallelGroup(1).add(headerTextBox).add(headerLayout.createSequentialGroup().add(21, 21, 21).add(headerLayout.createParallelGroup(1).add(headerHeightLabel).add(headerImageLabel)).add(4, 4, 4).add(headerLayout.createParallelGroup(1).add(headerLayout.createSequentialGroup().add(headerImageField, -2, 350, -2).addPreferredGap(0).add(headerBrowseButton)).add(headerLayout.createSequentialGroup().add(headerHeightField, -2, 50, -2).addPreferredGap(0).add(headerMmLabel)))).add(headerEnableBox).add(headerLayout.createSequentialGroup().add(21, 21, 21).add(headerTextLabel).addPreferredGap(0).add(headerLayout.createParallelGroup(1).add(headerLayout.createSequentialGroup().add(headerTextField, -2, 350, -2).addPreferredGap(0).add(headerFontButton)).add(headerLayout.createSequentialGroup().add(10, 10, 10).add(headerLayout.createParallelGroup(1).add(headerLayout.createSequentialGroup().add(headerPatientNameButton).addPreferredGap(0).add(headerPatientIdButton).addPreferredGap(0).add(headerStudyDescrButton).addPreferredGap(0).add(headerStudyDateButton)).add(headerLayout.createSequentialGroup().add(headerStudyTimeButton).addPreferredGap(0).add(headerModalityButton).addPreferredGap(0).add(headerSeriesDescrButton)).add(headerDynFieldsLabel)))))).addContainerGap(-1, 32767)));
		// The linkSize calls give each listed group one shared width (here) and one shared height
		// (after the vertical group). This lines up the seven placeholder buttons, the three row
		// labels and the Browse and Font buttons.
		headerLayout.linkSize(new Component[] {headerModalityButton, headerPatientIdButton, headerPatientNameButton, headerSeriesDescrButton, headerStudyDateButton, headerStudyDescrButton, headerStudyTimeButton}, 1);
		headerLayout.linkSize(new Component[] {headerHeightLabel, headerImageLabel, headerTextLabel}, 1);
		headerLayout.linkSize(new Component[] {headerFontButton, headerBrowseButton}, 1);
		// Vertically, the order is: image checkbox, path row, height row, a 22-pixel gap, text
		// checkbox, text row, placeholder label, then two rows of buttons.
		headerLayout.setVerticalGroup(headerLayout.createParallelGroup(1).add(headerLayout.createSequentialGroup().add(headerEnableBox).addPreferredGap(0).add(headerLayout.createParallelGroup(3).add(headerImageLabel).add(headerImageField, -2, -1, -2).add(headerBrowseButton)).addPreferredGap(0).add(headerLayout.createParallelGroup(3).add(headerHeightLabel).add(headerHeightField, -2, -1, -2).add(headerMmLabel)).add(22, 22, 22).add(headerTextBox).addPreferredGap(0).add(headerLayout.createParallelGroup(3).add(headerTextLabel).add(headerTextField, -2, -1, -2).add(headerFontButton)).addPreferredGap(0).add(headerDynFieldsLabel).addPreferredGap(0).add(headerLayout.createParallelGroup(3).add(headerPatientNameButton).add(headerPatientIdButton).add(headerStudyDescrButton).add(headerStudyDateButton)).addPreferredGap(0).add(headerLayout.createParallelGroup(3).add(headerStudyTimeButton).add(headerModalityButton).add(headerSeriesDescrButton)).addContainerGap()));
		headerLayout.linkSize(new Component[] {headerFontButton, headerBrowseButton, headerHeightField, headerImageField, headerTextField}, 2);
		headerLayout.linkSize(new Component[] {headerModalityButton, headerPatientIdButton, headerPatientNameButton, headerSeriesDescrButton, headerStudyDateButton, headerStudyDescrButton, headerStudyTimeButton}, 2);

		// The footer widgets are set up the same way as the header's, each with its own message
		// keys and listener objects.
		footerPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("printFrame.footer.frameTitle")));
		footerEnableBox.setText(viewer.appConfig.messages.getString("printFrame.footer.enableFooterImageLabel"));
		footerEnableBox.addActionListener(new FooterImageControlsForwarder(this));

		footerImageLabel.setText(viewer.appConfig.messages.getString("printFrame.footer.footerImagePathnameLabel"));
		footerImageLabel.setEnabled(false);

		footerImageField.setEditable(false);
		footerImageField.setEnabled(false);

		footerBrowseButton.setText(viewer.appConfig.messages.getString("printFrame.footer.footerImageBrowseCaption"));
		footerBrowseButton.setEnabled(false);
		footerBrowseButton.addActionListener(new FooterImageBrowseForwarder(this));

		footerHeightLabel.setText(viewer.appConfig.messages.getString("printFrame.footer.footerImageHeightLabel"));
		footerHeightLabel.setEnabled(false);

		footerHeightField.setEnabled(false);

		footerMmLabel.setText("mm");
		footerMmLabel.setEnabled(false);

		footerTextBox.setText(viewer.appConfig.messages.getString("printFrame.footer.enableFooterTextLabel"));
		footerTextBox.addActionListener(new FooterTextControlsForwarder(this));

		footerTextLabel.setText(viewer.appConfig.messages.getString("printFrame.footer.footerTextLabel"));
		footerTextLabel.setEnabled(false);

		footerTextField.setText(" ");
		footerTextField.setEnabled(false);

		footerFontButton.setText(viewer.appConfig.messages.getString("printFrame.footer.fontCaption"));
		footerFontButton.setEnabled(false);
		footerFontButton.addActionListener(new FooterFontForwarder(this));

		footerDynFieldsLabel.setText(viewer.appConfig.messages.getString("printFrame.footer.dynFieldsPanel.frameTitle"));
		footerDynFieldsLabel.setEnabled(false);

		footerPatientNameButton.setText(viewer.appConfig.messages.getString("printFrame.insPatientNameCaption"));
		footerPatientNameButton.setEnabled(false);
		footerPatientNameButton.addActionListener(new FooterPatientNameForwarder(this));

		footerPatientIdButton.setText(viewer.appConfig.messages.getString("printFrame.insPatientIDCaption"));
		footerPatientIdButton.setEnabled(false);
		footerPatientIdButton.addActionListener(new FooterPatientIdForwarder(this));

		footerStudyDescrButton.setText(viewer.appConfig.messages.getString("printFrame.insStudyDescrCaption"));
		footerStudyDescrButton.setEnabled(false);
		footerStudyDescrButton.addActionListener(new FooterStudyDescrForwarder(this));

		footerStudyDateButton.setText(viewer.appConfig.messages.getString("printFrame.insStudyDateCaption"));
		footerStudyDateButton.setEnabled(false);
		footerStudyDateButton.addActionListener(new FooterStudyDateForwarder(this));

		footerStudyTimeButton.setText(viewer.appConfig.messages.getString("printFrame.insStudyTimeCaption"));
		footerStudyTimeButton.setEnabled(false);
		footerStudyTimeButton.addActionListener(new FooterStudyTimeForwarder(this));

		footerModalityButton.setText(viewer.appConfig.messages.getString("printFrame.insModalityCaption"));
		footerModalityButton.setEnabled(false);
		footerModalityButton.addActionListener(new ActionRelayTwo(this));

		footerSeriesDescrButton.setText(viewer.appConfig.messages.getString("printFrame.insSeriesDescrCaption"));
		footerSeriesDescrButton.setEnabled(false);
		footerSeriesDescrButton.addActionListener(new ActionRelayOne(this));

		GroupLayout footerLayout = new GroupLayout(footerPanel);
		footerPanel.setLayout(footerLayout);
		// The footer uses the same 350- and 50-pixel field widths as the header. Here, though, the
		// height row is added before the path row and each label sits inside its own row. A fixed
		// 6-pixel gap follows the patient ID button.
		footerLayout.setHorizontalGroup(footerLayout.createParallelGroup(1).add(footerLayout.createSequentialGroup().addContainerGap().add(footerLayout.createParallelGroup(1).add(footerEnableBox).add(footerLayout.createSequentialGroup().add(21, 21, 21).add(footerLayout.createParallelGroup(1).add(footerLayout.createSequentialGroup().add(footerHeightLabel).addPreferredGap(0).add(footerHeightField, -2, 50, -2).addPreferredGap(0).add(footerMmLabel)).add(footerLayout.createSequentialGroup().add(footerImageLabel).addPreferredGap(0).add(footerImageField, -2, 350, -2).addPreferredGap(0).add(footerBrowseButton)))).add(footerTextBox).add(footerLayout.createSequentialGroup().add(21, 21, 21).add(footerTextLabel).addPreferredGap(0).add(footerLayout.createParallelGroup(1).add(footerLayout.createSequentialGroup().add(footerTextField, -2, 350, -2).addPreferredGap(0).add(footerFontButton)).add(footerLayout.createSequentialGroup().add(10, 10, 10).add(footerLayout.createParallelGroup(1).add(footerLayout.createSequentialGroup().add(footerPatientNameButton).addPreferredGap(0).add(footerPatientIdButton).add(6, 6, 6).add(footerStudyDescrButton).addPreferredGap(0).add(footerStudyDateButton)).add(footerDynFieldsLabel).add(footerLayout.createSequentialGroup().add(footerStudyTimeButton).addPreferredGap(0).add(footerModalityButton).addPreferredGap(0).add(footerSeriesDescrButton))))))).addContainerGap(-1, 32767)));
		footerLayout.linkSize(new Component[] {footerHeightLabel, footerImageLabel, footerTextLabel}, 1);
		footerLayout.linkSize(new Component[] {footerFontButton, footerBrowseButton}, 1);
		footerLayout.linkSize(new Component[] {footerModalityButton, footerPatientIdButton, footerPatientNameButton, footerSeriesDescrButton, footerStudyDateButton, footerStudyDescrButton, footerStudyTimeButton}, 1);
		// The vertical order matches the header except for an 18-pixel gap before the text
		// checkbox, and the panel may grow at the bottom.
		footerLayout.setVerticalGroup(footerLayout.createParallelGroup(1).add(footerLayout.createSequentialGroup().add(footerEnableBox).addPreferredGap(0).add(footerLayout.createParallelGroup(3).add(footerImageLabel).add(footerImageField, -2, -1, -2).add(footerBrowseButton)).addPreferredGap(0).add(footerLayout.createParallelGroup(3).add(footerHeightLabel).add(footerHeightField, -2, -1, -2).add(footerMmLabel)).add(18, 18, 18).add(footerTextBox).addPreferredGap(0).add(footerLayout.createParallelGroup(3).add(footerTextLabel).add(footerTextField, -2, -1, -2).add(footerFontButton)).addPreferredGap(0).add(footerDynFieldsLabel).addPreferredGap(0).add(footerLayout.createParallelGroup(3).add(footerPatientNameButton).add(footerPatientIdButton).add(footerStudyDescrButton).add(footerStudyDateButton)).addPreferredGap(0).add(footerLayout.createParallelGroup(3).add(footerStudyTimeButton).add(footerModalityButton).add(footerSeriesDescrButton)).addContainerGap(-1, 32767)));
		footerLayout.linkSize(new Component[] {footerFontButton, footerBrowseButton, footerHeightField, footerTextField, footerImageField}, 2);
		footerLayout.linkSize(new Component[] {footerModalityButton, footerPatientIdButton, footerPatientNameButton, footerSeriesDescrButton, footerStudyDateButton, footerStudyDescrButton, footerStudyTimeButton}, 2);

		okButton.setText(viewer.appConfig.messages.getString("frame.generic.okCaption"));
		okButton.addActionListener(new ViewerActionRelay(this));

		cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(new ActionRelayThree(this));

		GroupLayout contentLayout = new GroupLayout(getContentPane());
		getContentPane().setLayout(contentLayout);
		// OK and Cancel sit right-aligned after a flexible gap of at least 429 pixels. Both
		// section panels stretch to one common width.
		contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(1).add(2, contentLayout.createSequentialGroup().addContainerGap(429, 32767).add(okButton).addPreferredGap(0).add(cancelButton).addContainerGap()).add(contentLayout.createSequentialGroup().addContainerGap().add(contentLayout.createParallelGroup(2, false).add(1, footerPanel, -1, -1, 32767).add(1, headerPanel, -1, -1, 32767)).addContainerGap(-1, 32767)));
		contentLayout.linkSize(new Component[] {cancelButton, okButton}, 1);
		contentLayout.setVerticalGroup(contentLayout.createParallelGroup(1).add(contentLayout.createSequentialGroup().addContainerGap().add(headerPanel, -2, -1, -2).addPreferredGap(0).add(footerPanel, -2, -1, -2).addPreferredGap(0, -1, 32767).add(contentLayout.createParallelGroup(3).add(okButton).add(cancelButton)).addContainerGap()));
		contentLayout.linkSize(new Component[] {cancelButton, okButton}, 2);
		// pack must run after all three layouts are installed, since it sizes the dialog from
		// their preferred sizes.
		pack();
	}

	/**
	 * Makes the six header image controls follow the checkbox. Only their enabled state changes;
	 * their text stays and is still saved by applySettings.
	 */
	final void updateHeaderImageControls(ActionEvent evt) {
		headerImageLabel.setEnabled(headerEnableBox.isSelected());
		headerImageField.setEnabled(headerEnableBox.isSelected());
		headerBrowseButton.setEnabled(headerEnableBox.isSelected());
		headerHeightLabel.setEnabled(headerEnableBox.isSelected());
		headerHeightField.setEnabled(headerEnableBox.isSelected());
		headerMmLabel.setEnabled(headerEnableBox.isSelected());
	}

	/**
	 * Footer counterpart of updateHeaderImageControls, covering the same six kinds of control.
	 */
	final void updateFooterImageControls(ActionEvent evt) {
		footerImageLabel.setEnabled(footerEnableBox.isSelected());
		footerImageField.setEnabled(footerEnableBox.isSelected());
		footerBrowseButton.setEnabled(footerEnableBox.isSelected());
		footerHeightLabel.setEnabled(footerEnableBox.isSelected());
		footerHeightField.setEnabled(footerEnableBox.isSelected());
		footerMmLabel.setEnabled(footerEnableBox.isSelected());
	}

	/**
	 * Lets the user pick the footer image; the footer path field is read-only, so this is the only
	 * way to change it.
	 */
	final void browseFooterImage(ActionEvent evt) {
		browseForFile(footerImageField);
	}

	/**
	 * Makes the eleven footer text controls, from the text field through the seven token buttons,
	 * follow the footer text checkbox.
	 */
	final void updateFooterTextControls(ActionEvent evt) {
		footerTextLabel.setEnabled(footerTextBox.isSelected());
		footerTextField.setEnabled(footerTextBox.isSelected());
		footerFontButton.setEnabled(footerTextBox.isSelected());
		footerDynFieldsLabel.setEnabled(footerTextBox.isSelected());
		footerPatientNameButton.setEnabled(footerTextBox.isSelected());
		footerPatientIdButton.setEnabled(footerTextBox.isSelected());
		footerStudyDescrButton.setEnabled(footerTextBox.isSelected());
		footerStudyDateButton.setEnabled(footerTextBox.isSelected());
		footerStudyTimeButton.setEnabled(footerTextBox.isSelected());
		footerModalityButton.setEnabled(footerTextBox.isSelected());
		footerSeriesDescrButton.setEnabled(footerTextBox.isSelected());
	}

	/**
	 * Each token goes in as literal bracketed text; this dialog stores the footer text exactly as
	 * typed, tokens included.
	 */
	final void insertFooterPatientName(ActionEvent evt) {
		insertAtCaret(footerTextField, "[PATIENTNAME]");
	}

	final void insertFooterPatientId(ActionEvent evt) {
		insertAtCaret(footerTextField, "[PATIENTID]");
	}

	final void insertFooterStudyDescr(ActionEvent evt) {
		insertAtCaret(footerTextField, "[STUDYDESCR]");
	}

	final void insertFooterStudyDate(ActionEvent evt) {
		insertAtCaret(footerTextField, "[STUDYDATE]");
	}

	final void insertFooterStudyTime(ActionEvent evt) {
		insertAtCaret(footerTextField, "[STUDYTIME]");
	}

	final void insertFooterModality(ActionEvent evt) {
		insertAtCaret(footerTextField, "[MODALITY]");
	}

	final void insertFooterSeriesDescr(ActionEvent evt) {
		insertAtCaret(footerTextField, "[SERIESDESCR]");
	}

	final void updateHeaderTextControls(ActionEvent evt) {
		headerTextLabel.setEnabled(headerTextBox.isSelected());
		headerTextField.setEnabled(headerTextBox.isSelected());
		headerFontButton.setEnabled(headerTextBox.isSelected());
		headerDynFieldsLabel.setEnabled(headerTextBox.isSelected());
		headerPatientNameButton.setEnabled(headerTextBox.isSelected());
		headerPatientIdButton.setEnabled(headerTextBox.isSelected());
		headerStudyDescrButton.setEnabled(headerTextBox.isSelected());
		headerStudyDateButton.setEnabled(headerTextBox.isSelected());
		headerStudyTimeButton.setEnabled(headerTextBox.isSelected());
		headerModalityButton.setEnabled(headerTextBox.isSelected());
		headerSeriesDescrButton.setEnabled(headerTextBox.isSelected());
	}

	/**
	 * Opens the font chooser seeded with the working footer style and the current footer text as
	 * the preview. A style with family Dialog and size 12 is created first when none exists. After
	 * setVisible returns, a selected index of 0 adopts the chooser's attributes and any other
	 * index keeps the old style.
	 */
	final void editFooterFont(ActionEvent evt) {
		if (footerStyle == null) {
			footerStyle = new SimpleAttributeSet();
			StyleConstants.setFontFamily(footerStyle, "Dialog");
			StyleConstants.setFontSize(footerStyle, 12);
		}
		FontChooserDialog dialog = new FontChooserDialog(this, viewer);
		dialog.setAttributes(footerStyle);
		dialog.setPreviewText(footerTextField.getText());
		dialog.setVisible(true);
		if (dialog.getSelectedIndex() == 0) {
			// The adopted set becomes the starting point for the next edit, and reaches settings
			// only through applySettings.
			footerStyle = (MutableAttributeSet)dialog.getAttributes();
		}
	}

	/**
	 * Same chooser flow as browseFooterImage, but for the read-only header path field.
	 */
	final void browseHeaderImage(ActionEvent evt) {
		browseForFile(headerImageField);
	}

	/**
	 * Header token buttons insert the same literal tokens as the footer's, but into
	 * headerTextField.
	 */
	final void insertHeaderPatientName(ActionEvent evt) {
		insertAtCaret(headerTextField, "[PATIENTNAME]");
	}

	final void insertHeaderPatientId(ActionEvent evt) {
		insertAtCaret(headerTextField, "[PATIENTID]");
	}

	final void insertHeaderStudyDescr(ActionEvent evt) {
		insertAtCaret(headerTextField, "[STUDYDESCR]");
	}

	final void insertHeaderStudyDate(ActionEvent evt) {
		insertAtCaret(headerTextField, "[STUDYDATE]");
	}

	final void insertHeaderStudyTime(ActionEvent evt) {
		insertAtCaret(headerTextField, "[STUDYTIME]");
	}

	final void insertHeaderModality(ActionEvent evt) {
		insertAtCaret(headerTextField, "[MODALITY]");
	}

	final void insertHeaderSeriesDescr(ActionEvent evt) {
		insertAtCaret(headerTextField, "[SERIESDESCR]");
	}

	/**
	 * Header counterpart of editFooterFont: the same Dialog/12 default when no style exists, and
	 * the same rule that only index 0 replaces headerStyle.
	 */
	final void editHeaderFont(ActionEvent evt) {
		if (headerStyle == null) {
			headerStyle = new SimpleAttributeSet();
			StyleConstants.setFontFamily(headerStyle, "Dialog");
			StyleConstants.setFontSize(headerStyle, 12);
		}
		FontChooserDialog dialog = new FontChooserDialog(this, viewer);
		dialog.setAttributes(headerStyle);
			dialog.setPreviewText(headerTextField.getText());
			dialog.setVisible(true);
			if (dialog.getSelectedIndex() == 0) {
				headerStyle = (MutableAttributeSet)dialog.getAttributes();
			}
	}

	/**
	 * The dialog stays open when validation fails, with focus on the bad height field and nothing
	 * saved. It closes only once applySettings has written every value.
	 */
	final void confirmAndClose(ActionEvent evt) {
		//Actualizar los cambios en la configuración y cerrar la ventana
		if (applySettings()) {
			this.dispose();
		}
	}

	/**
	 * Disposes without applying, so widget edits and working font styles are dropped and
	 * viewer.settings keeps its earlier values.
	 */
	final void close(ActionEvent evt) {
		//Cerrar la ventana
		this.dispose();
	}
}
