/*
 * Turns RT structure-set contours into 2-D overlays drawn on one image frame and keeps them in
 * step with rotations and flips of that frame. createRois gathers every contour of every structure
 * set and hands each to createRoi. createRoi projects the contour's patient-space points onto the
 * frame's plane using the frame's DICOM orientation, position, pixel spacing and size, and yields
 * pixel-space points. The points array is the source from which rebuildPath makes the drawn path,
 * and the rotate and flip methods rewrite both together. paint draws the path in the ROI's display
 * colour, with a label box giving the structure's number, name and volume.
 */
package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;
import renlador.presentation.PresentationState;
import renlador.rtstruct.Roi;
import renlador.rtstruct.RoiContour;
import renlador.rtstruct.RtStructureSet;
import renlador.rtstruct.StructureSetList;
import renlador.util.Vector3;
import renlador.value.DecimalStringValue;
import renlador.value.UidValue;
import renlador.value.UnsignedShortElement;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.util.SwingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * PlanarRoi objects are graphics that get inserted into an image.
 */

public class PlanarRoi extends ImageGraphic {

   protected float anchorX = 0.0f;
   protected float anchorY = 0.0f;

   // position of text label for this roi
   protected int labelX = 0;
   protected int labelY = 0;

   /**
    * Contour vertices in image pixel coordinates (x = column, y = row); a closed contour repeats
    * its first point at the end instead of using a path close.
    */
   Point2D.Float[] points = null;   // Note: multiply by pixel spacing to get mm
   /**
    * Polyline built from points by rebuildPath; paint, hitTest and containsRoi all read this
    * rather than points.
    */
   protected GeneralPath path = null;
   protected boolean filled = false;
   protected boolean closed = false;

   /**
    * Source contour; when it has a Roi, that Roi supplies the display colour and the label text.
    */
   protected RoiContour roi = null;

   /**
    * Per-point flags kept the same length as points; addPoint reallocates the array and clears
    * every flag.
    */
   protected boolean[] selected2 = null;

   protected ImageViewer viewer = null;


   public PlanarRoi(ImageViewer viewer,DicomFrame frame) {
      super(frame);
      this.viewer = viewer;
   }

   /**
    * Compares bounding rectangles only, so a shape can count as contained when its box fits even
    * where the outlines cross; both paths must be non-null.
    */
   public boolean containsRoi(PlanarRoi r) {
      return (path.getBounds2D().contains(r.path.getBounds2D()));
   }

   /**
    *  Create an identical copy of this planar roi.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      // points, path and selected2 are copied below so the clone's edits and transforms leave this
      // object alone; roi and viewer are not copied here, so the clone keeps whatever references
      // super.clone() leaves in them.
      PlanarRoi r = (PlanarRoi)super.clone();

      if (points != null) {
         r.points = new Point2D.Float[points.length];
         for (int i = 0; i < points.length; i++)
            r.points[i] = (Point2D.Float)points[i].clone();
      }
      else
         r.points = null;

      if (path != null)
         r.path = (GeneralPath)path.clone();
      else
         r.path = null;

       if (selected2 != null) {
           r.selected2 = new boolean[selected2.length];
           for (int i = 0; i < selected2.length; i++) {
               r.selected2[i] = selected2[i];
           }
       } else {
           r.selected2 = null;
       }

      return r;
    }

    /**
     * Appends a vertex, rebuilding the points array one slot larger each time; with a rendered
     * image, x is clamped to [0, width] and y to [0, height], so (-5, 700) on a 512x512 image
     * becomes (0, 512).
     */
    public void addPoint(float x, float y) {
       float x2 = x;
       float y2 = y;

       // make sure the point lies within the displayed image
       if (image != null && image.getRenderedImage() != null) {
          RenderedImage rimage = image.getRenderedImage();
          if (x2 > rimage.getWidth())
             x2 = rimage.getWidth();
          if (x2 < 0.0f)
             x2 = 0.0f;
          if (y2 > rimage.getHeight())
             y2 = rimage.getHeight();
          if (y2 < 0.0f)
             y2 = 0.0f;
       }

       if (points == null) {
          points = new Point2D.Float[1];
          points[0] = new Point2D.Float(x2, y2);
       }
       else {
          Point2D.Float[] copy = points;
          points = new Point2D.Float[copy.length + 1];
          for (int i = 0; i < copy.length; i++) {
             points[i] = copy[i];
          }
          points[copy.length] = new Point2D.Float(x2, y2);
          copy = null;
       }

       // Any earlier selection is dropped because the array is replaced at the new length.
       selected2 = new boolean[points.length];
       for (int i = 0; i < selected2.length; i++) {
           selected2[i] = false;
       }

       // Keeps path in step with points after every append.
       rebuildPath();
   }

