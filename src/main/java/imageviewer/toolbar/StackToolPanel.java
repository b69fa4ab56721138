/*
 * Shows the state of the stack selection tool: the series UID of the active image, its frame
 * position as "current / total", and the zoom of the active panel. reset pulls all three from the
 * active image panel and the application config; setFrameInfo and setCurrentLoaded are public so
 * other code can update those two readouts directly. initComponents fills the labels with
 * placeholder text that the first reset or setter call replaces.
 */
package imageviewer.toolbar;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.util.NumberFormatter;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import java.util.Vector;

public class StackToolPanel extends ToolPanel {

    /**
     * Creates new form StackToolPanel
     */
    public StackToolPanel (ImageViewer viewer, Tool dataSource) {
        super (viewer, dataSource);

        initComponents();
    }

    /**
     * Rebuilds the three readouts from the active panel. Frame and series data are shown only when
     * the image, its series and the frame list from appConfig.getSeriesImages all exist; otherwise
     * the frame reads "? / ?" and the series "-". Zoom depends only on there being a panel: a zoom
     * factor of 1.5 shows "150.0 %", and with no panel the label reads "-".
     */
    @Override
    public void reset ()
    {
        ImagePanel imagePanel = viewer.imagePanel.getActivePanel();

        DicomFrame image = null;
        ImageSeries srs = null;

        if (imagePanel != null) {
            image = imagePanel.getImageData();
            if (image != null) {
                image.getDicomObject();
                srs = image.getSeries();
            }
        }

        Vector frames = null;
        // The total count comes from the application config's image list for the series index, not
        // from the series object itself.
        if (srs != null)
            frames = viewer.appConfig.getSeriesImages(srs.getSeriesIndex());

        if ((frames != null) && (srs != null) && (image != null)) {
            // setFrameInfo adds one to the index, so an image index of 0 with 20 frames reads "1 /
            // 20".
            this.setFrameInfo(image.getIndex(), frames.size(), true);
            this.setCurrentLoaded(srs.getSeriesUid());
        }
        else {
            // -1 is the marker setFrameInfo turns into "?" for both numbers.
            this.setFrameInfo(-1, -1, true);
            this.setCurrentLoaded("-");
        }

        if (imagePanel != null) {
            float zoomValue = imagePanel.getZoom();
            this.zoomValueLabel.setText(NumberFormatter.formatFloat(zoomValue * 100, 1) + " %");
        }
        else {
            this.zoomValueLabel.setText("-");
        }
    }

    /**
     * The text goes into the tooltip too, so a value wider than the label's fixed 145 pixel layout
     * width can still be read in full on hover.
     */
    public void setCurrentLoaded (String text)
    {
        this.curLoadedValueLabel.setText(text);
        this.curLoadedValueLabel.setToolTipText(text);
    }

