/*
 * Builds the shutter tool's option panel and reacts to its controls. Three radio buttons choose
 * the shutter shape, which is read from and written back to viewer.settings.shutterShape as an
 * upper-case name, so the stored setting and the visible selection stay in step. A reset button
 * clears every shutter from the frame in the active image panel and then asks the image panel to
 * refresh that frame's series. All controls report to the one actionPerformed dispatcher, which
 * routes each event by its source.
 */
package imageviewer.toolbar;

import renlador.images.ImageSeries;
import renlador.images.DicomFrame;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;



/**
 * Toolbar panel for the shutter tool; the inherited viewer field gives it the settings, messages
 * and image panel it reads and updates.
 */
public class ShutterPanel
    extends ToolPanel
    implements ActionListener
{
    private JLabel activeToolLabel;
    private JPanel titlePanel;
    private JLabel shutterIconLabel;
    private JRadioButton circularRadio;
    private JRadioButton polygonalRadio;
    private JRadioButton rectangularRadio;
    private JButton resetButton;
    private JPanel resetPanel;
    private ButtonGroup shapeGroup;
    private JLabel shapeLabel;
    private JPanel shapePanel;

    public ShutterPanel(ImageViewer parent, Tool t) {
        super(parent, t);
        buildLayout();
    }

    /**
     * Creates every component before any layout or listener code runs, so later steps can refer to
     * any of them. Each of the three subpanels is given the same preferred size so that the
     * left-aligned flow layout places them side by side.
     */
    private void buildLayout() {
        shapeGroup = new ButtonGroup();
        titlePanel = new JPanel();
        activeToolLabel = new JLabel();
        shutterIconLabel = new JLabel();
        shapePanel = new JPanel();
        rectangularRadio = new JRadioButton();
        circularRadio = new JRadioButton();
        shapeLabel = new JLabel();
        polygonalRadio = new JRadioButton();
        resetPanel = new JPanel();
        resetButton = new JButton();

        setPreferredSize(new Dimension(150, 85));
        setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

        titlePanel.setPreferredSize(new Dimension(155, 80));

        activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | Font.BOLD));
        activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));

        shutterIconLabel.setIcon(SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale));
        shutterIconLabel.setText(viewer.appConfig.messages.getString("tool.shutter.name"));

        // Each subpanel gets its own GroupLayout instance, because a GroupLayout is bound to the
        // single container passed to its constructor.
        org.jdesktop.layout.GroupLayout lb = new org.jdesktop.layout.GroupLayout(titlePanel);
        titlePanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
                .add(lb.createSequentialGroup().add(lb.createParallelGroup(1)
                    .add(activeToolLabel)
                    .add(shutterIconLabel, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(19, Short.MAX_VALUE)));
        lb.setVerticalGroup(lb.createParallelGroup(1)
                .add(lb.createSequentialGroup().add(activeToolLabel).addPreferredGap(0)
                    .add(shutterIconLabel).addContainerGap(46, Short.MAX_VALUE)));
        add(titlePanel);

        shapePanel.setPreferredSize(new Dimension(155, 80));

        // Adding the radios to one ButtonGroup makes selecting one deselect the others.
        shapeGroup.add(rectangularRadio);
        rectangularRadio.setText(viewer.appConfig.messages.getString("tool.shutter.rectangularShapeOptionCaption"));
        rectangularRadio.setMargin(new Insets(0, 0, 0, 0));
        rectangularRadio.addActionListener(this);

        shapeGroup.add(circularRadio);
        circularRadio.setText(viewer.appConfig.messages.getString("tool.shutter.circularShapeOptionCaption"));
        circularRadio.setMargin(new Insets(0, 0, 0, 0));
        circularRadio.addActionListener(this);

        shapeLabel.setFont(shapeLabel.getFont().deriveFont(shapeLabel.getFont().getStyle() | Font.BOLD));
        shapeLabel.setText(viewer.appConfig.messages.getString("tool.shutter.shutterShapeLabel"));

        shapeGroup.add(polygonalRadio);
        polygonalRadio.setText(viewer.appConfig.messages.getString("tool.shutter.polygonalShapeOptionCaption"));
        polygonalRadio.setMargin(new Insets(0, 0, 0, 0));
        polygonalRadio.addActionListener(this);

        lb = new org.jdesktop.layout.GroupLayout(shapePanel);
        shapePanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(shapeLabel)
                .addPreferredGap(0)
                .add(lb.createParallelGroup(1)
                    .add(rectangularRadio)
                    .add(circularRadio)
                    .add(polygonalRadio))
            .addContainerGap(36, Short.MAX_VALUE)));
        lb.setVerticalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(lb.createParallelGroup(1)
                .add(shapeLabel,GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .add(lb.createSequentialGroup().add(rectangularRadio).addPreferredGap(0).add(circularRadio)))
            .addPreferredGap(0)
            .add(polygonalRadio)
            .addContainerGap(19, Short.MAX_VALUE)));

        // The stored shape is compared case-insensitively, so "circular" selects the same button
        // as "CIRCULAR". If the setting matches none of the three names, no radio is selected
        // until the user picks one.
        if (viewer.settings.shutterShape.equalsIgnoreCase("RECTANGULAR")) {
            rectangularRadio.setSelected(true);
        }

        if (viewer.settings.shutterShape.equalsIgnoreCase("CIRCULAR")) {
            circularRadio.setSelected(true);
        }

        if (viewer.settings.shutterShape.equalsIgnoreCase("POLYGONAL")) {
            polygonalRadio.setSelected(true);
        }

        add(shapePanel);

        resetPanel.setPreferredSize(new Dimension(155, 80));

        resetButton.setText(viewer.appConfig.messages.getString("tool.shutter.resetCaption"));
        resetButton.addActionListener(this);

        lb = new org.jdesktop.layout.GroupLayout(resetPanel);
        resetPanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(resetButton)
                .addContainerGap(54, Short.MAX_VALUE)));
        lb.setVerticalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(resetButton)
                .addContainerGap(57, Short.MAX_VALUE)));
        add(resetPanel);
    }

    /**
     * All three radio buttons lead to the same handler, which works out the new shape from
     * whichever radio is selected rather than from the event source.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == rectangularRadio)
            onShapeChanged(e);
        else if (e.getSource() == circularRadio)
            onShapeChanged(e);
        else if (e.getSource() == polygonalRadio)
            onShapeChanged(e);
        else if (e.getSource() == resetButton)
            onReset(e);
    }

    // event handlers
    private void onReset(ActionEvent e) {
        // If there is no active panel, or it holds no frame, series stays null and nothing is
        // removed, yet refreshSeries is still called, with null.
        ImagePanel selectedPanel = null;
        DicomFrame frame = null;
        ImageSeries series = null;

        selectedPanel = viewer.imagePanel.getActivePanel();

        if (selectedPanel != null) {
            frame = selectedPanel.getImageData();
            if (frame != null) {
                // Shutters are removed before the series is looked up and refreshed, so the redraw
                // shows the frames without them.
                frame.removeShuttersEverywhere();
                series = frame.getSeries();
            }
        }

        viewer.imagePanel.refreshSeries(series, false);
    }

    /**
     * Writes the same upper-case names that buildLayout compares against, so the choice is
     * restored the next time a panel is built. If no radio is selected, the setting keeps its
     * previous value.
     */
    private void onShapeChanged(ActionEvent e) {
        if (rectangularRadio.isSelected()) {
            viewer.settings.shutterShape = "RECTANGULAR";
        } else if (circularRadio.isSelected()) {
            viewer.settings.shutterShape = "CIRCULAR";
        } else if (polygonalRadio.isSelected()) {
            viewer.settings.shutterShape = "POLYGONAL";
        }
    }
}