   public void setClosed(boolean b) {
      closed = b;

      // Closing needs at least three points; when the last point differs from the first, a copy of
      // the first is appended, so [A,B,C] becomes [A,B,C,A].
      if (closed) {
         if (points != null && points.length >= 3) {
            if (points[0].x != points[points.length - 1].x || points[0].y != points[points.length - 1].y) {
               addPoint(points[0].x, points[0].y);
               rebuildPath();
            }
         }
      }
      else {    // open
         // Opening reverses that: with three or more points whose last equals the first, the last
         // is removed, so [A,B,C,A] becomes [A,B,C]. selected2 keeps its old length here.
         if (points != null && points.length >= 3) {
            if (points[0].x == points[points.length - 1].x && points[0].y == points[points.length - 1].y) {
               Point2D.Float[] old = points;
               points = new Point2D.Float[old.length - 1];
               for (int i = 0; i < points.length; i++) {
                  points[i] = old[i];
               }
               rebuildPath();
            }
         }
      } 
   }


    @Override
    public void paint(Graphics2D g, int x, int y, double zoomValue) {
        // Nothing has been added yet, so there is nothing to draw.
        if (path == null) {
            return;
        }

        // Colour, font and stroke are restored at the end so later painters see the Graphics2D
        // unchanged.
        Color saveColor = g.getColor();
        Font saveFont = g.getFont();
        Stroke saveStroke = g.getStroke();
        if (visible && !locked) {
            g.setStroke(new BasicStroke(3.0f));
        }

        Color color = null;
        if (roi != null && roi.getRoi() != null) {
            color = new Color(roi.getRoi().getDisplayRed(), roi.getRoi().getDisplayGreen(), roi.getRoi().getDisplayBlue());
        } else {
            color = Color.YELLOW;
        }
        g.setColor(color);

        // Maps image pixels to screen: a point p is drawn at (x + zoom*p.x, y + zoom*p.y); with
        // x=40, zoom=2, image x=10 lands at screen x=60.
        AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
        transform.scale(zoomValue, zoomValue);
        GeneralPath path2 = (GeneralPath)path.createTransformedShape(transform);
        g.draw(path2);
        if (filled) {
            g.fill(path2);
        }
        g.setStroke(saveStroke);

        if (visible && !locked) {
            Font font = null;
            if (locked) {
                font = new Font("Dialog", Font.BOLD, 12);
            } else {
                font = SwingUtils.defaultFont.deriveFont(Font.BOLD);
            }
            FontMetrics fontMetrics = g.getFontMetrics(font);
            g.setFont(font);

            // With no Roi behind the contour the text stays empty, the tokenizer yields no lines,
            // and only a small empty box (width 2*pad, height 2*edge) is drawn.
            String meas = "";
            if (roi != null && roi.getRoi() != null) {
                Roi r = roi.getRoi();
                meas = "ROI Number: " + r.getRoiNumber() + "\n";
                meas += "ROI Name: " + r.getRoiName() + "\n";
                // The value shown is getRoiVolume(), under the label "ROI Volume".
                meas += "ROI Volume: " + r.getRoiVolume() + " mm\u00B3";
            }

            int maxLen = 0;
            StringTokenizer t2 = new StringTokenizer(meas, "\n");
            Vector tokens = new Vector();
            while (t2.hasMoreTokens()) {
                String token = t2.nextToken();
                tokens.addElement(token);
                if (fontMetrics.stringWidth(token) > maxLen) {
                    maxLen = fontMetrics.stringWidth(token);
                }
            }
            // Box layout: py is the first baseline, one line-height below labelY, and the box
            // starts ascent+edge above it; with ascent 12 and descent 3, yStep is 15, three lines
            // give height 45 and a box 49 high.
            int x0 = labelX;
            int y0 = labelY;
            int yStep = fontMetrics.getAscent() + fontMetrics.getDescent();
            int height = yStep * tokens.size();
            int edge = 2;
            int pad = 4;
            int px = x0 + pad + 1;
            int py = y0 + yStep;
            g.setColor(new Color(50, 50, 50, 190));
            g.fillRoundRect(px - pad, py - fontMetrics.getAscent() - edge, maxLen + pad * 2, height + edge * 2, 8, 8);
            g.setColor(Color.LIGHT_GRAY);
            g.drawRoundRect(px - pad, py - fontMetrics.getAscent() - edge, maxLen + pad * 2, height + edge * 2, 8, 8);
            g.setColor(color);

            Enumeration enumeration = tokens.elements();
            while (enumeration.hasMoreElements()) {
                g.drawString((String) enumeration.nextElement(), px, py);
                py += yStep;
            }
        }

        g.setColor(saveColor);
        g.setFont(saveFont);
    }

