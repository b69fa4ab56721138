/*
 * Builds a Swing dialog where the user picks a page background and sets up an optional header and
 * footer, then prints through the Java print service. Each header or footer has an image with a
 * height in millimetres and a line of text with its own font and bracketed placeholder tokens. The
 * constructors create the widgets, load their values from viewer.settings and position the dialog.
 * The checkbox handlers only enable or disable rows of controls, and the two attribute sets carry
 * font choices from the font chooser to printing. onPrint validates both heights, writes every
 * value back to viewer.settings, configures an ImagePrinter and hands it to a PrinterJob.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.printing.ImagePrinter;
import imageviewer.ui.FontChooserDialog;
import imageviewer.ui.ImageFileChooser;
import imageviewer.util.FileExtensionFilter;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The dialog keeps all of its edits in its own widgets and attribute sets. The only values that
 * outlive it are those onPrint writes into viewer.settings, so closing through Cancel or the
 * window close box leaves the stored settings as they were.
 */
@SuppressWarnings("serial")
public class PrintDialog extends JDialog
{
    /**
     * Shared application object. appConfig supplies the localized messages and the dialog style,
     * and settings holds the stored print preferences, which this dialog reads when it opens and
     * overwrites in onPrint.
     */
    private ImageViewer viewer  = null;

    /**
     * Header text font: family, size, bold, italic and foreground colour. refreshFromSettings
     * builds it, the font chooser replaces it only when the chooser reports index 0, and onPrint
     * copies it back to settings and passes it to ImagePrinter.setTopFont.
     */
    private MutableAttributeSet headerAttributes = null;
    /**
     * Footer counterpart of headerAttributes, filled from the footer font settings and passed to
     * ImagePrinter.setBottomFont.
     */
    private MutableAttributeSet footerAttributes = null;

    /**
     * The order matters here. initComponents must create printButton and every field before
     * refreshFromSettings fills them and before printButton becomes the root pane default button,
     * which lets Enter trigger onPrint.
     */
    public PrintDialog (final ImageViewer imageViewer, final Frame frame, final boolean modal)
    {
        super (frame, modal);

        viewer = imageViewer;

        initComponents ();
        refreshFromSettings ();
        getRootPane().setDefaultButton (printButton);
        // This runs after pack() at the end of initComponents has already given the dialog its
        // size.
        SwingUtils.positionDialogNear (this, viewer.appConfig.dialogStyle);
    }

    /**
     * Variant for use inside an applet. The owner is the window that contains viewer.applet, and
     * the setup steps then run in the same order as in the other constructor.
     */
    public PrintDialog (final ImageViewer imageViewer, final boolean modal)
    {
        // The cast needs the ancestor window of the applet to be a Frame. Any other window type
        // would make the cast throw before the dialog exists.
        super ((Frame) SwingUtilities.getWindowAncestor (imageViewer.applet), modal);

        viewer = imageViewer;

        initComponents ();
        refreshFromSettings ();
        getRootPane ().setDefaultButton (printButton);
        SwingUtils.positionDialogNear (this, viewer.appConfig.dialogStyle);
    }

    /**
     * Copies the stored print settings into the widgets and rebuilds both font attribute sets.
     * Each dependent control gets its enabled state from the same flag its checkbox shows, just as
     * the toggle handlers would set it. This matters because setSelected does not fire the
     * checkboxes' action listeners, so those handlers never run here.
     */
    private void refreshFromSettings ()
    {
        // Only a colour equal to Color.BLACK selects the black option. Any other stored colour,
        // such as a dark grey, falls back to the white option.
        if (viewer.settings.headerBackground.equals (Color.BLACK))
            blackBackgroundRadio.setSelected (true);
        else
            whiteBackgroundRadio.setSelected (true);

        // The image row controls (path, browse button, height and the mm label) all follow
        // headerEnabled.
        headerEnableCheck.setSelected (viewer.settings.headerEnabled);
        headerImagePathLabel.setEnabled (viewer.settings.headerEnabled);
        headerImagePathField.setEnabled (viewer.settings.headerEnabled);
        headerImagePathField.setText (viewer.settings.headerImagePath);
        headerImageBrowseButton.setEnabled (viewer.settings.headerEnabled);
        headerImageHeightLabel.setEnabled (viewer.settings.headerEnabled);
        headerImageHeightField.setEnabled (viewer.settings.headerEnabled);
        // The integer setting is shown as text, for example 15 becomes "15". onPrint later parses
        // that text as a double.
        headerImageHeightField.setText ("" + viewer.settings.headerImageHeight);
        headerMmLabel.setEnabled (viewer.settings.headerEnabled);
        // The text row controls (text field, font button, caption and all seven placeholder
        // buttons) follow headerTextEnabled, separately from the image row.
        headerTextCheck.setSelected (viewer.settings.headerTextEnabled);
        headerTextLabel.setEnabled (viewer.settings.headerTextEnabled);
        headerTextField.setEnabled (viewer.settings.headerTextEnabled);
        headerTextField.setText (viewer.settings.headerText);
        headerFontButton.setEnabled (viewer.settings.headerTextEnabled);
        headerDynFieldsLabel.setEnabled (viewer.settings.headerTextEnabled);
        headerPatientNameButton.setEnabled (viewer.settings.headerTextEnabled);
        headerPatientIdButton.setEnabled (viewer.settings.headerTextEnabled);
        headerStudyDescrButton.setEnabled (viewer.settings.headerTextEnabled);
        headerStudyDateButton.setEnabled (viewer.settings.headerTextEnabled);
        headerStudyTimeButton.setEnabled (viewer.settings.headerTextEnabled);
        headerModalityButton.setEnabled (viewer.settings.headerTextEnabled);
        headerSeriesDescrButton.setEnabled (viewer.settings.headerTextEnabled);

        // The footer widgets follow footerEnabled and footerTextEnabled in exactly the same
        // pattern as the header block above.
        footerEnableCheck.setSelected (viewer.settings.footerEnabled);
        footerImagePathLabel.setEnabled (viewer.settings.footerEnabled);
        footerImagePathField.setEnabled (viewer.settings.footerEnabled);
        footerImagePathField.setText (viewer.settings.footerImagePath);
        footerImageBrowseButton.setEnabled (viewer.settings.footerEnabled);
        footerImageHeightLabel.setEnabled (viewer.settings.footerEnabled);
        footerImageHeightField.setEnabled (viewer.settings.footerEnabled);
        footerImageHeightField.setText ("" + viewer.settings.footerImageHeight);
        footerMmLabel.setEnabled (viewer.settings.footerEnabled);
        footerTextCheck.setSelected (viewer.settings.footerTextEnabled);
        footerTextLabel.setEnabled (viewer.settings.footerTextEnabled);
        footerTextField.setEnabled (viewer.settings.footerTextEnabled);
        footerTextField.setText (viewer.settings.footerText);
        footerFontButton.setEnabled (viewer.settings.footerTextEnabled);
        footerDynFieldsLabel.setEnabled (viewer.settings.footerTextEnabled);
        footerPatientNameButton.setEnabled (viewer.settings.footerTextEnabled);
        footerPatientIdButton.setEnabled (viewer.settings.footerTextEnabled);
        footerStudyDescrButton.setEnabled (viewer.settings.footerTextEnabled);
        footerStudyDateButton.setEnabled (viewer.settings.footerTextEnabled);
        footerStudyTimeButton.setEnabled (viewer.settings.footerTextEnabled);
        footerModalityButton.setEnabled (viewer.settings.footerTextEnabled);
        footerSeriesDescrButton.setEnabled (viewer.settings.footerTextEnabled);

        // A new set is built from the five stored font values. It replaces the null the field
        // starts with, so onPrint has a set to read and pass on once the constructor finishes.
        headerAttributes = new SimpleAttributeSet ();
        StyleConstants.setFontFamily (headerAttributes, viewer.settings.headerFontFamily);
        StyleConstants.setFontSize (headerAttributes, viewer.settings.headerFontSize);
        StyleConstants.setBold (headerAttributes, viewer.settings.headerFontBold);
        StyleConstants.setItalic (headerAttributes, viewer.settings.headerFontItalic);
        StyleConstants.setForeground (headerAttributes, viewer.settings.headerTextColor);

        footerAttributes = new SimpleAttributeSet ();
        StyleConstants.setFontFamily (footerAttributes, viewer.settings.footerFontFamily);
        StyleConstants.setFontSize (footerAttributes, viewer.settings.footerFontSize);
        StyleConstants.setBold (footerAttributes, viewer.settings.footerFontBold);
        StyleConstants.setItalic (footerAttributes, viewer.settings.footerFontItalic);
        StyleConstants.setForeground (footerAttributes, viewer.settings.footerTextColor);
    }

