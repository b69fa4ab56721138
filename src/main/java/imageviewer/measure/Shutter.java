/*
 * Blacks out everything on a DICOM frame outside an open region, which is a rectangle, circle or
 * polygon held in `points` in 0-based image pixel coordinates. Each mutator ends in `updateArea`,
 * which rebuilds `mask` as `bounds` minus the region, so `bounds` must already be set, as
 * `loadShape` and `hitTestAt` do. A shape comes either from a presentation state through
 * `loadShape`, or from the mouse: `hitTestAt` anchors it, and `dragHandle`, `hitTestHandle` and
 * `resizeHandle` reshape it. The `enabled` flag separates a shape still being drawn, painted as a
 * yellow outline, from a finished one, filled black. `attachListener` writes the shape back in the
 * presentation's 1-based coordinates.
 */
package imageviewer.measure;

import renlador.images.DicomFrame;

import renlador.images.graphics.ImageGraphic;

import renlador.presentation.PresentationState;

import imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class Shutter extends ImageGraphic {
   private String shape = "POLYGONAL"; // can be "RECTANGULAR", "CIRCULAR" or "POLYGONAL"
   private Area mask = null; // area that is blacked out: the bounds minus the shape
   private Rectangle2D.Float bounds = null; // bounding box for mask
   /**
    * Layout depends on shape: rectangle is left, top, right, bottom; circle uses slots 0 and 1 as
    * the centre x, y; polygon is consecutive x, y pairs.
    */
   private float[] points = null; // points for positioning the shutter
   private float radius = 0.0f; // radius for circular shutters only
   /**
    * Image-space point of the press that started drawing, used as the fixed corner while the
    * rectangle or circle is dragged out.
    */
   protected float anchorX = 0.0f; // used to remember the coordinates where the shutter is anchored
   protected float anchorY = 0.0f;
   protected ImageViewer viewer = null;
   
   public Shutter(ImageViewer viewer, DicomFrame image) {
      super(image);
      text = "SHUTTER";
      this.viewer = viewer;
   }
   
   @Override
   public Object clone() throws CloneNotSupportedException {
      // super.clone copies references only, so the mask, bounds and points are duplicated below;
      // otherwise reshaping the copy would also reshape the original.
      Shutter copy = (Shutter)super.clone();
      
      // deep-copy the mask, bounds and points
      if (mask != null)
         copy.mask = (Area)mask.clone();
      else
         copy.mask = null;
      
      if (bounds != null)
         copy.bounds = (Rectangle2D.Float)bounds.clone();
      else
         copy.bounds = null;
      
      if (points != null) {
         copy.points = new float[points.length];
         for (int x = 0; x < points.length; x++)
            copy.points[x] = points[x];
      }
      else
         copy.points = null;
      
      return copy;
   }
   
   public String getShape() {
      return shape;
   }
   
   public void setShape(String shape) {
      this.shape = shape;
   }
   
   /**
    * Turns two corners in any order into a top-left corner plus width (x2) and height (y2),
    * clipped to the image and optionally squared, then stores them as two corners. Example: x=10,
    * y=5, x2=4, y2=20 gives x=4, width 6, y=5, height 15, stored as [4, 5, 10, 20].
    */
   public void setRectangle(float x, float y, float x2, float y2, boolean keepSquare) {
      float dx = 0.0f, dy = 0.0f, dw = 0.0f, dh = 0.0f;
      
      if (x < 0.0f) dx = 0.0f; else dx = x;
      if (x2 < 0.0f) dw = 0.0f; else dw = x2;
      if (y < 0.0f) dy = 0.0f; else dy = y;
      if (y2 < 0.0f) dh = 0.0f; else dh = y2;
      
      // From here x2 and y2 hold width and height instead of the second corner.
      if (dx <= dw) {
         x = dx;
         x2 = dw - dx;
      }
      else {
         x = dw;
         x2 = dx - dw;
      }
      
      if (dy <= dh) {
         y = dy;
         y2 = dh - dy;
      }
      else {
         y = dh;
         y2 = dy - dh;
      }
      
      // Clips the box to the image. Example: width 512, x=500, width 30 gives 500+30 > 512, so the
      // width becomes 12.
      if (image != null && image.getRenderedImage() != null) {
         RenderedImage img = image.getRenderedImage();
         if (x > img.getWidth()) x = img.getWidth();
         if (x < 0.0f) x = 0.0f;
         if (x+x2 > img.getWidth()) x2 = img.getWidth() - x;
         if (y > img.getHeight()) y = img.getHeight();
         if (y < 0.0f) y = 0.0f;
         if (y+y2 > img.getHeight()) y2 = img.getHeight() - y;
      }
      
      // Squaring shrinks the longer side to the shorter one and keeps whichever corner lies within
      // 0.5 of the anchor in place. Example, upper right anchored: x=0, width 10, height 6 gives
      // x=4, width 6, so the right edge stays at 10. If no corner is near the anchor, the box is
      // left unchanged.
      if (keepSquare) {
         if (y2 < x2) {
            if (isNear(anchorX, anchorY, x, y, 0.5)) {
               // upper left anchored
               x2 = y2;
            }
            else if (isNear(anchorX, anchorY, x+x2, y, 0.5)) {
               // upper right anchored
               x += x2 - y2;
               x2 = y2;
            }
            else if (isNear(anchorX, anchorY, x+x2, y+y2, 0.5)) {
               // lower right anchored
               x += x2 - y2;
               x2 = y2;
            }
            else if (isNear(anchorX, anchorY, x, y+y2, 0.5)) {
               // lower left anchored
               x2 = y2;
            }
         }
         else {
            if (isNear(anchorX, anchorY, x, y, 0.5)) {
               // upper left anchored
               y2 = x2;
            }
            else if (isNear(anchorX, anchorY, x+x2, y, 0.5)) {
               // upper right anchored
               y2 = x2;
            }
            else if (isNear(anchorX, anchorY, x+x2, y+y2, 0.5)) {
               // lower right anchored
               y += y2 - x2;
               y2 = x2;
            }
            else if (isNear(anchorX, anchorY, x, y+y2, 0.5)) {
               // lower left anchored
               y += y2 - x2;
               y2 = x2;
            }
         }
      }
      
      // The array is replaced only when its layout does not fit a rectangle, for example after
      // polygon editing; all four slots are overwritten below anyway.
      if (points == null || points.length != 4) {
         // allocate the two corner points
         points = new float[4];
         for (int x3 = 0; x3 < points.length; x3++)
            points[x3] = 0.0f;
      }
      
      points[0] = x;
      points[1] = y;
      points[2] = x + x2;
      points[3] = y + y2;
      
      updateArea();
   }
   
   /**
    * Normalises and clips exactly as setRectangle does, but always squares the box around the
    * anchored corner, then keeps its centre and half its side. Example: a box at (2,2) with side 8
    * gives centre (6,6) and radius 4.
    */
   public void setCircle(float x, float y, float x2, float y2) {
      float dx = 0.0f, dy = 0.0f, dw = 0.0f, dh = 0.0f;
      
      if (x < 0.0f) dx = 0.0f; else dx = x;
      if (x2 < 0.0f) dw = 0.0f; else dw = x2;
      if (y < 0.0f) dy = 0.0f; else dy = y;
      if (y2 < 0.0f) dh = 0.0f; else dh = y2;
      
      if (dx <= dw) {
         x = dx;
         x2 = dw - dx;
      }
      else {
         x = dw;
         x2 = dx - dw;
      }
      
      if (dy <= dh) {
         y = dy;
         y2 = dh - dy;
      }
      else {
         y = dh;
         y2 = dy - dh;
      }
      
      if (image != null && image.getRenderedImage() != null) {
         RenderedImage img = image.getRenderedImage();
         if (x > img.getWidth()) x = img.getWidth();
         if (x < 0.0f) x = 0.0f;
         if (x+x2 > img.getWidth()) x2 = img.getWidth() - x;
         if (y > img.getHeight()) y = img.getHeight();
         if (y < 0.0f) y = 0.0f;
         if (y+y2 > img.getHeight()) y2 = img.getHeight() - y;
      }
      
      if (y2 < x2) {
         if (isNear(anchorX, anchorY, x, y, 0.5)) {
            // upper left anchored
            x2 = y2;
         }
         else if (isNear(anchorX, anchorY, x+x2, y, 0.5)) {
            // upper right anchored
            x += x2 - y2;
            x2 = y2;
         }
         else if (isNear(anchorX, anchorY, x+x2, y+y2, 0.5)) {
            // lower right anchored
            x += x2 - y2;
            x2 = y2;
         }
         else if (isNear(anchorX, anchorY, x, y+y2, 0.5)) {
            // lower left anchored
            x2 = y2;
         }
      }
      else {
         if (isNear(anchorX, anchorY, x, y, 0.5)) {
            // upper left anchored
            y2 = x2;
         }
         else if (isNear(anchorX, anchorY, x+x2, y, 0.5)) {
            // upper right anchored
            y2 = x2;
         }
         else if (isNear(anchorX, anchorY, x+x2, y+y2, 0.5)) {
            // lower right anchored
            y += y2 - x2;
            y2 = x2;
         }
         else if (isNear(anchorX, anchorY, x, y+y2, 0.5)) {
            // lower left anchored
            y += y2 - x2;
            y2 = x2;
         }
      }
      
      // A circle stored here uses a two-slot array, while loadShape uses four slots with only the
      // first two meaningful.
      if (points == null || points.length != 2) {
         points = new float[2];
         points[0] = 0.0f;
         points[1] = 0.0f;
      }
      
      points[0] = x + x2/2;
      points[1] = y + y2/2;
      radius = x2/2;
      
      updateArea();
   }
   
   /**
    * Clamps the point to the image, then appends it by copying into an array two floats longer, so
    * every vertex costs one reallocation.
    */
   public void addVertex(float x, float y) {
      if (image != null && image.getRenderedImage() != null) {
         RenderedImage img = image.getRenderedImage();
         if (x > img.getWidth()) x = img.getWidth();
         if (x < 0.0f) x = 0.0f;
         if (y > img.getHeight()) y = img.getHeight();
         if (y < 0.0f) y = 0.0f;
      }
      
      // The first vertex creates the array.
      if (points == null) {
         points = new float[2];
         points[0] = x;
         points[1] = y;
      }
      else {
         float[] tmp = points;
         points = new float[points.length + 2];
         
         for (int z = 0; z < tmp.length; z++)
            points[z] = tmp[z];
         
         points[tmp.length + 0] = x;
         points[tmp.length + 1] = y;
         
         tmp = null;
      }
      
      updateArea();
   }
   
   /**
    * index is the array offset of the x value, and y goes into index+1. Callers pass
    * points.length-2 to move the last vertex.
    */
   public void setVertex(float x, float y, int index) {
      if (image != null && image.getRenderedImage() != null) {
         RenderedImage img = image.getRenderedImage();
         if (x > img.getWidth()) x = img.getWidth();
         if (x < 0.0f) x = 0.0f;
         if (y > img.getHeight()) y = img.getHeight();
         if (y < 0.0f) y = 0.0f;
      }
      
      if (index < points.length) {
         points[index] = x;
         points[index+1] = y;
         
         updateArea();
      }
   }
   
   /**
    * Drops the last x, y pair by copying all but the final two floats. The mask is not rebuilt
    * here, so callers follow with setVertex, which is what hitTestAt does.
    */
   public void removeLastVertex() {
      if (points == null || points.length == 0)
         return;
      
      float[] tmp = points;
      points = new float[tmp.length - 2];
      
      for (int x = 0; x < points.length; x++)
         points[x] = tmp[x];
      
      tmp = null;
   }
   
   /**
    * Reads the shutter from the presentation state and converts its 1-based coordinates to 0-based
    * by subtracting 1, so a left edge of 1 becomes 0. bounds is reset to the full image first,
    * because updateArea subtracts the region from it.
    */
   public void loadShape(PresentationState gsps, RenderedImage image) {
      shape = gsps.getShutterShape();
      bounds = new Rectangle2D.Float(0.0f, 0.0f, image.getWidth(), image.getHeight());
      
      // Matches either the bare name or the name followed by a backslash, the DICOM separator for
      // multiple values, and keeps only the shape name.
      if (shape.equalsIgnoreCase("RECTANGULAR") || shape.startsWith("RECTANGULAR\\")) {
         shape = "RECTANGULAR";
         
         points = new float[4];
         points[0] = gsps.getShutterLeft()-1.0f;
         points[1] = gsps.getShutterUpper()-1.0f;
         points[2] = gsps.getShutterRight()-1.0f;
         points[3] = gsps.getShutterLower()-1.0f;
         
         updateArea();
      }
      else if (shape.equalsIgnoreCase("CIRCULAR") || shape.startsWith("CIRCULAR\\")) {
         shape = "CIRCULAR";
         
         // A circle uses only the first two slots; the center is stored as x (column), y (row).
         points = new float[4];
         points[0] = gsps.getCircularCenterColumn()-1.0f;
         points[1] = gsps.getCircularCenterRow()-1.0f;
         
         // The radius is a length, not a position, so it is not shifted by 1.
         radius = gsps.getCircularRadius();
         
         updateArea();
      }
      else if (shape.equalsIgnoreCase("POLYGONAL") || shape.startsWith("POLYGONAL\\")) {
         shape = "POLYGONAL";
         
         float[] vertices = gsps.getPolygonalVertices();
         // Needs at least three vertices (six values) and an even count. Otherwise points and mask
         // are left as they were.
         if (vertices != null && vertices.length >= 6 && vertices.length%2 == 0) {
            points = new float[vertices.length];
            for (int x = 0; x < points.length/2; x++) {
               // the points array holds (column,row), swapped from the vertex order (row,column)
               points[x*2+0] = vertices[x*2+1]-1.0f;
               points[x*2+1] = vertices[x*2+0]-1.0f;
            }
            
            updateArea();
         }
      }
      
      // Marked finished whether or not a shape was recognised, so paint fills the mask instead of
      // drawing an outline.
      enabled = true;
   }
   
   @Override
   public void attachListener(PresentationState gsps) {
      // Without a mask no shape was ever built, so nothing is written.
      if (mask == null)
         return;
      
      gsps.setShutterShape(shape);
      gsps.setShutterPresentationValue(0);
      // The writes below sit between applyReverseTransforms and applyTransforms. The points array
      // is read in between, so this order must be kept.
      applyReverseTransforms();
      
      if (shape.equalsIgnoreCase("RECTANGULAR")) {
         gsps.setShutterLeftUpper(points[0]+1.0f, points[1]+1.0f);
         gsps.setShutterRightLower(points[2]+1.0f, points[3]+1.0f);
      }
      else if (shape.equalsIgnoreCase("CIRCULAR")) {
         gsps.setCircularCenter(points[0]+1.0f, points[1]+1.0f);
         gsps.setCircularRadius(radius);
      }
      else if (shape.equalsIgnoreCase("POLYGONAL")) {
         float[] vertices = new float[points.length];
         // Converts each pair back to the presentation's (row, column) order and to 1-based
         // values.
         for (int x = 0; x < vertices.length/2; x++) {
            // the vertices array holds (row,column), while the points array has (column,row)
            vertices[x*2+0] = points[x*2+1]+1.0f;
            vertices[x*2+1] = points[x*2+0]+1.0f;
         }
         
         gsps.setPolygonalVertices(vertices);
      }
      
      applyTransforms();
   }
   
   /**
    * Rebuilds mask as the image bounds minus the open region. For an unknown shape, or a polygon
    * with fewer than three vertices, the previous mask, possibly null, stays.
    */
   private void updateArea() {
      if (shape.equalsIgnoreCase("RECTANGULAR")) {
         float dw = points[2] - points[0];
         // Corners can arrive reversed after a rotation or flip. Example: [10, 20, 4, 5] becomes
         // [4, 5, 10, 20] after both swaps.
         if (dw < 0.0f) {
            float tmp;
            
            // swap the positions around so that there are only positive distances
            tmp = points[0];
            points[0] = points[2];
            points[2] = tmp;
            
            dw = -dw;
         }
         
         float dh = points[3] - points[1];
         if (dh < 0.0f) {
            float tmp;
            
            // swap the positions around so that there are only positive distances
            tmp = points[1];
            points[1] = points[3];
            points[3] = tmp;
            
            dh = -dh;
         }
         
         Rectangle2D.Float rect = new Rectangle2D.Float(points[0],
                                                        points[1],
                                                        dw,
                                                        dh);
         Area temp = new Area(rect);
         // bounds must be non-null here.
         mask = new Area(bounds);
         mask.subtract(temp);
      }
      else if (shape.equalsIgnoreCase("CIRCULAR")) {
         // center is at (points[0], points[1]); radius is "radius"
         Ellipse2D.Float ellipse = new Ellipse2D.Float(points[0]-radius,
                                                       points[1]-radius,
                                                       radius*2.0f,
                                                       radius*2.0f);
         Area temp = new Area(ellipse);
         mask = new Area(bounds);
         mask.subtract(temp);
      }
      else if (shape.equalsIgnoreCase("POLYGONAL") && points.length >= 6) {
         GeneralPath path = new GeneralPath();
         // Each x, y pair becomes a path vertex, and closePath joins the last back to the first.
         for (int x = 0; x < points.length/2; x++) {
            if (x == 0)
               path.moveTo(points[x*2+0], points[x*2+1]);
            else
               path.lineTo(points[x*2+0], points[x*2+1]);
         }
         
         path.closePath();
         Area temp = new Area(path);
         mask = new Area(bounds);
         mask.subtract(temp);
      }
   }
   
   @Override
   public void paint(Graphics2D g2, int xOffs, int yOffs, double zoom) {
      if (mask == null)
         return;
      
      Color c = g2.getColor();
      
      if (!enabled && shape.equalsIgnoreCase("RECTANGULAR")) {
         g2.setColor(Color.YELLOW);
         g2.drawRect((int)(points[0]*zoom)+xOffs,
                     (int)(points[1]*zoom)+yOffs,
                     (int)((points[2]-points[0])*zoom),
                     (int)((points[3]-points[1])*zoom));
      }
      else if (!enabled && shape.equalsIgnoreCase("CIRCULAR")) {
         g2.setColor(Color.YELLOW);
         g2.drawOval((int)((points[0]-radius)*zoom)+xOffs,
                     (int)((points[1]-radius)*zoom)+yOffs,
                     (int)(radius*2.0f*zoom),
                     (int)(radius*2.0f*zoom));
      }
      else if (!enabled && shape.equalsIgnoreCase("POLYGONAL")) {
         GeneralPath path = new GeneralPath();
         // While drawing, the polygon outline is left open, so the trailing vertex that follows
         // the mouse is not joined back to the start.
         for (int x = 0; x < points.length; x+=2) {
            if (x == 0)
               path.moveTo(points[x], points[x+1]);
            else
               path.lineTo(points[x], points[x+1]);
         }
         
         g2.setColor(Color.YELLOW);
         
         // Translating and then scaling applies the scale to points first. Example: zoom 2 and
         // offset 10 map image x=5 to 20.
         AffineTransform at = AffineTransform.getTranslateInstance(xOffs, yOffs);
         at.scale(zoom, zoom);
         GeneralPath temp = (GeneralPath)path.createTransformedShape(at);
         g2.draw(temp);
      }
      else {
         // finished shutter: fill the masked area in black
         AffineTransform at = AffineTransform.getTranslateInstance(xOffs, yOffs);
         at.scale(zoom, zoom);
         Area temp = mask.createTransformedArea(at);
         g2.setColor(Color.BLACK);
         g2.fill(temp);
      }
      
      g2.setColor(c);
   }
   
   @Override
   public boolean hitTest(int x, int y, int xOffs, int yOffs, double zoom) {
      // shutters are never selectable
      return false;
   }
   
   @Override
   public void rotate90(int w, int h) {
      float tmp;
      
      if (bounds != null) {
         bounds = new Rectangle2D.Float(0.0f,
                                        0.0f,
                                        (float)bounds.getHeight(),
                                        (float)bounds.getWidth());
      }
      
      if (points != null) {
         for (int x = 0; x < points.length/2; x++) {
            tmp = h-1-points[x*2+1];
            points[x*2+1] = points[x*2+0];
            points[x*2+0] = tmp;
         }
      }
      
      updateArea();
   }
   
   @Override
   public void rotate270(int w, int h) {
      float tmp;
      
      if (bounds != null) {
         bounds = new Rectangle2D.Float(0.0f,
                                        0.0f,
                                        (float)bounds.getHeight(),
                                        (float)bounds.getWidth());
      }
      
      if (points != null) {
         for (int x = 0; x < points.length/2; x++) {
            tmp = points[x*2+1];
            points[x*2+1] = w-1-points[x*2+0];
            points[x*2+0] = tmp;
         }
      }
      
      updateArea();
   }
   
   @Override
   public void flipHorizontal(int w, int h) {
      float tmp;
      
      if (points != null) {
         for (int x = 0; x < points.length/2; x++) {
            tmp = w-1-points[x*2+0];
            points[x*2+0] = tmp;
         }
      }
      
      updateArea();
   }
   
   @Override
   public void flipVertical(int w, int h) {
      float tmp;
      
      if (points != null) {
         for (int x = 0; x < points.length/2; x++) {
            tmp = h-1-points[x*2+1];
            points[x*2+1] = tmp;
         }
      }
      
      updateArea();
   }
   
   @Override
   public boolean hitTestAt(int x, int y, int xOffs, int yOffs, int mods, int clicks, double zoom, JPanel panel) {
      if (!enabled) {
         RenderedImage image = this.image.getRenderedImage();
         
         this.image.removeShuttersEverywhere();
         
         bounds = new Rectangle2D.Float(0.0f, 0.0f, image.getWidth(), image.getHeight());
         
         // remember where the shape is anchored
         anchorX = (float)(x-xOffs)/(float)zoom;
         anchorY = (float)(y-yOffs)/(float)zoom;
         
         if (shape.equalsIgnoreCase("RECTANGULAR"))
            setRectangle(anchorX, anchorY, anchorX, anchorY, false);
         else if (shape.equalsIgnoreCase("CIRCULAR"))
            setCircle(anchorX, anchorY, anchorX, anchorY);
         else if (shape.equalsIgnoreCase("POLYGONAL")) {
            // A click appends a vertex. The first click appends a second one at the same spot,
            // which the drag and resize handlers then move.
            if (clicks == 1) {
               // a click adds a vertex; the first click adds a second one that follows the mouse
               addVertex((float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom));
               if (points.length == 2)
                  addVertex((float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom));
            }
            else if (clicks == 2) {
               // On a double click, the vertex appended by the preceding single-click event is
               // dropped, and the trailing vertex is moved to the click point. Only this path
               // returns true.
               removeLastVertex();
               setVertex((float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom), points.length-2);
               
               // a double click finishes the polygon
               enabled = true;
               return true;
            }
         }
      }
      
      scale = (x-xOffs)/zoom;
      opacity = (y-yOffs)/zoom;
      
      return false;
   }
   
   @Override
   public boolean hitTestHandle(int x, int y, int xOffs, int yOffs, int mod, double zoom, JPanel panel) {
      boolean shiftDown = ((mod & InputEvent.SHIFT_MASK) != 0);
      
      if (enabled)
         return false;
      
      if (shape.equalsIgnoreCase("RECTANGULAR")) {
         setRectangle(anchorX, anchorY, (float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom), shiftDown);
         enabled = true;
         return true;
      }
      else if (shape.equalsIgnoreCase("CIRCULAR")) {
         setCircle(anchorX, anchorY, (float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom));
         enabled = true;
         return true;
      }
      else if (shape.equalsIgnoreCase("POLYGONAL")) {
         setVertex((float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom), points.length-2);
         if (reversed) {
            enabled = true;
            return true;
         }
      }
      
      return false;
   }
   
   @Override
   public boolean dragHandle(int x, int y, int xOffs, int yOffs, int mod, double zoom, JPanel panel) {
      boolean shiftDown = ((mod & InputEvent.SHIFT_MASK) != 0);
      
      if (!enabled) {
         if (shape.equalsIgnoreCase("RECTANGULAR"))
            setRectangle(anchorX, anchorY, (float)(x-xOffs)/(float)zoom, (float)(y-yOffs)/(float)zoom, shiftDown);
         else if (shape.equalsIgnoreCase("CIRCULAR"))
            setCircle(anchorX, anchorY, (float)(x-xOffs)/(float)zoom, (float)(y-yOffs)/(float)zoom);
         else if (shape.equalsIgnoreCase("POLYGONAL"))
            setVertex((float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom), points.length-2);
      }
      
      scale = (x-xOffs)/zoom;
      opacity = (y-yOffs)/zoom;
      
      return false;
   }
   
   @Override
   public boolean resizeHandle(int x, int y, int xOffs, int yOffs, int mod, double zoom, JPanel panel) {
      if (enabled)
         return false;
      
      if (shape.equalsIgnoreCase("POLYGONAL"))
         setVertex((float)((x-xOffs)/zoom), (float)((y-yOffs)/zoom), points.length-2);
      
      return false;
   }
}
