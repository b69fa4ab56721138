/*
 * Options panel for the measurement tool, built in one of three modes chosen by the constructor
 * flags: plain distance measuring, calibration, or annotation selection. buildLayout creates every
 * control and registers this panel as the listener of each one. actionPerformed then routes each
 * event by its source to a handler that writes a field of viewer.settings and usually refreshes
 * the image panel. Length readouts come from the selected MeasureLine of the active frame, through
 * reset or applyUnitChange, then showAnnotationValues, then setMeasurementLabels, which converts
 * millimetres to the chosen unit. Delete-all removes measurements from the current frame, or from
 * every frame of its series when the series toggle is on.
 */
package imageviewer.toolbar;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.graphics.ImageGraphic;
import renlador.util.NumberFormatter;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.measure.MeasureLine;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.jdesktop.layout.GroupLayout;

/**
 * Options panel of the measurement tool (distance, calibration or annotation selection mode).
 **/

public class MeasurementToolPanel extends ToolPanel implements ActionListener
{
  /**
   * In selection mode the series toggle starts disabled and the tool label shows the selection
   * icon and name; isSelectionMode exposes this flag.
   */
  private boolean selectAnnotation = false;
  /**
   * In calibration mode the series toggle and the annotation panel are never added. This flag also
   * wins over selectAnnotation when the tool name is chosen.
   */
  private boolean calibrate = false;

  private javax.swing.JLabel activeToolLabel;
  private javax.swing.JPanel activeToolPanel;
  private javax.swing.JLabel toolNameLabel;
  private javax.swing.JToggleButton applyToSeriesToggle;
  private javax.swing.JRadioButton cmRadio;
  private javax.swing.JCheckBox createAnnotCheck;
  private javax.swing.JButton delAllButton;
  private javax.swing.JPanel buttonPanel;
  private javax.swing.JButton delSelectedButton;
  private javax.swing.JRadioButton inchRadio;
  private javax.swing.JPanel pixelPanel;
  private javax.swing.JPanel annotPanel;
  private javax.swing.ButtonGroup unitGroup;
  private javax.swing.JLabel unitCaptionLabel;
  private javax.swing.JPanel unitPanel;
  private javax.swing.JLabel unitNameLabel;
  private javax.swing.JLabel convertedValueLabel;
  private javax.swing.JRadioButton mmRadio;
  private javax.swing.JLabel pixelUnitLabel;
  private javax.swing.JLabel pixelValueLabel;
  private javax.swing.JCheckBox showOnScreenCheck;

  /**
   * Both flags must be assigned before buildLayout runs, because the layout code reads them to
   * pick the icons, the enabled state and which subpanels to add.
   */
  public MeasurementToolPanel(ImageViewer appState, Tool tool, 
    boolean selectAnnotation, boolean calibrate) 
  {
    super(appState, tool);
    this.selectAnnotation = selectAnnotation;
    this.calibrate = calibrate;
    buildLayout();
  }

  public boolean isSelectionMode() { return selectAnnotation; }

  /**
   * Scans the overlays from the end of the vector backwards and shows the first selected
   * MeasureLine it finds. With no active panel, no frame, no overlays or no selected line, the
   * labels fall back to zero.
   */
  @Override
  public void reset()
  {
    ImagePanel imgPanel = viewer.imagePanel.getActivePanel();
    DicomFrame frame = null;
    if (imgPanel != null)
      frame = imgPanel.getImageData();
    // Show values of the topmost selected measure line
    boolean found = false;
    if (frame != null)
    {
      Vector graphics = frame.getOverlays();
      if (graphics != null)
      {
        // The found flag in the loop condition stops the scan at the first match, so only one
        // graphic is shown.
        for (int i = graphics.size() - 1; (i >= 0) && (!found); i--)
        {
          ImageGraphic graphic = (ImageGraphic)graphics.elementAt(i);
          if (graphic.isSelected() && (graphic instanceof MeasureLine))
          {
            found = true;
            showAnnotationValues(graphic);
          }
        }
      }
    }
    if (!found)
      showAnnotationValues((ImageGraphic)null);
  }

