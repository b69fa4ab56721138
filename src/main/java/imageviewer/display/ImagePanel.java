package imageviewer.display;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.filter.ImageTransforms;
import renlador.images.graphics.ImageGraphic;
import renlador.value.DateValue;
import renlador.value.PersonNameValue;

import imageviewer.ImageViewer;
import imageviewer.input.ViewerMouseListener;
import imageviewer.measure.ReferenceLine;
import imageviewer.printing.ImagePrinter;
import imageviewer.util.SwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * One tile of a PreviewPanel: shows one frame at its zoom inside its own scroll pane, with the
 * frame's graphics, the ROI being drawn, the overlay texts the settings switch on and the pixel
 * value under the cursor. The mouse reaches the tools through a ViewerMouseListener, in this
 * panel's coordinates, where the image starts at (getOffsetX, getOffsetY).
 */
public class ImagePanel extends JPanel implements Scrollable {

  private ImageViewer viewer = null;
  private PreviewPanel owner = null;
  private int index = 0;
  private JScrollPane scrollPane = null;

  private DicomFrame frame = null;
  // The frame's image behind a "Zoom" node at the current zoom, as ImageTransforms.scaleImage
  // builds it.
  private RenderedImage image = null;
  // While a cine loop plays, the frame comes ready drawn and is painted from here.
  private BufferedImage cachedImage = null;
  private float zoom = 1;
  private boolean fitToWindow = true;
  private boolean selectedBorder = false;

  private ImageGraphic roi = null;
  // Graphics shown here from another panel's frame (applySyncOptions).
  private Vector syncedGraphics = new Vector ();
  // Where other tiles' slices cut this image (ImageGridPanel.updateRefLines).
  private Vector refLines = new Vector ();

  private int pixelValue = -1;
  private int pixelX = -1;
  private int pixelY = -1;
  private boolean pixelLower = false;
  private boolean pixelUpper = false;

  public ImagePanel (ImageViewer viewerRef, PreviewPanel ownerPanel, int tileIndex) {
    viewer = viewerRef;
    owner = ownerPanel;
    index = tileIndex;

    setLayout (null);
    setBackground (Color.BLACK);
    setOpaque (true);

    // One listener serves clicks, motion, the wheel and drops for this tile.
    ViewerMouseListener listener = new ViewerMouseListener (viewer, this);
    addMouseListener (listener);
    addMouseMotionListener (listener);
    addMouseWheelListener (listener);
    // The drop target registers itself with the panel, so no reference to it is kept.
    new DropTarget (this, listener);

    // The panel is the viewport's view; PreviewPanel lays out the scroll pane, not the panel.
    scrollPane = new JScrollPane (this);
    scrollPane.getViewport ().setBackground (Color.BLACK);
    // Blitting would copy the corner texts, which stay in place, along with the image.
    scrollPane.getViewport ().setScrollMode (JViewport.SIMPLE_SCROLL_MODE);
    // Both borders are 2 pixels wide, so selecting a tile never changes its inner area or its fit
    // zoom.
    clearBorder ();
  }

  public PreviewPanel getOwner () {
    return owner;
  }

  public int getIndex () {
    return index;
  }

  public JScrollPane getScrollPane () {
    return scrollPane;
  }

  public DicomFrame getImageData () {
    return frame;
  }

  public RenderedImage getRenderedImage () {
    return image;
  }

  public float getZoom () {
    return zoom;
  }

  public void setZoom (float newZoom) {
    zoom = newZoom;
  }

  public boolean isFitToWindow () {
    return fitToWindow;
  }

  public void setFitToWindow (boolean fit) {
    fitToWindow = fit;
  }

  /**
   * The zoom at which the whole frame fits the tile; 1 while the tile has no size yet.
   */
  public float getFitZoom () {
    if (frame == null || frame.getRenderedImage () == null)
      return 1;

    // The inner area leaves out the scroll pane's border. For a 400 x 300 area and a 512 x 512
    // frame the zoom is min(0.781, 0.586) = 0.586.
    Rectangle area = SwingUtilities.calculateInnerArea (scrollPane, null);
    RenderedImage source = frame.getRenderedImage ();
    // Before the first layout the area has no size.
    if (area.width <= 0 || area.height <= 0)
      return 1;

    return Math.min ((float)area.width / source.getWidth (), (float)area.height / source.getHeight ());
  }