    /**
     * Formats "current / total" with the current frame made one-based. A curFrame of -1 shows "?",
     * and a totalFrames of -1 shows "/ ?" and ignores completed. When completed is false a " (+)"
     * suffix is appended, so (4, 20, false) reads "5 / 20 (+)". Other negative values get no
     * special case.
     */
    public void setFrameInfo (int curFrame, int totalFrames, boolean completed)
    {
        String curPos = "?";
        if (curFrame != -1)
            curPos = "" + (curFrame + 1);

        if (totalFrames == -1)
            this.curFrameValueLabel.setText("" + curPos + " / ?");
        else
            if (completed)
                this.curFrameValueLabel.setText("" + curPos + " / " + totalFrames);
            else
                this.curFrameValueLabel.setText("" + curPos + " / " + totalFrames + " (+)");
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Widgets are all created first because each sub-panel's layout below refers to its
        // labels.
        activePanel = new javax.swing.JPanel();
        activeToolLabel = new javax.swing.JLabel();
        selectStackLabel = new javax.swing.JLabel();
        loadedPanel = new javax.swing.JPanel();
        curLoadedTitleLabel = new javax.swing.JLabel();
        curLoadedValueLabel = new javax.swing.JLabel();
        framePanel = new javax.swing.JPanel();
        curFrameTitleLabel = new javax.swing.JLabel();
        curFrameValueLabel = new javax.swing.JLabel();
        zoomPanel = new javax.swing.JPanel();
        zoomTitleLabel = new javax.swing.JLabel();
        zoomValueLabel = new javax.swing.JLabel();

        setPreferredSize(new java.awt.Dimension(155, 80));
        // The four sub-panels, each 155 by 80, flow left to right with 3 pixel gaps and wrap when
        // the width runs out.
        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 3, 3));

        activePanel.setPreferredSize(new java.awt.Dimension(155, 80));

        activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | java.awt.Font.BOLD));
        activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));

        selectStackLabel.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
        selectStackLabel.setIcon(SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale));

        org.jdesktop.layout.GroupLayout activePanelLayout = new org.jdesktop.layout.GroupLayout(activePanel);
        activePanel.setLayout(activePanelLayout);
        activePanelLayout.setHorizontalGroup(
            activePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(activePanelLayout.createSequentialGroup()
                .add(activePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(activeToolLabel)
                    .add(selectStackLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 137, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(18, Short.MAX_VALUE))
        );
        activePanelLayout.setVerticalGroup(
            activePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(activePanelLayout.createSequentialGroup()
                .add(activeToolLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(selectStackLabel)
                .addContainerGap(46, Short.MAX_VALUE))
        );

        add(activePanel);

        loadedPanel.setPreferredSize(new java.awt.Dimension(155, 80));

        curLoadedTitleLabel.setFont(curLoadedTitleLabel.getFont().deriveFont(curLoadedTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        curLoadedTitleLabel.setText(viewer.appConfig.messages.getString("tool.selectStack.curLoadedLabel"));

        // "[]" is a placeholder until reset or setCurrentLoaded writes the series UID.
        curLoadedValueLabel.setText("[]");
        // Top alignment keeps the text under its title, since the layout gives this label a
        // default height of 49 that can grow.
        curLoadedValueLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        org.jdesktop.layout.GroupLayout loadedPanelLayout = new org.jdesktop.layout.GroupLayout(loadedPanel);
        loadedPanel.setLayout(loadedPanelLayout);
        loadedPanelLayout.setHorizontalGroup(
            loadedPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(loadedPanelLayout.createSequentialGroup()
                .add(loadedPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(curLoadedTitleLabel)
                    .add(curLoadedValueLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 145, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        loadedPanelLayout.setVerticalGroup(
            loadedPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(loadedPanelLayout.createSequentialGroup()
                .add(curLoadedTitleLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(curLoadedValueLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
                .addContainerGap())
        );

        add(loadedPanel);

        framePanel.setPreferredSize(new java.awt.Dimension(155, 80));

        curFrameTitleLabel.setFont(curFrameTitleLabel.getFont().deriveFont(curFrameTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        curFrameTitleLabel.setText(viewer.appConfig.messages.getString("tool.selectStack.curFrameLabel"));

        // Placeholder until reset or setFrameInfo writes the position.
        curFrameValueLabel.setText("[]");

        org.jdesktop.layout.GroupLayout framePanelLayout = new org.jdesktop.layout.GroupLayout(framePanel);
        framePanel.setLayout(framePanelLayout);
        framePanelLayout.setHorizontalGroup(
            framePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(framePanelLayout.createSequentialGroup()
                .add(framePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(curFrameTitleLabel)
                    .add(curFrameValueLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 145, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        framePanelLayout.setVerticalGroup(
            framePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(framePanelLayout.createSequentialGroup()
                .add(curFrameTitleLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(curFrameValueLabel)
                .addContainerGap(46, Short.MAX_VALUE))
        );

        add(framePanel);

        zoomPanel.setPreferredSize(new java.awt.Dimension(155, 80));

        zoomTitleLabel.setFont(zoomTitleLabel.getFont().deriveFont(zoomTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        zoomTitleLabel.setText(viewer.appConfig.messages.getString("tool.selectStack.curZoomLabel"));

        // Starting text until reset reads the panel's real zoom.
        zoomValueLabel.setText("100.0 %");

        org.jdesktop.layout.GroupLayout zoomPanelLayout = new org.jdesktop.layout.GroupLayout(zoomPanel);
        zoomPanel.setLayout(zoomPanelLayout);
        zoomPanelLayout.setHorizontalGroup(
            zoomPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(zoomPanelLayout.createSequentialGroup()
                .add(zoomPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(zoomValueLabel)
                    .add(zoomTitleLabel))
                .addContainerGap(75, Short.MAX_VALUE))
        );
        zoomPanelLayout.setVerticalGroup(
            zoomPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(zoomPanelLayout.createSequentialGroup()
                .add(zoomTitleLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(zoomValueLabel)
                .addContainerGap(46, Short.MAX_VALUE))
        );

        add(zoomPanel);

    }

    // Variables declaration
    private javax.swing.JLabel activeToolLabel;
    private javax.swing.JPanel activePanel;
    private javax.swing.JLabel curFrameTitleLabel;
    private javax.swing.JLabel curFrameValueLabel;
    private javax.swing.JLabel curLoadedTitleLabel;
    private javax.swing.JLabel curLoadedValueLabel;
    private javax.swing.JPanel framePanel;
    private javax.swing.JPanel loadedPanel;
    private javax.swing.JLabel selectStackLabel;
    private javax.swing.JLabel zoomTitleLabel;
    private javax.swing.JPanel zoomPanel;
    private javax.swing.JLabel zoomValueLabel;
    // End of variables declaration
}
