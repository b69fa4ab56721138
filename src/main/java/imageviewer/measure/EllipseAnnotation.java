/*
 * Keeps a circle, ellipse or point annotation as one axis-aligned Ellipse2D.Float in image pixel
 * coordinates, which most methods read or rewrite. Mouse handling runs in stages: hitTestAt
 * records an anchor, dragHandle stretches the shape from it while enabled is false, and
 * hitTestHandle fixes the bounds and sets enabled. After that, resizeHandle chooses a grab handle
 * or move mode for later dragHandle calls. setBounds orders, clips and optionally squares every
 * resize, translate clamps moves to the image, and the rotate and flip methods remap the frame.
 * load builds the frame from a DICOM presentation-state GraphicObject, attachListener writes it
 * back as 1-based pixel points, and paint scales it to the screen with its handles.
 */
package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;
import renlador.presentation.AnnotationGroup;
import renlador.presentation.DisplayArea;
import renlador.presentation.GraphicObject;
import renlador.presentation.ReferencedSeries;
import renlador.presentation.PresentationState;
import renlador.presentation.ReferencedImage;
import renlador.presentation.TextLayer;

import imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 *  Ellipse shape annotation.
 */
public class EllipseAnnotation extends ImageGraphic {
    /**
     * Shape bounds in image pixel coordinates. It stays null until setBounds or load creates it,
     * and most geometry methods return early while it is null.
     */
    protected Ellipse2D.Float ellipse = null;
    /**
     * When true, paint fills the shape instead of outlining it; load copies it from the
     * GraphicObject and attachListener writes it back.
     */
    protected boolean filled = false;

    /**
     * Compared case-insensitively against CIRCLE, ELLIPSE and POINT; it decides how load and
     * attachListener encode the points and whether paint draws a fixed-size dot.
     */
    protected String shapeType = "ELLIPSE";
    /**
     * Anchor in image coordinates that stays fixed while resizing. hitTestAt sets it from the
     * press position, resizeHandle sets it to a far corner or edge, and setBounds compares it with
     * the corners in square mode.
     */
    protected double startX = 0;
    protected double startY = 0;
    /**
     * Grab-handle flags: resizeHandle clears all of them and sets at most one, and dragHandle uses
     * the first set flag to pick which edges follow the pointer.
     */
    protected boolean dragTopLeft = false;
    protected boolean dragTop = false;
    protected boolean dragTopRight = false;
    protected boolean dragLeft = false;
    protected boolean dragRight = false;
    protected boolean dragBottomLeft = false;
    protected boolean dragBottom = false;
    protected boolean dragBottomRight = false;
    /**
     * Viewer whose cursor the mouse methods change and whose current tool supplies the default
     * cursor.
     */
    protected ImageViewer imageViewer = null;

    /**
     *  Constructor for the EllipseAnnotation object.
     *
     *@param  dicomFrame  Frame of the image.
     */
    public EllipseAnnotation(ImageViewer imageViewer, DicomFrame dicomFrame) {
        super(dicomFrame);
        // The text field gets a fixed marker value, while shapeType keeps its own default of
        // ELLIPSE until load or setShapeType changes it.
        this.text = "ELLIPSE_CIRCLE_POINT";
        this.imageViewer = imageViewer;
    }