  /**
   * A null image makes the panel render the frame itself at the current zoom, or fitted to the
   * tile while fit-to-window is on.
   */
  public void setImage (DicomFrame newFrame, RenderedImage newImage) {
    // Compared by identity: setting the same frame again, with a new image, keeps the ROI, synced
    // graphics and readout.
    boolean frameChanged = newFrame != frame;
    if (frameChanged) {
      roi = null;
      syncedGraphics.removeAllElements ();
      // The readout and the ROI belong to the old frame's pixels.
      updatePixelValue (-1, -1, -1, false, false);
    }

    frame = newFrame;
    // A cached cine image belongs to the previous frame or zoom, so it is always dropped here.
    cachedImage = null;

    // With no frame, the image is taken as given and nothing is rendered.
    if (newImage != null || frame == null)
      image = newImage;
    else
      renderFrame ();

    if (frame != null && viewer.settings.showTooltipsOnImages)
      setToolTipText (frame.getLabelHtml ());
    else
      setToolTipText (null);

    // Only after the image is set, since the panel's preferred size follows the image's size.
    updateViewGeometry ();
    repaint ();

    // The selected tile's slice moved, so the lines it casts on the other tiles move too, and the
    // tool's options show its frame.
    if (frameChanged && viewer.imagePanel != null && viewer.imagePanel.isSelected (this)) {
      viewer.imagePanel.updateRefLines ();
      if (viewer.appConfig.getCurrentTool () != null)
        viewer.appConfig.getCurrentTool ().refreshPanel ();
    }
  }

  public void setRefLines (Vector lines) {
    refLines = lines;
    repaint ();
  }

  /**
   * Unlike setImage, this keeps the ROI, synced graphics and readout, neither renders nor resizes
   * the panel, and repaints only when asked.
   */
  public void setImageWithCache (DicomFrame newFrame, RenderedImage newImage, BufferedImage newCache, boolean repaintNow) {
    frame = newFrame;
    image = newImage;
    cachedImage = newCache;

    if (repaintNow)
      repaint ();
  }

  /**
   * No repaint here; the next paint uses the new image.
   */
  public void setCachedImage (BufferedImage newCache) {
    cachedImage = newCache;
  }

  /**
   * With reload set, the frame's image has changed (window, geometry, filters) and is rendered
   * again; otherwise only the graphics are repainted.
   */
  public void refreshImage (boolean reload) {
    // Dropped even without reload, so the next paint draws the rendered image.
    cachedImage = null;

    if (reload && frame != null) {
      // Rendering recomputes the zoom while fit-to-window is on, so the panel must be resized
      // after it.
      renderFrame ();
      updateViewGeometry ();
    }

    repaint ();
  }

  public void zoomToFit () {
    fitToWindow = true;
    refreshImage (true);
  }

  public void zoomToActual () {
    fitToWindow = false;
    zoom = 1;
    refreshImage (true);
  }

  public void resetView () {
    zoomToFit ();
    // After zoomToFit has validated the scroll pane, so the clamp in scrollTo sees the new sizes.
    scrollTo (0, 0);
  }

  public int getOffsetX () {
    // Read once, so the width checked is the width used.
    RenderedImage image = this.image;
    // Nonzero only while the image is narrower than the panel: a panel 600 wide and an image 400
    // wide give 100.
    if (image == null || image.getWidth () >= getWidth ())
      return 0;

    return (getWidth () - image.getWidth ()) / 2;
  }

  public int getOffsetY () {
    RenderedImage image = this.image;
    if (image == null || image.getHeight () >= getHeight ())
      return 0;

    return (getHeight () - image.getHeight ()) / 2;
  }

  public double getViewPositionX () {
    return scrollPane.getViewport ().getViewPosition ().x;
  }

  public double getViewPositionY () {
    return scrollPane.getViewport ().getViewPosition ().y;
  }

  public double getViewWidth () {
    return scrollPane.getViewport ().getExtentSize ().width;
  }

  public double getViewHeight () {
    return scrollPane.getViewport ().getExtentSize ().height;
  }

