/*
 * Collects the options of an AVI export (current or all series, crop to visible, quality, frame
 * rate), writes them into viewer.settings and runs an ImageExporter on a new thread. Each
 * constructor builds the components in buildLayout, then seeds the frame rate controls from the
 * current frame's DICOM frame time in updateFrameRate, which needs those controls already created.
 * The dialog is its own listener: actionPerformed and stateChanged route events by source to
 * private handlers. In mode 1 export asks for a target file through a save chooser; in mode 0 it
 * sets server output. The dialog is also the exporter's listener, and its two callbacks pass their
 * work to the Swing event thread.
 */
package imageviewer.dialogs;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import imageviewer.ImageViewer;
import imageviewer.input.StringCallback;
import imageviewer.loader.ImageExporter;
import imageviewer.ui.ImageFileChooser;
import imageviewer.util.FileExtensionFilter;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for exporting series as an AVI movie to a local file or to the server
 *
 */
public class AviExportDialog extends JDialog implements StringCallback, ActionListener, ChangeListener {

    /**
     * Source of the current frame, the messages, the dialog style and the saved export settings
     * that this dialog reads and writes.
     */
    ImageViewer viewer = null;
    /**
     * Read by buildLayout to pick the title and border, and by export to choose between the save
     * chooser and server output.
     */
    private int mode = 1; //1 = local file (default), 0 = server
    /**
     * Replaced by a new exporter on every export click; set back to null when the edit check
     * refuses an export of the current series.
     */
    ImageExporter exporter = null;