    /**
     * Splices "[name]" into the field at the caret and leaves the caret just after the token, so
     * clicking several buttons inserts the tokens in sequence. Example: text "ID: " with the caret
     * at 4 and name PATIENTID gives "ID: [PATIENTID]" with the caret at 4 + 11 = 15. Any selected
     * text is not replaced; the token goes in at the caret position.
     */
    private void insertPlaceholder (final JTextField field, final String name)
    {
        // The caret position is read before setText, because replacing the whole text can move the
        // caret.
        int caretPos = field.getCaretPosition ();
        // '[' is a char, but adding the String name turns the whole expression into String
        // concatenation.
        String s = '[' + name + ']';
        String all = field.getText ();

        field.setText (all.substring (0, caretPos) + s +
                       all.substring (caretPos));
        // Focus goes back to the field because clicking the button took it away. The caret is then
        // placed explicitly after the inserted token.
        field.requestFocus ();
        field.setCaretPosition (caretPos + s.length ());
    }

    /**
     * Shows an image file chooser that starts at the field's current path and writes the chosen
     * file's absolute path back into the same field. The header and footer browse buttons both use
     * this, each passing its own path field. If the user cancels, the field keeps its old value.
     */
    private void browseImage (final JTextField tf)
    {
        ImageFileChooser chooser = new ImageFileChooser (viewer);
        FileExtensionFilter flt  = new FileExtensionFilter ();

        // The filter offers only these five extensions, under the description "Image Files".
        flt.addExtension ("bmp");
        flt.addExtension ("gif");
        flt.addExtension ("jpg");
        flt.addExtension ("png");
        flt.addExtension ("tif");
        flt.setDescription ("Image Files");
        chooser.setFileFilter (flt);
        chooser.setSelectedFile (new File (tf.getText ()));

        // showOpenDialog blocks until the chooser closes, and the field changes only on
        // APPROVE_OPTION.
        if (chooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION)
            tf.setText (chooser.getSelectedFile ().getAbsolutePath ());
    }