  public void scrollTo (int x, int y) {
    JViewport viewport = scrollPane.getViewport ();
    // The clamp keeps the viewport inside the panel: a panel 1000 wide and an extent of 400 allow
    // x from 0 to 600; a panel smaller than the extent allows only 0.
    int maxX = Math.max (0, getWidth () - viewport.getExtentSize ().width);
    int maxY = Math.max (0, getHeight () - viewport.getExtentSize ().height);

    viewport.setViewPosition (new Point (Math.max (0, Math.min (x, maxX)), Math.max (0, Math.min (y, maxY))));
  }

  /**
   * Sizes the panel to the zoomed image and lays the scroll pane out at once, so that the view
   * position can be set right after a zoom.
   */
  public void updateViewGeometry () {
    RenderedImage image = this.image;
    // With no image the panel shrinks to 1 x 1 and, tracking the viewport, fills the tile.
    if (image != null)
      setPreferredSize (new Dimension (image.getWidth (), image.getHeight ()));
    else
      setPreferredSize (new Dimension (1, 1));

    // revalidate only queues the layout; validating the scroll pane gives the viewport its new
    // extent at once.
    revalidate ();
    scrollPane.validate ();
  }

  public boolean isSelectedBorder () {
    return selectedBorder;
  }

  public void setSelectedBorder () {
    selectedBorder = true;
    scrollPane.setBorder (BorderFactory.createLineBorder (Color.YELLOW, 2));
  }

  public void clearBorder () {
    selectedBorder = false;
    scrollPane.setBorder (BorderFactory.createLineBorder (Color.DARK_GRAY, 2));
  }

  public boolean checkImageLoaded (boolean showWarning) {
    // Only a shown frame counts; the warning dialog appears only when asked for.
    if (frame != null)
      return true;

    if (showWarning)
      SwingUtils.showMessageDialog (viewer.getParentComponent (), viewer.appConfig.messages.getString ("warn.dlg.noImagePanelSelectedWarn.msg"), viewer.appConfig.messages.getString ("warn.dlg.generic.title"), 2, viewer.appConfig.dialogStyle);

    return false;
  }

  /**
   * The graphic a tool is drawing right now; it is painted until the tool stores it in the frame.
   */
  public void setRoi (ImageGraphic graphic) {
    roi = graphic;
    repaint ();
  }

  public void refreshRoi () {
    repaint ();
  }

  public void clearRoiState () {
    roi = null;
    repaint ();
  }

  /**
   * The frame's position, the baseline ImageGridPanel keeps per series for offset sync.
   */
  public Command getImageParameters () {
    // Only for a tile that shows a frame.
    return new Command (frame.getPositionX (), frame.getPositionY (), frame.getPositionZ ());
  }

  public void resetSyncState () {
    syncedGraphics.removeAllElements ();
  }

  public void loadAnnotation (ImagePanel source) {
    // Adds the source's non-measurement graphics to those already synced; resetSyncState or a new
    // frame clears them.
    addGraphics (source.getImageData (), false);
  }

  public void addPrimaryGraphics (ImagePanel source) {
    // Adds the source frame's "MEAS_" graphics.
    addGraphics (source.getImageData (), true);
  }

  public void addSecondaryGraphics (ImagePanel source) {
    if (source.getImageData () != null && source.getImageData ().getExtraItems () != null)
      syncedGraphics.addAll (source.getImageData ().getExtraItems ());
  }

  // The measurements ("MEAS_") of a frame, or its other graphics.
  private void addGraphics (DicomFrame source, boolean measurements) {
    if (source == null || source.getOverlays () == null)
      return;

    for (int i = 0; i < source.getOverlays ().size (); i++) {
      ImageGraphic graphic = (ImageGraphic)source.getOverlays ().elementAt (i);
      // With measurements true only "MEAS_" texts are kept, with false only the others.
      if (graphic.getText ().startsWith ("MEAS_") == measurements)
        syncedGraphics.addElement (graphic);
    }
  }

  /**
   * A value of -1 clears the readout. The value is shown as the density tool panel shows it.
   */
  public void updatePixelValue (int value, int x, int y, boolean lower, boolean upper) {
    // x and y are panel coordinates; the text is drawn 12 to the right of and 4 above them.
    pixelValue = value;
    pixelX = x;
    pixelY = y;
    pixelLower = lower;
    pixelUpper = upper;
    repaint ();
  }