    //--------------------------------------------------------------------------
    /**
     * Constructor
     *
     * @param viewer
     */
    public AviExportDialog(ImageViewer viewer, java.awt.Frame parent, boolean modal, int mode) {
        super(parent, modal);
        this.viewer = viewer;
        this.mode = mode;
        // buildLayout must run first: it creates exportButton and the fps controls that the next
        // two lines use, and it packs the dialog before it is positioned.
        buildLayout();
        this.getRootPane().setDefaultButton(exportButton);
        updateFrameRate();
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    //--------------------------------------------------------------------------
    /**
     * Constructor
     *
     * @param viewer
     * @param modal
     */
    public AviExportDialog(ImageViewer viewer, boolean modal, int mode) {
        // The owner is the applet's window ancestor cast to Frame; with no ancestor the cast gives
        // null and the dialog has no owner, while an ancestor that is not a Frame makes the cast
        // throw ClassCastException.
        super((java.awt.Frame) SwingUtilities.getWindowAncestor(viewer.applet), modal);
        this.viewer = viewer;
        this.mode = mode;
        // Same order as the other constructor: components first, then the default button, the
        // frame rate and the position.
        buildLayout();
        this.getRootPane().setDefaultButton(exportButton);
        updateFrameRate();
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    @Override
    public void acceptValue(String response) {
        // Posted with invokeLater so the Swing work runs on the event dispatch thread, whichever
        // thread calls this method.
        SwingUtilities.invokeLater(new ExportProgressDisableRunnable(this));
    }

    @Override
    public void rejectValue(String response) {
        // Also deferred to the event dispatch thread; neither callback uses the response string.
        SwingUtilities.invokeLater(new ExportProgressFinishRunnable(this));
    }

    //--------------------------------------------------------------------------
    /**
     * Update the frame rate controls from the current series of the viewer
     *
     */
    private void updateFrameRate() {
        //set the fps to use for this export type
        double frameTime = 1000;

        // With no current frame, or a frame without a DICOM object, frameTime keeps its 1000 ms
        // default, which gives 1 fps.
        DicomObject dcm = null;
        DicomFrame frame = viewer.imagePanel.getCurrentFrame();
        if (frame != null) {
            dcm = frame.getDicomObject();
        }
        if (dcm != null) {
            frameTime = dcm.getFrameTime();
            // A frame time of 0 is treated as unknown and replaced by a default chosen from the
            // frame count.
            if (frameTime == 0) {
                if (dcm.getFrameCount() > 1) {
                    frameTime = 100; //10 fps, if unknown and multiframe
                } else {
                    frameTime = 1000; //1 fps, if unknown and single frame
                }
            }
        }
        // frameTime is in milliseconds, so fps = 1000 / frameTime: 40 ms gives 25 fps, 10 ms gives
        // 100 and is clamped to 50, and 2000 ms gives 0.5 and is raised to 1, matching the
        // slider's 1 to 50 range. A negative frame time also ends at 1.
        double fps = 1000.0 / frameTime;
        if (fps > 50) {
            fpsValueLabel.setText("50");
            fpsSlider.setValue(50);
        } else if (fps < 1.0) {
            fpsValueLabel.setText("1");
            fpsSlider.setValue(1);
        } else {
            // Adding 0.5 before the int cast rounds the positive fps to the nearest whole number:
            // 33.3 ms gives 30.03 and shows 30, 80 ms gives 12.5 and shows 13.
            fpsValueLabel.setText("" + (int) (fps + .5));
            fpsSlider.setValue((int) (fps + .5));
        }
    }

    //--------------------------------------------------------------------------
    private void buildLayout(){
        // Every component is created before any is configured, because the listeners and both
        // GroupLayouts below refer to all of them.
        seriesGroup = new ButtonGroup();
        optionsPanel = new JPanel();
        seriesLabel = new JLabel();
        exportButton = new JButton();
        cancelButton = new JButton();
        currentSeriesButton = new JRadioButton();
        allSeriesButton = new JRadioButton();
        qualityLabel = new JLabel();
        qualityValueLabel = new JLabel();
        qualitySlider = new JSlider();
        fpsLabel = new JLabel();
        fpsValueLabel = new JLabel();
        fpsSlider = new JSlider();
        warningPane = new javax.swing.JTextPane();
        warningIconLabel = new javax.swing.JLabel();
        cropCheckBox = new javax.swing.JCheckBox();

        // Closing through the window frame disposes the dialog just as Cancel does, without
        // touching the settings.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle(viewer.appConfig.messages.getString("export.AVIToLocalTitle"));
        setResizable(false);

        // --- OptionsPanel -------------------------------------------------------------
        if (mode == 1) {
            // Mode 1 gets the local-file title and border; every other mode value takes the server
            // wording.
            this.setTitle(viewer.appConfig.messages.getString("export.AVIToLocalTitle"));
            optionsPanel.setBorder(BorderFactory.createTitledBorder(
                    viewer.appConfig.messages.getString("export.AVIToLocalTitle")));
        } else
        {
            this.setTitle(viewer.appConfig.messages.getString("export.AVIToServerTitle"));
            optionsPanel.setBorder(BorderFactory.createTitledBorder(
                    viewer.appConfig.messages.getString("export.AVIToServerTitle")));
        }

        seriesLabel.setFont(seriesLabel.getFont().deriveFont(seriesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        seriesLabel.setText(viewer.appConfig.messages.getString("export.expSeriesLabel"));

        exportButton.setText(viewer.appConfig.messages.getString("export.exportCaption"));
        // All buttons report to this dialog; actionPerformed tells them apart by source.
        exportButton.addActionListener(this);

        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(this);

        // The group keeps at most one series choice selected; selecting one deselects the other.
        seriesGroup.add(currentSeriesButton);
        currentSeriesButton.setText(viewer.appConfig.messages.getString("export.curSeriesCaption"));
        currentSeriesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        currentSeriesButton.addActionListener(this);

        seriesGroup.add(allSeriesButton);
        allSeriesButton.setText(viewer.appConfig.messages.getString("export.allSeriesCaption"));
        allSeriesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        allSeriesButton.addActionListener(this);

        qualityLabel.setFont(qualityLabel.getFont().deriveFont(qualityLabel.getFont().getStyle() | java.awt.Font.BOLD));
        qualityLabel.setText(viewer.appConfig.messages.getString("export.qualityLabel"));

        // The label is filled from the setting directly, because the slider value below is set
        // before the change listener is attached and so fires no label update.
        qualityValueLabel.setText(viewer.settings.aviQuality+"%");

        qualitySlider.setMajorTickSpacing(10);
        // Only the minimum is set; the maximum stays at JSlider's default of 100, so quality runs
        // from 1 to 100 percent.
        qualitySlider.setMinimum(1);
        qualitySlider.setMinorTickSpacing(2);
        qualitySlider.setValue(viewer.settings.aviQuality);
        qualitySlider.addChangeListener(this);

        fpsLabel.setFont(fpsLabel.getFont().deriveFont(fpsLabel.getFont().getStyle() | java.awt.Font.BOLD));
        fpsLabel.setText(viewer.appConfig.messages.getString("export.fpsLabel"));

        fpsValueLabel.setText("1");

        fpsSlider.setMajorTickSpacing(5);
        // The 1 to 50 range matches the clamp in updateFrameRate.
        fpsSlider.setMaximum(50);
        fpsSlider.setMinimum(1);
        fpsSlider.setMinorTickSpacing(1);
        // Placeholder only: updateFrameRate runs after buildLayout and overwrites both this value
        // and the label's "1".
        fpsSlider.setValue(25);
        fpsSlider.addChangeListener(this);

        // Giving the text pane the label background lets the warning read like a label.
        warningPane.setBackground(javax.swing.UIManager.getDefaults().getColor("Label.background"));
        warningPane.setBorder(null);
        warningPane.setText(viewer.appConfig.messages.getString("export.lossyVideoWarningLabel"));

        warningIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imageviewer/images/Warning.png")));

        cropCheckBox.setText(viewer.appConfig.messages.getString("export.cropToVisibleCaption"));

        // The sliders are held at 133 wide and the warning pane at 344 by 70; the other components
        // take their preferred sizes.
        org.jdesktop.layout.GroupLayout optionsPanelLayout = new org.jdesktop.layout.GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // horizontal arrangement of the options panel
        optionsPanelLayout.setHorizontalGroup(optionsPanelLayout.createParallelGroup(1)
                .add(optionsPanelLayout.createSequentialGroup().addContainerGap()
                .add(optionsPanelLayout.createParallelGroup(1).add(seriesLabel).add(optionsPanelLayout.createSequentialGroup().add(10, 10, 10).add(optionsPanelLayout.createParallelGroup(1).add(allSeriesButton).add(currentSeriesButton).add(cropCheckBox)))
                .add(optionsPanelLayout.createSequentialGroup().add(qualityLabel).addPreferredGap(0).add(optionsPanelLayout.createParallelGroup(1).add(fpsValueLabel).add(qualityValueLabel)).add(optionsPanelLayout.createParallelGroup(1).add(qualitySlider, -2, 133, -2).add(fpsSlider, -2, 133, -2))).add(fpsLabel)
                .add(optionsPanelLayout.createSequentialGroup().add(warningIconLabel).addPreferredGap(1).add(warningPane, -2, 344, -2))).addContainerGap(-1, 32767)).add(2, optionsPanelLayout.createSequentialGroup().addContainerGap(260, 32767).add(exportButton).addPreferredGap(0).add(cancelButton).addContainerGap()));
        // same width for the buttons and for the sliders
        optionsPanelLayout.linkSize(new Component[]{cancelButton, exportButton}, 1);
        optionsPanelLayout.linkSize(new Component[]{fpsSlider, qualitySlider}, 1);
        // vertical arrangement of the options panel
        optionsPanelLayout.setVerticalGroup(optionsPanelLayout.createParallelGroup(1)
                .add(optionsPanelLayout.createSequentialGroup().add(seriesLabel).addPreferredGap(0).add(currentSeriesButton).addPreferredGap(0).add(allSeriesButton).addPreferredGap(1).add(cropCheckBox).add(18, 18, 18)
                .add(optionsPanelLayout.createParallelGroup(1).add(optionsPanelLayout.createParallelGroup(3).add(qualityLabel).add(qualityValueLabel)).add(qualitySlider, -2, -1, -2)).add(18, 18, 18)
                .add(optionsPanelLayout.createParallelGroup(1).add(optionsPanelLayout.createParallelGroup(3).add(fpsLabel).add(fpsValueLabel)).add(fpsSlider, -2, -1, -2)).add(18, 18, 18).add(optionsPanelLayout.createParallelGroup(1).add(warningIconLabel).add(warningPane, -2, 70, -2))
                .add(18, 18, 18).add(optionsPanelLayout.createParallelGroup(3).add(cancelButton).add(exportButton)).addContainerGap(-1, 32767)));
        // same height for the buttons
        optionsPanelLayout.linkSize(new Component[]{cancelButton, exportButton}, 2);

        // --- initialize component settings ---------------------------------------------------
        if (viewer.settings.exportSeries.equalsIgnoreCase("SelSeries")) {
            // The saved choice is matched ignoring case, and any other value falls back to the
            // current series; exportSeries must not be null, since equalsIgnoreCase is called on
            // it.
            currentSeriesButton.setSelected(true);
        } else if (viewer.settings.exportSeries.equalsIgnoreCase("AllSeries")) {
            allSeriesButton.setSelected(true);
        } else {
            currentSeriesButton.setSelected(true);
        }
        // The crop box starts from the saved setting.
        cropCheckBox.setSelected(viewer.settings.aviExportCropToVisible);

        // --- content pane layout ---------------------------------------------
        org.jdesktop.layout.GroupLayout bottomLayout = new org.jdesktop.layout.GroupLayout(getContentPane());
        // The content pane holds only the options panel, which also carries the buttons; pack then
        // sizes the dialog to the preferred sizes, as it is not resizable.
        getContentPane().setLayout(bottomLayout);
        bottomLayout.setHorizontalGroup(bottomLayout.createParallelGroup(1).add(optionsPanel, -2, -1, -2));
        bottomLayout.setVerticalGroup(bottomLayout.createParallelGroup(1).add(optionsPanel, -1, -1, 32767));
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Sources are compared by identity; an event from any other component is ignored.
        if (e.getSource() == this.exportButton) {
            export(e);
        } else if (e.getSource() == this.cancelButton) {
            close(e);
        } else if (e.getSource() == this.currentSeriesButton) {
            onCurrentSeriesToggled(e);
        } else if (e.getSource() == this.allSeriesButton) {
            onAllSeriesToggled(e);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The sliders only refresh their value labels here; the values themselves are read when
        // export runs.
        if (e.getSource() == this.qualitySlider) {
            updateQualityLabel(e);
        } else if (e.getSource() == this.fpsSlider) {
            updateFpsLabel(e);
        }
    }

    //--------------------------------------------------------------------------
    private void close(ActionEvent evt) {
        // Cancel just disposes; settings are written only by export, so nothing changed in the
        // dialog is kept.
        this.dispose();
    }

    //--------------------------------------------------------------------------
    private void export(ActionEvent evt) {
        // Quality becomes a rate from 0.01 to 1.0; for example 75 becomes 0.75.
        int fps = fpsSlider.getValue();
        float compressionRate = (float) ((float) qualitySlider.getValue() / 100.0);

        // The choices are saved to viewer.settings before any check, so they persist even if the
        // export then stops for lack of an image, a cancelled file choice or a refused edit check.
        if (this.currentSeriesButton.isSelected()) {
            viewer.settings.exportSeries = "SelSeries";
        } else if (this.allSeriesButton.isSelected()) {
            viewer.settings.exportSeries = "AllSeries";
        }
        viewer.settings.aviExportCropToVisible = this.cropCheckBox.isSelected();
        viewer.settings.aviQuality = qualitySlider.getValue();

        // frameIndex stays -1 only when there is no current frame, and that case returns at the
        // instances check below.
        int frameIndex = -1;
        DicomFrame frame = viewer.imagePanel.getCurrentFrame();
        ImageSeries series = null;
        Vector instances = null;
        if (frame != null) {
            frameIndex = frame.getIndex();
            series = frame.getSeries();
            if (series != null) {
                instances = series.getInstances();
            }
        }

        // instances is null when there is no current frame, the frame has no series, or the series
        // returns none; an empty vector still passes.
        if (instances == null) {
            SwingUtils.showMessageDialog(
                    viewer.getParentComponent(),
                    viewer.appConfig.messages.getString("warn.dlg.noImageToExportWarn.msg"),
                    viewer.appConfig.messages.getString("warn.dlg.generic.title"),
                    JOptionPane.WARNING_MESSAGE, viewer.appConfig.dialogStyle);
            return;
        }

        // series is non-null here, since instances could only be set through it.
        exporter = new ImageExporter(viewer, this, series.getSeriesIndex(), frameIndex);
        exporter.setListener(this);
        exporter.setFormat("AVI");
        exporter.setLossless2(false);
        exporter.setAviFrameRate(fps);
        exporter.setCompressionRate(compressionRate);
        exporter.setUseSelection(this.cropCheckBox.isSelected());

        // Mode 1 writes a local file chosen by the user; mode 0 sets the server output flags
        // instead.
        if (mode == 1) {
            ImageFileChooser fileChooser = new ImageFileChooser(viewer);
            FileExtensionFilter fileFilter = new FileExtensionFilter();
            fileFilter.addExtension("avi");
            fileFilter.setDescription("AVI Movie Files");
            fileChooser.setFileFilter(fileFilter);
            // The chooser opens at the path used by the last local export.
            fileChooser.setSelectedFile(new java.io.File(viewer.settings.aviExportPathname));

            int returnVal = fileChooser.showSaveDialog(getContentPane());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String filePath = fileChooser.getSelectedFile().getAbsolutePath();
                // The extension check ignores case: "clip" becomes "clip.avi", while "Clip.AVI" is
                // left as it is.
                if (!filePath.toLowerCase().endsWith(".avi")) {
                    filePath = filePath + ".avi";
                }
                if (filePath.trim().length() == 0) {
                    SwingUtils.showMessageDialog(
                            viewer.getParentComponent(),
                            viewer.appConfig.messages.getString("export.invalidExpPathnameError.msg"),
                            viewer.appConfig.messages.getString("err.dlg.generic.title"),
                            JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                    return;
                }
                // Remembered so the next local export opens at this file.
                viewer.settings.aviExportPathname = filePath;
                exporter.setOutputFlags(true, false);
                exporter.setBasePath(filePath);
            } else {
                // Cancelling the chooser ends the export without starting the thread.
                return;
            }
        } else if (mode == 0) {
            exporter.setOutputFlags(false, true);
        }

        // The thread is created before the scope check but started only in one of the branches
        // below.
        final Thread exportThread = new Thread(exporter);
        exportThread.setPriority(Thread.NORM_PRIORITY);

        // buildLayout always selects one of the two buttons and the group never clears both, so
        // one branch runs.
        if (this.currentSeriesButton.isSelected()) {
            // A false result from the edit check abandons the export of the current series and
            // drops the exporter.
            if (!viewer.imagePanel.checkEditable(false)) {
                exporter = null;
                return;
            }
            exporter.setExportScope(1); //current series
            exportThread.start();
        }
        else if (this.allSeriesButton.isSelected()) {
            exporter.setExportScope(3); //all series
            exportThread.start();
        }
    }

    //--------------------------------------------------------------------------
    private void updateQualityLabel(javax.swing.event.ChangeEvent evt) {
        // Shows the value with a percent sign, for example 80 becomes "80%".
        qualityValueLabel.setText(qualitySlider.getValue() + "%");
    }

    //--------------------------------------------------------------------------
    private void updateFpsLabel(javax.swing.event.ChangeEvent evt) {
        fpsValueLabel.setText(fpsSlider.getValue() + "");
    }

    //--------------------------------------------------------------------------
    private void onCurrentSeriesToggled(ActionEvent evt) {
        // Cropping is offered only for the current series; when disabled the box is also
        // unchecked, so export never reads a crop flag left over from before switching to all
        // series.
        this.cropCheckBox.setEnabled(currentSeriesButton.isSelected());
        if (!this.cropCheckBox.isEnabled()) {
            this.cropCheckBox.setSelected(false);
        }
    }

    //--------------------------------------------------------------------------
    private void onAllSeriesToggled(ActionEvent evt) {
        // Same rule as onCurrentSeriesToggled, keyed on the current-series button, so the result
        // depends only on which button is now selected.
        this.cropCheckBox.setEnabled(currentSeriesButton.isSelected());
        if (!this.cropCheckBox.isEnabled()) {
            this.cropCheckBox.setSelected(false);
        }
    }

    // Variables declaration
    private ButtonGroup seriesGroup;
    private JPanel optionsPanel;
    private JLabel seriesLabel;
    private JRadioButton currentSeriesButton;
    private JRadioButton allSeriesButton;
    private JLabel qualityLabel;
    private JLabel qualityValueLabel;
    private JSlider qualitySlider;
    private JLabel fpsLabel;
    private JLabel fpsValueLabel;
    private JSlider fpsSlider;
    /**
     * Package-private; the constructors make it the root pane's default button, so Enter starts an
     * export.
     */
    JButton exportButton;
    JButton cancelButton;
    private javax.swing.JCheckBox cropCheckBox;
    private javax.swing.JLabel warningIconLabel;
    private javax.swing.JTextPane warningPane;
    // End of variables declaration

}