    /**
     *  Creates a copy of this object.
     *
     *@return                          Clone of this object.
     *@exception  CloneNotSupportedException 
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references only, so the mutable ellipse is cloned separately;
        // otherwise resizing the copy would also move the original.
        EllipseAnnotation o = (EllipseAnnotation) super.clone();
        if (ellipse != null)
            o.ellipse = (Ellipse2D.Float) ellipse.clone();
        else
            o.ellipse = null;
        return o;
    }

    /**
     *  Sets the boundaries of the Ellipse
     *
     *@param  x1      x-ordinate of start point
     *@param  y1      y-ordinate of start point
     *@param  x2      x-ordinate of end point
     *@param  y2      y-ordinate of end point
     *@param  square  keep width and height equal
     */
    public void setBounds(float x1, float y1, float x2, float y2, boolean square) {
        // Builds a box from two opposite corners given in any order, clamps it to the image, then
        // optionally squares it around the anchor startX/startY.
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;

        // Negative coordinates are clamped to zero before ordering, so a drag past the left or top
        // border pins that side to the image edge.
        if (x1 < 0) {
            x1 = 0;
        }
        if (x2 < 0) {
            x2 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (y2 < 0) {
            y2 = 0;
        }

        // Orders the corners: x1 = 30 and x2 = 10 give x = 10 with width 20.
        if (x1 <= x2) {
            x = x1;
            width = x2 - x1;
        }
        else {
            x = x2;
            width = x1 - x2;
        }

        if (y1 <= y2) {
            y = y1;
            height = y2 - y1;
        }
        else {
            y = y2;
            height = y1 - y2;
        }


        // Clipping happens only when a rendered image is available; without one the box may extend
        // past the image.
        if (image != null) {
            if (image.getRenderedImage() != null) {
                RenderedImage source = image.getRenderedImage();

                //Ensure bounds are within image
                if (x > source.getWidth()) {
                    x = source.getWidth();
                }
                if (x < 0) {
                    x = 0;
                }

                // On a 512-pixel-wide image, x = 500 with width 30 becomes width 12, so the right
                // edge lands on 512.
                if (x + width > source.getWidth()) {
                    width = source.getWidth() - x;
                }

                if (y > source.getHeight()) {
                    y = source.getHeight();
                }
                if (y < 0) {
                    y = 0;
                }

                if (y + height > source.getHeight()) {
                    height = source.getHeight() - y;
                }
            }
        }

        // Square mode shrinks the longer side to the shorter one and keeps fixed the corner that
        // isNear matches to the anchor within 0.5. If no corner matches, the box stays unsquared.
        if (square) {
            if (height < width) {
                if (isNear(startX, startY, x, y, 0.5)) {
                    width = height;
                }
                else if (isNear(startX, startY, x + width, y, 0.5)) {
                    // The anchor is on the right edge, so x moves right by the removed width to
                    // keep that edge fixed: with x = 10, width 10 and height 6, x becomes 14 and
                    // the right edge stays at 20.
                    x += width - height;
                    width = height;
                }
                else if (isNear(startX, startY, x + width, y + height, 0.5)) {
                    x += width - height;
                    width = height;
                }
                else if (isNear(startX, startY, x, y + height, 0.5)) {
                    width = height;
                }
            }
            else {
                if (isNear(startX, startY, x, y, 0.5)) {
                    height = width;
                }
                else if (isNear(startX, startY, x + width, y, 0.5)) {
                    height = width;
                }
                else if (isNear(startX, startY, x + width, y + height, 0.5)) {
                    // The anchor is on the bottom edge, so y moves down by the removed height to
                    // keep the bottom fixed.
                    y += height - width;
                    height = width;
                }
                else if (isNear(startX, startY, x, y + height, 0.5)) {
                    y += height - width;
                    height = width;
                }
            }
        }

        if (ellipse == null) {
            ellipse = new Ellipse2D.Float(x, y, width, height);
        }
        else {
            ellipse.x = x;
            ellipse.y = y;
            ellipse.width = width;
            ellipse.height = height;
        }
    }

    /**
     *  Load this Ellipse annotation from a <b>GraphicObject<b> in a
     *  DICOM Presentation State.
     *
     *@param  g        DICOM <b>GraphicObject<b> containing Ellipse data.
     *@param  source   Image to be displayed
     *@param  ds       DisplayArea for positioning Ellipse.
     */
    public void load(GraphicObject g, RenderedImage source, DisplayArea ds) {
        // Rebuilds the ellipse from a GraphicObject whose text names the shape. The point count
        // must be 2 for CIRCLE, 4 for ELLIPSE and 1 for POINT. Every early exit still sets
        // enabled, so an unusable object leaves the annotation enabled with whatever ellipse it
        // already had.
        if (g == null) {
            enabled = true;
            return;
        }

        if (!g.getText().equalsIgnoreCase("CIRCLE") &&
                !g.getText().equalsIgnoreCase("ELLIPSE") &&
                !g.getText().equalsIgnoreCase("POINT")) {
            enabled = true;
            return;
        }

        // shapeType is taken before the point count is checked, so an object with a valid name but
        // a wrong count still changes shapeType while the ellipse is left as it was.
        shapeType = g.getText();
        //Check parameters
        int pointCount = g.getPointCount();
        if (g.getText().equalsIgnoreCase("CIRCLE") && pointCount != 2) {
            enabled = true;
            return;
        }
        if (g.getText().equalsIgnoreCase("ELLIPSE") && pointCount != 4) {
            enabled = true;
            return;
        }
        if (g.getText().equalsIgnoreCase("POINT") && pointCount != 1) {
            enabled = true;
            return;
        }
        // filled is copied before the coordinate array is validated, so it changes even when the
        // points are later rejected.
        filled = g.isFilled();

        float[] points = g.getPoints();

        // The array must hold an x and a y for each point, for example 8 values for a 4-point
        // ELLIPSE.
        if (points == null || points.length != pointCount * 2) {
            enabled = true;
            return;
        }
        if (g.getText().equalsIgnoreCase("CIRCLE")) {
            Point2D.Float startPoint = null;
            Point2D.Float endPoint = null;

            double r = 0;

            // PIXEL coordinates are 1-based, so 1 is subtracted: points (11, 11) and (14, 15)
            // become (10, 10) and (13, 14), giving radius 5. Units other than PIXEL or DISPLAY
            // leave startPoint null, and no ellipse is built.
            if (g.getUnits().equalsIgnoreCase("PIXEL")) {
                startPoint = new Point2D.Float(points[0] - 1, points[1] - 1);

                endPoint = new Point2D.Float(points[2] - 1, points[3] - 1);

                r = startPoint.distance(endPoint);
            }
            else if (g.getUnits().equalsIgnoreCase("DISPLAY")) {
                // Without a DisplayArea, DISPLAY values are treated as fractions of the image
                // size: 0.5 on a 512-pixel-wide image gives x = 256.
                if (ds == null) {
                    //Emulate Display area
                    startPoint = new Point2D.Float(points[0] *
                            source.getWidth(),
                            points[1] * source.getHeight());

                    endPoint = new Point2D.Float(points[2] *
                            source.getWidth(),
                            points[3] * source.getHeight());

                    r = startPoint.distance(endPoint);
                }
                else {
                    startPoint = new Point2D.Float(
                            (float)(ds.mapPixelX(points[0])), (float)(ds.mapPixelY(points[1])));

                    endPoint = new Point2D.Float(ds.mapPixelX(points[2]),
                            ds.mapPixelY(points[3]));

                    r = startPoint.distance(endPoint);
                }
            }

            // The first point is the centre and the second lies on the circle, so the box is the
            // centre minus r with side 2r; the example above gives (5, 5, 10, 10).
            if (startPoint != null) {
                //Convert point and radius to rectangle coordinates.
                ellipse = new Ellipse2D.Float((float)(startPoint.x - r),
                                (float)(startPoint.y - r),
                                (float)(r * 2),
                                (float)(r * 2));
            }
        }
        else if (g.getText().equalsIgnoreCase("ELLIPSE")) {
            Point2D.Float majorStart = null;
            Point2D.Float majorEnd = null;

            Point2D.Float minorStart = null;
            Point2D.Float minorEnd = null;

            if (g.getUnits().equalsIgnoreCase("PIXEL")) {
                majorStart = new Point2D.Float(points[0] - 1, points[1] - 1);

                majorEnd = new Point2D.Float(points[2] - 1, points[3] - 1);

                minorStart = new Point2D.Float(points[4] - 1, points[5] - 1);

                minorEnd = new Point2D.Float(points[6] - 1, points[7] - 1);
            }
            else if (g.getUnits().equalsIgnoreCase("DISPLAY")) {
                if (ds == null) {
                    //Emulate Display area

                    majorStart = new Point2D.Float(points[0] *
                            source.getWidth(),
                            points[1] * source.getHeight());

                    majorEnd = new Point2D.Float(points[2] *
                            source.getWidth(),
                            points[3] * source.getHeight());

                    minorStart = new Point2D.Float(points[4] *
                            source.getWidth(),
                            points[5] * source.getHeight());

                    minorEnd = new Point2D.Float(points[6] *
                            source.getWidth(),
                            points[7] * source.getHeight());
                }
                else {
                    majorStart = new Point2D.Float(
                            (float)(ds.mapPixelX(points[0])), (float)(ds.mapPixelY(points[1])));

                    majorEnd = new Point2D.Float((float)(ds.mapPixelX(points[2])), (float)(ds.mapPixelY(points[3])));

                    minorStart = new Point2D.Float((float)(ds.mapPixelX(points[4])), (float)(ds.mapPixelY(points[5])));

                    minorEnd = new Point2D.Float((float)(ds.mapPixelX(points[6])), (float)(ds.mapPixelY(points[7])));
                }
            }

            // The first two points are the major axis and the last two the minor axis. Their
            // lengths become width and height, swapped according to whether the major axis is
            // horizontal or vertical.
            if (majorStart != null) {
                //Convert axes to Rectangle
                double majorAxis = majorStart.distance(majorEnd);
                double minorAxis = minorStart.distance(minorEnd);

                float x = 0;
                float y = 0;
                float width = 0;
                float height = 0;

                // A horizontal major axis from (10, 50) to (70, 50) with a minor axis from (40,
                // 30) to (40, 70) gives the box (10, 30, 60, 40).
                if (majorStart.y == majorEnd.y) {
                    if (majorStart.x < majorEnd.x) {
                        x = majorStart.x;
                    }
                    else {
                        x = majorEnd.x;
                    }

                    if (minorStart.y < minorEnd.y) {
                        y = minorStart.y;
                    }
                    else {
                        y = minorEnd.y;
                    }

                    width = (float)majorAxis;
                    height = (float)minorAxis;
                }
                else if (majorStart.x == majorEnd.x) {
                    if (majorStart.y < majorEnd.y) {
                        y = majorStart.y;
                    }
                    else {
                        y = majorEnd.y;
                    }

                    if (minorStart.x < minorEnd.x) {
                        x = minorStart.x;
                    }
                    else {
                        x = minorEnd.x;
                    }

                    width = (float)minorAxis;
                    height = (float)majorAxis;
                }

                // If the major axis is neither horizontal nor vertical, neither branch runs, and
                // x, y, width and height keep their zero values here.
                ellipse = new Ellipse2D.Float(x, y, width, height);
            }
        }
        else if (g.getText().equalsIgnoreCase("POINT")) {
            Point2D.Float startPoint = null;
            Point2D.Float endPoint = null;

            // A POINT is held as a circle of radius 4 image pixels around its single coordinate;
            // the 0-based point (100, 60) gives the box (96, 56, 8, 8).
            double r = 4;

            if (g.getUnits().equalsIgnoreCase("PIXEL")) {
                startPoint = new Point2D.Float(points[0] - 1, points[1] - 1);
            }
            else if (g.getUnits().equalsIgnoreCase("DISPLAY")) {
                if (ds == null) {
                    //Emulate Display area
                    startPoint = new Point2D.Float(points[0] *
                            source.getWidth(),
                            points[1] * source.getHeight());
                }
                else {
                    startPoint = new Point2D.Float(
                            (float)(ds.mapPixelX(points[0])), (float)(ds.mapPixelY(points[1])));
                }
            }

            if (startPoint != null) {
                //Convert point and radius to rectangle coordinates.
                ellipse = new Ellipse2D.Float((float)(startPoint.x - r),
                                (float)(startPoint.y - r),
                                (float)(r * 2),
                                (float)(r * 2));
            }
        }
        // Reaching the end marks the annotation enabled even when the units matched neither PIXEL
        // nor DISPLAY and no ellipse was built.
        enabled = true;
    }


    /**
     *  Save this Ellipse annotation to the given Presentation State.
     *
     *@param  ps  DICOM Presentation State to be saved to.
     */
    @Override
    public void attachListener(PresentationState ps) {
        // Writes the ellipse into the presentation state as a new text layer, a referenced series
        // and image, and an annotation group holding one GraphicObject in PIXEL units. Nothing is
        // written while the ellipse is null.
        if (ellipse == null) {
            return;
        }

        //Create Graphic Layer
        TextLayer tl = new TextLayer(ps);
        tl.setTextString("");
        // The layer order comes from the state, and the layer name built below appends it, for
        // example CAREA_3 for order 3.
        tl.setLayerOrder(ps.getNextLayerOrder());
        DicomObject dicom = image.getDicomObject();

        //Referenced Series
        ReferencedSeries ref = new ReferencedSeries(ps);
        ref.setSeriesInstanceUid(dicom.getSeriesUid());

        //Referenced Images
        ReferencedImage img = new ReferencedImage(ps);
        img.setSopClassUid(dicom.getSopClassUid());
        img.setInstanceUid(dicom.getSopInstanceUid());
        // The stored frame number is one more than the value getFrameNumber returns.
        img.addFrame(image.getFrameNumber() + 1);

        //Begin graphic annotation
        AnnotationGroup ag = new AnnotationGroup(ps);
        // The annotation group gets this ReferencedImage itself, while the series entry below
        // receives a clone of it.
        ag.mergeReferencedImage(img);

        GraphicObject go = new GraphicObject(ps);
        go.setText(shapeType);
        go.setFilled(filled);
        go.setUnits("PIXEL");
        
        float [] points;
        // The points are read between applyReverseTransforms and applyTransforms, so they come
        // from the ellipse as the reverse call leaves it; the two calls must stay paired around
        // the reads.
        applyReverseTransforms();

        if (shapeType.equalsIgnoreCase("CIRCLE")) {
            tl.setLayerName("CAREA_" + tl.getLayerOrder());
            go.setPointCount(2);    

            points = new float[4];

            //First point is centre
            double r = ellipse.getWidth() / 2;

            // Saved coordinates are 1-based, matching the 1 that load subtracts: centre (10, 10)
            // with radius 5 is written as (11, 11) and (16, 11).
            points[0] =  (float) ellipse.getCenterX() + 1;
                                    
            points[1] = (float) ellipse.getCenterY() + 1;

            //Second point is end of radius
            points[2] =
                (float) (ellipse.getCenterX() + r) + 1;

            points[3] =
                (float) (ellipse.getCenterY() + 1);

            go.setPoints(points);
        }
        else if (shapeType.equalsIgnoreCase("ELLIPSE")) {
            tl.setLayerName("EAREA_" + tl.getLayerOrder());
            go.setPointCount(4); 

            // The axis end points are the midpoints of the box sides: left and right for the first
            // axis, top and bottom for the second, each plus 1. The box (10, 30, 60, 40) is
            // written as (11, 51), (71, 51), (41, 31) and (41, 71).
            points = new float[8];

            //End point of major axis 1
            points[0] = (float) ellipse.getX() + 1;

            points[1] = (float) (ellipse.getY() + ellipse.getHeight() / 2 + 1);

            //End point of major axis 2
            points[2] = (float) (ellipse.getX() + ellipse.getWidth() + 1);

            points[3] = (float) (ellipse.getY() + ellipse.getHeight() / 2 + 1);

            //End point of minor axis 1
            points[4] = (float) (ellipse.getX() + ellipse.getWidth() / 2 + 1);

            points[5] = (float) ellipse.getY() + 1;

            //End point of minor axis 2
            points[6] = (float) (ellipse.getX() + ellipse.getWidth() / 2 + 1);

            points[7] = (float) (ellipse.getY() + ellipse.getHeight() + 1);

            go.setPoints(points);
        }
        else if (shapeType.equalsIgnoreCase("POINT")) {
            tl.setLayerName("POINT_" + tl.getLayerOrder());
            go.setPointCount(1); 

            points = new float[2];

            // Only the centre is saved for a POINT; load reapplies the fixed radius of 4.
            points[0] = (float) ellipse.getCenterX() + 1;
            
            points[1] = (float) ellipse.getCenterY() + 1;

            go.setPoints(points);
        }
        //End Graphic Object
        ag.setLayerName(tl.getLayerName());
        ag.addGraphicObject(go);

        
        //Save annotation
        ps.addReferencedSeriesItem(ref).addReferencedImage((ReferencedImage) (img.clone()));
        ps.addGraphicLayer(tl);
        ps.addGraphicAnnotation(ag);

        // Paired with the applyReverseTransforms call made before the point values were read.
        applyTransforms();
    }

    /**
     *  Hit test for Processing annotation mouse press events.
     *
     *@param  x       x-ordinate of mouse press
     *@param  y       y-ordinate of mouse press
     *@param  offsetX x-ordinate of image origin (top left pixel)
     *@param  offsetY y-ordinate of image origin (top left pixel)
     *@param  scale   scale factor between image and screen
     *@return true if the point lies within the annotation bounds
     */
    @Override
    public boolean hitTest(int x, int y, int offsetX, int offsetY, double scale) {
        // Maps the box to screen pixels with rounding and accepts presses up to s / 2 = 2 pixels
        // outside it. With x = 10, width 20, scale 2 and offsetX 5, the box spans screen x 25 to
        // 64, and any x from 23 to 66 counts as a hit.
        if (ellipse == null) {
            return false;
        }
        //Grab handle side.
        int s = 4;

        //Get start and end positions on screen;
        int higherx = (int) (ellipse.x * scale + 0.5 + offsetX);
        int highery = (int) (ellipse.y * scale + 0.5 + offsetY);
        int lowerx = (int) (higherx +
                (ellipse.width * scale + 0.5) - 1);
        int lowery = (int) (highery +
                (ellipse.height * scale + 0.5) - 1);

        if (x >= higherx - s / 2 && x <= lowerx + s / 2 &&
                y >= highery - s / 2 && y <= lowery + s / 2) {
            return true;
        }

        return false;
    }

    /**
     *  Method for drawing annotation.
     *
     *@param  g2      Graphics surface on which to draw annotation
     *@param  offsetX Offset of image in x-direction
     *@param  offsetY Offset of image in y-direction
     *@param  scale scale factor between image and screen
     */
    @Override
    public void paint(Graphics2D g2, int offsetX, int offsetY, double scale) {

        if (ellipse == null) {
            return;
        }

        // The caller's colour is saved here and restored at the end of the method.
        Color c = g2.getColor();

        //Draw shape
        g2.setColor(Color.YELLOW);
        Ellipse2D.Float e = null;
        // A POINT is drawn with a fixed radius of 4 screen pixels around its scaled centre at any
        // zoom: centre (100, 60) at scale 2 with zero offsets gives (196, 116, 8, 8). Other shapes
        // scale the whole box.
        if (shapeType.equalsIgnoreCase("POINT")) {
            float ex = (float) ellipse.getCenterX();
            float ey = (float) ellipse.getCenterY();
            ex *= scale;
            ey *= scale;

            float r = 4;
            e = new Ellipse2D.Float(
                    ex - r + offsetX,
                    ey - r + offsetY,
                    (float) r * 2, (float) r * 2);
        }
        else {
            e = new Ellipse2D.Float(
                    ellipse.x * (float) scale + offsetX,
                    ellipse.y * (float) scale + offsetY,
                    ellipse.width * (float) scale,
                    ellipse.height * (float) scale);
        }

        // A POINT is always filled; other shapes are filled only when filled is true.
        if (!filled && !shapeType.equalsIgnoreCase("POINT")) {
            g2.draw(e);
        }
        else {
            g2.fill(e);
        }
        //Draw handles
        if (visible && !locked && enabled && !rotated) {
            // Handle centres are the rounded screen corners and side midpoints; unlike hitTest,
            // lowerx and lowery are not reduced by 1.
            int higherx = (int) (ellipse.x * scale + 0.5) + offsetX;
            int highery = (int) (ellipse.y * scale + 0.5) + offsetY;
            int lowerx = higherx + (int) (ellipse.width * scale + 0.5);
            int lowery = highery + (int) (ellipse.height * scale + 0.5);

            //Top left
            g2.setColor(Color.RED);
            g2.drawRect(higherx - defaultThickness / 2,
                    highery - defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect(higherx - defaultThickness / 2 - 1,
                    highery - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Top right
            g2.setColor(Color.RED);
            g2.drawRect(lowerx - defaultThickness / 2,
                    highery - defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect(lowerx - defaultThickness / 2 - 1,
                    highery - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Bottom left
            g2.setColor(Color.RED);
            g2.drawRect(higherx - defaultThickness / 2,
                    lowery - defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect(higherx - defaultThickness / 2 - 1,
                    lowery - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Bottom right
            g2.setColor(Color.RED);
            g2.drawRect(lowerx - defaultThickness / 2,
                    lowery - defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect(lowerx - defaultThickness / 2 - 1,
                    lowery - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Top mid
            g2.setColor(Color.RED);
            g2.drawRect((lowerx + higherx) / 2 -
                    defaultThickness / 2,
                    highery - defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect((lowerx + higherx) / 2 -
                    defaultThickness / 2 -
                    1, highery - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Bottom mid
            g2.setColor(Color.RED);
            g2.drawRect((lowerx + higherx) / 2 -
                    defaultThickness / 2,
                    lowery - defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect((lowerx + higherx) / 2 -
                    defaultThickness / 2 -
                    1, lowery - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //left mid
            g2.setColor(Color.RED);
            g2.drawRect(higherx - defaultThickness / 2,
                    (lowery + highery) / 2 -
                    defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect(higherx - defaultThickness / 2 - 1,
                    (lowery + highery) / 2 -
                    defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Right mid
            g2.setColor(Color.RED);
            g2.drawRect(lowerx - defaultThickness / 2,
                    (lowery + highery) / 2 -
                    defaultThickness / 2, defaultThickness, defaultThickness);
            g2.setColor(Color.YELLOW);
            g2.drawRect(lowerx - defaultThickness / 2 - 1,
                    (lowery + highery) / 2 -
                    defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
        }

        g2.setColor(c);
    }

    @Override
    public void rotate90(int imgWidth, int imgHeight) {
        if (ellipse == null) {
            return;
        }

        // Quarter turn in image pixels: the new x is imgHeight - y - height, the new y is the old
        // x, and width and height swap. With imgHeight 200, the box (10, 20, 30, 40) becomes (140,
        // 10, 40, 30).
        float prevX = imgHeight - 1 - ellipse.y - (ellipse.height - 1);
        float prevY = ellipse.x;

        float prevWidth = ellipse.width;
        float prevHeight = ellipse.height;
        ellipse.setFrame(prevX, prevY, prevHeight, prevWidth);
    }

    @Override
    public void rotate270(int imgWidth, int imgHeight) {
        if (ellipse == null) {
            return;
        }

        // The new x is the old y, the new y is imgWidth - x - width, and width and height swap.
        // With imgWidth 100, the box (10, 20, 30, 40) becomes (20, 60, 40, 30).
        float prevX = ellipse.y;

        float prevY = imgWidth - 1 - ellipse.x - (ellipse.width - 1);

        float prevWidth = ellipse.width;
        float prevHeight = ellipse.height;
        ellipse.setFrame(prevX, prevY, prevHeight, prevWidth);
    }

    @Override
    public void flipHorizontal(int imgWidth, int imgHeight) {
        if (ellipse == null) {
            return;
        }

        // Mirrors across the vertical centre line: x becomes imgWidth - x - width, so 100 - 10 -
        // 30 gives 60 and the box stays inside the image.
        float prevX = imgWidth - 1 - ellipse.x - (ellipse.width - 1);
        float prevY = ellipse.y;

        float prevWidth = ellipse.width;
        float prevHeight = ellipse.height;
        ellipse.setFrame(prevX, prevY, prevWidth, prevHeight);
    }

    @Override
    public void flipVertical(int imgWidth, int imgHeight) {
        if (ellipse == null) {
            return;
        }

        float prevX = ellipse.x;
        // Mirrors across the horizontal centre line: y becomes imgHeight - y - height, while x and
        // the size are kept.
        float prevY = imgHeight - 1 - ellipse.y - (ellipse.height - 1);

        float prevWidth = ellipse.width;
        float prevHeight = ellipse.height;
        ellipse.setFrame(prevX, prevY, prevWidth, prevHeight);
    }


    /**
     *  Translate the annotation by dx, dy
     *
     *@param  dx  Displacement along x axis
     *@param  dy  Displacement along y axis
     */
    public void translate(double dx, double dy) {
        RenderedImage source = image.getRenderedImage();
        if (ellipse == null || source == null) {
            return;
        }

        // The shift is clamped so the box stays inside the image. With x = 10, a dx of -15 is cut
        // to -10, and with a right edge at 500 on a 512-wide image, a dx of 20 becomes 12.
        double mindx = -ellipse.x;
        double mindy = -ellipse.y;

        double maxdx = source.getWidth() - (ellipse.x + ellipse.width);
        double maxdy = source.getHeight() - (ellipse.y + ellipse.height);

        if (dx < mindx) {
            dx = mindx;
        }
        if (dx > maxdx) {
            dx = maxdx;
        }

        if (dy < mindy) {
            dy = mindy;
        }
        if (dy > maxdy) {
            dy = maxdy;
        }

        ellipse.x += (float) dx;
        ellipse.y += (float) dy;
    }


    @Override
    public boolean hitTestAt(int x, int y, int offsetX, int offsetY,
            int clickCount,
            int MouseButton,
            double scale,
            JPanel viewport) {
        // Presses left of or above the image origin are ignored.
        if ((x < offsetX) || (y < offsetY)) {
            return false;
        }

        // Until the shape is placed, the press position in image coordinates becomes the anchor
        // and a zero-size ellipse is created there; x = 105 with offsetX 5 at scale 2 gives startX
        // 50.
        if (!enabled) {
            startX = (x - offsetX) / scale;
            startY = (y - offsetY) / scale;

            setBounds((float)startX, (float)startY, (float)startX, (float)startY, false);
        }
        // The pointer position in image coordinates is kept in this.scale and opacity, and
        // dragHandle subtracts it to get move deltas; the method always returns false.
        this.scale = (x - offsetX) / scale;
        opacity = (y - offsetY) / scale;
        return false;
    }

    @Override
    public boolean hitTestHandle(int x, int y, int offsetX, int offsetY,
            int modifiers,
            double scale,
            JPanel viewport) {
        // Clears rotated so paint shows the handles again, and returns the cursor to the current
        // tool's. While enabled is false, the final bounds run from the anchor to the pointer,
        // squared if Shift is held. enabled is then set, so later dragHandle calls take the
        // editing branch.
        rotated = false;
        imageViewer.setCursor(imageViewer.appConfig.getCurrentTool().getCursor());
        boolean square = (modifiers & InputEvent.SHIFT_MASK) != 0;
        if (!enabled) {
            setBounds((float) startX, (float) startY, (float) ((x - offsetX) / scale), (float) ((y - offsetY) / scale), square);
            enabled = true;
            return true;
        }

        return false;
    }

    @Override
    public boolean dragHandle(int x, int y, int offsetX, int offsetY,
            int modifiers,
            double scale,
            JPanel viewport) {
        // Before placement, stretches the box from the anchor to the pointer. After placement, it
        // follows the mode that resizeHandle chose: corner handles pass the pointer and the anchor
        // as opposite corners, side handles take the other axis from the current ellipse, and move
        // mode translates by the pointer change.
        boolean square = (modifiers & InputEvent.SHIFT_MASK) != 0;
        if (!enabled) {
            setBounds((float) startX, (float) startY, (float) ((x - offsetX) / scale), (float) ((y - offsetY) / scale), square);
        }
        else {
            rotated = true;

            if (imageViewer.getCursor().getType() != Cursor.CROSSHAIR_CURSOR) {
                imageViewer.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            }

            if (dragTopLeft) {
                visible = true;
                setBounds((float) ((x - offsetX) / scale), (float) ((y - offsetY) / scale), (float) startX, (float) startY, square);
            }
            else if (dragTop) {
                visible = true;
                // Top handle: x comes from the current left edge and the anchor is the
                // bottom-right corner, so only the top edge follows the pointer.
                setBounds(ellipse.x, (float) ((y - offsetY) / scale), (float) startX, (float) startY, square);
            }
            else if (dragTopRight) {
                visible = true;
                setBounds((float) ((x - offsetX) / scale), (float) ((y - offsetY) / scale), (float) startX, (float) startY, square);
            }
            else if (dragLeft) {
                visible = true;
                // Left handle: the current top edge is kept and the anchor is the bottom-right
                // corner, so only the left edge follows the pointer.
                setBounds((float) ((x - offsetX) / scale), ellipse.y, (float) startX, (float) startY, square);
            }
            else if (dragRight) {
                visible = true;
                // Right handle: the current bottom edge is passed with the top-left anchor, so
                // only the right edge follows the pointer.
                setBounds((float) startX, (float) startY, (float) ((x - offsetX) / scale), ellipse.y + ellipse.height, square);
            }
            else if (dragBottomLeft) {
                visible = true;
                setBounds((float) startX, (float) startY, (float) ((x - offsetX) / scale), (float) ((y - offsetY) / scale), square);
            }
            else if (dragBottom) {
                visible = true;
                // Bottom handle: the current right edge is passed with the top-left anchor, so
                // only the bottom edge follows the pointer.
                setBounds((float) startX, (float) startY, ellipse.x + ellipse.width, (float) ((y - offsetY) / scale), square);
            }
            else if (dragBottomRight) {
                visible = true;
                setBounds((float) startX, (float) startY, (float) ((x - offsetX) / scale), (float) ((y - offsetY) / scale), square);
            }
            else if (mirrored) {
                visible = true;
                // The move delta is the pointer's image position minus the one stored in
                // this.scale and opacity on the previous call; a previous x of 50 and a current x
                // of 53 give dx 3, which translate then clamps.
                translate(((x - offsetX) / scale) - this.scale, ((y - offsetY) / scale) - opacity);
            }
        }
        // Stored after every call, including resizes, so the next move delta starts from this
        // position.
        this.scale = (x - offsetX) / scale;
        opacity = (y - offsetY) / scale;
        return false;
    }

    @Override
    public boolean resizeHandle(int x, int y, int offsetX, int offsetY,
            int modifiers,
            double scale,
            JPanel viewport) {
        // All mode flags are cleared first, so a press that misses the shape leaves no stale
        // resize or move mode.
        dragTopLeft = false;
        dragTop = false;
        dragTopRight = false;
        dragLeft = false;
        dragRight = false;
        dragBottomLeft = false;
        dragBottom = false;
        dragBottomRight = false;
        mirrored = false;

        if (!visible || !enabled || ellipse == null) {
            return false;
        }
        double px = (x - offsetX) / scale;
        double py = (y - offsetY) / scale;

        // The tolerance is 4 screen pixels expressed in image pixels: at scale 2 a handle is hit
        // within 2 image pixels.
        double s = (4 / scale);
        double tlx = ellipse.x;
        double brx = (ellipse.x + ellipse.width);
        double midx = (tlx + brx) / 2;

        double tly = ellipse.y;
        double bry = (ellipse.y + ellipse.height);
        double midy = (tly + bry) / 2;

        //Top left
        if (Math.abs(px - tlx) < s &&
                Math.abs(py - tly) < s) {
            dragTopLeft = true;
            startX = brx;
            startY = bry;

            Cursor cur = new Cursor(Cursor.NW_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }
        //Top mid
        if (Math.abs(px - midx) < s &&
                Math.abs(py - tly) < s) {
            dragTop = true;
            startX = brx;
            startY = bry;

            Cursor cur = new Cursor(Cursor.N_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }
        //Top right
        if (Math.abs(px - brx) < s &&
                Math.abs(py - tly) < s) {
            dragTopRight = true;
            startX = tlx;
            startY = bry;

            Cursor cur = new Cursor(Cursor.NE_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }

        //Left mid
        if (Math.abs(px - tlx) < s &&
                Math.abs(py - midy) < s) {
            dragLeft = true;
            startX = brx;
            startY = bry;

            Cursor cur = new Cursor(Cursor.W_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }

        //right mid
        if (Math.abs(px - brx) < s &&
                Math.abs(py - midy) < s) {
            dragRight = true;
            startX = tlx;
            startY = tly;

            Cursor cur = new Cursor(Cursor.E_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }

        //Bot left
        if (Math.abs(px - tlx) < s &&
                Math.abs(py - bry) < s) {
            dragBottomLeft = true;
            startX = brx;
            startY = tly;

            Cursor cur = new Cursor(Cursor.SW_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }

        //Bot mid
        if (Math.abs(px - midx) < s &&
                Math.abs(py - bry) < s) {
            dragBottom = true;
            startX = tlx;
            startY = tly;

            Cursor cur = new Cursor(Cursor.S_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }

        //Bot right
        if (Math.abs(px - brx) < s &&
                Math.abs(py - bry) < s) {
            dragBottomRight = true;
            startX = tlx;
            startY = tly;

            Cursor cur = new Cursor(Cursor.SE_RESIZE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }

        // A press inside the box but on no handle sets mirrored, which dragHandle treats as move
        // mode, using hitTest's 2-pixel slack; otherwise the tool's cursor is restored.
        if (hitTest(x, y, offsetX, offsetY, scale)) {
            mirrored = true;
            Cursor cur = new Cursor(Cursor.MOVE_CURSOR);

            imageViewer.setCursor(cur);
            return true;
        }
        else {
            imageViewer.setCursor(imageViewer.appConfig.getCurrentTool().getCursor());
        }

        return false;
    }

    public boolean isFilled() {
        return this.filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    /**
     * Accepts any string. attachListener writes points only for CIRCLE, ELLIPSE or POINT in any
     * case, and paint draws a fixed-size dot only for POINT.
     */
    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }
}