  /**
   * The part of the frame shown in the tile, in frame pixels.
   */
  public Rectangle getSelectionRectangle () {
    if (frame == null || frame.getRenderedImage () == null)
      return null;

    RenderedImage source = frame.getRenderedImage ();
    // View at (200, 100), no offset, zoom 2 and a 300 x 250 extent give (100, 50, 150, 125) in
    // frame pixels.
    int x = (int)((getViewPositionX () - getOffsetX ()) / zoom);
    int y = (int)((getViewPositionY () - getOffsetY ()) / zoom);
    Rectangle visible = new Rectangle (x, y, (int)Math.ceil (getViewWidth () / zoom), (int)Math.ceil (getViewHeight () / zoom));

    // The clip can leave an empty rectangle when the view shows only margin.
    return visible.intersection (new Rectangle (0, 0, source.getWidth (), source.getHeight ()));
  }

  /**
   * The frame with its graphics and texts, as the export composes it: enlarged to at least 512
   * pixels, with the export's ruler and corner texts; cropToVisible keeps only the part shown in
   * the tile.
   */
  public BufferedImage renderImage (boolean cropToVisible) {
    if (frame == null || frame.getRenderedImage () == null)
      return null;

    RenderedImage source = frame.getRenderedImage ();
    Rectangle area = new Rectangle (0, 0, source.getWidth (), source.getHeight ());
    if (cropToVisible)
      area = getSelectionRectangle ();
    // An empty visible part yields null, as does a tile without a frame.
    if (area.isEmpty ())
      return null;

    // The shorter side is brought to 512 and the image is never shrunk: 256 x 200 is scaled by
    // 2.56 to 655 x 512, and 1024 x 300 by 1.707 to 1748 x 512.
    double scale = Math.max (1, Math.max (512.0 / area.width, 512.0 / area.height));
    int width = (int)Math.round (area.width * scale);
    int height = (int)Math.round (area.height * scale);
    BufferedImage result = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = result.createGraphics ();
    // The translation puts the area's corner at the origin, which crops to the area.
    g2.drawRenderedImage (ImageTransforms.scaleImage (source, scale, 1, false), AffineTransform.getTranslateInstance (-area.x * scale, -area.y * scale));
    // Graphics take the same origin, rounded to whole pixels, and the same scale as the image.
    paintGraphics (frame, g2, (int)Math.round (-area.x * scale), (int)Math.round (-area.y * scale), scale);
    if (viewer.settings.showRulers)
      ImagePrinter.drawRulersForImage (viewer, g2, frame, 0, 0, width, height, area, 1);
    if (viewer.settings.overlayEnabledOnStartup)
      ImagePrinter.drawCornerTextsForImage (viewer, g2, frame, 0, 0, width, height);
    g2.dispose ();

    return result;
  }

  /**
   * The tile as it is shown on screen.
   */
  public BufferedImage captureImage () {
    // At least 1, since a BufferedImage cannot have a zero size.
    int width = Math.max (1, (int)getViewWidth ());
    int height = Math.max (1, (int)getViewHeight ());
    BufferedImage result = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = result.createGraphics ();
    // Shifts the visible part to the origin; the border is on the scroll pane, so it is not
    // captured.
    g2.translate (-getViewPositionX (), -getViewPositionY ());
    paint (g2);
    g2.dispose ();

    return result;
  }

  protected void paintComponent (Graphics g) {
    super.paintComponent (g);

    // Read once: loader threads set the tile's frame while the event thread paints.
    DicomFrame frame = this.frame;
    RenderedImage image = this.image;
    // Without both, only the black background is painted.
    if (frame == null || image == null)
      return;

    Graphics2D g2 = (Graphics2D)g;
    int offsetX = getOffsetX ();
    int offsetY = getOffsetY ();

    // The cached image is already zoomed and is drawn 1:1.
    if (cachedImage != null)
      g2.drawImage (cachedImage, offsetX, offsetY, null);
    else
      g2.drawRenderedImage (image, AffineTransform.getTranslateInstance (offsetX, offsetY));

    // Paint order sets the stacking: image, graphics, reference lines, corner texts, then the
    // pixel readout on top.
    paintGraphics (frame, g2, offsetX, offsetY, zoom);

    for (int i = 0; i < refLines.size (); i++)
      ((ReferenceLine)refLines.elementAt (i)).paint (g2, offsetX, offsetY, zoom);

    // The texts stay in the corners of the visible part of the tile.
    Rectangle visible = getVisibleRect ();
    paintTexts (frame, g2, visible.x, visible.y, visible.width, visible.height, zoom);

    if (pixelValue != -1) {
      // The value is shown relative to the frame's pixel offset, with "<=" or ">=" when the lower
      // or upper flag is set.
      String text = (pixelLower ? "<=" : (pixelUpper ? ">=" : "")) + (pixelValue - frame.getPixelOffset ());
      // paintTexts has set the overlay font and colour.
      g2.drawString (text, pixelX + 12, pixelY - 4);
    }
  }