   /**
    * Return true if the given screen point lies near this ROI's path.
    */
    @Override
    public boolean hitTest(int x, int y, int origx, int origy, double zoom) {
        if (path != null) {
            // Converts the screen point back to image pixels with rounding: x=250, origx=50,
            // zoom=2 gives (200/2)+0.5 = 100.5, truncated to 100; the 6x6 box then spans 97 to
            // 103.
            int x0 = (int)((x - origx) / zoom + 0.5);
            int y0 = (int)((y - origy) / zoom + 0.5);
            int w = 6;
            int h = w;
            if (path.intersects(x0 - w / 2, y0 - h / 2, w, h)) {
                return true;
            }
        }
        return false;
    }

   /**
    * Create planar ROIs for the given frame from the contours of all structure sets.
    * Returns null if no contour lies on the frame.
    */

   public static Vector createRois(ImageViewer viewer, StructureSetList structures,  DicomFrame frame) {

      Vector allRois = new Vector();
      Vector structureSets = structures.getItems();
      for (int i = 0; i < structureSets.size(); i++) {
         RtStructureSet st = (RtStructureSet)structureSets.elementAt(i);
         Vector v = st.getContours();
         allRois.addAll(v);
      }

      Vector result = new Vector();
      for (int i = 0; i < allRois.size(); i++) {
         PlanarRoi roi = createRoi(viewer, (RoiContour)allRois.elementAt(i), frame);
         if (roi != null)
            result.addElement(roi);
      }
      if (result.size() == 0)
         result = null;
      return result;
   }

