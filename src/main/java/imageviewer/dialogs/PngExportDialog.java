/*
 * Collects PNG export options and launches an ImageExporter on a background thread; the options
 * are which images to export, a 0..10 compression level, a DPI resolution and an optional crop.
 * initComponents builds the controls and preselects them from viewer.settings, and actionPerformed
 * and stateChanged route every button, radio and slider event by source to small handlers.
 * doExport validates the DPI, writes the choices back to viewer.settings, checks for a current
 * frame with a series, configures the exporter and, for exportTarget 1, asks for a file before
 * starting the thread. The dialog is the exporter's StringCallback listener, and acceptValue and
 * rejectValue hop back onto the Swing event thread.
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

import org.jdesktop.layout.GroupLayout;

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

public class PngExportDialog extends JDialog implements StringCallback, ActionListener, ChangeListener {

    /**
     * Supplies settings, localized messages, the dialog style and the image panel; it must be set
     * before initComponents runs, since nearly every step there reads it.
     */
    ImageViewer viewer = null;
    /**
     * 1 selects the branch with a save chooser and setOutputFlags(true, false); any other value
     * skips the chooser and uses setOutputFlags(false, true). Both constructors overwrite this
     * initial value.
     */
    private int exportTarget = 1;
    /**
     * Holds the most recent exporter built by doExport; it is set back to null when checkEditable
     * refuses, but left in place when the file chooser is cancelled.
     */
    ImageExporter exportTask = null;

    /**
     * viewer and exportTarget are assigned before initComponents because it reads both, and the
     * default button is set afterwards because exportButton does not exist until initComponents
     * creates it.
     */
    public PngExportDialog(ImageViewer _v, Frame _f, boolean _m, int _exportTarget) {
        super(_f, _m);
        viewer = _v;
        exportTarget = _exportTarget;
        initComponents();
        getRootPane().setDefaultButton(exportButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * Same steps as the other constructor, but the owner is the applet's window ancestor, which
     * must be a Frame or the cast throws ClassCastException.
     */
    public PngExportDialog(ImageViewer _v, boolean _m, int _exportTarget) {
        super((Frame) SwingUtilities.getWindowAncestor(_v.applet), _m);
        viewer = _v;
        exportTarget = _exportTarget;
        initComponents();
        getRootPane().setDefaultButton(exportButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * StringCallback hook. doExport registers this dialog as the exporter's listener and runs the
     * exporter on its own thread, so the follow-up is queued on the Swing event thread with
     * invokeLater instead of running in the caller. newValue is not used.
     */
    public void acceptValue(String newValue) {
        SwingUtilities.invokeLater(new ExportWindowDisableRunnable(PngExportDialog.this));
    }

    /**
     * Counterpart of acceptValue that queues a different runnable on the event thread; oldValue is
     * not used.
     */
    public void rejectValue(String oldValue) {
        SwingUtilities.invokeLater(new ExportWindowFinishRunnable(PngExportDialog.this));
    }

    /**
     * Every component is created first, then configured, then laid out, and pack runs last so the
     * dialog takes the layout's preferred size; setResizable(false) keeps that size.
     */
    private void initComponents() {
        buttonGroup = new ButtonGroup();
        optionsPanel = new JPanel();
        expImagesLabel = new JLabel();
        curImageRadio = new JRadioButton();
        curSeriesRadio = new JRadioButton();
        compressionLabel = new JLabel();
        compressionSlider = new JSlider();
        compressionValueLabel = new JLabel();
        resolutionLabel = new JLabel();
        resolutionField = new JTextField();
        dpiLabel = new JLabel();
        exportButton = new JButton();
        cancelButton = new JButton();
        keyImagesRadio = new JRadioButton();
        allImagesRadio = new JRadioButton();
        curImageSsRadio = new JRadioButton();
        allImageSsRadio = new JRadioButton();
        curSeriesSsRadio = new JRadioButton();
        curScreenSsRadio = new JRadioButton();
        warningPane = new JTextPane();
        warningIconLabel = new JLabel();
        cropCheckBox = new JCheckBox();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("export.PNGToLocalTitle"));
        setResizable(false);
        // This branch picks the border caption and the final title, replacing the title set just
        // above.
        if (exportTarget == 1) {
            optionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.PNGToLocalTitle")));
            setTitle(viewer.appConfig.messages.getString("export.PNGToLocalTitle"));
        } else {
            optionsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.PNGToServerTitle")));
            setTitle(viewer.appConfig.messages.getString("export.PNGToServerTitle"));
        }
        expImagesLabel.setFont(expImagesLabel.getFont().deriveFont(expImagesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        expImagesLabel.setText(viewer.appConfig.messages.getString("export.expImagesLabel"));
        // All eight scope radios join one ButtonGroup, so at most one is selected and doExport can
        // test them in any order.
        buttonGroup.add(curImageRadio);
        curImageRadio.setText(viewer.appConfig.messages.getString("export.curImageCaption"));
        curImageRadio.setMargin(new Insets(0, 2, 0, 2));
        // The dialog itself listens to every radio and both buttons; actionPerformed tells the
        // sources apart.
        curImageRadio.addActionListener(this);
        buttonGroup.add(curSeriesRadio);
        curSeriesRadio.setText(viewer.appConfig.messages.getString("export.curSeriesCaption"));
        curSeriesRadio.setMargin(new Insets(0, 2, 0, 2));
        curSeriesRadio.addActionListener(this);
        compressionLabel.setFont(compressionLabel.getFont().deriveFont(compressionLabel.getFont().getStyle() | java.awt.Font.BOLD));
        compressionLabel.setText(viewer.appConfig.messages.getString("export.compressionLabel"));
        // The range becomes 0..10, since JSlider's default minimum is 0; setValue then clamps a
        // stored value outside that range, so 15 becomes 10.
        compressionSlider.setMajorTickSpacing(5);
        compressionSlider.setMaximum(10);
        compressionSlider.setMinorTickSpacing(1);
        compressionSlider.setValue(viewer.settings.pngCompression);
        compressionSlider.addChangeListener(this);
        // Shows the stored number at open; from then on, stateChanged keeps this label in step
        // with the slider.
        compressionValueLabel.setText("" + viewer.settings.pngCompression);
        resolutionLabel.setFont(resolutionLabel.getFont().deriveFont(resolutionLabel.getFont().getStyle() | java.awt.Font.BOLD));
        resolutionLabel.setText(viewer.appConfig.messages.getString("export.resolutionLabel"));
        // The DPI field is free text; it is parsed and range-checked only when Export is pressed.
        resolutionField.setText("" + viewer.settings.pngExportDpi);
        dpiLabel.setText("DPI");
        exportButton.setText(viewer.appConfig.messages.getString("export.exportCaption"));
        exportButton.addActionListener(this);
        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(this);
        buttonGroup.add(keyImagesRadio);
        keyImagesRadio.setText(viewer.appConfig.messages.getString("export.keyImagesCaption"));
        keyImagesRadio.setMargin(new Insets(0, 2, 0, 2));
        keyImagesRadio.addActionListener(this);
        buttonGroup.add(allImagesRadio);
        allImagesRadio.setText(viewer.appConfig.messages.getString("export.allImagesCaption"));
        allImagesRadio.setMargin(new Insets(0, 2, 0, 2));
        allImagesRadio.addActionListener(this);
        buttonGroup.add(curImageSsRadio);
        curImageSsRadio.setText(viewer.appConfig.messages.getString("export.curImgSSCaption"));
        curImageSsRadio.setMargin(new Insets(0, 2, 0, 2));
        curImageSsRadio.addActionListener(this);
        buttonGroup.add(allImageSsRadio);
        allImageSsRadio.setText(viewer.appConfig.messages.getString("export.allImgsSSCaption"));
        allImageSsRadio.setMargin(new Insets(0, 2, 0, 2));
        allImageSsRadio.addActionListener(this);
        buttonGroup.add(curSeriesSsRadio);
        curSeriesSsRadio.setText(viewer.appConfig.messages.getString("export.curSeSSCaption"));
        curSeriesSsRadio.setMargin(new Insets(0, 2, 0, 2));
        curSeriesSsRadio.addActionListener(this);
        buttonGroup.add(curScreenSsRadio);
        curScreenSsRadio.setText(viewer.appConfig.messages.getString("export.curScreenSSCaption"));
        curScreenSsRadio.setMargin(new Insets(0, 2, 0, 2));
        // Maps the saved scope string back to a radio, ignoring case. 'SelImage', which doExport
        // writes for the current image, falls to the final else along with any unrecognized value.
        // pngExportScope must be non-null, because equalsIgnoreCase is called on it.
        if (viewer.settings.pngExportScope.equalsIgnoreCase("SelSeries")) {
            curSeriesRadio.setSelected(true);
        } else if (viewer.settings.pngExportScope.equalsIgnoreCase("KeyImages")) {
            keyImagesRadio.setSelected(true);
        } else if (viewer.settings.pngExportScope.equalsIgnoreCase("AllImages")) {
            allImagesRadio.setSelected(true);
        } else if (viewer.settings.pngExportScope.equalsIgnoreCase("CurImgSS")) {
            curImageSsRadio.setSelected(true);
        } else if (viewer.settings.pngExportScope.equalsIgnoreCase("AllImgsSS")) {
            allImageSsRadio.setSelected(true);
        } else if (viewer.settings.pngExportScope.equalsIgnoreCase("CurSeSS")) {
            curSeriesSsRadio.setSelected(true);
        } else if (viewer.settings.pngExportScope.equalsIgnoreCase("CurScreenSS")) {
            curScreenSsRadio.setSelected(true);
        } else {
            curImageRadio.setSelected(true);
        }
        curScreenSsRadio.addActionListener(this);
        warningPane.setBackground(UIManager.getDefaults().getColor("Label.background"));
        warningPane.setBorder(null);
        warningPane.setText(viewer.appConfig.messages.getString("export.eightBitWarningLabel"));
        // The icon is loaded from the classpath; if the image is missing, getResource returns null
        // and the ImageIcon constructor throws.
        warningIconLabel.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/Warning.png")));
        cropCheckBox.setText(viewer.appConfig.messages.getString("export.cropToVisibleCaption"));
        // In the horizontal layout the radios and crop box are indented 10 px under the section
        // label, and the warning, compression, resolution and button rows form a second column
        // group. The warning pane prefers 344 px and may grow, while the slider is fixed at 133 px
        // and the DPI field at 51 px.
        GroupLayout panelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(panelLayout);
        {
            panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(1)
                    .add(panelLayout.createSequentialGroup().addContainerGap()
                    .add(panelLayout.createParallelGroup(1)
                    .add(panelLayout.createSequentialGroup()
                    .add(panelLayout.createParallelGroup(1).add(panelLayout.createSequentialGroup().add(10, 10, 10).add(curImageRadio)).add(expImagesLabel)
                    .add(panelLayout.createSequentialGroup().add(10, 10, 10).add(panelLayout.createParallelGroup(1).add(keyImagesRadio).add(curSeriesRadio).add(allImagesRadio).add(curImageSsRadio).add(allImageSsRadio).add(curSeriesSsRadio).add(curScreenSsRadio).add(cropCheckBox)))).add(10, 10, 10))
                    .add(panelLayout.createSequentialGroup()
                    .add(panelLayout.createParallelGroup(1).add(panelLayout.createSequentialGroup().add(warningIconLabel).addPreferredGap(1).add(warningPane, -1, 344, Short.MAX_VALUE))
                    .add(panelLayout.createSequentialGroup().add(compressionLabel).addPreferredGap(0).add(compressionValueLabel).add(18, 18, 18).add(compressionSlider, javax.swing.GroupLayout.PREFERRED_SIZE, 133, javax.swing.GroupLayout.PREFERRED_SIZE)).add(panelLayout.createSequentialGroup().add(resolutionLabel).addPreferredGap(0).add(resolutionField, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(0).add(dpiLabel))
                    .add(2, panelLayout.createSequentialGroup().add(exportButton).addPreferredGap(0).add(cancelButton))).addContainerGap()))));
            {
                // Links the two buttons so they share one size along the axis given by the second
                // argument; the later linkSize call does the same with the other argument.
                panelLayout.linkSize(new Component[]{cancelButton, exportButton}, 1);
            }
        }
        // The vertical order is the label, the eight radios and the crop box, then the
        // compression, resolution, warning (70 px tall) and button rows, separated by fixed 18 px
        // gaps.
        panelLayout.setVerticalGroup(panelLayout.createParallelGroup(1)
                .add(panelLayout.createSequentialGroup().add(expImagesLabel).addPreferredGap(0).add(curImageRadio).addPreferredGap(0).add(curSeriesRadio).addPreferredGap(0).add(keyImagesRadio).addPreferredGap(0).add(allImagesRadio).addPreferredGap(0).add(curImageSsRadio).addPreferredGap(0).add(allImageSsRadio).addPreferredGap(0).add(curSeriesSsRadio).addPreferredGap(0).add(curScreenSsRadio).addPreferredGap(1)
                .add(cropCheckBox).add(18, 18, 18).add(panelLayout.createParallelGroup(1).add(compressionLabel).add(compressionValueLabel).add(compressionSlider, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)).add(18, 18, 18)
                .add(panelLayout.createParallelGroup(3).add(resolutionLabel).add(dpiLabel).add(resolutionField, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)).add(18, 18, 18).add(panelLayout.createParallelGroup(1).add(warningPane, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE).add(warningIconLabel)).add(18, 18, 18)
                .add(panelLayout.createParallelGroup(3).add(cancelButton).add(exportButton)).addContainerGap(-1, Short.MAX_VALUE)));
        {
            panelLayout.linkSize(new Component[]{cancelButton, exportButton}, 2);
        }
        // Crop is preselected from settings whichever scope radio was chosen above.
        cropCheckBox.setSelected(viewer.settings.pngExportCropToVisible);
        // The options panel fills the content pane horizontally and keeps its preferred height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        {
            layout.setHorizontalGroup(layout.createParallelGroup(1).add(optionsPanel, -1, -1, Short.MAX_VALUE));
            layout.setVerticalGroup(layout.createParallelGroup(1).add(optionsPanel, -2, -1, -2));
        }
        pack();
    }

    /**
     * Routes each event by comparing its source with each component, and a source not listed is
     * ignored. Every radio handler only refreshes the crop checkbox, so picking a scope changes
     * nothing else until Export.
     */
    public void actionPerformed(ActionEvent _evt) {
        if (_evt.getSource() == exportButton) doExport(_evt);
        else if (_evt.getSource() == cancelButton) closeDialog(_evt);
        else if (_evt.getSource() == curImageRadio) onCurImageSelected(_evt);
        else if (_evt.getSource() == curSeriesRadio) onCurSeriesSelected(_evt);
        else if (_evt.getSource() == keyImagesRadio) onKeyImagesSelected(_evt);
        else if (_evt.getSource() == allImagesRadio) onAllImagesSelected(_evt);
        else if (_evt.getSource() == curImageSsRadio) onCurImageSsSelected(_evt);
        else if (_evt.getSource() == allImageSsRadio) onAllImageSsSelected(_evt);
        else if (_evt.getSource() == curSeriesSsRadio) onCurSeriesSsSelected(_evt);
        else if (_evt.getSource() == curScreenSsRadio) onCurScreenSsSelected(_evt);
    }

    /**
     * Only the compression slider registers this listener, so the check is a guard; the label
     * refreshes on every change, including while the slider is dragged.
     */
    public void stateChanged(ChangeEvent _evt) {
        if (_evt.getSource() == compressionSlider) updateCompressionLabel(_evt);
    }

    /**
     * The steps run in a fixed order: validate the DPI, save every choice to viewer.settings,
     * require a current frame with a series, configure the exporter, choose a file when
     * exportTarget is 1, then start the thread for the selected scope. Settings are saved before
     * the frame check and before the file chooser, so they are kept even when a later step returns
     * early.
     */
    private void doExport(ActionEvent evt) {
        int resolution = 300;
        // A parse failure, or a value outside 1..2400, becomes -1 and stops the export with an
        // error message. For example, ' 600 ' trims to 600 and passes, while '0', '2401' and
        // '300dpi' are rejected.
        try {
            resolution = Integer.parseInt(resolutionField.getText().trim());
        } catch (Exception _ex) {
            resolution = -1;
        }
        if (resolution < 1 || resolution > 2400) resolution = -1;
        if (resolution == -1) {
            SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("export.invalidExpResolutionError.msg"), viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
            return;
        }
        // slider 0..10 maps to a rate of 1.0..0.0
        float compressionRate = ((float) (10 - compressionSlider.getValue())) / 10f;
        // Stores the scope as the string initComponents reads back next time.
        if (curSeriesRadio.isSelected()) viewer.settings.pngExportScope = "SelSeries";
        else if (curImageRadio.isSelected()) viewer.settings.pngExportScope = "SelImage";
        else if (keyImagesRadio.isSelected()) viewer.settings.pngExportScope = "KeyImages";
        else if (allImagesRadio.isSelected()) viewer.settings.pngExportScope = "AllImages";
        else if (curImageSsRadio.isSelected()) viewer.settings.pngExportScope = "CurImgSS";
        else if (allImageSsRadio.isSelected()) viewer.settings.pngExportScope = "AllImgsSS";
        else if (curSeriesSsRadio.isSelected()) viewer.settings.pngExportScope = "CurSeSS";
        else if (curScreenSsRadio.isSelected()) viewer.settings.pngExportScope = "CurScreenSS";
        viewer.settings.pngExportCropToVisible = cropCheckBox.isSelected();
        viewer.settings.pngExportDpi = resolution;
        // The raw slider position is saved rather than the derived rate, so the slider reopens at
        // the same place.
        viewer.settings.pngCompression = compressionSlider.getValue();
        // curImageIndex stays -1 and mySeries stays null when there is no current frame, when the
        // frame has no series, or when getInstances returns null. Any of these shows a warning and
        // stops before an exporter is made.
        int curImageIndex = -1;
        DicomFrame frame = viewer.imagePanel.getCurrentFrame();
        ImageSeries activeSeries = null;
        Vector mySeries = null;
        if (frame != null) {
            curImageIndex = frame.getIndex();
            activeSeries = frame.getSeries();
            if (activeSeries != null) mySeries = activeSeries.getInstances();
        }
        if (mySeries == null) {
            SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("warn.dlg.noImageToExportWarn.msg"), viewer.appConfig.messages.getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE, viewer.appConfig.dialogStyle);
            return;
        }
        // The exporter receives the active series index and the current frame index. This dialog
        // is passed in and is also set as the exporter's listener.
        exportTask = new ImageExporter(viewer, this, activeSeries.getSeriesIndex(), curImageIndex);
        exportTask.setListener(this);
        exportTask.setFormat("PNG");
        exportTask.setLossless2(true);
        // The validated DPI value is what goes to setJpegQuality.
        exportTask.setJpegQuality(resolution);
        // Worked example: slider 3 gives (10 - 3) / 10 = 0.7, and slider 10 gives 0.0.
        exportTask.setCompressionRate(compressionRate);
        exportTask.setUseSelection(cropCheckBox.isSelected());
        if (exportTarget == 1) {
            // The save chooser is limited to .png and preloaded with the last used pathname; any
            // result other than APPROVE_OPTION returns without starting the export.
            ImageFileChooser chooser = new ImageFileChooser(viewer);
            FileExtensionFilter filter = new FileExtensionFilter();
            filter.addExtension("png");
            filter.setDescription("PNG Image Files");
            chooser.setFileFilter(filter);
            chooser.setSelectedFile(new File(viewer.settings.pngExportPathname));
            int returnVal = chooser.showSaveDialog(getContentPane());
            if (returnVal != JFileChooser.APPROVE_OPTION) return;
            String pathname = chooser.getSelectedFile().getAbsolutePath();
            // The extension test ignores case, so 'scan.PNG' is kept and 'scan' becomes
            // 'scan.png'.
            if (!pathname.toLowerCase().endsWith(".png")) pathname += ".png";
            if (pathname.trim().length() == 0) {
                SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("export.invalidExpPathnameError.msg"), viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                return;
            }
            // The pathname is remembered only after the chooser is approved, before the export
            // itself runs.
            viewer.settings.pngExportPathname = pathname;
            exportTask.setOutputFlags(true, false);
            exportTask.setBasePath(pathname);
        } else {
            exportTask.setOutputFlags(false, true);
        }
        // The thread is built for every scope but started only inside a matching branch, so an
        // early return leaves it unstarted.
        Thread T = new Thread(exportTask);
        T.setPriority(Thread.NORM_PRIORITY);
        // Exports of the current image or current series first require
        // imagePanel.checkEditable(false); a refusal clears exportTask and returns. Scopes 0..7
        // follow the radios' order: current image, current series, key images, all images, then
        // the four Ss radios.
        if (curImageRadio.isSelected()) {
            if (!viewer.imagePanel.checkEditable(false)) {
                exportTask = null;
                return;
            }
            exportTask.setExportScope(0);
            T.start();
        } else if (curSeriesRadio.isSelected()) {
            if (!viewer.imagePanel.checkEditable(false)) {
                exportTask = null;
                return;
            }
            exportTask.setExportScope(1);
            T.start();
        } else if (keyImagesRadio.isSelected()) {
            exportTask.setExportScope(2);
            T.start();
        } else if (allImagesRadio.isSelected()) {
            exportTask.setExportScope(3);
            T.start();
        } else if (curImageSsRadio.isSelected()) {
            exportTask.setExportScope(4);
            T.start();
        } else if (allImageSsRadio.isSelected()) {
            exportTask.setExportScope(5);
            T.start();
        } else if (curSeriesSsRadio.isSelected()) {
            exportTask.setExportScope(6);
            T.start();
        } else if (curScreenSsRadio.isSelected()) {
            exportTask.setExportScope(7);
            T.start();
        }
    }

    /**
     * Disposes the dialog, as DISPOSE_ON_CLOSE does when the window's close button is used.
     */
    private void closeDialog(ActionEvent evt) {
        dispose();
    }

    /**
     * Shows the raw 0..10 slider position, not the derived rate.
     */
    private void updateCompressionLabel(ChangeEvent evt) {
        compressionValueLabel.setText("" + compressionSlider.getValue());
    }

    /**
     * Cropping is offered only for the current image and current series scopes. For any other
     * scope the box is disabled and also unchecked, so doExport reads false from isSelected and
     * passes false to setUseSelection.
     */
    private void onCurImageSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    /**
     * Identical to the other scope handlers; each one re-evaluates both radios rather than
     * assuming which radio fired.
     */
    private void onCurSeriesSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    private void onKeyImagesSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    private void onAllImagesSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    /**
     * For this and the other Ss scopes the condition is false, so crop is cleared and disabled.
     */
    private void onCurImageSsSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    private void onAllImageSsSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    private void onCurSeriesSsSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    private void onCurScreenSsSelected(ActionEvent evt) {
        cropCheckBox.setEnabled(curImageRadio.isSelected() || curSeriesRadio.isSelected());
        if (!cropCheckBox.isEnabled()) cropCheckBox.setSelected(false);
    }

    private JRadioButton allImagesRadio;
    private JRadioButton allImageSsRadio;
    /**
     * Package-visible, unlike most of the components.
     */
    JButton cancelButton;
    private JLabel compressionLabel;
    /**
     * Ranges over 0..10; its value is saved as settings.pngCompression and converted to a rate in
     * doExport.
     */
    private JSlider compressionSlider;
    private JLabel compressionValueLabel;
    /**
     * Cleared and disabled by the scope handlers for every scope except current image and current
     * series.
     */
    private JCheckBox cropCheckBox;
    private JRadioButton curImageRadio;
    private JRadioButton curImageSsRadio;
    private JRadioButton curScreenSsRadio;
    private JRadioButton curSeriesSsRadio;
    private JRadioButton curSeriesRadio;
    private JLabel dpiLabel;
    private JTextPane warningPane;
    private JLabel expImagesLabel;
    /**
     * Holds all eight scope radios so that at most one is selected.
     */
    private ButtonGroup buttonGroup;
    /**
     * Package-visible, and it is the root pane's default button, so Enter triggers an export.
     */
    JButton exportButton;
    private JPanel optionsPanel;
    private JRadioButton keyImagesRadio;
    private JLabel resolutionLabel;
    private JTextField resolutionField;
    private JLabel warningIconLabel;
}
