package imageviewer.ui;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.filter.LutImageSet;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * <b>WindowLevelPanel.java</b>
 *        Window/level control used in ImageViewer to set the window and level
 *        values of a DICOM image.  The panel displays two axes, one red one green,
 *        and provides a mouse-draggable marker whose position lies in a range of
 *        256, 1024, 4096, 16384 or 65536 units for XPos and YPos.
 *        These values are applied to the selected image.
 */
public final class WindowLevelPanel extends JComponent {
  /**
   * panelWidth and panelHeight are fixed at construction; the size getters and setBounds always
   * report or apply these, so layout managers cannot resize the panel.
   */
  private int              panelWidth, panelHeight;
  private JLabel marker;
  private int markerX;
  private int markerY;
  private int markerWidth;
  private int markerHeight;

  /**
   * Default value ranges before resetRange runs: x spans 0 to 256 and y spans 0 to 512.
   */
  private double           xMin=0.0,  xMax=256.0;
  private double           yMin=0.0,  yMax=512.0;
  private double xScale = 1.0;
  private double xOffset = 0.0;
  private double yScale = 1.0;
  private double yOffset = 0.0;

  ImageViewer viewer = null;
  private LutImageSet helper = null;

  /**
   * Value-space position of the marker, kept within xMin..xMax and yMin..yMax by setCursorValues.
   */
  private double currentX, currentY; // current cursor values
  private JTextField xValueField = null;
  private JTextField yValueField = null;


    /**
     * Constructs a new WindowLevel Panel Class to work with ImageViewer window.
     * @param v reference to the viewer main window
     * @param x  reference to the x text field to be updated
     * @param y  reference to the y text field to be updated
     * @param w int width of JPanel in pixels
     * @param h int height of JPanel in pixels
     */
     public WindowLevelPanel(ImageViewer v, JTextField x, JTextField y, int w, int h) {
        super();
        setLayout(null);
        panelWidth  = w;
        panelHeight = h;
        setPreferredSize(new Dimension(64,64));
        // add the Window Level marker
        initMarker(4,4);         // add the marker
        helper = new LutImageSet((DicomFrame) null);
        viewer = v;
        xValueField = x;
        yValueField = y;
     } // end ctor WindowLevelPanel



  /**
   * Resets the X and Y ranges and the cursor to fit the selected image.
   */
   public void resetRange() {
     // Range is the smallest step in the ladder that exceeds the frame's origin X, raised to
     // 2^bitsStored if that is larger; e.g. origin X 3000 with 12 bits stored gives 4096.
     double range = 256;   // 256, 1024, 4096, 16384 or 65536 possible values
     double c = 0;
     double w = 256;

     ImagePanel imP = viewer.imagePanel.getActivePanel();
     DicomFrame imF = null;
     if ( imP != null) imF = imP.getImageData();
     if ( imF != null) {
       range = 256;
       if (imF.getOriginX() > 256)   range =  1024;
       if (imF.getOriginX() > 1024)  range =  4096;
       if (imF.getOriginX() > 4096)  range = 16384;
       if (imF.getOriginX() > 16384) range = 65536;
       range = Math.max(range, Math.pow(2, imF.getDicomObject().getBitsStored()));
       c = imF.getPixelOffset();
     }

     // With a positive pixel offset the y range is centred on it; e.g. c = 1024 and range 4096
     // gives y from -1024 to 3072, while c <= 0 gives y from c to c + range.
     if ( c > 0) {
        // X always spans 1 to twice the range, so the cursor's x of range starts at mid-scale.
        this.setRange(1, 2*range, c - (range/2), c + (range/2));
        this.setCursorValues(range, range/2);
     }
     else {
        this.setRange(1, 2*range, c, c+range);
        this.setCursorValues(range, range/2);
     }
     // The fields show range and range/2 as passed, before the pixel offset is subtracted inside
     // updateValueFields.
     updateValueFields((int) range, (int) (range/2));
   } // end resetRange()