   /**
    * Returns null for any contour that cannot be shown on this frame: null contour, no DICOM
    * object, a dose object, a geometric type other than POINT, OPEN_PLANAR or CLOSED_PLANAR, no
    * points, a missing or unparsable attribute, a different frame of reference, or any point off
    * the plane or outside the image.
    */
   public static PlanarRoi createRoi(ImageViewer viewer, RoiContour r, DicomFrame frame) {
      if (r == null)
         return null;

      Roi roi = r.getRoi(); // may be null

      DicomObject dobj = frame.getDicomObject();
      if (dobj == null || dobj.isRtDose())
         return null;

      if (!r.getGeometricType().equals("POINT") &&
         !r.getGeometricType().equals("OPEN_PLANAR") &&
          !r.getGeometricType().equals("CLOSED_PLANAR")) {
         return null;
      }

      Vector3[] p = r.getPoints();
      if (r.getNumberOfPoints() < 1 || p == null || p.length < 1) {
         return null;
      }

      // If an RT Structure algorithm is defined, it must match the frame of reference.
      UidValue fv = (UidValue)dobj.getElement("0020,0052");
      // 0020,0052 is the frame of reference UID; a Roi with an empty UID is accepted for any
      // frame.
      if (fv == null)
         return null;
      String frameOfRef = fv.getValue();
      if (roi != null && roi.getFrameOfReferenceUid().length() > 0) {
         if (!roi.getFrameOfReferenceUid().equals(frameOfRef))
            return null;
      }


      // We need the orientation values to derive where contour points actually occur.
      DecimalStringValue dv = (DecimalStringValue)dobj.getElement("0020,0037");
      if (dv == null)
         return null;
      // 0020,0037 holds six values: the row direction cosines followed by the column direction
      // cosines, separated by backslashes or spaces.
      StringTokenizer t = new StringTokenizer(dv.getValue(), "\\ ");
      double dxx = 0.0;
      double dxy = 0.0;
      double dxz = 0.0;
      double dyx = 0.0;
      double dyy = 0.0;
      double dyz = 0.0;
      if (t.countTokens() == 6) {
         String sx = t.nextToken();
         String sy = t.nextToken();
         String sz = t.nextToken();
         String sxy = t.nextToken();
         String syy = t.nextToken();
         String syz = t.nextToken();
         try {
            dxx = Double.parseDouble(sx);
            dxy = Double.parseDouble(sy);
            dxz = Double.parseDouble(sz);
            dyx = Double.parseDouble(sxy);
            dyy = Double.parseDouble(syy);
            dyz = Double.parseDouble(syz);
         }
         catch (Exception exp1) { return null; }
      }
      // Both direction vectors are scaled to unit length, and their cross product gives the plane
      // normal; for 1,0,0,0,1,0 the normal is (0*0-0*1, -(1*0-0*0), 1*1-0*0) = (0,0,1).
      double dxlen = Math.sqrt(dxx*dxx + dxy*dxy + dxz*dxz);
      dxx /= dxlen;
      dxy /= dxlen;
      dxz /= dxlen;
      double dylen = Math.sqrt(dyx*dyx + dyy*dyy + dyz*dyz);
      dyx /= dylen;
      dyy /= dylen;
      dyz /= dylen;
      double dzx = dxy*dyz-dxz*dyy;
      double dzy = -(dxx*dyz-dxz*dyx);
      double dzz = dxx*dyy-dxy*dyx;

      // We need the image position to derive where contour points actually occur.
      dv = (DecimalStringValue)dobj.getElement("0020,0032");
      if (dv == null)
         return null;
      double ox = 0.0;
      double oy = 0.0;
      double oz = 0.0;
      // 0020,0032 is the patient position of the first pixel; when it does not hold exactly three
      // values the origin stays at 0,0,0.
      if (dv.getValueCount() == 3) {
         String s0 = dv.getValueAt(0);
         String s1 = dv.getValueAt(1);
         String s2 = dv.getValueAt(2);
         try {
            ox = Double.parseDouble(s0);
            oy = Double.parseDouble(s1);
            oz = Double.parseDouble(s2);
         }
         catch (Exception exp1) { return null; }
      }

      // We need the pixel spacing.  Slice thickness is not used.
      double rowSpacing = 0.0;
      double colSpacing = 0.0;
      dv = (DecimalStringValue)dobj.getElement("0028,0030");
      if (dv == null)
         return null;
      // 0028,0030 holds two values; the first is taken as spacing between rows and the second as
      // spacing between columns, and any other count rejects the contour.
      t = new StringTokenizer(dv.getValue(), "\\");
      if (t.countTokens() != 2)
         return null;
      try {
         String s0 = t.nextToken();
         String s1 = t.nextToken();
         rowSpacing = Double.parseDouble(s0);
         colSpacing = Double.parseDouble(s1);
      }
      catch (Exception exp) { return null; }

      // get total number of rows and columns
      int nrows = 0;
      int ncolumns = 0;
      UnsignedShortElement ne = (UnsignedShortElement)dobj.getElement("0028,0010");
      if (ne == null)
         return null;
      // 0028,0010 (rows) and 0028,0011 (columns) give the image size; only the first value of each
      // is used.
      nrows = ne.getValues()[0];
      ne = (UnsignedShortElement)dobj.getElement("0028,0011");
      if (ne == null)
         return null;
      ncolumns = ne.getValues()[0];

      // Make sure that all polygon points lie on the slice plane.  Record point coordinates.
      double errorMargin = 0.001;
      Point2D.Float[] newpoints = new Point2D.Float[p.length];
      boolean[] selected = new boolean[p.length];

      // Each point is moved relative to the origin, then projected onto the row axis (x1), column
      // axis (y1) and normal (z1). Example: origin (100,50,30), identity orientation, spacing 0.5,
      // point (105,52,30) gives x1=5, y1=2, z1=0, so pixel (10,4).
      for (int i = 0; i < p.length; i++) {
          selected[i] = false;
         double x0 = p[i].x - ox;      // relative to image position
         double y0 = p[i].y - oy;
         double z0 = p[i].z - oz;

         double x1 = x0*dxx + y0*dxy + z0*dxz;
         double y1 = x0*dyx + y0*dyy + z0*dyz;
         double z1 = x0*dzx + y0*dzy + z0*dzz;

         if (Math.abs(z1) > errorMargin)
            return null;

         double mmx = colSpacing * ncolumns;
         double mmy = rowSpacing * nrows;

         // A single point outside the image extent in mm rejects the whole contour rather than
         // being clipped.
         if (x1 < 0.0 || x1 > mmx)
            return null;
         if (y1 < 0.0 || y1 > mmy)
            return null;

         newpoints[i] = new Point2D.Float((float)(x1 / colSpacing), (float)(y1 / rowSpacing));  // column, row in pixels
     }

      // Create object, apply the frame's transforms, and return it.
      PlanarRoi obj = new PlanarRoi(viewer, frame);
      obj.roi = r;
      obj.selected2 = selected;
      obj.points = newpoints;
      obj.rebuildPath();
      obj.enabled = true;
      obj.width = frame.getRenderedImage().getWidth();
      obj.height = frame.getRenderedImage().getHeight();

      // The frame's current transform list is attached and applied so the overlay matches the
      // displayed orientation.
      obj.transforms = frame.getTransformList();
      obj.applyTransforms();

      // Closing happens after the transforms; setClosed rebuilds path from points, so points must
      // already be in the same coordinate space as path.
      if (r.getGeometricType().equals("CLOSED_PLANAR"))
         obj.setClosed(true);

      return obj;
   }