    /**
     * Creates every widget and sets its localized caption from appConfig.messages. It wires each
     * button and checkbox to a handler below, lays out the header panel, the footer panel and the
     * content pane with GroupLayout, and finally packs the window. The enabled states and texts
     * set here are replaced by refreshFromSettings right after this method returns.
     */
    private void initComponents ()
    {
        // Every component is created before any is configured, because the listeners and layout
        // groups below refer to many of them at once.
        colorGroup = new javax.swing.ButtonGroup ();
        generalExplLabel = new javax.swing.JLabel ();
        backgroundLabel = new javax.swing.JLabel ();
        blackBackgroundRadio = new javax.swing.JRadioButton ();
        whiteBackgroundRadio = new javax.swing.JRadioButton ();
        headerPanel = new javax.swing.JPanel ();
        headerEnableCheck = new javax.swing.JCheckBox ();
        headerImagePathLabel = new javax.swing.JLabel ();
        headerImagePathField = new javax.swing.JTextField ();
        headerImageBrowseButton = new javax.swing.JButton ();
        headerImageHeightLabel = new javax.swing.JLabel ();
        headerImageHeightField = new javax.swing.JTextField ();
        headerMmLabel = new javax.swing.JLabel ();
        headerTextCheck = new javax.swing.JCheckBox ();
        headerTextLabel = new javax.swing.JLabel ();
        headerTextField = new javax.swing.JTextField ();
        headerFontButton = new javax.swing.JButton ();
        headerDynFieldsLabel = new javax.swing.JLabel ();
        headerPatientNameButton = new javax.swing.JButton ();
        headerPatientIdButton = new javax.swing.JButton ();
        headerStudyDescrButton = new javax.swing.JButton ();
        headerStudyDateButton = new javax.swing.JButton ();
        headerStudyTimeButton = new javax.swing.JButton ();
        headerModalityButton = new javax.swing.JButton ();
        headerSeriesDescrButton = new javax.swing.JButton ();
        footerPanel = new javax.swing.JPanel ();
        footerEnableCheck = new javax.swing.JCheckBox ();
        footerImagePathLabel = new javax.swing.JLabel ();
        footerImagePathField = new javax.swing.JTextField ();
        footerImageBrowseButton = new javax.swing.JButton ();
        footerImageHeightLabel = new javax.swing.JLabel ();
        footerImageHeightField = new javax.swing.JTextField ();
        footerMmLabel = new javax.swing.JLabel ();
        footerTextCheck = new javax.swing.JCheckBox ();
        footerTextLabel = new javax.swing.JLabel ();
        footerTextField = new javax.swing.JTextField ();
        footerFontButton = new javax.swing.JButton ();
        footerDynFieldsLabel = new javax.swing.JLabel ();
        footerPatientNameButton = new javax.swing.JButton ();
        footerPatientIdButton = new javax.swing.JButton ();
        footerStudyDescrButton = new javax.swing.JButton ();
        footerStudyDateButton = new javax.swing.JButton ();
        footerStudyTimeButton = new javax.swing.JButton ();
        footerModalityButton = new javax.swing.JButton ();
        footerSeriesDescrButton = new javax.swing.JButton ();
        printButton = new javax.swing.JButton ();
        cancelButton = new javax.swing.JButton ();

        // Closing the window disposes it without writing any setting, which has the same effect as
        // Cancel.
        setDefaultCloseOperation (javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle (viewer.appConfig.messages.getString ("printFrame.frameTitle"));
        setResizable (false);
        generalExplLabel.setText (viewer.appConfig.messages.getString ("printFrame.generalExplLabel"));

        backgroundLabel.setText (viewer.appConfig.messages.getString ("printFrame.backgroundLabel"));

        // The button group makes the two background options exclusive, so selecting one clears the
        // other. Black is selected here first, and refreshFromSettings then picks the stored
        // option.
        colorGroup.add (blackBackgroundRadio);
        blackBackgroundRadio.setSelected (true);
        blackBackgroundRadio.setText (viewer.appConfig.messages.getString ("printFrame.blackBackgroundOptionCaption"));

        colorGroup.add (whiteBackgroundRadio);
        whiteBackgroundRadio.setText (viewer.appConfig.messages.getString ("printFrame.whiteBackgroundOptionCaption"));

        headerPanel.setBorder (javax.swing.BorderFactory.createTitledBorder (viewer.appConfig.messages.getString ("printFrame.header.frameTitle")));
        headerEnableCheck.setText (viewer.appConfig.messages.getString ("printFrame.header.enableHeaderImageLabel"));
        // Each listener is a small anonymous class that forwards the event to a package-private
        // handler method further down.
        headerEnableCheck.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                headerEnableChanged (evt);
            }
        });

        headerImagePathLabel.setText (viewer.appConfig.messages.getString ("printFrame.header.headerImagePathnameLabel"));
        headerImagePathLabel.setEnabled (false);
        // The path field is not editable, so the user can change the path only through the browse
        // button, which writes a chosen absolute path.
        headerImagePathField.setEditable (false);
        headerImagePathField.setEnabled (false);
        headerImageBrowseButton.setText (viewer.appConfig.messages.getString ("printFrame.header.headerImageBrowseCaption"));
        headerImageBrowseButton.setEnabled (false);
        headerImageBrowseButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onHeaderImageBrowse (evt);
            }
        });

        headerImageHeightLabel.setText (viewer.appConfig.messages.getString ("printFrame.header.headerImageHeightLabel"));
        headerImageHeightLabel.setEnabled (false);
        // The height field stays editable as free text, and its value is checked only when Print
        // is pressed.
        headerImageHeightField.setEnabled (false);
        headerMmLabel.setText ("mm");
        headerMmLabel.setEnabled (false);
        headerTextCheck.setText (viewer.appConfig.messages.getString ("printFrame.header.enableHeaderTextLabel"));
        headerTextCheck.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onHeaderTextToggled (evt);
            }
        });

        headerTextLabel.setText (viewer.appConfig.messages.getString ("printFrame.header.headerTextLabel"));
        headerTextLabel.setEnabled (false);
        // This single-space text is replaced by settings.headerText in refreshFromSettings.
        headerTextField.setText (" ");
        headerTextField.setEnabled (false);
        headerFontButton.setText (viewer.appConfig.messages.getString ("printFrame.header.fontCaption"));
        headerFontButton.setEnabled (false);
        headerFontButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onHeaderFontChoose (evt);
            }
        });

        headerDynFieldsLabel.setText (viewer.appConfig.messages.getString ("printFrame.header.dynFieldsPanel.frameTitle"));
        headerDynFieldsLabel.setEnabled (false);
        // Each placeholder button inserts its own bracketed token into headerTextField at the
        // caret through insertPlaceholder. The seven buttons differ only in the token name.
        headerPatientNameButton.setText (viewer.appConfig.messages.getString ("printFrame.insPatientNameCaption"));
        headerPatientNameButton.setEnabled (false);
        headerPatientNameButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderPatientName (evt);
            }
        });

        headerPatientIdButton.setText (viewer.appConfig.messages.getString ("printFrame.insPatientIDCaption"));
        headerPatientIdButton.setEnabled (false);
        headerPatientIdButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderPatientId (evt);
            }
        });

        headerStudyDescrButton.setText (viewer.appConfig.messages.getString ("printFrame.insStudyDescrCaption"));
        headerStudyDescrButton.setEnabled (false);
        headerStudyDescrButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderStudyDescr (evt);
            }
        });

        headerStudyDateButton.setText (viewer.appConfig.messages.getString ("printFrame.insStudyDateCaption"));
        headerStudyDateButton.setEnabled (false);
        headerStudyDateButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderStudyDate (evt);
            }
        });

        headerStudyTimeButton.setText (viewer.appConfig.messages.getString ("printFrame.insStudyTimeCaption"));
        headerStudyTimeButton.setEnabled (false);
        headerStudyTimeButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderStudyTime (evt);
            }
        });

        headerModalityButton.setText (viewer.appConfig.messages.getString ("printFrame.insModalityCaption"));
        headerModalityButton.setEnabled (false);
        headerModalityButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderModality (evt);
            }
        });

        headerSeriesDescrButton.setText (viewer.appConfig.messages.getString ("printFrame.insSeriesDescrCaption"));
        headerSeriesDescrButton.setEnabled (false);
        headerSeriesDescrButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertHeaderSeriesDescr (evt);
            }
        });

        // Horizontal layout of the header panel. The two checkboxes sit slightly indented on their
        // own lines, the labels form one column and the fields another, and the font and browse
        // buttons sit to the right. The placeholder buttons form two rows of three, with the study
        // date button beside them.
        GroupLayout headerPanelLayout = new GroupLayout (headerPanel);
        headerPanel.setLayout (headerPanelLayout);
        headerPanelLayout.setHorizontalGroup (headerPanelLayout.createParallelGroup (1).add (headerPanelLayout.createSequentialGroup ().add (headerPanelLayout.createParallelGroup (1).add (headerPanelLayout.createSequentialGroup ().add (6, 6, 6).add (headerEnableCheck)).add (headerPanelLayout.createSequentialGroup ().add (6, 6, 6).add (headerTextCheck)).add (headerPanelLayout.createSequentialGroup ().addContainerGap ().add (headerPanelLayout.createParallelGroup (1).add (headerImageHeightLabel).add (headerTextLabel).add (headerImagePathLabel)).addPreferredGap (0).add (headerPanelLayout.createParallelGroup (1).add (headerPanelLayout.createSequentialGroup ().add (headerPanelLayout.createParallelGroup (1).add (headerImagePathField, -2, 496, -2).add (headerPanelLayout.createSequentialGroup ().add (headerImageHeightField, -2, 84, -2).addPreferredGap (0).add (headerMmLabel)).add (headerTextField, -2, -1, -2).add (headerDynFieldsLabel)).addPreferredGap (0).add (headerPanelLayout.createParallelGroup (1).add (headerFontButton).add (headerImageBrowseButton))).add (headerPanelLayout.createSequentialGroup ().add (headerPanelLayout.createParallelGroup (2).add (headerPanelLayout.createSequentialGroup ().add (headerStudyTimeButton).addPreferredGap (0).add (headerModalityButton).addPreferredGap (0).add (headerSeriesDescrButton)).add (headerPanelLayout.createSequentialGroup ().add (headerPatientNameButton).addPreferredGap (0).add (headerPatientIdButton).addPreferredGap (0).add (headerStudyDescrButton))).addPreferredGap (0).add (headerStudyDateButton))))).addContainerGap (-1, Short.MAX_VALUE)));
        // linkSize gives the listed components one shared size along the given axis. The font and
        // browse buttons match each other, the path and text fields match, and all seven
        // placeholder buttons match.
        headerPanelLayout.linkSize (new Component[]{headerFontButton, headerImageBrowseButton}, 1);
        headerPanelLayout.linkSize (new Component[]{headerImagePathField, headerTextField}, 1);
        headerPanelLayout.linkSize (new Component[]{headerModalityButton, headerPatientIdButton, headerPatientNameButton, headerSeriesDescrButton, headerStudyDateButton, headerStudyDescrButton, headerStudyTimeButton}, 1);
        // Vertical layout from top to bottom: image checkbox, path row, height row, text checkbox,
        // text row, placeholder caption, then the two rows of placeholder buttons. The flexible
        // gap before the last row takes up any extra height.
        headerPanelLayout.setVerticalGroup (headerPanelLayout.createParallelGroup (1).add (headerPanelLayout.createSequentialGroup ().addContainerGap ().add (headerEnableCheck).add (9, 9, 9).add (headerPanelLayout.createParallelGroup (3).add (headerImagePathLabel).add (headerImagePathField, -2, -1, -2).add (headerImageBrowseButton)).addPreferredGap (0).add (headerPanelLayout.createParallelGroup (3).add (headerImageHeightLabel).add (headerImageHeightField, -2, -1, -2).add (headerMmLabel)).addPreferredGap (0).add (headerTextCheck).addPreferredGap (0).add (headerPanelLayout.createParallelGroup (3).add (headerTextLabel).add (headerTextField, -2, -1, -2).add (headerFontButton)).addPreferredGap (0).add (headerDynFieldsLabel).addPreferredGap (0).add (headerPanelLayout.createParallelGroup (3).add (headerPatientIdButton).add (headerStudyDescrButton).add (headerStudyDateButton).add (headerPatientNameButton)).addPreferredGap (0, -1, Short.MAX_VALUE).add (headerPanelLayout.createParallelGroup (3).add (headerStudyTimeButton).add (headerModalityButton).add (headerSeriesDescrButton)).addContainerGap ()));
        headerPanelLayout.linkSize (new Component[]{headerImageBrowseButton, headerImageHeightField, headerImagePathField}, 2);
        headerPanelLayout.linkSize (new Component[]{headerFontButton, headerTextField}, 2);
        headerPanelLayout.linkSize (new Component[]{headerModalityButton, headerPatientIdButton, headerPatientNameButton, headerSeriesDescrButton, headerStudyDateButton, headerStudyDescrButton, headerStudyTimeButton}, 2);

        // The footer section repeats the header construction with the footer widgets and the
        // footerEnableChanged, onFooterTextToggled, onFooterFontChoose and insertFooter handlers.
        footerPanel.setBorder (javax.swing.BorderFactory.createTitledBorder (viewer.appConfig.messages.getString ("printFrame.footer.frameTitle")));
        footerEnableCheck.setText (viewer.appConfig.messages.getString ("printFrame.footer.enableFooterImageLabel"));
        footerEnableCheck.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                footerEnableChanged (evt);
            }
        });

        footerImagePathLabel.setText (viewer.appConfig.messages.getString ("printFrame.footer.footerImagePathnameLabel"));
        footerImagePathLabel.setEnabled (false);
        // Like the header path field, this one is changed only through its browse button.
        footerImagePathField.setEditable (false);
        footerImagePathField.setEnabled (false);
        footerImageBrowseButton.setText (viewer.appConfig.messages.getString ("printFrame.footer.footerImageBrowseCaption"));
        footerImageBrowseButton.setEnabled (false);
        footerImageBrowseButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onFooterImageBrowse (evt);
            }
        });

        footerImageHeightLabel.setText (viewer.appConfig.messages.getString ("printFrame.footer.footerImageHeightLabel"));
        footerImageHeightLabel.setEnabled (false);
        footerImageHeightField.setEnabled (false);
        footerMmLabel.setText ("mm");
        footerMmLabel.setEnabled (false);
        footerTextCheck.setText (viewer.appConfig.messages.getString ("printFrame.footer.enableFooterTextLabel"));
        footerTextCheck.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onFooterTextToggled (evt);
            }
        });

        footerTextLabel.setText (viewer.appConfig.messages.getString ("printFrame.footer.footerTextLabel"));
        footerTextLabel.setEnabled (false);
        // This single-space text is replaced by settings.footerText in refreshFromSettings.
        footerTextField.setText (" ");
        footerTextField.setEnabled (false);
        footerFontButton.setText (viewer.appConfig.messages.getString ("printFrame.footer.fontCaption"));
        footerFontButton.setEnabled (false);
        footerFontButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onFooterFontChoose (evt);
            }
        });

        footerDynFieldsLabel.setText (viewer.appConfig.messages.getString ("printFrame.footer.dynFieldsPanel.frameTitle"));
        footerDynFieldsLabel.setEnabled (false);
        footerPatientNameButton.setText (viewer.appConfig.messages.getString ("printFrame.insPatientNameCaption"));
        footerPatientNameButton.setEnabled (false);
        footerPatientNameButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterPatientName (evt);
            }
        });

        footerPatientIdButton.setText (viewer.appConfig.messages.getString ("printFrame.insPatientIDCaption"));
        footerPatientIdButton.setEnabled (false);
        footerPatientIdButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterPatientId (evt);
            }
        });

        footerStudyDescrButton.setText (viewer.appConfig.messages.getString ("printFrame.insStudyDescrCaption"));
        footerStudyDescrButton.setEnabled (false);
        footerStudyDescrButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterStudyDescr (evt);
            }
        });

        footerStudyDateButton.setText (viewer.appConfig.messages.getString ("printFrame.insStudyDateCaption"));
        footerStudyDateButton.setEnabled (false);
        footerStudyDateButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterStudyDate (evt);
            }
        });

        footerStudyTimeButton.setText (viewer.appConfig.messages.getString ("printFrame.insStudyTimeCaption"));
        footerStudyTimeButton.setEnabled (false);
        footerStudyTimeButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterStudyTime (evt);
            }
        });

        footerModalityButton.setText (viewer.appConfig.messages.getString ("printFrame.insModalityCaption"));
        footerModalityButton.setEnabled (false);
        footerModalityButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterModality (evt);
            }
        });

        footerSeriesDescrButton.setText (viewer.appConfig.messages.getString ("printFrame.insSeriesDescrCaption"));
        footerSeriesDescrButton.setEnabled (false);
        footerSeriesDescrButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                insertFooterSeriesDescr (evt);
            }
        });

        // The arrangement matches the header panel. Only the placement of the flexible vertical
        // gap and the grouping of the vertically linked sizes are different.
        GroupLayout footerPanelLayout = new GroupLayout (footerPanel);
        footerPanel.setLayout (footerPanelLayout);
        footerPanelLayout.setHorizontalGroup (footerPanelLayout.createParallelGroup (1).add (footerPanelLayout.createSequentialGroup ().add (footerPanelLayout.createParallelGroup (1).add (footerPanelLayout.createSequentialGroup ().add (6, 6, 6).add (footerEnableCheck)).add (footerPanelLayout.createSequentialGroup ().add (6, 6, 6).add (footerTextCheck)).add (footerPanelLayout.createSequentialGroup ().addContainerGap ().add (footerPanelLayout.createParallelGroup (1).add (footerImageHeightLabel).add (footerTextLabel).add (footerImagePathLabel)).addPreferredGap (0).add (footerPanelLayout.createParallelGroup (1).add (footerPanelLayout.createSequentialGroup ().add (footerPanelLayout.createParallelGroup (1).add (footerImagePathField, -2, 496, -2).add (footerPanelLayout.createSequentialGroup ().add (footerImageHeightField, -2, 84, -2).addPreferredGap (0).add (footerMmLabel)).add (footerTextField, -2, -1, -2).add (footerDynFieldsLabel)).addPreferredGap (0).add (footerPanelLayout.createParallelGroup (1).add (footerFontButton).add (footerImageBrowseButton))).add (footerPanelLayout.createSequentialGroup ().add (footerPanelLayout.createParallelGroup (2).add (footerPanelLayout.createSequentialGroup ().add (footerStudyTimeButton).addPreferredGap (0).add (footerModalityButton).addPreferredGap (0).add (footerSeriesDescrButton)).add (footerPanelLayout.createSequentialGroup ().add (footerPatientNameButton).addPreferredGap (0).add (footerPatientIdButton).addPreferredGap (0).add (footerStudyDescrButton))).addPreferredGap (0).add (footerStudyDateButton))))).addContainerGap (-1, Short.MAX_VALUE)));
        footerPanelLayout.linkSize (new Component[]{footerFontButton, footerImageBrowseButton}, 1);
        footerPanelLayout.linkSize (new Component[]{footerImagePathField, footerTextField}, 1);
        footerPanelLayout.linkSize (new Component[]{footerModalityButton, footerPatientIdButton, footerPatientNameButton, footerSeriesDescrButton, footerStudyDateButton, footerStudyDescrButton, footerStudyTimeButton}, 1);
        footerPanelLayout.setVerticalGroup (footerPanelLayout.createParallelGroup (1).add (footerPanelLayout.createSequentialGroup ().addContainerGap ().add (footerEnableCheck).add (9, 9, 9).add (footerPanelLayout.createParallelGroup (3).add (footerImagePathLabel).add (footerImagePathField, -2, -1, -2).add (footerImageBrowseButton)).addPreferredGap (0).add (footerPanelLayout.createParallelGroup (3).add (footerImageHeightLabel).add (footerImageHeightField, -2, -1, -2).add (footerMmLabel)).addPreferredGap (0).add (footerTextCheck).addPreferredGap (0).add (footerPanelLayout.createParallelGroup (3).add (footerTextLabel).add (footerTextField, -2, -1, -2).add (footerFontButton)).addPreferredGap (0).add (footerDynFieldsLabel).addPreferredGap (0).add (footerPanelLayout.createParallelGroup (3).add (footerPatientIdButton).add (footerStudyDescrButton).add (footerStudyDateButton).add (footerPatientNameButton)).addPreferredGap (0).add (footerPanelLayout.createParallelGroup (3).add (footerStudyTimeButton).add (footerModalityButton).add (footerSeriesDescrButton)).addContainerGap (-1, Short.MAX_VALUE)));
        footerPanelLayout.linkSize (new Component[]{footerFontButton, footerImageBrowseButton, footerImageHeightField, footerImagePathField, footerTextField}, 2);
        footerPanelLayout.linkSize (new Component[]{footerModalityButton, footerPatientIdButton, footerPatientNameButton, footerSeriesDescrButton, footerStudyDateButton, footerStudyDescrButton, footerStudyTimeButton}, 2);

        // Print runs onPrint, which validates the input, saves the settings and starts the print
        // job. Because it is also the default button, Enter does the same.
        printButton.setText (viewer.appConfig.messages.getString ("printFrame.printCaption"));
        printButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onPrint (evt);
            }
        });

        cancelButton.setText (viewer.appConfig.messages.getString ("frame.generic.cancelCaption"));
        cancelButton.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                onCancel (evt);
            }
        });

        // Content pane layout: the explanation label, then the background row with its two radio
        // options, then the header and footer panels, then Print and Cancel on the right. The
        // header panel may grow up to Short.MAX_VALUE, and the two buttons are linked to one size.
        GroupLayout layout = new GroupLayout (getContentPane ());
        getContentPane ().setLayout (layout);
        layout.setHorizontalGroup (layout.createParallelGroup (1).add (layout.createSequentialGroup ().add (layout.createParallelGroup (1).add (layout.createSequentialGroup ().add (6, 6, 6).add (generalExplLabel)).add (layout.createSequentialGroup ().addContainerGap ().add (backgroundLabel).add (18, 18, 18).add (blackBackgroundRadio).add (18, 18, 18).add (whiteBackgroundRadio))).addContainerGap ()).add (layout.createSequentialGroup ().addContainerGap ().add (layout.createParallelGroup (2, false).add (1, footerPanel, -1, -1, 32767).add (1, headerPanel, -1, -1, Short.MAX_VALUE)).addContainerGap (-1, Short.MAX_VALUE)).add (2, layout.createSequentialGroup ().addContainerGap (558, Short.MAX_VALUE).add (printButton).addPreferredGap (0).add (cancelButton).addContainerGap ()));
        layout.linkSize (new Component[]{cancelButton, printButton}, 1);
        layout.setVerticalGroup (layout.createParallelGroup (1).add (layout.createSequentialGroup ().addContainerGap ().add (generalExplLabel).add (18, 18, 18).add (layout.createParallelGroup (3).add (backgroundLabel).add (blackBackgroundRadio).add (whiteBackgroundRadio)).add (18, 18, 18).add (headerPanel, -1, -1, Short.MAX_VALUE).addPreferredGap (0).add (footerPanel, -2, -1, -2).add (18, 18, 18).add (layout.createParallelGroup (3).add (printButton).add (cancelButton)).addContainerGap ()));
        layout.linkSize (new Component[]{cancelButton, printButton}, 2);

        // pack() sizes this non-resizable dialog from the layout, and the constructor positions it
        // afterwards.
        pack ();
    }

    /**
     * Enables or disables the six header image controls to match the checkbox. Disabled fields
     * keep their text, and the flag reaches viewer.settings only when onPrint runs.
     */
    void headerEnableChanged (java.awt.event.ActionEvent evt)
    {
        headerImagePathLabel.setEnabled (headerEnableCheck.isSelected ());
        headerImagePathField.setEnabled (headerEnableCheck.isSelected ());
        headerImageBrowseButton.setEnabled (headerEnableCheck.isSelected ());
        headerImageHeightLabel.setEnabled (headerEnableCheck.isSelected ());
        headerImageHeightField.setEnabled (headerEnableCheck.isSelected ());
        headerMmLabel.setEnabled (headerEnableCheck.isSelected ());
    }

    /**
     * Calls browseImage with the header path field as its target.
     */
    void onHeaderImageBrowse (java.awt.event.ActionEvent evt)
    {
        browseImage (headerImagePathField);
    }

    /**
     * Switches the header text field, the font button, the caption and all seven placeholder
     * buttons together with the text checkbox, without touching the image row.
     */
    void onHeaderTextToggled (java.awt.event.ActionEvent evt)
    {
        headerTextLabel.setEnabled (headerTextCheck.isSelected ());
        headerTextField.setEnabled (headerTextCheck.isSelected ());
        headerFontButton.setEnabled (headerTextCheck.isSelected ());
        headerDynFieldsLabel.setEnabled (headerTextCheck.isSelected ());
        headerPatientNameButton.setEnabled (headerTextCheck.isSelected ());
        headerPatientIdButton.setEnabled (headerTextCheck.isSelected ());
        headerStudyDescrButton.setEnabled (headerTextCheck.isSelected ());
        headerStudyDateButton.setEnabled (headerTextCheck.isSelected ());
        headerStudyTimeButton.setEnabled (headerTextCheck.isSelected ());
        headerModalityButton.setEnabled (headerTextCheck.isSelected ());
        headerSeriesDescrButton.setEnabled (headerTextCheck.isSelected ());
    }

    /**
     * Passes the current header attributes to the font chooser, with the header text as preview.
     * After setVisible returns, index 0 takes over the chooser's attributes and any other index
     * keeps the old set. If no set exists yet, a new one is first built with family Dialog and
     * size 12.
     */
    void onHeaderFontChoose (java.awt.event.ActionEvent evt)
    {
        if (headerAttributes == null)
        {
            headerAttributes = new SimpleAttributeSet ();
            StyleConstants.setFontFamily (headerAttributes, "Dialog");
            StyleConstants.setFontSize (headerAttributes, 12);
        }

        FontChooserDialog fontDialog = new FontChooserDialog (this, viewer);

        fontDialog.setAttributes (headerAttributes);
        fontDialog.setPreviewText (headerTextField.getText ());
        fontDialog.setVisible (true);
        // The cast is needed because the field is declared as MutableAttributeSet, the type
        // onPrint reads through StyleConstants.
        if (fontDialog.getSelectedIndex () == 0)
            headerAttributes = (MutableAttributeSet) fontDialog.getAttributes ();
    }

    /**
     * Each header placeholder handler passes one fixed token name, which insertPlaceholder wraps
     * in brackets. For example, this one inserts [PATIENTNAME] at the caret in the header text.
     */
    void insertHeaderPatientName (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "PATIENTNAME");
    }

    void insertHeaderPatientId (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "PATIENTID");
    }

    void insertHeaderStudyDescr (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "STUDYDESCR");
    }

    void insertHeaderStudyDate (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "STUDYDATE");
    }

    void insertHeaderStudyTime (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "STUDYTIME");
    }

    void insertHeaderModality (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "MODALITY");
    }

    void insertHeaderSeriesDescr (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (headerTextField, "SERIESDESCR");
    }

    /**
     * Footer twin of headerEnableChanged, driven by footerEnableCheck and switching the six footer
     * image controls.
     */
    void footerEnableChanged (java.awt.event.ActionEvent evt)
    {
        footerImagePathLabel.setEnabled (footerEnableCheck.isSelected ());
        footerImagePathField.setEnabled (footerEnableCheck.isSelected ());
        footerImageBrowseButton.setEnabled (footerEnableCheck.isSelected ());
        footerImageHeightLabel.setEnabled (footerEnableCheck.isSelected ());
        footerImageHeightField.setEnabled (footerEnableCheck.isSelected ());
        footerMmLabel.setEnabled (footerEnableCheck.isSelected ());
    }

    /**
     * Calls browseImage with the footer path field as its target.
     */
    void onFooterImageBrowse (java.awt.event.ActionEvent evt)
    {
        browseImage (footerImagePathField);
    }

    /**
     * Footer twin of onHeaderTextToggled. It switches the footer text field, the font button, the
     * caption and the seven footer placeholder buttons.
     */
    void onFooterTextToggled (java.awt.event.ActionEvent evt)
    {
        footerTextLabel.setEnabled (footerTextCheck.isSelected ());
        footerTextField.setEnabled (footerTextCheck.isSelected ());
        footerFontButton.setEnabled (footerTextCheck.isSelected ());
        footerDynFieldsLabel.setEnabled (footerTextCheck.isSelected ());
        footerPatientNameButton.setEnabled (footerTextCheck.isSelected ());
        footerPatientIdButton.setEnabled (footerTextCheck.isSelected ());
        footerStudyDescrButton.setEnabled (footerTextCheck.isSelected ());
        footerStudyDateButton.setEnabled (footerTextCheck.isSelected ());
        footerStudyTimeButton.setEnabled (footerTextCheck.isSelected ());
        footerModalityButton.setEnabled (footerTextCheck.isSelected ());
        footerSeriesDescrButton.setEnabled (footerTextCheck.isSelected ());
    }

    /**
     * Footer twin of onHeaderFontChoose. It previews the footer text and takes over the chooser's
     * attributes only when the chooser reports index 0.
     */
    void onFooterFontChoose (java.awt.event.ActionEvent evt)
    {
        if (footerAttributes == null)
        {
            footerAttributes = new SimpleAttributeSet ();
            StyleConstants.setFontFamily (footerAttributes, "Dialog");
            StyleConstants.setFontSize (footerAttributes, 12);
        }

        FontChooserDialog fontDialog = new FontChooserDialog (this, viewer);

        fontDialog.setAttributes (footerAttributes);
        fontDialog.setPreviewText (footerTextField.getText ());
        fontDialog.setVisible (true);
        if (fontDialog.getSelectedIndex () == 0)
            footerAttributes = (MutableAttributeSet) fontDialog.getAttributes ();
    }

    /**
     * The footer placeholder handlers mirror the header ones but write into footerTextField, so
     * the two texts are edited separately.
     */
    void insertFooterPatientName (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "PATIENTNAME");
    }

    void insertFooterPatientId (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "PATIENTID");
    }

    void insertFooterStudyDescr (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "STUDYDESCR");
    }

    void insertFooterStudyDate (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "STUDYDATE");
    }

    void insertFooterStudyTime (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "STUDYTIME");
    }

    void insertFooterModality (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "MODALITY");
    }

    void insertFooterSeriesDescr (java.awt.event.ActionEvent evt)
    {
        insertPlaceholder (footerTextField, "SERIESDESCR");
    }

    /**
     * Validates both image heights, then saves every dialog value to viewer.settings. It then
     * builds an ImagePrinter with the same values and shows the system print dialog. Validation
     * comes before any setting is written, so a rejected height leaves the settings untouched and
     * keeps this dialog open for correction.
     */
    void onPrint (java.awt.event.ActionEvent evt)
    {
        // Heights are checked even when their image is disabled, so a disabled row with unparsable
        // text still blocks printing.
        String vals = headerImageHeightField.getText ();
        // 10.0 is only the starting value of the variable. A parse failure sets bErr, and the
        // value is rejected below.
        double hh = 10.0;
        boolean bErr = false;

        try
        {
            // Accepts decimal text such as "12.5". parseDouble also ignores leading and trailing
            // whitespace.
            hh = Double.parseDouble (vals);
        }
        catch (Exception e)
        {
            bErr = true;
        }

        // The accepted range is 1 to 100 inclusive: "0.5" and "101" fail, while "1" and "100"
        // pass. On failure an error dialog appears, focus moves to the field and nothing is saved
        // or printed.
        if (bErr || (hh < 1) || (hh > 100))
        {
            SwingUtils.showMessageDialog (this,
                    viewer.appConfig.messages.getString ("printFrame.header.imgHeightError.msg"),
                    viewer.appConfig.messages.getString ("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            headerImageHeightField.requestFocus ();
            return;
        }

        // The footer height is checked the same way, and only after the header height has passed.
        vals = footerImageHeightField.getText ();
        double fh = 10.0;
        bErr = false;

        try
        {
            fh = Double.parseDouble (vals);
        }
        catch (Exception e)
        {
            bErr = true;
        }

        if (bErr || (fh < 1) || (fh > 100))
        {
            SwingUtils.showMessageDialog (this,
                    viewer.appConfig.messages.getString ("printFrame.footer.imgHeightError.msg"),
                    viewer.appConfig.messages.getString ("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            footerImageHeightField.requestFocus ();
            return;
        }

        // 0 = black background, 1 = white background
        int backgroundFlag = 1;

        // The selected radio sets both the printer flag and the stored header background colour.
        // If neither option were selected, the flag would stay 1 and the stored colour would not
        // change.
        if (blackBackgroundRadio.isSelected ())
        {
            backgroundFlag = 0;
            viewer.settings.headerBackground = Color.BLACK;
        }
        else
            if (whiteBackgroundRadio.isSelected ())
            {
                backgroundFlag = 1;
                viewer.settings.headerBackground = Color.WHITE;
            }

        // Settings are written before the system print dialog appears, so they are kept even if
        // the user then cancels that dialog.
        viewer.settings.headerEnabled = headerEnableCheck.isSelected ();
        // Settings hold whole millimetres because the cast truncates: a height of 12.7 is stored
        // as 12, while the printer below still receives 12.7.
        viewer.settings.headerImageHeight = (int) hh;
        viewer.settings.headerImagePath = headerImagePathField.getText ();
        viewer.settings.headerTextEnabled = headerTextCheck.isSelected ();
        viewer.settings.headerText = headerTextField.getText ();
        // Font values are copied only when an attribute set exists; otherwise the stored font
        // stays as it was.
        if (headerAttributes != null)
        {
            viewer.settings.headerFontFamily = StyleConstants.getFontFamily (headerAttributes);
            viewer.settings.headerFontSize = StyleConstants.getFontSize (headerAttributes);
            viewer.settings.headerFontBold = StyleConstants.isBold (headerAttributes);
            viewer.settings.headerFontItalic = StyleConstants.isItalic (headerAttributes);
            viewer.settings.headerTextColor = StyleConstants.getForeground (headerAttributes);
        }
        viewer.settings.footerEnabled = footerEnableCheck.isSelected ();
        viewer.settings.footerImageHeight = (int) fh;
        viewer.settings.footerImagePath = footerImagePathField.getText ();
        viewer.settings.footerTextEnabled = footerTextCheck.isSelected ();
        viewer.settings.footerText = footerTextField.getText ();
        if (footerAttributes != null)
        {
            viewer.settings.footerFontFamily = StyleConstants.getFontFamily (footerAttributes);
            viewer.settings.footerFontSize = StyleConstants.getFontSize (footerAttributes);
            viewer.settings.footerFontBold = StyleConstants.isBold (footerAttributes);
            viewer.settings.footerFontItalic = StyleConstants.isItalic (footerAttributes);
            viewer.settings.footerTextColor = StyleConstants.getForeground (footerAttributes);
        }

        // The ImagePrinter receives the same values as the settings, except that the heights are
        // not truncated and the font attribute sets are passed as held in the fields.
        PrinterJob    printerJob     = PrinterJob.getPrinterJob ();
        ImagePrinter  imagePrinter   = new ImagePrinter (viewer);

        imagePrinter.setBackgroundMode (backgroundFlag);
        imagePrinter.setTopImageEnabled (headerEnableCheck.isSelected ());
        imagePrinter.setTopImagePath (headerImagePathField.getText ());
        imagePrinter.setTopImageHeightMm (hh);
        imagePrinter.setTopTextEnabled (headerTextCheck.isSelected ());
        imagePrinter.setTopText (headerTextField.getText ());
        imagePrinter.setBottomImageEnabled (footerEnableCheck.isSelected ());
        imagePrinter.setBottomImagePath (footerImagePathField.getText ());
        imagePrinter.setBottomImageHeightMm (fh);
        imagePrinter.setBottomTextEnabled (footerTextCheck.isSelected ());
        imagePrinter.setBottomText (footerTextField.getText ());
        // These sets carry family, size, bold, italic and colour for the top and bottom text.
        imagePrinter.setTopFont (headerAttributes);
        imagePrinter.setBottomFont (footerAttributes);

        // The same request set first fills the system print dialog and is then passed to print().
        // PrinterJob.printDialog updates the set with the user's choices, such as copies or
        // orientation, so those choices reach the job.
        PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet ();

        // Requests a printable area that starts at the page origin, with sizes given in
        // millimetres.
        printAttributes.add (new MediaPrintableArea (0, 0,
                                                     1000, 1000,
                                                     MediaPrintableArea.MM));
        printAttributes.add (OrientationRequested.PORTRAIT);
        printAttributes.add (new Copies (1));
        printAttributes.add (PrintQuality.HIGH);
        printAttributes.add (new JobName ("LocalEye Print Job", null));

        // This is called on the job before the system dialog opens, so whatever it sets on the job
        // is already in place when the user sees the printer choices.
        ImagePrinter.printToFileIfNoPrinter (printerJob);
        // printDialog returns false when the user cancels. Nothing is printed then, and this
        // dialog stays open with its values.
        if (printerJob.printDialog (printAttributes))
        {
            try
            {
                // The printable is attached only after the user has confirmed the system dialog.
                printerJob.setPrintable (imagePrinter);
                printerJob.print (printAttributes);
                // The dialog closes only after print() returns normally. If printing throws, the
                // stack trace goes to standard error and this dialog stays open.
                dispose ();
            }
            catch (Exception e)
            {
                // The job did not successfully complete
                e.printStackTrace ();
            }
        }
    }

    /**
     * Closes the dialog without writing any value to viewer.settings.
     */
    void onCancel (java.awt.event.ActionEvent evt)
    {
        dispose ();
    }


    private javax.swing.JLabel backgroundLabel;
    /**
     * The two background options share colorGroup, so selecting one clears the other. onPrint
     * reads them to pick the printer flag and the stored colour.
     */
    private javax.swing.JRadioButton blackBackgroundRadio;
    private javax.swing.ButtonGroup colorGroup;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox footerEnableCheck;
    private javax.swing.JCheckBox footerTextCheck;
    private javax.swing.JCheckBox headerEnableCheck;
    private javax.swing.JCheckBox headerTextCheck;
    private javax.swing.JButton footerModalityButton;
    private javax.swing.JButton footerPatientIdButton;
    private javax.swing.JButton footerPatientNameButton;
    private javax.swing.JButton footerSeriesDescrButton;
    private javax.swing.JButton footerStudyDateButton;
    private javax.swing.JButton footerStudyDescrButton;
    private javax.swing.JButton footerStudyTimeButton;
    private javax.swing.JLabel footerDynFieldsLabel;
    private javax.swing.JButton footerFontButton;
    private javax.swing.JButton footerImageBrowseButton;
    /**
     * Footer image height in millimetres as free text. onPrint parses it and checks that it lies
     * between 1 and 100.
     */
    private javax.swing.JTextField footerImageHeightField;
    private javax.swing.JLabel footerImageHeightLabel;
    private javax.swing.JLabel footerMmLabel;
    /**
     * Shows the chosen footer image path. Only browseImage changes it, since the field is not
     * editable.
     */
    private javax.swing.JTextField footerImagePathField;
    private javax.swing.JLabel footerImagePathLabel;
    private javax.swing.JPanel footerPanel;
    /**
     * Footer text, which may contain bracketed placeholder tokens. It is saved to
     * settings.footerText and passed to ImagePrinter.setBottomText.
     */
    private javax.swing.JTextField footerTextField;
    private javax.swing.JLabel footerTextLabel;
    private javax.swing.JLabel generalExplLabel;
    private javax.swing.JButton headerModalityButton;
    private javax.swing.JButton headerPatientIdButton;
    private javax.swing.JButton headerPatientNameButton;
    private javax.swing.JButton headerSeriesDescrButton;
    private javax.swing.JButton headerStudyDateButton;
    private javax.swing.JButton headerStudyDescrButton;
    private javax.swing.JButton headerStudyTimeButton;
    private javax.swing.JLabel headerDynFieldsLabel;
    private javax.swing.JButton headerFontButton;
    private javax.swing.JButton headerImageBrowseButton;
    /**
     * Header image height in millimetres as free text, checked in onPrint before the footer
     * height.
     */
    private javax.swing.JTextField headerImageHeightField;
    private javax.swing.JLabel headerImageHeightLabel;
    private javax.swing.JLabel headerMmLabel;
    /**
     * Shows the chosen header image path. Only browseImage changes it, since the field is not
     * editable.
     */
    private javax.swing.JTextField headerImagePathField;
    private javax.swing.JLabel headerImagePathLabel;
    private javax.swing.JPanel headerPanel;
    /**
     * Header text, which may contain bracketed placeholder tokens inserted at the caret. It is
     * saved to settings.headerText and passed to ImagePrinter.setTopText.
     */
    private javax.swing.JTextField headerTextField;
    private javax.swing.JLabel headerTextLabel;
    /**
     * Root pane default button, set in both constructors after initComponents has created it.
     */
    private javax.swing.JButton printButton;
    private javax.swing.JRadioButton whiteBackgroundRadio;
}
