/*
 * Routes mouse events from image panels into creating, selecting, resizing and committing graphics
 * on the active frame's overlay list, and keeps the options panel and button icons in step with
 * the tool name. Two pieces of state drive everything: activeObject, the graphic being built or
 * edited, and the inherited view set by setViewer. Every mouse handler calls setViewer first, so
 * moving to another panel drops any half-built graphic. A press either creates a graphic through
 * RoiFactory or continues the current one, and when hitTestAt reports completion,
 * commitActiveObject stores it in the frame or series and clears activeObject. refreshPanel then
 * reads the topmost visible overlay to fill or swap the options panel.
 */
package imageviewer.tool;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.graphics.ImageGraphic;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.measure.AngleMeasure;
import imageviewer.measure.EllipseAnnotation;
import imageviewer.measure.EllipseMeasure;
import imageviewer.measure.MeasureLine;
import imageviewer.measure.PlanarRoi;
import imageviewer.measure.PolylineRoi;
import imageviewer.measure.RectangleMeasure;
import imageviewer.measure.RoiFactory;
import imageviewer.measure.Shutter;
import imageviewer.measure.TextAnnotation;
import imageviewer.toolbar.ActiveToolPanel;
import imageviewer.toolbar.AnnotationToolPanel;
import imageviewer.toolbar.AngleToolPanel;
import imageviewer.toolbar.MeasurementToolPanel;
import imageviewer.toolbar.MeasureToolPanel;
import imageviewer.toolbar.ShutterPanel;
import imageviewer.toolbar.ToolPanel;
import imageviewer.toolbar.ZoomOptionsPanel;
import imageviewer.util.SwingUtils;

import java.awt.Cursor;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Implementation of a tool for the image panels to handle mouse events.
 * <p>
 * The selected active tool has it's own implementation of the general Event handling
 * methods.
 * </p>
 */

public class ViewerTool extends Tool {

  // object being constructed or modified
  private ImageGraphic activeObject = null;

  /**
   * All state lives in the base Tool; activeObject starts null, so the first press creates a new
   * graphic rather than continuing one.
   */
  public ViewerTool(ImageViewer viewer, JPanel panel, String toolName) {
    super(viewer, panel, toolName);
  }