   /**
    * Builds an open polyline from moveTo and lineTo only; points must be non-null. Closure is
    * carried by the repeated first point, not closePath.
    */
   private void rebuildPath() {
      path = new GeneralPath();
      for (int i = 0; i < points.length; i++) {
         if (i==0)
            path.moveTo(points[i].x, points[i].y);
         else
            path.lineTo(points[i].x, points[i].y);
      }
   }

    @Override
    public void attachListener(PresentationState presentationState) {
    }

    @Override
    public void rotate90(int width, int height) {
        if (path != null) {
            PathIterator iterator = path.getPathIterator(null);
            float[] point1 = new float[6];
            float[] point2 = new float[6];
            int cx = 0;
            int cy = 0;
            int r0 = 0;

            GeneralPath newPath = new GeneralPath();
            while (!iterator.isDone()) {
                r0 = iterator.currentSegment(point1);
                if (r0 == 0) { // moveto
                    cx = 1;
                    point2[0] = height - 1 - point1[1];
                    point2[1] = point1[0];
                    newPath.moveTo(point2[0], point2[1]);
                } else if (r0 == 1) { // lineto
                    cx = 1;
                    point2[0] = height - 1 - point1[1];
                    point2[1] = point1[0];
                    newPath.lineTo(point2[0], point2[1]);
                } else if (r0 == 4) { // close
                    cx = 0;
                    newPath.closePath();
                }
                iterator.next();
            }

            // points is rewritten with the same mapping so a later rebuildPath or setClosed stays
            // consistent with the rotated path.
            if (points != null) {
                for (int i = 0; i < points.length; i++) {
                    Point2D.Float point = new Point2D.Float();
                    point.x = height - 1 - points[i].y;
                    point.y = points[i].x;
                    points[i] = point;
                }
            }

            path = newPath;
        }
    }