  /**
   * Returns "mm" when no radio is selected. After buildLayout one of the three is always selected,
   * so the fallback mainly covers earlier calls.
   */
  private String getSelectedUnit()
  {
    if (mmRadio.isSelected())
      return "mm";
    if (cmRadio.isSelected())
      return "cm";
    if (inchRadio.isSelected())
      return "in";
    return "mm";
  }

  /**
   * The null check covers calls made before buildLayout has created the label.
   */
  private void updateUnitLabel()
  {
    if (unitNameLabel != null)
      unitNameLabel.setText(getSelectedUnit());
  }

  /**
   * Stores the new unit in the settings before updating the label and redisplaying. Unlike reset,
   * it takes the last selected graphic of any type. If that graphic is not a MeasureLine,
   * showAnnotationValues does nothing and the labels keep their old numbers.
   */
  private void applyUnitChange()
  {
    viewer.settings.measurementUnit = getSelectedUnit();
    updateUnitLabel();
    ImagePanel imgPanel = viewer.imagePanel.getActivePanel();
    DicomFrame frame = null;
    if (imgPanel != null)
      frame = imgPanel.getImageData();
    // Show values of the topmost selected graphic in the new unit
    if (frame != null)
    {
      Vector graphics = frame.getOverlays();
      if (graphics != null)
      {
        for (int i = graphics.size() - 1; i >= 0; i--)
        {
          ImageGraphic graphic = (ImageGraphic)graphics.elementAt(i);
          if (graphic.isSelected())
          {
            showAnnotationValues(graphic);
            break;
          }
        }
      }
    }
    // Redraws the image panel after the unit change.
    viewer.imagePanel.refresh(false);
  }

  /**
   * A negative length means unknown and shows "?". realLength is taken to be in millimetres: for
   * cm it is divided by 10 with two decimals, for inches by 25.4. For example, 50.8 becomes 5.08
   * cm or 2.00 in. Pixels always show one decimal.
   */
  public void setMeasurementLabels(float pixelLength, float realLength)
  {
    // The labels are null until buildLayout has run, so calls made earlier are ignored.
    if ((pixelValueLabel == null) || (convertedValueLabel == null))
      return;
    if (pixelLength < 0.0f)
      pixelValueLabel.setText("?");
    else
      pixelValueLabel.setText(NumberFormatter.formatFloat(pixelLength, 1));
    if (realLength < 0.0f)
      convertedValueLabel.setText("?");
    else if (getSelectedUnit().equals("mm"))
      convertedValueLabel.setText(NumberFormatter.formatFloat(realLength, 1));
    else if (getSelectedUnit().equals("cm"))
      convertedValueLabel.setText(NumberFormatter.formatFloat(realLength / 10.0f, 2));
    else if (getSelectedUnit().equals("in"))
      convertedValueLabel.setText(NumberFormatter.formatFloat(realLength / 25.4f, 2));
  }

  /**
   * A null graphic resets both labels to zero. A non-null graphic that is not a MeasureLine leaves
   * the labels unchanged. Double lengths are narrowed to float for display.
   */
  public void showAnnotationValues(ImageGraphic selectedGraphic)
  {
    if (selectedGraphic == null)
    {
      setMeasurementLabels(0.0f, 0.0f);
      return;
    }
    if (selectedGraphic instanceof MeasureLine)
    {
      MeasureLine ml = (MeasureLine)selectedGraphic;
      setMeasurementLabels((float)ml.getPixelLength(), (float)ml.getRealLength());
    }
  }