  /**
    * Updates the Window/Level panel cursor position from the selected image.
    */
    public void updateFromImage() {
      ImagePanel imP = viewer.imagePanel.getActivePanel();
      DicomFrame imF = null;
      if ( imP != null)   imF = imP.getImageData();

      // A frame whose origin X and Y are both zero is treated as having no stored setting, so the
      // marker is centred instead.
      if (imF == null) return;
      if (imF.getOriginX() == 0 && imF.getOriginY() == 0)
        this.centerMarker();
      else {
        this.setCursorValues((double) imF.getOriginX(), (double) imF.getOriginY());
        // Here the frame's own origin is pushed back to the images; centerMarker reaches them
        // through moveMarkerTo.
        this.applyCursorToImages();
      }
   } // end updateFromImage


  /**
    * Applies horizontal and vertical cursor position to the selected image;
    * applies the values to all images of its series if the cine mode setting is on.
    */
   public void applyCursorToImages() {
     double x = currentX;
     double y = currentY;
     ImagePanel imP = viewer.imagePanel.getActivePanel();
     if (imP == null) return;
     DicomFrame imF = imP.getImageData();
     if (imF == null) return;
     ImageSeries imS = imF.getSeries();
     if (imS == null) return;
     // In cine mode every instance of the series receives the same values and is marked selected
     // before the whole series is redrawn once.
     if (viewer.settings.enableCineMode) {
       Vector v = new Vector();
       for (int i = 0; i < imS.size(); i++) {
         imF = imS.getInstance(i);
         v.addElement(imF);
         // Cursor values are truncated toward zero when passed to setZoom.
         imF.setPresetWindow((int)x, (int)y);
       }
       for (int i = 0; i < imS.size(); i++) {
         imF = imS.getInstance(i);
         imF.setSelected(true);
       }
       viewer.imagePanel.refreshSeries(imS, true);
     }
     else {
       if (imP.getImageData() != null) {
           imP.getImageData().setPresetWindow((int)x, (int)y);
           imP.getImageData().setSelected(true);
         viewer.imagePanel.refreshFrame(imP.getImageData(), true);
       }
     }
  } // end applyCursorToImages


  // Private methods
  /**
   * Updates the panel scaling if the panel size or marker position is changed.
   */
    private final void updateScale() {
    Insets insets = super.getInsets();
    double w = panelWidth - insets.left - insets.right;
    double h = panelHeight - insets.top - insets.bottom;
    // Offset works out to xMin when the usable width is nonzero, so x = xOffset + xScale * pixel
    // maps the left inset edge to xMin and the right edge to xMax.
    xScale = (xMax - xMin) / w;
    xOffset = xMax - w * xScale;
    yScale = (yMax - yMin) / h;
    yOffset = yMax - h * yScale;
  }  // end updateScale


  /**
   * Sets the window/level marker opaque value.
   */
  public final void setMarkerOpaque(boolean op) {
    marker.setOpaque(op);
  }


  /**
   * Sets the window/level marker background color.
   */
  public final void setMarkerColor(Color c) {
    marker.setBackground(c);
  }


 /**
  * Reports minimum size to render this component.
  */
  public Dimension getMinimumSize() {
    return new Dimension(panelWidth, panelHeight);
  }


