/*
 * Shows the DICOM attributes of the frame currently displayed in the viewer's image panel, split
 * by module into tabs of a non-modal dialog. Which tabs exist is fixed when the dialog is built,
 * from the viewer's show flags, and each tab holds an HTML editor pane inside a scroll pane.
 * refreshAll fills the enabled panes by having appendModule render each module's tags as an HTML
 * table with two rows per attribute. Showing the dialog calls refresh, so the text follows the
 * current frame. Attributes the object lacks are skipped, and with no frame loaded a localized
 * placeholder row appears instead.
 */
package imageviewer.dialogs;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.dictionary.DictionaryLookup;
import renlador.images.DicomFrame;
import renlador.tags.ModuleTags;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class ImageInfoDialog extends JDialog {
    private ImageViewer viewer = null;
    /**
     * Created with the tabs at the bottom, but addTabs later moves them to the top.
     */
    private JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM, JTabbedPane.WRAP_TAB_LAYOUT);
    private JEditorPane metaInfoPane = new JEditorPane();
    private JEditorPane patientPane = new JEditorPane();
    private JEditorPane studyPane = new JEditorPane();
    private JEditorPane seriesPane = new JEditorPane();
    private JEditorPane equipmentPane = new JEditorPane();
    private JEditorPane imagePane = new JEditorPane();
    private JEditorPane clinicalTrialPane = new JEditorPane();

    public ImageInfoDialog(ImageViewer viewer) {
        // Non-modal, so the viewer stays usable while this dialog is open.
        super((Frame) SwingUtilities.getWindowAncestor(viewer.applet), false);
        this.viewer = viewer;
        buildContent();
    }

    public ImageInfoDialog(ImageViewer viewer, JFrame frame) {
        super(frame, false);
        this.viewer = viewer;
        buildContent();
    }

    @Override
    public void setVisible(boolean flag) {
        super.setVisible(flag);
        // On showing, always-on-top is set and then cleared, which raises the dialog above other
        // windows without keeping it there; the content is then reloaded for the current frame.
        // Hiding only calls the superclass.
        if (flag) {
            setAlwaysOnTop(true);
            toFront();
            requestFocus();
            setAlwaysOnTop(false);
            refresh();
        }
    }

    public void buildContent() {
        setTitle(viewer.appConfig.messages.getString("operation.imageInfo.infoTitle"));
        setSize(new Dimension(310, 400));
        // The close box only hides the dialog, so the same instance and its tabs can be shown
        // again.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        styleEditorPane(metaInfoPane);
        styleEditorPane(patientPane);
        styleEditorPane(studyPane);
        styleEditorPane(seriesPane);
        styleEditorPane(equipmentPane);
        styleEditorPane(imagePane);
        styleEditorPane(clinicalTrialPane);
        // The panes are filled before being wrapped and tabbed, and a pane whose flag is off stays
        // empty.
        refreshAll();
        JScrollPane metaInfoScrollPane = new JScrollPane(metaInfoPane);
        JScrollPane patientScrollPane = new JScrollPane(patientPane);
        JScrollPane studyScrollPane = new JScrollPane(studyPane);
        JScrollPane seriesScrollPane = new JScrollPane(seriesPane);
        JScrollPane equipmentScrollPane = new JScrollPane(equipmentPane);
        JScrollPane imageScrollPane = new JScrollPane(imagePane);
        JScrollPane clinicalTrialScrollPane = new JScrollPane(clinicalTrialPane);
        addTabs(tabs, metaInfoScrollPane, patientScrollPane, studyScrollPane, seriesScrollPane,
                equipmentScrollPane, imageScrollPane, clinicalTrialScrollPane);
        tabs.revalidate();
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(0);
        borderLayout.setVgap(5);
        getContentPane().setLayout(borderLayout);
        // When none of these six flags is set, the tabs are never added and the content pane stays
        // empty.
        if (viewer.settings.showMetaInfo || viewer.settings.showPatientInfo || viewer.settings.showStudyInfo ||
                viewer.settings.showSeriesInfo || viewer.settings.showImageInfo ||
                viewer.settings.showEquipmentInfo)
            getContentPane().add(tabs, BorderLayout.CENTER);
    }

    private void styleEditorPane(JEditorPane textPane) {
        // The HTML content type must be set before any setText so the generated table markup is
        // rendered, not shown as text.
        textPane.setContentType("text/html");
        // This property makes the HTML use the pane's own font, set below, instead of stylesheet
        // defaults.
        textPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        textPane.setEditable(false);
        textPane.setFont(SwingUtils.defaultFont);
        textPane.setBackground(Color.WHITE);
        textPane.setAlignmentX(0.0F);
        textPane.setAlignmentY(0.0F);
    }

    private void addTabs(
            JTabbedPane tabs,
            JScrollPane metaInfoScrollPane,
            JScrollPane patientScrollPane,
            JScrollPane studyScrollPane,
            JScrollPane seriesScrollPane,
            JScrollPane equipmentScrollPane,
            JScrollPane imageScrollPane,
            JScrollPane clinicalTrialScrollPane) {
        // The paths start with a slash, so getResource resolves them from the classpath root
        // rather than from this class's package.
        ImageIcon metaInfoIcon = new ImageIcon(getClass().getResource("/imageviewer/images/Info.gif"));
        ImageIcon patientIcon = new ImageIcon(getClass().getResource("/imageviewer/images/Patient.png"));
        ImageIcon studyIcon = new ImageIcon(getClass().getResource("/imageviewer/images/Study.png"));
        ImageIcon seriesIcon = new ImageIcon(getClass().getResource("/imageviewer/images/Series.png"));
        ImageIcon imageIcon = new ImageIcon(getClass().getResource("/imageviewer/images/Image.png"));
        ImageIcon equipmentIcon = new ImageIcon(getClass().getResource("/imageviewer/images/Equipment.png"));
        tabs.setPreferredSize(new Dimension(100, 80));
        tabs.setFont(SwingUtils.defaultFont);
        // Overrides the bottom placement given to the JTabbedPane constructor.
        tabs.setTabPlacement(JTabbedPane.TOP);
        // tabIndex counts only the tabs actually added, so each tooltip lands on its own tab even
        // when earlier tabs are skipped. With the study tab hidden, series becomes tab 1.
        int tabIndex = 0;
        if (viewer.settings.showPatientInfo) {
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.patientLabel"), patientIcon,
                    patientScrollPane);
            tabs.setToolTipTextAt(
                    tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.patientLabel"));
            tabIndex++;
        }
        if (viewer.settings.showStudyInfo) {
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.studyLabel"), studyIcon,
                    studyScrollPane);
            tabs.setToolTipTextAt(tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.studyLabel"));
            tabIndex++;
        }
        if (viewer.settings.showSeriesInfo) {
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.seriesLabel"), seriesIcon,
                    seriesScrollPane);
            tabs.setToolTipTextAt(tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.seriesLabel"));
            tabIndex++;
        }
        if (viewer.settings.showEquipmentInfo) {
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.equipmentLabel"), equipmentIcon,
                    equipmentScrollPane);
            tabs.setToolTipTextAt(
                    tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.equipmentLabel"));
            tabIndex++;
        }
        if (viewer.settings.showImageInfo) {
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.imageLabel"), imageIcon,
                    imageScrollPane);
            tabs.setToolTipTextAt(tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.imageLabel"));
            tabIndex++;
        }
        if (viewer.settings.showClinicalTrial) {
            // The clinical trial tab reuses the image icon.
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.clinicalTrial"), imageIcon,
                    clinicalTrialScrollPane);
            tabs.setToolTipTextAt(
                    tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.clinicalTrial"));
            tabIndex++;
        }
        // Meta info is added last, so it is the final tab even though refreshAll fills its pane
        // first.
        if (viewer.settings.showMetaInfo) {
            tabs.addTab(viewer.appConfig.messages.getString("operation.imageInfo.metaInfoLabel"), metaInfoIcon,
                    metaInfoScrollPane);
            tabs.setToolTipTextAt(
                    tabIndex, viewer.appConfig.messages.getString("operation.imageInfo.metaInfoLabel"));
            tabIndex++;
        }
    }

    /**
     * Each fill method is synchronized on the dialog and builds the whole HTML document in a
     * buffer, then hands it over in a single setText, so the pane receives a complete table at
     * once.
     */
    private synchronized void fillMetaInfo(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        appendModule(buffer, "METAINFO", true, true);
        pane.setText(buffer.toString());
    }

    private synchronized void fillPatient(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        appendModule(buffer, "PATIENT", true, true);
        pane.setText(buffer.toString());
    }

    private synchronized void fillStudy(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        appendModule(buffer, "STUDY", true, true);
        pane.setText(buffer.toString());
    }

    private synchronized void fillSeries(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        appendModule(buffer, "SERIES", true, true);
        pane.setText(buffer.toString());
    }

    private synchronized void fillEquipment(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        appendModule(buffer, "EQUIPMENT", true, true);
        pane.setText(buffer.toString());
    }

    private synchronized void fillClinicalTrial(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        appendModule(buffer, "CLINICALTRIAL", true, true);
        pane.setText(buffer.toString());
    }

    private synchronized void fillImage(JEditorPane pane) {
        StringBuffer buffer = new StringBuffer();
        // The image tab joins three modules into one table: only the first call opens the html and
        // table tags, and only the last closes them.
        appendModule(buffer, "GENERALIMAGE", true, false);
        appendModule(buffer, "IMAGEPLANE", false, false);
        appendModule(buffer, "IMAGEPIXEL", false, true);
        pane.setText(buffer.toString());
    }

    private void appendModule(
            StringBuffer buffer, String moduleName, boolean includeStart, boolean includeEnd) {
        if (includeStart)
            buffer.append(
                    "<html> <table width=\"270\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">");
        // Tags are visited in the order the module's collection enumerates them, and each tag
        // string is used both to look up the element and to fetch its description.
        Enumeration tagEnumeration = ModuleTags.getTags(moduleName).elements();
        // The frame is read on every call, so each fill reflects whatever frame the image panel
        // shows at that moment.
        DicomFrame frame = viewer.imagePanel.getCurrentFrame();
        DicomObject dicomObject = null;
        if (frame != null) dicomObject = frame.getDicomObject();
        // Without a current frame or DICOM object, only the call that opened the table writes the
        // placeholder row, so it appears just once in the three-module image tab.
        if (dicomObject != null) {
            while (tagEnumeration.hasMoreElements()) {
                String tag = (String) tagEnumeration.nextElement();
                DicomElement element = dicomObject.getElement(tag);
                // Tags the object does not contain produce no rows, so a module with none present
                // yields an empty table.
                if (element != null) {
                    buffer.append(
                            "<tr> <td bgcolor=\"#DDDDDD\">&nbsp;<b>" +
                            DictionaryLookup.getDescription(tag) +
                            ": </b></td> </tr>");
                    // String.valueOf turns a null value into the text null. The value is escaped
                    // so that angle brackets or ampersands in the data are shown as text rather
                    // than parsed as markup.
                    buffer.append(
                            "<tr> <td bgcolor=\"#FFFFFF\">&nbsp;" +
                            escapeHtml(String.valueOf(element.getValue())) +
                            "</td> </tr>");
                }
            }
        } else if (includeStart)
            buffer.append(
                    "<tr> <td bgcolor=\"#FFFFFF\">&nbsp;<i>" +
                    viewer.appConfig.messages.getString(
                            "operation.imageInfo.noImageSelectedLabel") +
                    "</i> </td> </tr>");
        if (includeEnd) buffer.append("</table> </html>");
    }

    /**
     * Escapes the five HTML special characters; other characters, including non-ASCII, pass
     * through unchanged. For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        // The builder is sized to the input length; entities that lengthen the text simply make it
        // grow.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Only panes whose show flag is set are refilled, and the others are left untouched. repaint
     * follows so the dialog redraws after the text changes.
     */
    public void refreshAll() {
        if (viewer.settings.showMetaInfo) fillMetaInfo(metaInfoPane);
        if (viewer.settings.showPatientInfo) fillPatient(patientPane);
        if (viewer.settings.showStudyInfo) fillStudy(studyPane);
        if (viewer.settings.showSeriesInfo) fillSeries(seriesPane);
        if (viewer.settings.showEquipmentInfo) fillEquipment(equipmentPane);
        if (viewer.settings.showImageInfo) fillImage(imagePane);
        if (viewer.settings.showClinicalTrial) fillClinicalTrial(clinicalTrialPane);
        repaint();
    }

    /**
     * Called by setVisible each time the dialog is shown; it reloads every enabled pane through
     * refreshAll.
     */
    public void refresh() {
        refreshAll();
    }
}