  /**
   * Picks the image by exact, case-sensitive match on toolName, unlike the case-insensitive
   * matching in getOptionsPanel; MeasAngleA and MeasAngleB share one image, as do both selection
   * tools, and a name matching no branch yields null.
   */
  @Override
  public ImageIcon getIcon() {
    // returns icon for the button
    ImageIcon icon = null;
    if (toolName.equals("Zoom"))
      icon = SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale);
    else if (toolName.equals("SelMeasShape"))
      icon = SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale); 
    else if (toolName.equals("MeasCalibrate"))
      icon = SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale); 
    else if (toolName.equals("MeasDistance"))
      icon = SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale); 
    else if (toolName.equals("MeasArea"))
      icon = SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale);
    else if (toolName.equals("MeasAreaEllipse"))
      icon = SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale);
    else if (toolName.equals("MeasAngleA"))
      icon = SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale);
    else if (toolName.equals("MeasAngleB"))
      icon = SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale);
    else if (toolName.equals("SelAnnotShape"))
      icon = SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale); 
    else if (toolName.equals("AnnotLine"))
      icon = SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale);
    else if (toolName.equals("AnnotPolyline"))
      icon = SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale);
    else if (toolName.equals("AnnotInterpolated"))
      icon = SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale);
    else if (toolName.equals("AnnotFreeHand"))
      icon = SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale);
    else if (toolName.equals("AnnotRectangle"))
      icon = SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale);
    else if (toolName.equals("AnnotEllipse"))
      icon = SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale);
    else if (toolName.equals("AnnotText"))
      icon = SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale);
    else if (toolName.equals("Shutter"))
      icon = SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale);
    return icon;
  }
  
  /**
   * Only Zoom distinguishes buttons: WheelButton gets the zoom in/out image and any other button
   * name the area image; every other tool ignores buttonName and returns getIcon, including its
   * null for unknown names.
   */
  @Override
  public ImageIcon getIconFor(String buttonName) {
    // returns icon for the button
    ImageIcon icon = null;
    if (toolName.equals("Zoom")) {
      if (buttonName.equals("WheelButton")) {
        icon = SwingUtils.loadScaledIcon("ZoomInOut.png", viewer.settings.iconScale);
      } else {
        icon = SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale);
      }
    } else {
      icon = getIcon();
    }
    return icon;
  }

  /**
   * The graphic in progress is dropped after the base update and before refreshPanel, so the panel
   * is refilled from the frame's stored overlays alone.
   */
  @Override
  public void updateViews() {
    super.updateViews();
    activeObject = null;
    refreshPanel();
  }

  /**
   * Clearing activeObject here makes the next press start a new graphic instead of continuing one
   * left from before the reset.
   */
  @Override
  public void reset(){
    super.reset();
    activeObject = null;
  }

  /**
   * Built once and cached in optionsPanel; a name matching no branch leaves it null, so the whole
   * chain runs again on every later call.
   */
  @Override
  public ToolPanel getOptionsPanel() {
    // returns the panel for the tool options -- generated only when first needed.
    if (optionsPanel == null) {
      // The boolean arguments set false here build the panels outside selection mode; MeasDistance
      // and MeasCalibrate differ only in the last flag. The case-sensitive startsWith("Annot")
      // test comes last, so it only catches names the earlier branches did not.
      if (toolName.equalsIgnoreCase("Zoom"))
        optionsPanel = new ZoomOptionsPanel(viewer, this);
      else if (toolName.equalsIgnoreCase("Shutter"))
        optionsPanel = new ShutterPanel(viewer, this);
      else if (toolName.equalsIgnoreCase("MeasDistance"))
        optionsPanel = new MeasurementToolPanel(viewer, this, false, false);
      else if (toolName.equalsIgnoreCase("MeasCalibrate"))
        optionsPanel = new MeasurementToolPanel(viewer, this, false, true);
      else if (toolName.equalsIgnoreCase("MeasArea") || toolName.equalsIgnoreCase("MeasAreaEllipse"))
        optionsPanel = new MeasureToolPanel(viewer, this, false);
      else if (toolName.equalsIgnoreCase("MeasAngleA") || toolName.equalsIgnoreCase("MeasAngleB"))
        optionsPanel = new AngleToolPanel(viewer, this, false);
      else if (toolName.equalsIgnoreCase("SelMeasShape") ||toolName.equalsIgnoreCase("SelAnnotShape"))
        optionsPanel = new ActiveToolPanel(viewer, this);
      else if (toolName.startsWith("Annot"))
        optionsPanel = new AnnotationToolPanel(viewer, this, toolName, false);
    }
    // May be null, which callers below test before using the panel outside the Annot casts.
    return optionsPanel;
  }

  /**
   * Three behaviours follow from the tool name: Zoom resets its panel, the selection tools swap in
   * a panel that matches the picked graphic, and drawing tools show values for the topmost visible
   * graphic of their own kind.
   */
  @Override
  public void refreshPanel() {
    ImagePanel currentImagePanel = viewer.imagePanel.getActivePanel();
    // targetFrame stays null when no panel is active or the panel has no image, which skips every
    // overlay scan below.
    DicomFrame targetFrame = null;
    if (currentImagePanel != null) {
      targetFrame = currentImagePanel.getImageData();
      if (targetFrame != null)
        targetFrame.getDicomObject();
    }
    // getOptionsPanel is called for its side effect of creating the panel before it is reset.
    if (toolName.equalsIgnoreCase("Zoom")) {
      getOptionsPanel();
      if (optionsPanel != null)
        optionsPanel.reset();
    } else if(toolName.equalsIgnoreCase("SelMeasShape") ||toolName.equalsIgnoreCase("SelAnnotShape")) {
      // check if there is a selected annotation
      boolean hasSelected = false;
      // Visibility is the selection marker here: in selection mode onMousePressed makes only the
      // hit graphic visible and hides all others.
      if (targetFrame != null) {
        Vector overlays = targetFrame.getOverlays();
        if (overlays != null) {
          // Overlays are scanned from the end, so the last drawn graphic picked (made visible) wins.
          for(int i=overlays.size()-1; i>=0 && !hasSelected; i--) {
            // The raw Vector is cast element by element, so a non-ImageGraphic entry would throw
            // ClassCastException.
            ImageGraphic io = (ImageGraphic) overlays.elementAt(i);
            if (io.isVisible()) {
              hasSelected = true;
              // the options panel is replaced only when it does not already edit this kind of graphic
              if (io instanceof MeasureLine) {
                // A new panel with selection mode set to true replaces the current one unless it
                // already is one of that kind in selection mode; removeAll, add, revalidate and
                // repaint are the Swing steps that make the host container lay out and show the
                // new child. Example: a MeasureLine is picked while an ActiveToolPanel is shown,
                // so a MeasurementToolPanel(viewer, this, true, false) takes its place.
                if (!(optionsPanel instanceof MeasurementToolPanel) || !((MeasurementToolPanel)optionsPanel).isSelectionMode()) {
                  optionsPanel = new MeasurementToolPanel(viewer, this, true, false);
                  panel.removeAll();
                  panel.add(optionsPanel);
                  panel.revalidate();
                  panel.repaint();
                }
                ((MeasurementToolPanel)optionsPanel).showAnnotationValues(io);
              } else if (io instanceof RectangleMeasure) {
                // RectangleMeasure and EllipseMeasure share MeasureToolPanel, so picking one after
                // the other keeps the same panel instance and only refreshes its values.
                if (!(optionsPanel instanceof MeasureToolPanel) || !((MeasureToolPanel)optionsPanel).isSelectionMode()) {
                  optionsPanel = new MeasureToolPanel(viewer, this, true);
                  panel.removeAll();
                  panel.add(optionsPanel);
                  panel.revalidate();
                  panel.repaint();
                }
                ((MeasureToolPanel)optionsPanel).showAnnotation(io);
              } else if (io instanceof EllipseMeasure) {
                if (!(optionsPanel instanceof MeasureToolPanel) || !((MeasureToolPanel)optionsPanel).isSelectionMode()) {
                  optionsPanel = new MeasureToolPanel(viewer, this, true);
                  panel.removeAll();
                  panel.add(optionsPanel);
                  panel.revalidate();
                  panel.repaint();
                }
                ((MeasureToolPanel)optionsPanel).showAnnotation(io);
              } else if (io instanceof AngleMeasure) {
                if (!(optionsPanel instanceof AngleToolPanel) || !((AngleToolPanel)optionsPanel).isSelectionMode()) {
                  optionsPanel = new AngleToolPanel(viewer, this, true);
                  panel.removeAll();
                  panel.add(optionsPanel);
                  panel.revalidate();
                  panel.repaint();
                }
                ((AngleToolPanel)optionsPanel).updateFromAnnotation(io);
              } else if (io instanceof EllipseAnnotation) {
                // One annotation panel class serves several kinds, so its tool name is compared
                // too; an AnnotLine selection panel is therefore replaced when an ellipse
                // annotation is picked.
                if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotEllipse") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                  optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotEllipse", true);
                  panel.removeAll();
                  panel.add(optionsPanel);
                  panel.revalidate();
                  panel.repaint();
                }
                ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
              } else if (io instanceof PolylineRoi) {
                // The PolylineRoi mode chooses the panel name: 0 AnnotLine, 1 AnnotPolyline, 2
                // AnnotInterpolated, 3 AnnotRectangle, 4 AnnotFreeHand; any other mode still
                // counts as selected but leaves the panel as it is.
                if (((PolylineRoi)io).getMode() == 0) {
                  if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotLine") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                    optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotLine", true);
                    panel.removeAll();
                    panel.add(optionsPanel);
                    panel.revalidate();
                    panel.repaint();
                  }
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
                } else if (((PolylineRoi)io).getMode() == 1) {
                  if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotPolyline") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                    optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotPolyline", true);
                    panel.removeAll();
                    panel.add(optionsPanel);
                    panel.revalidate();
                    panel.repaint();
                  }
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
                } else if (((PolylineRoi)io).getMode() == 2) {
                  if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotInterpolated") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                    optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotInterpolated", true);
                    panel.removeAll();
                    panel.add(optionsPanel);
                    panel.revalidate();
                    panel.repaint();
                  }
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
                } else if (((PolylineRoi)io).getMode() == 4) {
                  if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotFreeHand") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                    optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotFreeHand", true);
                    panel.removeAll();
                    panel.add(optionsPanel);
                    panel.revalidate();
                    panel.repaint();
                  }
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
                } else if (((PolylineRoi)io).getMode() == 3) {
                  if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotRectangle") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                    optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotRectangle", true);
                    panel.removeAll();
                    panel.add(optionsPanel);
                    panel.revalidate();
                    panel.repaint();
                  }
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
                }
              } else if (io instanceof TextAnnotation) {
                // Text annotations follow the same replace-then-update pattern under the name
                // AnnotText.
                if (!(optionsPanel instanceof AnnotationToolPanel) || !((AnnotationToolPanel)optionsPanel).getToolName().equals("AnnotText") || !((AnnotationToolPanel)optionsPanel).isSelectionMode()) {
                  optionsPanel = new AnnotationToolPanel(viewer, this, "AnnotText", true);
                  panel.removeAll();
                  panel.add(optionsPanel);
                  panel.revalidate();
                  panel.repaint();
                }
                ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
              }
            }
          }
        }
      }
      // With nothing visible, the generic ActiveToolPanel is restored unless it is already shown;
      // a null optionsPanel is left null.
      if (hasSelected == false && optionsPanel != null && !(optionsPanel instanceof ActiveToolPanel)) {
        optionsPanel = new ActiveToolPanel(viewer, this);
        panel.removeAll();
        panel.add(optionsPanel);
        panel.revalidate();
        panel.repaint();
      }
    } else {
      // The panel must exist before the scan, because the annotation branches cast optionsPanel
      // directly.
      getOptionsPanel();
      boolean foundActive = false;
      if (targetFrame != null) {
        // use the topmost picked (visible) graphic that fits this tool
        Vector overlays = targetFrame.getOverlays();
        if (overlays != null) {
          for(int i=overlays.size()-1; i>=0 && !foundActive; i--) {
            ImageGraphic io = (ImageGraphic) overlays.elementAt(i);
            if (io.isVisible()) {
              // Measurement matches go through applyObject, which checks the panel type itself
              // before writing values.
              if (io instanceof MeasureLine && toolName.equals("MeasDistance")) {
                foundActive = true;
                applyObject(io);
              } else if (io instanceof RectangleMeasure && toolName.equals("MeasArea")) {
                foundActive = true;
                applyObject(io);
              } else if (io instanceof EllipseMeasure && toolName.equals("MeasAreaEllipse")) {
                foundActive = true;
                applyObject(io);
              } else if (io instanceof AngleMeasure && (toolName.equals("MeasAngleA") || toolName.equals("MeasAngleB"))) {
                foundActive = true;
                applyObject(io);
              } else if (io instanceof EllipseAnnotation && toolName.equals("AnnotEllipse")) {
                // This cast holds because any tool named AnnotEllipse receives an
                // AnnotationToolPanel from getOptionsPanel.
                foundActive = true;
                ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
              } else if (io instanceof PolylineRoi) {
                // Any visible PolylineRoi ends the scan and counts as found, whatever its mode or
                // the tool; the panel is filled only when the mode matches the tool name, and each
                // of those tool names starts with Annot, which makes the cast valid.
                foundActive = true;
                if (((PolylineRoi)io).getMode() == 1 && toolName.equals("AnnotPolyline"))
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
                else if (((PolylineRoi)io).getMode() == 2 && toolName.equals("AnnotInterpolated"))
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);                  
                else if (((PolylineRoi)io).getMode() == 4 && toolName.equals("AnnotFreeHand"))
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);  
                else if (((PolylineRoi)io).getMode() == 3 && toolName.equals("AnnotRectangle"))
                  ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);                 
              } else if (io instanceof TextAnnotation && toolName.equals("AnnotText")) {
                foundActive = true;
                ((AnnotationToolPanel)optionsPanel).updateFromAnnotation(io);
              }
            }
          }
        }
      }
      // When no fitting graphic is visible, the readouts are set to zero so values from a
      // previously shown graphic do not stay on screen.
      if (!foundActive) {
        if (optionsPanel != null && optionsPanel instanceof MeasurementToolPanel) {
          ((MeasurementToolPanel)optionsPanel).setMeasurementLabels(0f, 0f);
        } else if (optionsPanel != null && optionsPanel instanceof MeasureToolPanel) {
          ((MeasureToolPanel)optionsPanel).setMeasurements(0f, 0f, 0f);
          ((MeasureToolPanel)optionsPanel).setHuStatistics(0, 0, 0, false, false);
        } else if (optionsPanel != null && optionsPanel instanceof AngleToolPanel) {
          ((AngleToolPanel)optionsPanel).setAngleValues(0f, 0f);
        }
      }
    }
  }

  /**
   * Values are pushed only when the graphic kind and the panel type agree, for example a
   * MeasureLine with a MeasurementToolPanel; annotation kinds are ignored here. Press, enter and
   * drag call it with activeObject, which is null right after a commit.
   */
  public void applyObject(ImageGraphic io) {
    // update panels with values from the selected object
    if (io == null)
      return;
    if (io instanceof MeasureLine && optionsPanel instanceof MeasurementToolPanel) {
      ((MeasurementToolPanel)optionsPanel).showAnnotationValues(io);
    } else if ((io instanceof RectangleMeasure || io instanceof EllipseMeasure) && optionsPanel instanceof MeasureToolPanel) {
      ((MeasureToolPanel)optionsPanel).showAnnotation(io);
    } else if (io instanceof AngleMeasure && optionsPanel instanceof AngleToolPanel) {
      ((AngleToolPanel)optionsPanel).updateFromAnnotation(io);
    }
  }

  /**
   * Exit and click are ignored; press, release, move and drag carry all the work.
   */
  @Override
  public void onMouseExited(ImagePanel view, int x, int y, int modifiers){}
  @Override
  public void onMouseClicked(ImagePanel view, int x, int y, int modifiers){}

  /**
   * setViewer comes first, so pressing in a different panel drops any graphic started in the
   * previous one.
   */
  @Override
  public void onMousePressed(ImagePanel view, int x, int y, int modifiers) {
    setViewer(view);
    float zoom = view.getZoom();
    DicomFrame frame = view.getImageData();
    if (frame == null)
      return;

    // Selection tools only pick and show existing graphics; they never create new ones.
    if(toolName.equalsIgnoreCase("SelMeasShape") ||toolName.equalsIgnoreCase("SelAnnotShape")) {
      // select the topmost drawn object that is hit and deselect all others
      if (defaultCursor == null)
        defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
      viewer.setCursor(defaultCursor);
      activeObject = null;
      Vector overlays = frame.getOverlays();
      boolean found = false;
      if (overlays != null) {
        // The loop runs over all overlays without stopping early, because every graphic other than
        // the first hit must be hidden. Example: overlays [A, B, C] with the press over A and B: C
        // is hidden, B becomes visible as the topmost hit, and A is hidden.
        for(int i=overlays.size()-1; i >= 0; i--) {
          ImageGraphic io = (ImageGraphic) overlays.elementAt(i);
          if (found == false && io.hitTest(x, y, view.getOffsetX(), view.getOffsetY(), zoom)) {
            io.setVisible(true);
            // Only when the press is on a resize handle of the hit graphic does it become
            // activeObject, and hitTestAt with phase 1 starts the edit; otherwise it is just shown
            // as selected.
            if (io.resizeHandle(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, zoom, view)) {
              activeObject = io;
              activeObject.hitTestAt(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, 1, zoom, view);
            }
            found = true;
          } else {
            io.setVisible(false);
          }
        }
      }
      // The frame is redrawn before refreshPanel, which then reads the visibility flags just set.
      viewer.imagePanel.refreshFrame(frame, false);
      refreshPanel();
    } else {
      // drawing tools use the crosshair cursor
      if (crosshairCursor == null)
        crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
      viewer.setCursor(crosshairCursor);
      boolean undefine = false;
      // now check first if there is an unfinished object to continue
      if (activeObject == null) {
        view.refreshRoi();
        // If the factory returns null, nothing is registered and undefine stays false, so the
        // press has no further effect.
        activeObject = RoiFactory.createTool(viewer, frame, toolName);
        if (activeObject != null) {
          activeObject.setVisible(true);
          undefine = activeObject.hitTestAt(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, 1, zoom, view);
          // The new graphic is registered as the panel's in-progress ROI; commitActiveObject
          // clears it again with null.
          view.setRoi(activeObject);
        }
      } else
        undefine = activeObject.hitTestAt(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, 1, zoom, view);
      // A true result from hitTestAt means the graphic is complete and is stored now.
      if (undefine)
        commitActiveObject();
    }
    // After a commit activeObject is null, so this call returns at once.
    applyObject(activeObject);
  }

  @Override
  public void onMouseReleased(ImagePanel view, int x, int y, int modifiers) {
    // Release matters only for PolylineRoi in modes 1 or 2 and for shutters whose shape is
    // POLYGONAL; they get hitTestAt with phase 2, and every other graphic ignores the release.
    setViewer(view);
    DicomFrame frame = view.getImageData();

    float zoom = view.getZoom();
    if (activeObject != null && ((activeObject instanceof PolylineRoi && (((PolylineRoi)activeObject).getMode() == 1 || ((PolylineRoi)activeObject).getMode() == 2)) || (activeObject instanceof Shutter && ((Shutter)activeObject).getShape().equals("POLYGONAL")) )) {
      boolean undefine = activeObject.hitTestAt(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, 2, zoom, view);
      if (undefine) {
        commitActiveObject();
      }
      viewer.imagePanel.refreshFrame(frame, false);
    }
  }

  @Override
  public void onMouseEntered(ImagePanel view, int x, int y, int modifiers) {
    setViewer(view);
    DicomFrame frame = view.getImageData();
    float zoom = view.getZoom();
    boolean undefine = false;
    if (activeObject != null) {
      undefine = activeObject.hitTestHandle(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, zoom, view);
      if (undefine)
        commitActiveObject();
      viewer.imagePanel.refreshFrame(frame, false);
    }
    applyObject(activeObject);
    if (toolName.equalsIgnoreCase("Zoom"))
      refreshPanel();
  }

  @Override
  public void onMouseMoved(ImagePanel view, int x, int y, int modifiers) {
    // While a graphic is active, a false resizeHandle result releases it only if the graphic
    // reports itself enabled; one not yet enabled stays active, so the next press continues it.
    setViewer(view);
    DicomFrame frame = view.getImageData();
    float zoom = view.getZoom();
    if (activeObject != null) {
      boolean startOver = activeObject.resizeHandle(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, zoom, view);
      if (startOver == false && activeObject.isEnabled())
        activeObject = null;
      viewer.imagePanel.refreshFrame(frame, false);
      // Only MeasAngleA updates its panel values during plain moves.
      if (toolName.equalsIgnoreCase("MeasAngleA"))
        applyObject(activeObject);
    } else {
      // check if should resize one of the items, and set boolean
      boolean foundResize = false;
      if (frame != null) {
        Vector overlays = frame.getOverlays();
        if (overlays != null) {
          for(int i=overlays.size()-1; i>= 0 && !foundResize; i--) {
            ImageGraphic io = (ImageGraphic) overlays.elementAt(i);
            foundResize = io.resizeHandle(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, zoom, view);
            if (foundResize) {
              activeObject = io;
            }
          }
        }
        if (!foundResize) {
          // check for cursor in selection ROIs
          Vector rois = frame.getExtraItems();
          if (rois != null) {
            // for overlapping ROIs, get the smallest one
            PlanarRoi smallestRoi = null;
            for(int i=rois.size()-1; i>= 0; i--) {
              PlanarRoi roi = (PlanarRoi) rois.elementAt(i);
              // A hit ROI replaces the current choice only when the current one contains it.
              // Example: large L contains small S; meeting L then S picks S, and meeting S then L
              // keeps S, because S does not contain L.
              if (roi.resizeHandle(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, zoom, view) && (smallestRoi == null || (smallestRoi != null && smallestRoi.containsRoi(roi)))) {
                smallestRoi = roi;
              } 
              // Every ROI is hidden while scanning, so afterwards at most the chosen one is
              // visible.
              roi.setVisible(false);
            }
            if (smallestRoi != null)
              smallestRoi.setVisible(true);
            viewer.imagePanel.refreshFrame(frame, false);
          }
        }
      }
    }
  }

  @Override
  public void onMouseDragged(ImagePanel view, int x, int y, int modifiers) {
    // The drag moves the active graphic's handle, and an enabled graphic also marks its image as
    // selected.
    setViewer(view);
    DicomFrame frame = view.getImageData();
    float zoom = view.getZoom();
    if (activeObject != null) {
      activeObject.dragHandle(x, y, view.getOffsetX(), view.getOffsetY(), modifiers, zoom, view);

      if (activeObject.isEnabled())
        activeObject.getImage().setSelected(true);
      // refresh the frame even if the graphic is not a full object yet
      viewer.imagePanel.refreshFrame(frame, false);
    }
    // Readouts follow the drag; with no active graphic this does nothing.
    applyObject(activeObject);
  }

  @Override
  public void onMouseWheel(ImagePanel view, int wheelRotation, int modifiers) {
    if (!toolName.equals("Zoom"))
      return;
    setViewer(view);

    int mode = 0;
    if (viewer.sidePanel.isApplyToAllPanels())
      mode = 1;
    if (view.getImageData() != null) {
      if ( wheelRotation > 0)
        viewer.imagePanel.zoom(false, mode);
      else if (wheelRotation < 0)
        viewer.imagePanel.zoom(true, mode);
    }
  }

  // ---- implementation of calls for object creation ---- //

  private void commitActiveObject() {
    // Uses the view stored by setViewer, so it must run after a handler has set it, and it expects
    // activeObject to be non-null.
    DicomFrame frame = view.getImageData();
    ImageSeries series= null;
    if (frame != null)
      series = frame.getSeries();

    // The in-progress ROI is cleared before the graphic is stored, so it is not kept both as ROI
    // and as overlay.
    view.setRoi((ImageGraphic)null);

    // Shutters are always copied to the whole series and the series is redrawn.
    if (activeObject instanceof Shutter) {
      frame.propagateOverlay(activeObject);
      frame.setSelectedAll(true);
      viewer.imagePanel.refreshSeries(series, false);
    } else if ((!activeObject.isSelected() && activeObject.getText().startsWith("MEAS_") && viewer.settings.measCreateAnnot) || (!activeObject.isSelected() && !activeObject.getText().startsWith("MEAS_"))) {
      // Other graphics are stored only if not already selected; text starting with MEAS_ marks a
      // measurement, which is kept only when measCreateAnnot is on. Series-wide copying then
      // follows measApplyToSeries for measurements and applyToWholeSeriesAnnotEnabledOnStartup for
      // the rest, and otherwise the graphic goes on this frame alone. Example: an unselected
      // measurement with measCreateAnnot true and measApplyToSeries false goes through addOverlay.
      if ((activeObject.getText().startsWith("MEAS_") && viewer.settings.measApplyToSeries) || (!activeObject.getText().startsWith("MEAS_") && viewer.settings.applyToWholeSeriesAnnotEnabledOnStartup)) {
        frame.propagateOverlay(activeObject);
        frame.setSelectedAll(true);
        viewer.imagePanel.refreshSeries(series, false);
      } else {
        frame.addOverlay(activeObject);
        frame.setSelected(true);
      }
    }
    // Cleared in every case, so a graphic that was not stored is simply dropped and the next press
    // starts fresh.
    activeObject = null;
  }

  /**
   * Moving to another panel clears the old panel's ROI and drops activeObject, so a half-built
   * graphic never spans two panels; the first call, with no stored view, only records the panel.
   */
  private void setViewer(ImagePanel view) {
    if (this.view != null && ! view.equals(this.view)) {
      this.view.setRoi((ImageGraphic)null);
      activeObject = null;
    }
    this.view = view;
  }
}