  /**
   * All components are created first, because later sections refer to each other. The subpanels
   * are then added to the left-aligned FlowLayout in this order: active tool, series toggle,
   * annotation options, units, readouts, buttons.
   */
  private void buildLayout()
  {
    unitGroup = new ButtonGroup();
    activeToolPanel = new JPanel();
    activeToolLabel = new JLabel();
    toolNameLabel = new JLabel();
    applyToSeriesToggle = new JToggleButton();
    annotPanel = new JPanel();
    createAnnotCheck = new JCheckBox();
    showOnScreenCheck = new JCheckBox();
    unitPanel = new JPanel();
    unitCaptionLabel = new JLabel();
    mmRadio = new JRadioButton();
    cmRadio = new JRadioButton();
    inchRadio = new JRadioButton();
    pixelPanel = new JPanel();
    pixelUnitLabel = new JLabel();
    unitNameLabel = new JLabel();
    pixelValueLabel = new JLabel();
    convertedValueLabel = new JLabel();
    buttonPanel = new JPanel();
    delSelectedButton = new JButton();
    delAllButton = new JButton();

    // Panel
    setPreferredSize(new Dimension(150, 85));
    setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

    // Active tool panel
    activeToolPanel.setPreferredSize(new Dimension(155, 80));
    // Derives a bold font while keeping any style bits the label font already has.
    activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(
      activeToolLabel.getFont().getStyle() | java.awt.Font.BOLD));
    activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));
    toolNameLabel.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
    toolNameLabel.setIcon(SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale));
    // The Distance icon and name set just above are the default. The calibrate branch comes first,
    // so it takes priority if both flags are true.
    if (calibrate)
    {
      toolNameLabel.setIcon(SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale));
      toolNameLabel.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
    }
    else if (selectAnnotation)
    {
      toolNameLabel.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
      toolNameLabel.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
    }

    GroupLayout activeToolPanelLayoutBuilder = new GroupLayout(activeToolPanel);
    activeToolPanel.setLayout(activeToolPanelLayoutBuilder);
    // The numeric arguments are swing-layout GroupLayout constants: -2 pins a component to its
    // preferred size and 32767 is an unbounded maximum. The stretchable container gap takes up the
    // extra width.
    activeToolPanelLayoutBuilder.setHorizontalGroup(activeToolPanelLayoutBuilder.createParallelGroup(1).add(activeToolPanelLayoutBuilder.createSequentialGroup().add(activeToolPanelLayoutBuilder.createParallelGroup(1).add(activeToolLabel).add(toolNameLabel, -2, 137, -2)).addContainerGap(18, 32767)));
    activeToolPanelLayoutBuilder.setVerticalGroup(activeToolPanelLayoutBuilder.createParallelGroup(1).add(activeToolPanelLayoutBuilder.createSequentialGroup().add(activeToolLabel).addPreferredGap(0).add(toolNameLabel).addContainerGap(46, 32767)));
    this.add(activeToolPanel);

    // Measure on whole series
    applyToSeriesToggle.setSelected(viewer.settings.measApplyToSeries);
    applyToSeriesToggle.setText(viewer.appConfig.messages.getString("tool.meas.applyToWholeSeriesCaption"));
    // The enabled state set here can change later, because onCreateAnnotChanged sets it from the
    // create-annotation checkbox in every mode.
    applyToSeriesToggle.setEnabled(!selectAnnotation);
    applyToSeriesToggle.addActionListener(this);
    // The toggle is still created, and still read by onDeleteAll, even when calibration mode
    // leaves it off the panel.
    if (!calibrate) 
      this.add(applyToSeriesToggle);

    // Annotation options
    annotPanel.setPreferredSize(new Dimension(155, 80));
    createAnnotCheck.setSelected(viewer.settings.measCreateAnnot);
    createAnnotCheck.setText(viewer.appConfig.messages.getString("tool.meas.createAnnotCaption"));
    createAnnotCheck.addActionListener(this);
    showOnScreenCheck.setSelected(viewer.settings.showMeasureValues);
    showOnScreenCheck.setText(viewer.appConfig.messages.getString("tool.meas.showOnScreenMeasCaption"));
    showOnScreenCheck.addActionListener(this);

    GroupLayout annotLayoutBuilder = new GroupLayout(annotPanel);
    annotPanel.setLayout(annotLayoutBuilder);
    annotLayoutBuilder.setHorizontalGroup(annotLayoutBuilder.createParallelGroup(1).add(annotLayoutBuilder.createSequentialGroup().add(annotLayoutBuilder.createParallelGroup(1).add(createAnnotCheck).add(showOnScreenCheck)).addContainerGap(20, 32767)));
    annotLayoutBuilder.setVerticalGroup(annotLayoutBuilder.createParallelGroup(1).add(annotLayoutBuilder.createSequentialGroup().add(createAnnotCheck).addPreferredGap(0).add(showOnScreenCheck).add(34, 34, 34)));
    if (!calibrate) 
      this.add(annotPanel);

    // Unit panel
    unitPanel.setPreferredSize(new Dimension(120, 80));
    unitCaptionLabel.setFont(unitCaptionLabel.getFont().deriveFont(
      unitCaptionLabel.getFont().getStyle() | java.awt.Font.BOLD));
    unitCaptionLabel.setText(viewer.appConfig.messages.getString("tool.meas.measUnitLabel"));
    // Grouping keeps exactly one unit radio selected. All three radios report to this panel and
    // end up in applyUnitChange.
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
    GroupLayout unitLayoutBuilder = new GroupLayout(unitPanel);
    unitPanel.setLayout(unitLayoutBuilder);
    unitLayoutBuilder.setHorizontalGroup(unitLayoutBuilder.createParallelGroup(1).add(unitLayoutBuilder.createSequentialGroup().add(unitCaptionLabel).addPreferredGap(1).add(unitLayoutBuilder.createParallelGroup(1).add(mmRadio).add(cmRadio).add(inchRadio)).add(82, 82, 82)));
    unitLayoutBuilder.setVerticalGroup(unitLayoutBuilder.createParallelGroup(1).add(unitLayoutBuilder.createSequentialGroup().add(
      unitLayoutBuilder.createParallelGroup(3).add(unitCaptionLabel).add(mmRadio)).addPreferredGap(0).add(cmRadio).addPreferredGap(0).add(inchRadio).add(27, 27, 27)));
    // Update state from config settings
    if (viewer.settings.measurementUnit.equalsIgnoreCase("cm"))
      cmRadio.setSelected(true);
    else if (viewer.settings.measurementUnit.equalsIgnoreCase("in"))
      inchRadio.setSelected(true);
    else
      mmRadio.setSelected(true);
    // The radio matching the stored unit was selected just above, ignoring case, with mm for any
    // other value. setSelected fires no ActionEvent, so this start-up sync does not call
    // applyUnitChange or rewrite the settings.
    this.add(unitPanel);

    // Pixel panel
    pixelPanel.setPreferredSize(new Dimension(120, 80));
    pixelUnitLabel.setText("px");
    // Shows the stored unit string as it is until the first unit change replaces it with
    // getSelectedUnit.
    unitNameLabel.setText(viewer.settings.measurementUnit);
    // Both readouts start at "0", matching what showAnnotationValues(null) produces.
    pixelValueLabel.setText("0");
    convertedValueLabel.setText("0");
    GroupLayout pixelLayoutBuilder = new GroupLayout(pixelPanel);
    pixelPanel.setLayout(pixelLayoutBuilder);
    pixelLayoutBuilder.setHorizontalGroup(pixelLayoutBuilder.createParallelGroup(1).add(
      pixelLayoutBuilder.createSequentialGroup().add(pixelLayoutBuilder.createParallelGroup(1).add(
        pixelLayoutBuilder.createSequentialGroup().add(pixelValueLabel).addPreferredGap(0).add(pixelUnitLabel)).add(
        pixelLayoutBuilder.createSequentialGroup().add(convertedValueLabel).addPreferredGap(0).add(unitNameLabel))).addContainerGap(42, 32767)));
    pixelLayoutBuilder.setVerticalGroup(pixelLayoutBuilder.createParallelGroup(1).add(pixelLayoutBuilder.createSequentialGroup().add(
      pixelLayoutBuilder.createParallelGroup(3).add(pixelValueLabel).add(pixelUnitLabel)).addPreferredGap(0).add(
      pixelLayoutBuilder.createParallelGroup(3).add(convertedValueLabel).add(unitNameLabel)).addContainerGap(46, 32767)));
    this.add(pixelPanel);

    // Button panel
    buttonPanel.setPreferredSize(new Dimension(155, 80));
    delSelectedButton.setText(viewer.appConfig.messages.getString("tool.annot.delSelectedCaption"));
    delSelectedButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    delSelectedButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
    delSelectedButton.addActionListener(this);
    delAllButton.setText(viewer.appConfig.messages.getString("tool.meas.delAllMeasCaption"));
    delAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    delAllButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
    delAllButton.addActionListener(this);
    GroupLayout buttonLayoutBuilder = new GroupLayout(buttonPanel);
    buttonPanel.setLayout(buttonLayoutBuilder);
    buttonLayoutBuilder.setHorizontalGroup(buttonLayoutBuilder.createParallelGroup(1).add(2, buttonLayoutBuilder.createSequentialGroup().add(buttonLayoutBuilder.createParallelGroup(2).add(1,
      delAllButton, -1, 145, 32767).add(delSelectedButton, -1, 145, 32767)).addContainerGap()));
    buttonLayoutBuilder.setVerticalGroup(buttonLayoutBuilder.createParallelGroup(1).add(buttonLayoutBuilder.createSequentialGroup().add(delSelectedButton).addPreferredGap(0).add(delAllButton).addContainerGap(36, 32767)));
    // Links the two delete buttons so they get the same size along the given axis.
    buttonLayoutBuilder.linkSize(new java.awt.Component[]{delAllButton,delSelectedButton}, 2);
    this.add(buttonPanel);
  }

  /**
   * Dispatches on the identity of the event source. Events from any other component are ignored.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == applyToSeriesToggle)
      onApplyToSeriesChanged(e);
    else if (e.getSource() == createAnnotCheck)
      onCreateAnnotChanged(e);
    else if (e.getSource() == showOnScreenCheck)
      onShowOnScreenChanged(e);
    else if (e.getSource() == mmRadio)
      onMmSelected(e);
    else if (e.getSource() == cmRadio)
      onCmSelected(e);
    else if (e.getSource() == inchRadio)
      onInSelected(e);
    else if (e.getSource() == delSelectedButton)
      onDeleteSelected(e);
    else if (e.getSource() == delAllButton)
      onDeleteAll(e);
  }

  /**
   * Only the setting is written here. onDeleteAll reads the toggle itself, not this setting.
   */
  private void onApplyToSeriesChanged(ActionEvent evt)
  {
    viewer.settings.measApplyToSeries = applyToSeriesToggle.isSelected();
  }

  /**
   * The series toggle is enabled only while annotations are being created, so the two settings
   * move together from the user's side.
   */
  private void onCreateAnnotChanged(ActionEvent evt)
  {
    viewer.settings.measCreateAnnot = createAnnotCheck.isSelected();
    applyToSeriesToggle.setEnabled(createAnnotCheck.isSelected());
  }

  /**
   * The refresh redraws the image so the on-screen values appear or disappear right away.
   */
  private void onShowOnScreenChanged(ActionEvent evt)
  {
    viewer.settings.showMeasureValues = showOnScreenCheck.isSelected();
    viewer.imagePanel.refresh(false);
  }

  /**
   * The three unit handlers are the same, because applyUnitChange reads the chosen unit back from
   * the radios.
   */
  private void onMmSelected(ActionEvent evt)
  {
    applyUnitChange();
  }

  private void onCmSelected(ActionEvent evt)
  {
    applyUnitChange();
  }

  private void onInSelected(ActionEvent evt)
  {
    applyUnitChange();
  }

  /**
   * Deletion of the picked graphics is left to KeyDispatcher, the same routine the keyboard path
   * uses.
   */
  private void onDeleteSelected(ActionEvent evt)
  {
    imageviewer.input.KeyDispatcher.deletePickedGraphics(viewer);
  }

  /**
   * Resolves the active frame and its series step by step, so a missing panel or frame leaves them
   * null. In series mode it clears every non-null instance; otherwise only the current frame.
   */
  private void onDeleteAll(ActionEvent evt)
  {
    ImagePanel imgPanel = viewer.imagePanel.getActivePanel();
    DicomFrame frame = null;
    ImageSeries series = null;
    if (imgPanel != null) 
    {
      frame = imgPanel.getImageData();
      if (frame != null)
        series = frame.getSeries();
    }
    if (applyToSeriesToggle.isSelected())
    {
      if (series != null)
      {
        Vector instances = series.getInstances();
        if (instances != null)
        {
          for (int i = 0; i < instances.size(); i++)
          {
            DicomFrame frm = (DicomFrame)instances.elementAt(i);
            if (frm != null) 
              frm.removeMeasurements();
          }
        }
      }
    }
    else
    { 
      if (frame != null) 
        frame.removeMeasurements();
    }
    // Reset runs after the removal so the readouts drop to zero once no selected measure line
    // remains, then the image is redrawn.
    reset();
    viewer.imagePanel.refresh(false);
  }
}