    @Override
    public void rotate270(int width, int height) {
        if (path != null) {
            PathIterator iterator = path.getPathIterator(null);
            float[] point1 = new float[6];
            float[] point2 = new float[6];
            int cx = 0;
            int cy = 0;
            int r0 = 0;

            GeneralPath newPath = new GeneralPath();
            while (!iterator.isDone()) {
                r0 = iterator.currentSegment(point1);
                if (r0 == 0) { // moveto
                    cx = 1;
                    point2[0] = point1[1];
                    point2[1] = width - 1 - point1[0];
                    newPath.moveTo(point2[0], point2[1]);
                } else if (r0 == 1) { // lineto
                    cx = 1;
                    point2[0] = point1[1];
                    point2[1] = width - 1 - point1[0];
                    newPath.lineTo(point2[0], point2[1]);
                } else if (r0 == 4) { // close
                    cx = 0;
                    newPath.closePath();
                }
                iterator.next();
            }

            // Same mapping applied to points, keeping them in step with the new path.
            if (points != null) {
                for (int i = 0; i < points.length; i++) {
                    Point2D.Float point = new Point2D.Float();
                    point.x = points[i].y;
                    point.y = width - 1 - points[i].x;
                    points[i] = point;
                }
            }

            path = newPath;
        }
    }

    @Override
    public void flipHorizontal(int width, int height) {
        if (path != null) {
            PathIterator iterator = path.getPathIterator(null);
            float[] point1 = new float[6];
            float[] point2 = new float[6];
            int cx = 0;
            int cy = 0;
            int r0 = 0;

            GeneralPath newPath = new GeneralPath();

            while (!iterator.isDone()) {
                r0 = iterator.currentSegment(point1);
                if (r0 == 0) { // moveto
                    cx = 1;
                    point2[0] = width - 1 - point1[0];
                    point2[1] = point1[1];
                    newPath.moveTo(point2[0], point2[1]);
                } else if (r0 == 1) { // lineto
                    cx = 1;
                    point2[0] = width - 1 - point1[0];
                    point2[1] = point1[1];
                    newPath.lineTo(point2[0], point2[1]);
                } else if (r0 == 4) { // close
                    cx = 0;
                    newPath.closePath();
                }
                iterator.next();
            }

            // points receives the same mirror so it keeps matching path.
            if (points != null) {
                for (int i = 0; i < points.length; i++) {
                    Point2D.Float point = new Point2D.Float();
                    point.x = width - 1 - points[i].x;
                    point.y = points[i].y;
                    points[i] = point;
                }
            }

            path = newPath;
        }
    }

    @Override
    public void flipVertical(int width, int heigh) {
        if (path != null) {
            PathIterator iterator = path.getPathIterator(null);
            float[] point1 = new float[6];
            float[] point2 = new float[6];
            int cx = 0;
            int cy = 0;
            int r0 = 0;

            GeneralPath newPath = new GeneralPath();
            while (!iterator.isDone()) {
                r0 = iterator.currentSegment(point1);
                if (r0 == 0) { // moveto
                    cx = 1;
                    point2[0] = point1[0];
                    point2[1] = heigh - 1 - point1[1];
                    newPath.moveTo(point2[0], point2[1]);
                } else if (r0 == 1) { // lineto
                    cx = 1;
                    point2[0] = point1[0];
                    point2[1] = heigh - 1 - point1[1];
                    newPath.lineTo(point2[0], point2[1]);
                } else if (r0 == 4) { // close
                    cx = 0;
                    newPath.closePath();
                }
                iterator.next();
            }

            // points receives the same mirror so it keeps matching path.
            if (points != null) {
                for (int i = 0; i < points.length; i++) {
                    Point2D.Float point = new Point2D.Float();
                    point.x = points[i].x;
                    point.y = heigh - 1 - points[i].y;
                    points[i] = point;
                }
            }

            path = newPath;
        }
    }

    @Override
    public boolean hitTestHandle(int x, int y, int dx, int dy, int resolution, double zoom, JPanel panel) {
        return false;
    }

    @Override
    public boolean hitTestAt(int x0, int y0, int x1, int y1, int dx, int dy, double zoom, JPanel panel) {
        return false;
    }

    @Override
    public boolean dragHandle(int x, int y, int res, int dx, int dy, double zoom, JPanel panel) {
        return false;
    }

    @Override
    public boolean resizeHandle(int x, int y, int ox, int oy, int res, double zoom, JPanel panel) {
        if (hitTest(x, y, ox, oy, zoom)) {
            ImagePanel imagePanel = (ImagePanel)panel;
            labelX = (int)(imagePanel.getViewPositionX());
            labelY = (int)(imagePanel.getViewPositionY());
            return true;
        }
        return false;
    }
}