  private void paintGraphics (DicomFrame frame, Graphics2D g2, int originX, int originY, double scale) {
    // A new list on every paint, so the frame's own lists are never altered.
    Vector graphics = new Vector ();

    if (frame.getExtraItems () != null)
      graphics.addAll (frame.getExtraItems ());

    if (frame.getOverlays () != null)
      for (int i = 0; i < frame.getOverlays ().size (); i++) {
        ImageGraphic graphic = (ImageGraphic)frame.getOverlays ().elementAt (i);
        // Measurements are always shown; the other graphics follow the annotations switch.
        if (graphic.getText ().startsWith ("MEAS_") || viewer.settings.showAnnotations)
          graphics.addElement (graphic);
      }

    // Synced graphics and the ROI come last and are drawn over the frame's own.
    graphics.addAll (syncedGraphics);
    // Skipped when the ROI is already in the list, so it is not drawn twice.
    if (roi != null && !graphics.contains (roi))
      graphics.addElement (roi);

    for (int i = 0; i < graphics.size (); i++)
      ((ImageGraphic)graphics.elementAt (i)).paint (g2, originX, originY, scale);
  }

  /**
   * Overlay texts in the four corners of (x, y, width, height), orientation markers on its edges
   * and a centimetre ruler on its right edge, each as the settings switch them on.
   */
  private void paintTexts (DicomFrame frame, Graphics2D g2, int x, int y, int width, int height, double scale) {
    DicomObject object = frame.getDicomObject ();
    // Font and colour stay set after return; paintComponent draws the readout with them.
    g2.setFont (SwingUtils.defaultFont.deriveFont (Font.BOLD));
    g2.setColor (viewer.settings.overlayTextColor);
    FontMetrics fm = g2.getFontMetrics ();
    int lineHeight = fm.getHeight ();

    if (viewer.settings.overlayEnabledOnStartup && object != null) {
      String[] topLeft = { PersonNameValue.formatName (object.getPatientName ()), object.getPatientId () };
      String[] topRight = { object.getStudyDescription (), DateValue.formatDate (object.getStudyDate ()) };
      String[] bottomLeft = { object.getModality () + " " + object.getSeriesDescription (), "Se: " + object.getSeriesNumber () + "  Im: " + object.getInstanceNumber () };
      // Zoom as a percentage: a scale of 0.586 shows "59%".
      String[] bottomRight = { "W: " + frame.getTileX () + "  L: " + (frame.getTileY () - frame.getPixelOffset ()), "Zoom: " + Math.round (scale * 100) + "%" };

      for (int line = 0; line < 2; line++) {
        g2.drawString (valueOf (topLeft[line]), x + 4, y + (line + 1) * lineHeight);
        g2.drawString (valueOf (topRight[line]), x + width - 4 - fm.stringWidth (valueOf (topRight[line])), y + (line + 1) * lineHeight);
        g2.drawString (valueOf (bottomLeft[line]), x + 4, y + height - 4 - (1 - line) * lineHeight);
        g2.drawString (valueOf (bottomRight[line]), x + width - 4 - fm.stringWidth (valueOf (bottomRight[line])), y + height - 4 - (1 - line) * lineHeight);
      }
    }

    // A first cosine of Double.MAX_VALUE turns the markers off.
    if (viewer.settings.orientMarkersEnabled && frame.getOrientation1 () != Double.MAX_VALUE) {
      // The first three cosines give the right edge and the next three the bottom edge; their
      // negations give the left and top edges.
      String right = orientation (frame.getOrientation1 (), frame.getOrientation2 (), frame.getOrientation3 ());
      String bottom = orientation (frame.getOrientation4 (), frame.getOrientation5 (), frame.getOrientation6 ());
      String left = orientation (-frame.getOrientation1 (), -frame.getOrientation2 (), -frame.getOrientation3 ());
      String top = orientation (-frame.getOrientation4 (), -frame.getOrientation5 (), -frame.getOrientation6 ());

      g2.drawString (left, x + 4, y + height / 2);
      g2.drawString (right, x + width - 4 - fm.stringWidth (right), y + height / 2);
      g2.drawString (top, x + (width - fm.stringWidth (top)) / 2, y + lineHeight);
      g2.drawString (bottom, x + (width - fm.stringWidth (bottom)) / 2, y + height - 4);
    }

    // Spacing in mm, taken at the frame's centre (ultrasound regions differ).
    RenderedImage source = frame.getRenderedImage ();
    // Without rulers the spacing stays 0 and no ruler is drawn.
    double spacing = viewer.settings.showRulers ? frame.getPixelSpacingY (source.getWidth () / 2, source.getHeight () / 2) : 0;
    if (spacing > 0) {
      // One tick per centimetre, as many as fit in the height.
      double tick = 10 / spacing * scale;
      // tick is pixels per 10 mm: a spacing of 0.5 mm at scale 2 gives 40. With height 500 and
      // lineHeight 15, 470 / 40 gives 11 ticks, so the ruler is 440 long and starts 30 below y.
      int ticks = (int)((height - 2 * lineHeight) / tick);
      int rulerX = x + width - 20;
      int rulerY = y + (height - (int)(ticks * tick)) / 2;

      g2.drawLine (rulerX, rulerY, rulerX, rulerY + (int)(ticks * tick));
      // ticks + 1 marks, one at each end of the ruler.
      for (int i = 0; i <= ticks; i++)
        g2.drawLine (rulerX - 5, rulerY + (int)(i * tick), rulerX, rulerY + (int)(i * tick));
    }
  }