  /**
   * Reports preferred size to render this component.
   */
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }


  /**
   * Reports maximum size to render this component.
   */
  public Dimension getMaximumSize() {
    return getMinimumSize();
  }


  /**
   * Reports currently set width.
   */
  public final int getWidth() {
    return panelWidth;
  }


  /**
   * Reports currently set height.
   */
  public final int getHeight() {
    return panelHeight;
  }


  /**
   * Sets panel's coordinate ranges to display values in given ranges.
   */
  public void setRange(double iXMin, double iXMax,
                        double iYMin, double iYMax) {
    xMin = iXMin; xMax = iXMax;
    yMin = iYMin; yMax = iYMax;
    updateScale();
  }  // end setRange


  /**
   * Keeps the panel at its fixed width and height.
   */
  public void setBounds(int x, int y, int width, int height) {
    // The requested width and height are ignored; only the position is taken from the caller.
    super.setBounds(x, y, panelWidth, panelHeight);
  }


  /**
   * Initializes the window/level marker setting for its width, height and border.
   */
  private final void initMarker(int width, int height) {
    marker = new JLabel();
    marker.setBorder(new CompoundBorder(LineBorder.createBlackLineBorder(), new LineBorder(Color.white, 1)));
    // Two pixels are added to the requested size so the inner area stays visible inside the
    // border; a 4x4 request gives a 6x6 marker.
    markerWidth = width + 2;  markerHeight = height + 2;
    marker.setBounds(0, 0, markerWidth, markerHeight);
    marker.setOpaque(false);
    this.add(marker);
    addMouseListener(new ImageMouseListener(this));
    addMouseMotionListener( new CanvasDragListener(this));
    setOpaque(true);
  } // end initMarker


	/**
	 * Centers the window/level marker in the middle of the panel and updates screen.
	 */
  public final void centerMarker() {
    // Moving to the centre also recomputes values and applies them to the images, unlike
    // setCursorValues.
    moveMarkerTo(panelWidth/2, panelHeight/2);
    repaint();
  }


  /**
   * Synchs the marker cursor on screen to the preset window of the selected image,
   * or to its tile X & Y if no preset is set.
   */
  public void syncToImage() {

      ImagePanel imP = viewer.imagePanel.getActivePanel();
      if (imP == null)   return;
      DicomFrame imF = imP.getImageData();
      if (imF == null) return;
      double x = imF.getTileX();
      double y = imF.getTileY();
      // A preset width of zero means no preset window is set, so the tile position is used for both axes.
      if (imF.getPresetWidth() != 0) {
        x = imF.getPresetWidth();
        y = imF.getPresetCenter();
      }
      else {
        x = imF.getTileX();
        y = imF.getTileY();
      }
      this.setCursorValues(x, y);
   } // end syncToImage



    /**
     * Sets the cursor values and marker position from the given x and y values
     * and updates the value fields.
     */
     public void setCursorValues(double x, double y) {
         // Values are clamped to the current ranges before being stored.
         if (x <  xMin) { currentX = xMin; }    else
         if (x >  xMax) { currentX = xMax; }    else
          { currentX = x; }


         if (y <  yMin) { currentY = yMin; } else
         if (y >  yMax) { currentY = yMax; } else
         { currentY = y; }

     // Marker pixels are computed from the unclamped x and y, then clamped to the insets, so
     // out-of-range input pins the marker to the edge.
     double dx = (double) (xMax - xMin);
     // Example: x 256 in a range of 1 to 512 on a 64-pixel panel gives 255/511*64, about 31.9,
     // truncated to 31.
     dx = ((double) x - xMin) / dx * (double) panelWidth;
     double dy = (double) (yMax - yMin);
     dy = ((double) y - yMin) / dy * (double) panelHeight;

     int mx = (int) dx;
     int my = (int) dy;

       Insets insets = super.getInsets();
       if(mx < insets.left)                 mx = insets.left;
       else if(mx >= (panelWidth - insets.right))  mx = panelWidth - insets.right;

       if(my < insets.top)                   my = insets.top;
       else if(my >= (panelHeight - insets.bottom)) my = panelHeight - insets.bottom;

      markerX = mx;
      markerY = my;
      // The marker is centred on the point by shifting it half its size up and left.
      marker.setLocation(mx - markerWidth/2, my - markerHeight/2);
      updateValueFields((int)currentX,(int)currentY);
    } // end setCursorValues


	/**
	 * Sets both text fields with the given x and y values.
	 */
  public void updateValueFields(int x, int y) {
        ImagePanel imP = viewer.imagePanel.getActivePanel();
        // Without both fields there is nothing to update; with both, they show "-" until a frame
        // with a DICOM object is active.
        if (xValueField == null || yValueField == null) return;
        xValueField.setText("-");
        yValueField.setText("-");

        DicomFrame imF ;
        if (imP != null) {
        	imF = imP.getImageData();
            if (imF != null) {
              if ( imF.getDicomObject() == null ) return;
              int ix = 0, iy = 0;
              double dx = (double) x;
              // Only y is shifted by the pixel offset, so the level is shown relative to it while
              // the window is shown as given.
              double dy =   (double) y - imF.getPixelOffset();
              // round half away from zero
              ix = (int) ((dx>=0)?(dx + 0.5):(dx-0.5));

              iy = (int) ((dy>=0)?(dy + 0.5):(dy-0.5));


              // The HU suffix is added only when both offset X and Y of the frame are nonzero.
              if (imF.getOffsetX() != 0 && imF.getOffsetY() != 0) {
                xValueField.setText("" + ix + " HU");
                yValueField.setText("" + iy + " HU");

              } else {
                xValueField.setText("" + ix);
                yValueField.setText("" + iy);
              }
            }
        }
  } // end updateValueFields


   /**
    * Moves the window/level marker cursor to screen pixel column & row
    * and draws the cursor, also calculates and sets the x,y cursor values,
    * updates the fields and applies the values to the images.
    *
    * @param ix int the x position in pixels
    * @param iy int the y position in pixels
    */
  final void moveMarkerTo(int ix, int iy) {
    Insets insets = super.getInsets();
    int mx = ix;
    int my = iy;

    // The upper bound lets the marker sit exactly on panelWidth - insets.right, one past the last
    // inner pixel.
    if(mx < insets.left)
      mx = insets.left;
    else if(mx >= (panelWidth - insets.right)) {
      mx = panelWidth - insets.right;
    }
    if(my < insets.top) {
      my = insets.top;
    }
    else if(my >= (panelHeight - insets.bottom)) {
      my = panelHeight - insets.bottom;
    }
    markerX = mx;
    markerY = my;
    marker.setLocation(mx - markerWidth/2, my - markerHeight/2);

    // Scale is refreshed before conversion so that a changed range or inset is honoured.
    updateScale();
    double dx = (double) (mx - insets.left);
    double dy = (double) (my - insets.top);
    // Pixel positions measured from the inset edge become value coordinates through the current
    // offset and scale.
    currentY = yOffset + yScale * dy;
    currentX = xOffset + xScale * dx;
    updateValueFields((int) currentX, (int) currentY);
    applyCursorToImages();
  } // end moveMarkerTo


  /**
   * Draws the vertical and horizontal lines in red & green respectively.
   */
  public synchronized void paintComponent (Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setFont(new Font("Dialog", Font.PLAIN, 11));
    g2.setColor(getBackground());
    // The full laid-out area is filled because paintComponent draws the background itself.
    g2.fillRect(0,0,super.getWidth(),super.getHeight());
    // Draw cross lines
    g2.setColor(Color.RED);
    g2.drawLine(panelWidth/2, 0, panelWidth/2, panelHeight);
    g2.setColor(Color.GREEN);
    g2.drawLine(0, panelHeight/2, panelWidth, panelHeight/2);
    g2.setColor(Color.RED);
    // write the Level label
    g2.drawString("L", panelWidth-10, 12);
    g2.drawString("e", panelWidth-10, 24);
    g2.drawString("v", panelWidth-10, 36);
    g2.drawString("e", panelWidth-10, 48);
    g2.drawString("l", panelWidth- 8, 60);
    // write the Window label
    g2.setColor(Color.GREEN);
    g2.drawString("W i n d o w", panelWidth/2-25, panelHeight-2);
  } // end paintComponent
}
