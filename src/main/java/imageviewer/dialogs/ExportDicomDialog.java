/*
 * Dialog that exports DICOM series either to a server (mode 0) or to a local .dcm file (mode 1).
 * Each time it is shown, it rebuilds a checkbox list of every series that belongs to the studies
 * of the currently loaded series. Export copies the option checkboxes into the viewer settings,
 * hands the ticked series to a new ImageExporter set up for DCM output, and runs it on a separate
 * thread with this dialog as its listener. acceptValue and rejectValue post the disable and finish
 * runnables to the Swing event thread; those read the package-visible exporter, viewer and button
 * fields, and the finish runnable reports the result and disposes the dialog.
 */
package imageviewer.dialogs;

import org.jdesktop.layout.GroupLayout;

import renlador.images.DicomFrame;
import renlador.model.PatientNode;
import renlador.model.SeriesNode;
import renlador.model.StudyNode;
import renlador.value.DateValue;

import imageviewer.ImageViewer;
import imageviewer.input.StringCallback;
import imageviewer.loader.ImageExporter;
import imageviewer.ui.ImageFileChooser;
import imageviewer.util.FileExtensionFilter;
import imageviewer.util.SwingUtils;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExportDicomDialog
    extends JDialog
    implements StringCallback, ActionListener {
    
    ImageViewer viewer = null;
    private int mode = 0; // 0 = DICOM Server, 1 = DICOM File
    /**
     * Index i of this array matches index i of seriesItems; loadSeries builds it, and it stays
     * null until a load finds at least one series.
     */
    private JCheckBox[] seriesCheckBoxes = null;
    /**
     * SeriesNode entries in checkbox order, collected from every study held in seriesList.
     */
    private Vector seriesItems = new Vector();
    /**
     * Holds distinct StudyNode objects, not series: one entry per study that owns a loaded series.
     */
    private Vector seriesList = new Vector();
    /**
     * Package-visible so the finish runnable can read its result and clear it; runExport resets it
     * to null whenever it gives up before starting the thread.
     */
    ImageExporter exporter = null;
    private javax.swing.JLabel seriesLabel;
    private javax.swing.JButton anonymPrefsButton;
    private javax.swing.JCheckBox anonymCheckBox;
    private javax.swing.JLabel anonymLabel;
    /**
     * Package-visible so the disable and finish runnables can toggle it.
     */
    JButton cancelButton;
    private javax.swing.JButton deselectAllButton;
    private javax.swing.JCheckBox keyImagesCheckBox;
    private javax.swing.JCheckBox presentationStateCheckBox;
    /**
     * Package-visible so the disable and finish runnables can toggle it.
     */
    JButton exportButton;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JPanel seriesPanel;
    private javax.swing.JScrollPane seriesScrollPane;
    private javax.swing.JCheckBox compressionCheckBox;
    private javax.swing.JLabel compressionLabel;
    
    public ExportDicomDialog(ImageViewer viewer, int mode, Frame owner, boolean modal) {
        super(owner, modal);
        this.viewer = viewer;
        this.mode = mode;
        // viewer and mode must be set first, because initComponents reads both for the titles and
        // for the visibility of the compression controls.
        initComponents();
        // Enter triggers Export.
        getRootPane().setDefaultButton(exportButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }
    
    /**
     * The owner is the window that holds the viewer applet, cast to Frame, so that ancestor has to
     * be a Frame.
     */
    public ExportDicomDialog(ImageViewer viewer, int mode, boolean modal) {
        super((Frame)SwingUtilities.getWindowAncestor(viewer.applet), modal);
        this.viewer = viewer;
        this.mode = mode;
        initComponents();
        getRootPane().setDefaultButton(exportButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }
    
    @Override
    public void setVisible(boolean visible) {
        // Rebuilds the series list on every show, so earlier ticks are discarded and the list
        // follows whichever series are loaded now.
        if (visible) {
            loadSeries();
        }
        super.setVisible(visible);
    }
    
    // StringCallback methods
    public void acceptValue(String dummy) {
        // invokeLater moves the button change onto the Swing event thread, whatever thread makes
        // the call; the string argument is ignored.
        SwingUtilities.invokeLater(new ExportDicomDisableRunnable(this));
    }
    
    public void rejectValue(String dummy) {
        // Same hand-off for the end of an export; the finish runnable shows the result and closes
        // the dialog.
        SwingUtilities.invokeLater(new ExportDicomFinishRunnable(this));
    }
    
    private void loadSeries() {
        // Refresh series list
        seriesList.removeAllElements();
        seriesItems.removeAllElements();
        // Each loaded series needs at least one instance: instance 0's uid has the SeriesNode as
        // parent, and that node's parent is the StudyNode.
        for (int i = 0; i < viewer.appConfig.getSeriesCount(); i++) {
            StudyNode studyNode = (StudyNode)((SeriesNode)((DicomFrame)viewer.appConfig.getSeries(i).getInstance(0)).getUid().getParent()).getParent();
            // contains keeps one entry per study; for example, three loaded series from two
            // studies give two entries.
            if (!seriesList.contains(studyNode)) {
                seriesList.addElement(studyNode);
            }
        }
        
        for (int i = 0; i < seriesList.size(); i++) {
            // Adds every SERIES child of each study, so the list can include series of those
            // studies that are not loaded.
            Vector items = ((StudyNode)seriesList.elementAt(i)).getChildrenOfType("SERIES", true);
            seriesItems.addAll(items);
        }
        
        // Old checkboxes are removed before the new ones are added.
        seriesPanel.removeAll();
        // With no series the panel stays empty and the checkbox array is not rebuilt.
        if (seriesItems.size() > 0) {
            seriesCheckBoxes = new JCheckBox[seriesItems.size()];
            for (int i = 0; i < seriesCheckBoxes.length; i++) {
                SeriesNode series = (SeriesNode)seriesItems.elementAt(i);
                StudyNode study = (StudyNode)series.getParent();
                PatientNode patient = (PatientNode)study.getParent();
                // The label is HTML so that JCheckBox renders the field names in bold; the study
                // date is formatted by DateValue.formatDate.
                String itemName = "<html><b>Series:</b> # " + series.getSeriesNumber() + " [" + series.getModality() + ", \"" + series.getDescription() + "\"] - " +
                                "<b>Study:</b> \"" + study.getStudyDescription() + "\" [Date: " + DateValue.formatDate(study.getStudyDate()) + "] - " +
                                "<b>Patient:</b> " + patient.getPatientName() + " [ID: " + patient.getPatientId() + "]</html>";
                seriesCheckBoxes[i] = new JCheckBox();
                seriesCheckBoxes[i].setFont(SwingUtils.defaultFont);
                seriesCheckBoxes[i].setMargin(new Insets(0, 0, 0, 0));
                seriesCheckBoxes[i].setText(itemName);
                seriesPanel.add(seriesCheckBoxes[i]);
            }
        }
    }
    
    private void initComponents() {
        contentPanel = new javax.swing.JPanel();
        headerLabel = new javax.swing.JLabel();
        seriesScrollPane = new javax.swing.JScrollPane();
        seriesPanel = new javax.swing.JPanel();
        selectAllButton = new javax.swing.JButton();
        deselectAllButton = new javax.swing.JButton();
        seriesLabel = new javax.swing.JLabel();
        presentationStateCheckBox = new javax.swing.JCheckBox();
        keyImagesCheckBox = new javax.swing.JCheckBox();
        exportButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        compressionLabel = new javax.swing.JLabel();
        compressionCheckBox = new javax.swing.JCheckBox();
        anonymLabel = new javax.swing.JLabel();
        anonymCheckBox = new javax.swing.JCheckBox();
        anonymPrefsButton = new javax.swing.JButton();
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("export.dicomToServerTitle"));
        setResizable(false);
        // Mode 0 gives the dialog and its border the server-export title; any other value uses the
        // local-file title.
        if (mode == 0) {
            contentPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.dicomToServerTitle")));
            setTitle(viewer.appConfig.messages.getString("export.dicomToServerTitle"));
        } else {
            contentPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("export.dicomToLocalTitle")));
            setTitle(viewer.appConfig.messages.getString("export.dicomToLocalTitle"));
        }
        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getStyle() | java.awt.Font.BOLD));
        headerLabel.setText(viewer.appConfig.messages.getString("export.seriesListLabel"));
        seriesPanel.setLayout(new BoxLayout(seriesPanel, BoxLayout.Y_AXIS));
        
        seriesScrollPane.setViewportView(seriesPanel);
        selectAllButton.setText(viewer.appConfig.messages.getString("export.selectAllSeriesCaption"));
        selectAllButton.addActionListener(this);
        deselectAllButton.setText(viewer.appConfig.messages.getString("export.deselectAllSeriesCaption"));
        deselectAllButton.addActionListener(this);
        seriesLabel.setFont(seriesLabel.getFont().deriveFont(seriesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        seriesLabel.setText(viewer.appConfig.messages.getString("export.addDicomObjectsLabel"));
        // The option checkboxes start from the values that runExport last saved in
        // viewer.settings.
        presentationStateCheckBox.setSelected(viewer.settings.dcmSavePsEnabled);
        presentationStateCheckBox.setText(viewer.appConfig.messages.getString("export.expPSCaption"));
        presentationStateCheckBox.setMargin(new java.awt.Insets(0, 2, 0, 2));
        keyImagesCheckBox.setSelected(viewer.settings.dcmSaveKiEnabled);
        keyImagesCheckBox.setText(viewer.appConfig.messages.getString("export.expKICaption"));
        keyImagesCheckBox.setMargin(new java.awt.Insets(0, 2, 0, 2));
        exportButton.setText(viewer.appConfig.messages.getString("export.exportCaption"));
        exportButton.addActionListener(this);
        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(this);
        compressionLabel.setFont(compressionLabel.getFont().deriveFont(compressionLabel.getFont().getStyle() | java.awt.Font.BOLD));
        compressionLabel.setText(viewer.appConfig.messages.getString("export.streamCompressionLabel"));
        // The compression controls appear only for server export, and only when the configuration
        // supports deflate on upload.
        if (viewer.appConfig.deflateOnUploadSupported && mode == 0) {
            compressionLabel.setVisible(true);
        } else {
            compressionLabel.setVisible(false);
        }
        compressionCheckBox.setSelected(viewer.settings.dcmStreamCompEnabled);
        compressionCheckBox.setText(viewer.appConfig.messages.getString("export.streamCompressionCaption"));
        compressionCheckBox.setMargin(new java.awt.Insets(0, 2, 0, 2));
        if (viewer.appConfig.deflateOnUploadSupported && mode == 0) {
            compressionCheckBox.setVisible(true);
        } else {
            compressionCheckBox.setVisible(false);
        }
        anonymLabel.setFont(anonymLabel.getFont().deriveFont(anonymLabel.getFont().getStyle() | java.awt.Font.BOLD));
        anonymLabel.setText(viewer.appConfig.messages.getString("export.anonymLabel"));
        // The anonymization label, checkbox and preferences button are always hidden by this
        // setup.
        anonymLabel.setVisible(false);
        anonymCheckBox.setText(viewer.appConfig.messages.getString("export.anonymCaption"));
        anonymCheckBox.setMargin(new java.awt.Insets(0, 2, 0, 2));
        anonymCheckBox.setVisible(false);
        anonymCheckBox.addActionListener(this);
        anonymPrefsButton.setText(viewer.appConfig.messages.getString("export.anonymPrefsCaption"));
        anonymPrefsButton.setVisible(false);
        anonymPrefsButton.addActionListener(this);
        GroupLayout lb = new GroupLayout(contentPanel);
        contentPanel.setLayout(lb);
        // The series list, the select buttons, the option rows and the compression/export/cancel
        // row are stacked in one column inside the titled content panel.
        lb.setHorizontalGroup(lb.createParallelGroup(1).add(lb.createSequentialGroup().addContainerGap().add(lb.createParallelGroup(1).add(lb.createSequentialGroup().add(10, 10, 10).add(anonymCheckBox).add(18, 18, 18).add(anonymPrefsButton)).add(lb.createSequentialGroup().add(10, 10, 10).add(lb.createParallelGroup(1).add(keyImagesCheckBox).add(presentationStateCheckBox))).add(seriesLabel).add(anonymLabel).add(headerLabel).add(lb.createParallelGroup(2, false).add(lb.createSequentialGroup().add(selectAllButton).addPreferredGap(0).add(deselectAllButton)).add(seriesScrollPane, -2, 773, -2).add(1, lb.createSequentialGroup().add(10, 10, 10).add(compressionCheckBox).addPreferredGap(0, -1, 32767).add(exportButton).addPreferredGap(0).add(cancelButton)).add(1, compressionLabel))).addContainerGap()));
        lb.linkSize(new java.awt.Component[] {cancelButton, exportButton}, 1);
        lb.linkSize(new java.awt.Component[] {deselectAllButton, selectAllButton}, 1);
        lb.setVerticalGroup(lb.createParallelGroup(1).add(lb.createSequentialGroup().add(headerLabel).addPreferredGap(0).add(seriesScrollPane, -2, 321, -2).addPreferredGap(0).add(lb.createParallelGroup(3).add(deselectAllButton).add(selectAllButton)).add(18, 18, 18).add(anonymLabel).addPreferredGap(0).add(lb.createParallelGroup(3).add(anonymCheckBox).add(anonymPrefsButton)).add(18, 18, 18).add(seriesLabel).addPreferredGap(0).add(presentationStateCheckBox).addPreferredGap(0).add(keyImagesCheckBox).add(18, 18, 18).add(compressionLabel).addPreferredGap(0).add(lb.createParallelGroup(3).add(compressionCheckBox).add(cancelButton).add(exportButton)).addContainerGap(-1, 32767)));
        lb.linkSize(new java.awt.Component[] {cancelButton, exportButton}, 2);
        lb.linkSize(new java.awt.Component[] {deselectAllButton, selectAllButton}, 2);
        GroupLayout lb1 = new GroupLayout(getContentPane());
        getContentPane().setLayout(lb1);
        // The content panel fills the dialog's content pane.
        lb1.setHorizontalGroup(lb1.createParallelGroup(1).add(contentPanel, -2, -1, -2));
        lb1.setVerticalGroup(lb1.createParallelGroup(1).add(contentPanel, -1, -1, 32767));
        pack();
    }
    
    /**
     * One listener serves six controls, and the event source picks the handler.
     */
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == selectAllButton) {
            selectAll(ev);
        } else if (ev.getSource() == deselectAllButton) {
            deselectAll(ev);
        } else if (ev.getSource() == exportButton) {
            runExport(ev);
        } else if (ev.getSource() == cancelButton) {
            onCancel(ev);
        } else if (ev.getSource() == anonymCheckBox) {
            toggleAnonymize(ev);
        } else if (ev.getSource() == anonymPrefsButton) {
            openAnonymPrefs(ev);
        }
    }
    
    private void runExport(ActionEvent ev) {
        
        // Settings are saved before validation, so these choices persist even if the export is
        // abandoned below.
        viewer.settings.dcmSavePsEnabled = presentationStateCheckBox.isSelected();
        viewer.settings.dcmSaveKiEnabled = keyImagesCheckBox.isSelected();
        viewer.settings.dcmStreamCompEnabled = compressionCheckBox.isSelected();
        String logName = "";
        
        // A fresh exporter is built on each click, with this dialog registered as its listener.
        exporter = new ImageExporter(viewer, this, -1, -1);
        exporter.setListener(this);
        exporter.setFormat("DCM");
        exporter.setLossless2(true);
        exporter.setDeflate(compressionCheckBox.isSelected());
        int selectedItems = 0;
        // Counts and queues every ticked series; with no checkboxes nothing is added.
        if (seriesCheckBoxes != null) {
            for (int i = 0; i < seriesCheckBoxes.length; i++) {
                if (seriesCheckBoxes[i].isSelected()) {
                    selectedItems++;
                    // add this series to export list
                    exporter.addSelectedObject((SeriesNode)seriesItems.elementAt(i));
                    
                }
            }
        }
        // The export needs at least one series or one of the two extra object types; otherwise it
        // warns, drops the exporter and starts nothing.
        if (selectedItems == 0 &&
            !presentationStateCheckBox.isSelected() &&
            !keyImagesCheckBox.isSelected()) {
            SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("export.noOptionsSelectedWarning.msg"),
            viewer.appConfig.messages.getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE, viewer.appConfig.dialogStyle);
            exporter = null;
            return;
        }
        String pathname = "";
        if (mode == 0) {
            // export to DICOM server
            logName = "ExportDICOMToServer";
            // The server branch passes the output flags in the opposite order to the local-file
            // branch, and no file is chosen.
            exporter.setOutputFlags(false, true);
            exporter.setExportFlags(presentationStateCheckBox.isSelected(), keyImagesCheckBox.isSelected());
        } else if (mode == 1) {
            // export to local disk in .DCM format
            logName = "ExportDICOMToLocal";
            // Pick output filenames
            ImageFileChooser chooser = new ImageFileChooser(viewer);
            // The save dialog filters on .dcm and starts at the last saved export path.
            FileExtensionFilter dcmFilter = new FileExtensionFilter();
            dcmFilter.addExtension("dcm");
            dcmFilter.setDescription("DICOM Image Files");
            chooser.setFileFilter(dcmFilter);
            chooser.setSelectedFile(new File(viewer.settings.dcmExportPathname));
            // Cancelling the chooser drops the exporter and starts no export.
            if (chooser.showSaveDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
                exporter = null;
                return;
            }
            File outputFile = chooser.getSelectedFile();
            String path = outputFile.getAbsolutePath();
            // The check ignores case: "scan" becomes "scan.dcm", while "scan.DCM" is kept as it
            // is.
            if (!path.toLowerCase().endsWith(".dcm")) {
                path += ".dcm";
            }
            if (path.trim().length() == 0) {
                SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("export.invalidExpPathnameError.msg"),
                viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                exporter = null;
                return;
            }
            // Remember path in settings
            viewer.settings.dcmExportPathname = path;
            // The chosen path, with its extension, becomes the exporter's base path and the
            // chooser's starting file next time.
            exporter.setBasePath(path);
            exporter.setOutputFlags(true, false);
            exporter.setExportFlags(presentationStateCheckBox.isSelected(), keyImagesCheckBox.isSelected());
        }
        // Start thread
        Thread t = new Thread(exporter);
        // The export runs off the event thread; this dialog stays open until the finish runnable
        // disposes it.
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }
    
    private void onCancel(ActionEvent ev) {
        // Closes without exporting and without saving the option settings.
        dispose();
    }
    
    private void selectAll(ActionEvent ev) {
        // Does nothing when no series checkboxes exist.
        if (seriesCheckBoxes != null) {
            for (int i = 0; i < seriesCheckBoxes.length; i++) {
                seriesCheckBoxes[i].setSelected(true);
            }
        }
    }
    
    private void deselectAll(ActionEvent ev) {
        if (seriesCheckBoxes != null) {
            for (int i = 0; i < seriesCheckBoxes.length; i++) {
                seriesCheckBoxes[i].setSelected(false);
            }
        }
    }
    
    private void toggleAnonymize(ActionEvent ev) {
        // The preferences button is enabled only while anonymization is ticked.
        anonymPrefsButton.setEnabled(anonymCheckBox.isSelected());
    }
    
    private void openAnonymPrefs(ActionEvent ev) {
    }
    
}