  private static String valueOf (String text) {
    return text == null ? "" : text;
  }

  // The patient direction a direction cosine vector points to, strongest axis first (L/R, P/A,
  // H/F).
  private static String orientation (double x, double y, double z) {
    String result = "";
    double[] values = { x, y, z };
    String[] positive = { "L", "P", "H" };
    String[] negative = { "R", "A", "F" };

    // At most two letters; each chosen axis is zeroed so that the next pass takes the next
    // strongest.
    for (int n = 0; n < 2; n++) {
      int axis = -1;
      // Components of 0.3 or less are ignored, and on a tie the first axis wins: (0.7, 0, -0.7)
      // gives "LF" and (0.2, 0.2, 0.95) gives "H".
      for (int i = 0; i < 3; i++)
        if (Math.abs (values[i]) > 0.3 && (axis == -1 || Math.abs (values[i]) > Math.abs (values[axis])))
          axis = i;

      if (axis == -1)
        break;

      result += values[axis] > 0 ? positive[axis] : negative[axis];
      values[axis] = 0;
    }

    return result;
  }

  // Renders the frame at the current zoom, or fitted while fit-to-window is on.
  private void renderFrame () {
    // Cleared first, so a frame without an image leaves no stale one.
    image = null;

    if (frame == null || frame.getRenderedImage () == null)
      return;

    // The fit zoom is stored, so getZoom reports it afterwards.
    if (fitToWindow)
      zoom = getFitZoom ();

    image = ImageTransforms.scaleImage (frame.getRenderedImage (), zoom, viewer.settings.interpolationMode, viewer.settings.zoomQuality);
  }

  // Scrollable: the panel fills the viewport while the image is smaller, so the image is centred
  // and the whole tile takes mouse events.
  public Dimension getPreferredScrollableViewportSize () {
    return getPreferredSize ();
  }

  public int getScrollableUnitIncrement (Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  public int getScrollableBlockIncrement (Rectangle visibleRect, int orientation, int direction) {
    return 100;
  }

  public boolean getScrollableTracksViewportWidth () {
    // getOffsetX then centres the image in the stretched panel.
    return getParent () instanceof JViewport && getParent ().getWidth () > getPreferredSize ().width;
  }

  public boolean getScrollableTracksViewportHeight () {
    return getParent () instanceof JViewport && getParent ().getHeight () > getPreferredSize ().height;
  }
}
