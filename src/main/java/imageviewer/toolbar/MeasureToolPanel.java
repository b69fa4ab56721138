/*
 * Shows the size and pixel statistics of a rectangle or ellipse measurement on the active image,
 * and holds the measurement options: display unit, create-annotation, show-on-screen,
 * apply-to-whole-series and the two delete buttons. The constructor stores the select-mode flag
 * before initComponents builds the widgets, because initComponents reads it. reset and
 * applyUnitChange walk the active image's overlay list from its end and hand one visible overlay
 * to showAnnotation, which splits it into setMeasurements (length, area, perimeter) and
 * setHuStatistics (mean, min, max). Each control registers this panel as listener, actionPerformed
 * routes events by source, and the handlers write straight into viewer.settings, which
 * initComponents also reads to set the starting state.
 */
package imageviewer.toolbar;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.graphics.ImageGraphic;
import renlador.util.NumberFormatter;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.input.KeyDispatcher;
import imageviewer.measure.EllipseMeasure;
import imageviewer.measure.RectangleMeasure;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class MeasureToolPanel extends ToolPanel implements ActionListener {

    /**
     * When true, initComponents shows the select-annotation icon and caption instead of a
     * measuring tool, and starts the apply-to-series toggle disabled.
     */
    private boolean annotSelectMode = false;

    /* creates new form MeasureToolPanel */

    public MeasureToolPanel (
        ImageViewer viewer,
        Tool dataSource,
        boolean annotSelectMode
        )
    {
        super (viewer, dataSource);
        // Must be assigned before initComponents runs, since that method reads the flag to pick
        // the icon, caption and toggle state.
        this.annotSelectMode = annotSelectMode;

        initComponents();
    }

    public boolean isSelectionMode () {
        return this.annotSelectMode;
    }

    /**
     * Refreshes the readouts from the active panel's image by scanning its overlays from last to
     * first and showing the first one that is visible and is a RectangleMeasure or EllipseMeasure.
     * With no active panel, no image, no overlay list or no match, showAnnotation(null) fills the
     * readouts with zeros. Example: overlays [visible rectangle, hidden ellipse, visible other
     * graphic] are checked at index 2 (wrong type), index 1 (hidden) and index 0, so the rectangle
     * is shown.
     */
    @Override
    public void reset ()
    {
        ImagePanel imagePanel = viewer.imagePanel.getActivePanel();
        DicomFrame image = null;
        if (imagePanel != null)
            image = imagePanel.getImageData();

        boolean found = false;

        if (image != null) {
            // show measurements of the last visible rectangle or ellipse measurement
            Vector overlays = image.getOverlays();
            if (overlays != null) {
                // The !found term ends the loop right after the first match, so only one
                // annotation is ever shown.
                for (int i = overlays.size()-1; i >= 0 && !found; i--) {
                    ImageGraphic ig = (ImageGraphic) overlays.elementAt(i);
                    if (ig.isVisible() && ((ig instanceof RectangleMeasure) || (ig instanceof EllipseMeasure))) {
                        found = true;

                        // show shape measurements
                        this.showAnnotation(ig);
                    }
                }
            }
        }

        if (!found)
            this.showAnnotation(null);
    }


    /**
     * Maps the selected radio button to "mm", "cm" or "in", falling back to "mm" when none is
     * selected; setMeasurements compares against exactly these strings and applyUnitChange stores
     * them in the settings.
     */
    private String getUnitName ()
    {
        if (this.mmRadio.isSelected())
            return "mm";
        else if (this.cmRadio.isSelected())
            return "cm";
        else if (this.inchRadio.isSelected())
            return "in";
        else
            return "mm";
    }


    /**
     * Rewrites the area and perimeter unit captions from the current radio choice; the null checks
     * let it return quietly if the labels have not been created yet.
     */
    private void updateUnitLabels ()
    {
        if (this.areaUnitLabel != null)
            this.areaUnitLabel.setText(this.getUnitName() + "\u00b2");

        if (this.perimeterLabel != null)
            this.perimeterLabel.setText(this.getUnitName() + " " + viewer.appConfig.messages.getString("tool.meas.perimeterLabel"));
    }


    /**
     * Runs on any unit radio click. The order matters: the unit is saved to the settings first,
     * then the captions change, then the last visible overlay is shown again so setMeasurements
     * converts its values with the new unit, and last the image is repainted, which lets any
     * drawing that reads the stored unit pick it up.
     */
    private void applyUnitChange ()
    {
        // save unit name
        viewer.settings.measurementUnit = this.getUnitName();

        // update the units of the labels
        this.updateUnitLabels();

        ImagePanel imagePanel = viewer.imagePanel.getActivePanel();
        DicomFrame image = null;
        if (imagePanel != null)
            image = imagePanel.getImageData();

        // Unlike reset, this scan takes the last visible overlay of any type; showAnnotation
        // changes nothing for types other than rectangle and ellipse, so then the old numbers stay
        // in the labels.
        if ((image != null) && (image.getOverlays() != null)) {
            // show measurements of the last visible annotation
            for (int i = image.getOverlays().size()-1; i >= 0; i--) {
                ImageGraphic ig = (ImageGraphic) image.getOverlays().elementAt(i);
                if (ig.isVisible()) {
                    // show shape measurements
                    this.showAnnotation(ig);

                    // Only the topmost visible overlay is shown; the loop stops here.
                    break;
                }
            }
        }

        // repaint the image again
        viewer.imagePanel.refresh(false);
    }

    /**
     * Writes the three size readouts; any negative input shows "?". Length is shown as given with
     * one decimal and its caption is fixed to "px". Area and perimeter are taken as millimetre
     * values and converted: area divides by 100 for cm² or by 645.16 (25.4 squared) for in²,
     * perimeter by 10 for cm or 25.4 for in. Example: area 2500 and perimeter 200 in inch mode
     * give about 3.88 and 7.87.
     */
    public void setMeasurements (float length, float area, float perimeter)
    {
        // Returns without change if the labels have not been built yet.
        if ((this.lengthValueLabel == null) || (this.areaValueLabel == null) || (this.perimeterValueLabel == null))
            return;

        if (length < 0)
            this.lengthValueLabel.setText("?");
        else
            this.lengthValueLabel.setText(NumberFormatter.formatFloat(length, 1));

        // area and perimeter come in mm and are converted to the selected unit
        if (area < 0) {
            this.areaValueLabel.setText("?");
        }
        else {
            if (this.getUnitName().equals("mm"))
                this.areaValueLabel.setText(NumberFormatter.formatFloat(area, 1));
            else if (this.getUnitName().equals("cm"))
                this.areaValueLabel.setText(NumberFormatter.formatFloat(area / 100, 2));
            else if (this.getUnitName().equals("in"))
                this.areaValueLabel.setText(NumberFormatter.formatFloat(area / 645.16f, 2));
        }

        if (perimeter < 0) {
            this.perimeterValueLabel.setText("?");
        }
        else {
            if (this.getUnitName().equals("mm"))
                this.perimeterValueLabel.setText(NumberFormatter.formatFloat(perimeter, 1));
            else if (this.getUnitName().equals("cm"))
                this.perimeterValueLabel.setText(NumberFormatter.formatFloat(perimeter / 10, 2));
            else if (this.getUnitName().equals("in"))
                this.perimeterValueLabel.setText(NumberFormatter.formatFloat(perimeter / 25.4f, 2));
        }
    }

    /**
     * Fills the mean, min and max labels from raw pixel values. All six texts are first reset to
     * "-", so any value skipped below stays "-". A negative raw value means no value for that
     * field, and the mean is also hidden when either limit flag is set. Each shown value has the
     * image's pixel offset subtracted and is rounded half away from zero. Limit flags add a "<="
     * or ">=" prefix. Nothing beyond the "-" is written when there is no active image.
     */
    public void setHuStatistics (
        int meanHu,
        int minHu,
        int maxHu,
        boolean limitedMinHu,
        boolean limitedMaxHu
        )
    {
        if ((this.meanValueLabel == null) || (this.minValueLabel == null) || (this.maxValueLabel == null))
            return;

        // init output
        this.meanValueLabel.setText("-");
        this.minValueLabel.setText("-");
        this.maxValueLabel.setText("-");
        this.meanValueLabel.setToolTipText("-");
        this.minValueLabel.setToolTipText("-");
        this.maxValueLabel.setToolTipText("-");

        // find out image we work with
        ImagePanel imagePanel = viewer.imagePanel.getActivePanel();
        DicomFrame image = null;
        if (imagePanel != null)
            image = imagePanel.getImageData();
        if (image != null) {
            // The >= 0 tests further down use these raw inputs, not the offset-corrected values,
            // so a shown number can be negative after the subtraction.
            double mean = (double)meanHu - image.getPixelOffset();
            double min = (double)minHu - image.getPixelOffset();
            double max = (double)maxHu - image.getPixelOffset();

            int meanHuInt = 0;
            int minHuInt = 0;
            int maxHuInt = 0;

            // round half away from zero
            if (mean >= 0)
				meanHuInt = (int)(mean + 0.5);
			else
				meanHuInt = (int)(mean - 0.5);

            if (min >= 0)
                minHuInt = (int)(min + 0.5);
            else
                minHuInt = (int)(min - 0.5);

            if (max >= 0)
                maxHuInt = (int)(max + 0.5);
            else
                maxHuInt = (int)(max - 0.5);

            // The " HU" suffix is added only when both image offsets are non-zero; otherwise the
            // same numbers appear without a unit.
            if ((image.getOffsetX() != 0) && (image.getOffsetY() != 0)) {
                // A mean is suppressed whenever either extreme was clipped, while min and max are
                // still shown with their limit prefix.
                if ((meanHu >= 0) && !limitedMinHu && !limitedMaxHu) {
                    this.meanValueLabel.setText("" + meanHuInt + " HU");
                    this.meanValueLabel.setToolTipText("" + meanHuInt + " HU");
                }

                if (minHu >= 0) {
                    if (limitedMinHu) {
                        this.minValueLabel.setText("<=" + minHuInt + " HU");
                        this.minValueLabel.setToolTipText("<=" + minHuInt + " HU");
                    }
                    else {
                        this.minValueLabel.setText("" + minHuInt + " HU");
                        this.minValueLabel.setToolTipText("" + minHuInt + " HU");
                    }
                }

                if (maxHu >= 0) {
                    if (limitedMaxHu) {
                        this.maxValueLabel.setText(">=" + maxHuInt + " HU");
                        this.maxValueLabel.setToolTipText(">=" + maxHuInt + " HU");
                    }
                    else {
                        this.maxValueLabel.setText("" + maxHuInt + " HU");
                        this.maxValueLabel.setToolTipText("" + maxHuInt + " HU");
                    }
                }
            }
            else {
                if ((meanHu >= 0) && !limitedMinHu && !limitedMaxHu) {
                    this.meanValueLabel.setText("" + meanHuInt);
                    this.meanValueLabel.setToolTipText("" + meanHuInt);
                }

                if (minHu >= 0) {
                    if (limitedMinHu) {
                        this.minValueLabel.setText("<=" + minHuInt);
                        this.minValueLabel.setToolTipText("<=" + minHuInt);
                    }
                    else {
                        this.minValueLabel.setText("" + minHuInt);
                        this.minValueLabel.setToolTipText("" + minHuInt);
                    }
                }

                if (maxHu >= 0) {
                    if (limitedMaxHu) {
                        this.maxValueLabel.setText(">=" + maxHuInt);
                        this.maxValueLabel.setToolTipText(">=" + maxHuInt);
                    }
                    else {
                        this.maxValueLabel.setText("" + maxHuInt);
                        this.maxValueLabel.setToolTipText("" + maxHuInt);
                    }
                }
            }
        }
    }

    /**
     * Routes one overlay into the two readout groups. null sends zeros to both setters: the size
     * labels show "0", and the statistics show 0 minus the active image's pixel offset, or "-"
     * with no image. Overlays that are neither rectangles nor ellipses leave every label as it
     * was. Both shape branches pass false for the two limit flags.
     */
    public void showAnnotation (ImageGraphic annot)
    {
        if (annot == null) {
            this.setMeasurements(0, 0, 0);

            this.setHuStatistics(0, 0, 0, false, false);
        }
        else {
            if (annot instanceof RectangleMeasure) {
                // A rectangle whose isSelected2() is true is skipped entirely, so the labels keep
                // their previous values.
                RectangleMeasure rm = (RectangleMeasure) annot;

                // show shape measurements
                if (!rm.isSelected2()) {
                    // The pixel area fills the length slot, whose caption is "px", and the
                    // calibrated area fills the area slot, where setMeasurements converts it from
                    // mm² to the chosen unit.
                    this.setMeasurements(
                        (float) rm.getArea(),
                        (float) rm.getRealArea(),
                        (float) rm.getPerimeter());

                    // The +0.5 and int cast round non-negative statistics half up; these still
                    // hold the pixel offset, which setHuStatistics subtracts.
                    this.setHuStatistics(
                        (int) ((rm.getMean() + 0.5)),
                        (int) (rm.getMin() + 0.5),
                        (int) (rm.getMax() + 0.5),
                        false,
                        false);
                }
            }
            else if (annot instanceof EllipseMeasure) {
                // Same mapping as the rectangle branch, but with no selection check, so an ellipse
                // always updates the readouts.
                EllipseMeasure em = (EllipseMeasure) annot;

                // show shape measurements
                this.setMeasurements(
                    (float) em.getPixelArea(),
                    (float) em.getCalibratedArea(),
                    (float) em.getPerimeter());

                this.setHuStatistics(
                    (int) (em.getMean() + 0.5),
                    (int) (em.getMinimum() + 0.5),
                    (int) (em.getMaximum() + 0.5),
                    false,
                    false);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Every widget is created before any is configured, because the layout groups below refer
        // to several of them at once.
        unitGroup = new javax.swing.ButtonGroup();
        areaPanel = new javax.swing.JPanel();
        activeToolLabel = new javax.swing.JLabel();
        areaLabel = new javax.swing.JLabel();
        applyToSeriesToggle = new javax.swing.JToggleButton();
        optionsPanel = new javax.swing.JPanel();
        createAnnotCheck = new javax.swing.JCheckBox();
        showOnScreenCheck = new javax.swing.JCheckBox();
        unitPanel = new javax.swing.JPanel();
        unitLabel = new javax.swing.JLabel();
        mmRadio = new javax.swing.JRadioButton();
        cmRadio = new javax.swing.JRadioButton();
        inchRadio = new javax.swing.JRadioButton();
        sizePanel = new javax.swing.JPanel();
        lengthUnitLabel = new javax.swing.JLabel();
        areaUnitLabel = new javax.swing.JLabel();
        perimeterLabel = new javax.swing.JLabel();
        lengthValueLabel = new javax.swing.JLabel();
        areaValueLabel = new javax.swing.JLabel();
        perimeterValueLabel = new javax.swing.JLabel();
        statsPanel = new javax.swing.JPanel();
        minTitleLabel = new javax.swing.JLabel();
        meanTitleLabel = new javax.swing.JLabel();
        maxTitleLabel = new javax.swing.JLabel();
        minValueLabel = new javax.swing.JLabel();
        meanValueLabel = new javax.swing.JLabel();
        maxValueLabel = new javax.swing.JLabel();
        buttonsPanel = new javax.swing.JPanel();
        deleteSelectedButton = new javax.swing.JButton();
        deleteAllButton = new javax.swing.JButton();

        setPreferredSize(new java.awt.Dimension(150, 85));
        // The panel lays its sub-panels out left to right with 3 pixel gaps and wraps them when
        // they run out of width.
        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 3, 3));

        areaPanel.setPreferredSize(new java.awt.Dimension(155, 80));

        activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | java.awt.Font.BOLD));
        activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));

        // The rectangle-area icon and caption are the default; select mode or a data source named
        // "MeasAreaEllipse" replaces them below, with select mode taking precedence.
        areaLabel.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
        areaLabel.setIcon(SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale));

        if (this.annotSelectMode) {
            areaLabel.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
            areaLabel.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
        }
        else if (this.dataSource.getName().equals("MeasAreaEllipse")) {
            areaLabel.setIcon(SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale));
            areaLabel.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
        }

        org.jdesktop.layout.GroupLayout areaPanelLayout = new org.jdesktop.layout.GroupLayout(areaPanel);
        areaPanel.setLayout(areaPanelLayout);
        areaPanelLayout.setHorizontalGroup(
            areaPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(areaPanelLayout.createSequentialGroup()
                .add(areaPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(activeToolLabel)
                    .add(areaLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 137, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(18, Short.MAX_VALUE))
        );
        areaPanelLayout.setVerticalGroup(
            areaPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(areaPanelLayout.createSequentialGroup()
                .add(activeToolLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(areaLabel)
                .addContainerGap(46, Short.MAX_VALUE))
        );

        add(areaPanel);

        // The toggle starts from the saved setting and is disabled in select mode;
        // onCreateAnnotChanged later sets its enabled state from the create-annotation box alone.
        applyToSeriesToggle.setSelected(viewer.settings.measApplyToSeries);
        applyToSeriesToggle.setText(viewer.appConfig.messages.getString("tool.meas.applyToWholeSeriesCaption"));
        applyToSeriesToggle.setEnabled(!annotSelectMode);
        // All controls share this panel as listener, and actionPerformed tells them apart by event
        // source.
        applyToSeriesToggle.addActionListener(this);

        add(applyToSeriesToggle);

        optionsPanel.setPreferredSize(new java.awt.Dimension(155, 80));

        createAnnotCheck.setSelected(viewer.settings.measCreateAnnot);
        createAnnotCheck.setText(viewer.appConfig.messages.getString("tool.meas.createAnnotCaption"));
        createAnnotCheck.addActionListener(this);

        showOnScreenCheck.setSelected(viewer.settings.showMeasureValues);
        showOnScreenCheck.setText(viewer.appConfig.messages.getString("tool.meas.showOnScreenMeasCaption"));
        showOnScreenCheck.addActionListener(this);

        org.jdesktop.layout.GroupLayout optionsPanelLayout = new org.jdesktop.layout.GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        optionsPanelLayout.setHorizontalGroup(
            optionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(optionsPanelLayout.createSequentialGroup()
                .add(optionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(createAnnotCheck)
                    .add(showOnScreenCheck))
                .addContainerGap(20, Short.MAX_VALUE))
        );
        optionsPanelLayout.setVerticalGroup(
            optionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(optionsPanelLayout.createSequentialGroup()
                .add(createAnnotCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(showOnScreenCheck)
                .add(34, 34, 34))
        );

        add(optionsPanel);

        unitPanel.setPreferredSize(new java.awt.Dimension(120, 80));

        unitLabel.setFont(unitLabel.getFont().deriveFont(unitLabel.getFont().getStyle() | java.awt.Font.BOLD));
        unitLabel.setText(viewer.appConfig.messages.getString("tool.meas.measUnitLabel"));

        // The button group keeps the three unit radios exclusive, so getUnitName sees at most one
        // of them selected.
        unitGroup.add(mmRadio);
        mmRadio.setText("mm");
        mmRadio.setMargin(new java.awt.Insets(0, 2, 0, 2));
        mmRadio.addActionListener(this);

        unitGroup.add(cmRadio);
        cmRadio.setText("cm");
        cmRadio.setMargin(new java.awt.Insets(0, 2, 0, 2));
        cmRadio.addActionListener(this);

        unitGroup.add(inchRadio);
        inchRadio.setText("in");
        inchRadio.setMargin(new java.awt.Insets(0, 2, 0, 2));
        inchRadio.addActionListener(this);

        org.jdesktop.layout.GroupLayout unitPanelLayout = new org.jdesktop.layout.GroupLayout(unitPanel);
        unitPanel.setLayout(unitPanelLayout);
        unitPanelLayout.setHorizontalGroup(
            unitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(unitPanelLayout.createSequentialGroup()
                .add(unitLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(unitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(mmRadio)
                    .add(cmRadio)
                    .add(inchRadio))
                .addContainerGap(47, Short.MAX_VALUE))
        );
        unitPanelLayout.setVerticalGroup(
            unitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(unitPanelLayout.createSequentialGroup()
                .add(unitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(unitLabel)
                    .add(mmRadio))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cmRadio)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(inchRadio)
                .addContainerGap(19, Short.MAX_VALUE))
        );

        // The saved unit is matched ignoring case, and any value other than cm or in selects mm.
        // setSelected fires no ActionEvent, so applyUnitChange does not run during construction.
        if (viewer.settings.measurementUnit.equalsIgnoreCase("cm"))
            cmRadio.setSelected(true);
        else if (viewer.settings.measurementUnit.equalsIgnoreCase("in"))
            inchRadio.setSelected(true);
        else
            mmRadio.setSelected(true);

        add(unitPanel);

        sizePanel.setPreferredSize(new java.awt.Dimension(155, 80));

        // Length is always shown in pixels; only area and perimeter follow the unit choice.
        lengthUnitLabel.setText("px");

        // These captions use the saved setting text as it stands; updateUnitLabels rewrites them
        // from the radio choice on the first unit change.
        areaUnitLabel.setText(viewer.settings.measurementUnit + "\u00b2");

        perimeterLabel.setText(viewer.settings.measurementUnit + " " + viewer.appConfig.messages.getString("tool.meas.perimeterLabel"));

        lengthValueLabel.setText("0");

        areaValueLabel.setText("0");

        perimeterValueLabel.setText("0");
        org.jdesktop.layout.GroupLayout sizePanelLayout = new org.jdesktop.layout.GroupLayout(sizePanel);
        sizePanel.setLayout(sizePanelLayout);
        sizePanelLayout.setHorizontalGroup(
            sizePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(sizePanelLayout.createSequentialGroup()
                .add(lengthValueLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lengthUnitLabel))
            .add(sizePanelLayout.createSequentialGroup()
                .add(sizePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, sizePanelLayout.createSequentialGroup()
                        .add(areaValueLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(areaUnitLabel))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, sizePanelLayout.createSequentialGroup()
                        .add(perimeterValueLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(perimeterLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 66, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .add(24, 24, 24))
        );
        sizePanelLayout.setVerticalGroup(
            sizePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(sizePanelLayout.createSequentialGroup()
                .add(sizePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lengthValueLabel)
                    .add(lengthUnitLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(sizePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(areaUnitLabel)
                    .add(areaValueLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(sizePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(perimeterLabel)
                    .add(perimeterValueLabel))
                .addContainerGap(26, Short.MAX_VALUE))
        );

        add(sizePanel);

        statsPanel.setPreferredSize(new java.awt.Dimension(120, 80));
        statsPanel.setRequestFocusEnabled(false);

        minTitleLabel.setFont(minTitleLabel.getFont().deriveFont(minTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        minTitleLabel.setText(viewer.appConfig.messages.getString("tool.meas.minLabel"));

        meanTitleLabel.setFont(meanTitleLabel.getFont().deriveFont(meanTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        meanTitleLabel.setText(viewer.appConfig.messages.getString("tool.meas.meanLabel"));

        maxTitleLabel.setFont(maxTitleLabel.getFont().deriveFont(maxTitleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        maxTitleLabel.setText(viewer.appConfig.messages.getString("tool.meas.maxLabel"));

        minValueLabel.setText("0");

        meanValueLabel.setText("0");

        maxValueLabel.setText("0");

        org.jdesktop.layout.GroupLayout statsPanelLayout = new org.jdesktop.layout.GroupLayout(statsPanel);
        statsPanel.setLayout(statsPanelLayout);
        statsPanelLayout.setHorizontalGroup(
            statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statsPanelLayout.createSequentialGroup()
                .add(statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(meanTitleLabel)
                    .add(maxTitleLabel)
                    .add(minTitleLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(minValueLabel)
                    .add(meanValueLabel)
                    .add(maxValueLabel))
                .addContainerGap(74, Short.MAX_VALUE))
        );
        statsPanelLayout.setVerticalGroup(
            statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statsPanelLayout.createSequentialGroup()
                .add(statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(minTitleLabel)
                    .add(minValueLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(meanTitleLabel)
                    .add(meanValueLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(statsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(maxTitleLabel)
                    .add(maxValueLabel))
                .addContainerGap(26, Short.MAX_VALUE))
        );

        add(statsPanel);

        buttonsPanel.setPreferredSize(new java.awt.Dimension(155, 80));

        deleteSelectedButton.setText(viewer.appConfig.messages.getString("tool.annot.delSelectedCaption"));
        deleteSelectedButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deleteSelectedButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
        deleteSelectedButton.addActionListener(this);

        deleteAllButton.setText(viewer.appConfig.messages.getString("tool.meas.delAllMeasCaption"));
        deleteAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deleteAllButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
        deleteAllButton.addActionListener(this);

        org.jdesktop.layout.GroupLayout buttonsPanelLayout = new org.jdesktop.layout.GroupLayout(buttonsPanel);
        buttonsPanel.setLayout(buttonsPanelLayout);
        buttonsPanelLayout.setHorizontalGroup(
            buttonsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(buttonsPanelLayout.createSequentialGroup()
                .add(buttonsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(deleteAllButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 145, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(deleteSelectedButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 135, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // linkSize gives both delete buttons the same width, and the later call at the vertical
        // axis gives them the same height.
        buttonsPanelLayout.linkSize(new java.awt.Component[] {deleteAllButton, deleteSelectedButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        buttonsPanelLayout.setVerticalGroup(
            buttonsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(buttonsPanelLayout.createSequentialGroup()
                .add(deleteSelectedButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(deleteAllButton)
                .addContainerGap(36, Short.MAX_VALUE))
        );
        buttonsPanelLayout.linkSize(new java.awt.Component[] {deleteAllButton, deleteSelectedButton}, org.jdesktop.layout.GroupLayout.VERTICAL);

        add(buttonsPanel);

    }

    /**
     * Routes each control's event by comparing its source with the field references; events from
     * other sources are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.applyToSeriesToggle)
            onApplyToSeriesChanged(e);
        else if (e.getSource() == this.createAnnotCheck)
            onCreateAnnotChanged(e);
        else if (e.getSource() == this.showOnScreenCheck)
            onShowOnScreenChanged(e);
        else if (e.getSource() == this.mmRadio)
            onMmSelected(e);
        else if (e.getSource() == this.cmRadio)
            onCmSelected(e);
        else if (e.getSource() == this.inchRadio)
            onInchSelected(e);
        else if (e.getSource() == this.deleteSelectedButton)
            onDeleteSelected(e);
        else if (e.getSource() == this.deleteAllButton)
            onDeleteAll(e);
    }

    private void onApplyToSeriesChanged(ActionEvent evt) {
        viewer.settings.measApplyToSeries = this.applyToSeriesToggle.isSelected();
    }

    /**
     * Saves the choice and enables the apply-to-series toggle only while annotations are created,
     * whatever the select-mode flag was at construction.
     */
    private void onCreateAnnotChanged(ActionEvent evt) {
        viewer.settings.measCreateAnnot = this.createAnnotCheck.isSelected();

        this.applyToSeriesToggle.setEnabled(this.createAnnotCheck.isSelected());
    }

    /**
     * The repaint lets the image view pick up the new show-values setting straight away.
     */
    private void onShowOnScreenChanged(ActionEvent evt) {
        // save current setting to the preferences
        viewer.settings.showMeasureValues = this.showOnScreenCheck.isSelected();

        // redraw the screen to show/hide measurements
        viewer.imagePanel.refresh(false);
    }

    /**
     * All three radio handlers do the same work, since applyUnitChange reads the new choice
     * through getUnitName.
     */
    private void onMmSelected(ActionEvent evt) {
        this.applyUnitChange();
    }

    private void onCmSelected(ActionEvent evt) {
        this.applyUnitChange();
    }

    private void onInchSelected(ActionEvent evt) {
        this.applyUnitChange();
    }

    private void onDeleteSelected(ActionEvent evt) {
        KeyDispatcher.deletePickedGraphics(viewer);
    }

    /**
     * Clears measurements from every instance of the active image's series when the
     * apply-to-series toggle is on, and otherwise from the active image only. A missing panel,
     * image, series or instance list makes it clear nothing in that scope, and null instances are
     * skipped. reset runs after the removal so the readouts match what is left, and the repaint
     * then redraws the image.
     */
    private void onDeleteAll(ActionEvent evt) {
        // find affected image/series
        ImagePanel imagePanel = viewer.imagePanel.getActivePanel();
        DicomFrame image = null;
        ImageSeries srs = null;
        if (imagePanel != null) {
            image = imagePanel.getImageData();
            if (image != null)
                srs = image.getSeries();
        }

        if (this.applyToSeriesToggle.isSelected()) {
            // delete all measurements from whole series
            if (srs != null) {
                Vector instances = srs.getInstances();
                if (instances != null) {
                    for (int i = 0; i < instances.size(); i++) {
                        DicomFrame img = (DicomFrame) instances.elementAt(i);
                        if (img != null) {
                            // delete measurements from this image
                            img.removeMeasurements();
                        }
                    }
                }
            }
        }
        else {
            // delete all measurements from this image
            if (image != null)
                image.removeMeasurements();
        }

        // update the toolbar controls
        this.reset();

        // repaint the image again
        viewer.imagePanel.refresh(false);
    }

    // Variables declaration
    private javax.swing.JLabel activeToolLabel;
    private javax.swing.JLabel areaLabel;
    private javax.swing.JPanel areaPanel;
    private javax.swing.JLabel areaUnitLabel;
    private javax.swing.JLabel areaValueLabel;
    private javax.swing.JToggleButton applyToSeriesToggle;
    private javax.swing.JPanel buttonsPanel;
    private javax.swing.JRadioButton cmRadio;
    private javax.swing.JCheckBox createAnnotCheck;
    private javax.swing.JButton deleteAllButton;
    private javax.swing.JButton deleteSelectedButton;
    private javax.swing.JRadioButton inchRadio;
    private javax.swing.JLabel lengthUnitLabel;
    private javax.swing.JLabel lengthValueLabel;
    private javax.swing.JLabel maxTitleLabel;
    private javax.swing.JLabel maxValueLabel;
    private javax.swing.JLabel meanTitleLabel;
    private javax.swing.JLabel meanValueLabel;
    private javax.swing.JRadioButton mmRadio;
    private javax.swing.JLabel minTitleLabel;
    private javax.swing.JLabel minValueLabel;
    private javax.swing.JPanel optionsPanel;
    private javax.swing.JLabel perimeterLabel;
    private javax.swing.JLabel perimeterValueLabel;
    private javax.swing.JPanel sizePanel;
    private javax.swing.JCheckBox showOnScreenCheck;
    private javax.swing.JPanel statsPanel;
    private javax.swing.ButtonGroup unitGroup;
    private javax.swing.JLabel unitLabel;
    private javax.swing.JPanel unitPanel;
    // End of variables declaration

}
