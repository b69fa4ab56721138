package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.util.SwingUtils;

import renlador.presentation.AnnotationGroup;
import renlador.presentation.DisplayArea;
import renlador.presentation.ReferencedSeries;
import renlador.presentation.PresentationState;
import renlador.presentation.ReferencedImage;
import renlador.presentation.TextLayer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.RenderedImage;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Text annotation with an optional arrow.
 */
public class TextAnnotation extends ImageGraphic {

    /**
     * The annotation text.
     */
    protected String text = "";

    /**
     * Top left corner of the text box.
     */
    Point2D.Float topLeft = null;

    /**
     * Bottom right corner of the text box.
     */
    Point2D.Float bottomRight = null;

    /**
     * Center of the text box.
     */
    Point2D.Float center = null;

    /**
     * The surrounding rectangle
     */
    RoundRectangle2D.Float box = null;

    /**
     * The position where the leader line ends.
     */
    Point2D.Float arrowTarget = null;

    /**
     * Overrides parent method.
     *
     * @return Copy of this object with its own copies of the points and the box.
     * @throws java.lang.CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only references, so every point and the box are cloned to keep copies
        // from moving each other.
        TextAnnotation copy = (TextAnnotation) super.clone();
        if (topLeft != null) {
            copy.topLeft = (Point2D.Float) topLeft.clone();
        } else {
            copy.topLeft = null;
        }
        if (bottomRight != null) {
            copy.bottomRight = (Point2D.Float) bottomRight.clone();
        } else {
            copy.bottomRight = null;
        }
        if (center != null) {
            copy.center = (Point2D.Float) center.clone();
        } else {
            copy.center = null;
        }
        if (box != null) {
            copy.box = (RoundRectangle2D.Float) box.clone();
        } else {
            copy.box = null;
        }
        if (arrowTarget != null) {
            copy.arrowTarget = (Point2D.Float) arrowTarget.clone();
        } else {
            copy.arrowTarget = null;
        }
        return copy;
    }

    /**
     * Sets the center of this object.
     *
     * @param x X-coordinate of the new center point.
     * @param y Y-coordinate of the new center point.
     */
    public void setCenter(float x, float y) {
        // Coordinates are clamped to 0..width and 0..height of the rendered image, one past the
        // last pixel index; with no image, any value is kept.
        float newX = x;
        float newY = y;
        if (image != null && image.getRenderedImage() != null) {
            RenderedImage ri = image.getRenderedImage();
            if (newX > ri.getWidth()) {
                newX = ri.getWidth();
            }
            if (newX < 0) {
                newX = 0;
            }
            if (newY > ri.getHeight()) {
                newY = ri.getHeight();
            }
            if (newY < 0) {
                newY = 0;
            }
        }
        // The existing point is updated in place so other holders of it see the change.
        if (center != null) {
            center.setLocation(newX, newY);
        } else {
            center = new Point2D.Float(newX, newY);
        }
    }

    /**
     * Sets the arrow target of this object.
     *
     * @param x X-coordinate of the arrow target.
     * @param y Y-coordinate of the arrow target.
     */
    public void setArrowTarget(float x, float y) {
        float newX = x;
        float newY = y;
        if (image != null && image.getRenderedImage() != null) {
            RenderedImage ri = image.getRenderedImage();
            if (newX > ri.getWidth()) {
                newX = ri.getWidth();
            }
            if (newX < 0) {
                newX = 0;
            }
            if (newY > ri.getHeight()) {
                newY = ri.getHeight();
            }
            if (newY < 0) {
                newY = 0;
            }
        }
        if (arrowTarget != null) {
            arrowTarget.setLocation(newX, newY);
        } else {
            arrowTarget = new Point2D.Float(newX, newY);
        }
    }

    /**
     * Creates an empty text annotation.
     *
     * @param viewer Application.
     * @param frame Frame object this annotation is attached to.
     */
    public TextAnnotation(ImageViewer viewer, DicomFrame frame) {
        super(frame);
        super.text = "TEXT";
        this.viewer = viewer;
    }

    /**
     * Loads a DICOM presentation state data set fragment.
     *
     * @param ta Text annotation DICOM fragment.
     * @param ri Image used to map DISPLAY coordinates if no area is given.
     * @param area Area where to map the pixel coordinates to.
     */
    public void load(renlador.presentation.TextAnnotation ta,
            RenderedImage ri,
            DisplayArea area) {
        // A missing fragment still enables the annotation, so it counts as complete with no text
        // and no points.
        if (ta == null) {
            enabled = true;
            return;
        }

        text = ta.getText();
        // PIXEL coordinates in the data set are 1-based and are stored here 0-based;
        // attachListener adds the 1 back. DISPLAY coordinates are fractions of the displayed
        // area, so 0.5 on a 512 pixel wide image maps to 256.
        if (ta.getGraphicUnits().equalsIgnoreCase("PIXEL")) {
            //adjust to 0-based system used by Java
            topLeft = new Point2D.Float(ta.getTextPositionX() - 1, ta.getTextPositionY() - 1);
            bottomRight = new Point2D.Float(ta.getBottomRightX() - 1, ta.getBottomRightY() - 1);
        } else if (ta.getGraphicUnits().equalsIgnoreCase("DISPLAY")) {
            if (area == null) {
                topLeft = new Point2D.Float(ta.getTextPositionX() * ri.getWidth(), ta.getTextPositionY() * ri.getHeight());
                bottomRight = new Point2D.Float(ta.getBottomRightX() * ri.getWidth(), ta.getBottomRightY() * ri.getHeight());
            } else {
                float x1 = 0;
                float y1 = 0;
                x1 = area.mapPixelX(ta.getTextPositionX());
                y1 = area.mapPixelY(ta.getTextPositionY());
                topLeft = new Point2D.Float(x1, y1);
                x1 = area.mapPixelX(ta.getBottomRightX());
                y1 = area.mapPixelY(ta.getBottomRightY());
                bottomRight = new Point2D.Float(x1, y1);
            }
        }
        if (topLeft != null && bottomRight != null) {
            center = new Point2D.Float((topLeft.x + bottomRight.x) / 2.0f, (topLeft.y + bottomRight.y) / 2.0f);
        }
        // The arrow target is carried in the bounding box fields of the text object, using the
        // text units; setAnchorPoint in attachListener writes it back the same way.
        if (ta.getTextUnits().equalsIgnoreCase("PIXEL")) {
            arrowTarget = new Point2D.Float(ta.getAnchorPointX() - 1, ta.getAnchorPointY() - 1);
        } else if (ta.getTextUnits().equalsIgnoreCase("DISPLAY")) {
            if (area == null) {
                arrowTarget = new Point2D.Float(ta.getAnchorPointX() * ri.getWidth(), ta.getAnchorPointY() * ri.getHeight());
            } else {
                float x1 = 0;
                float y1 = 0;
                arrowTarget = new Point2D.Float(area.mapPixelX(ta.getAnchorPointX()), area.mapPixelY(ta.getAnchorPointY()));
            }
        }
        // The visibility flag of the text object is reused to store whether the arrow is shown.
        arrowShown = ta.isVisible();
        enabled = true;
    }

    /**
     * Saves the object attributes as a new presentation state data set.
     *
     * @param pr Presentation state to add the annotation to.
     */
    @Override
    public void attachListener(PresentationState pr) {
        // An annotation without text adds nothing to the presentation state, not even its layer.
        if (text == null || text.length() == 0) {
            return;
        }

        //Create a new layer in the presentation state to hold the text annotation
        TextLayer tl = new TextLayer(pr);
        tl.setTextString("");
        // Each annotation gets its own layer, named from its order, so the group below is linked
        // to it by that name.
        int layerOrder = pr.getNextLayerOrder();
        tl.setLayerOrder(layerOrder);
        tl.setLayerName("TEXT_" + tl.getLayerOrder());

        //Reference the series of the image
        DicomObject dcmObj = image.getDicomObject();
        ReferencedSeries ps = new ReferencedSeries(pr);
        ps.setSeriesInstanceUid(dcmObj.getSeriesUid());

        //The referenced images for the annotation group is the image the object
        //was drawn at
        ReferencedImage ref = new ReferencedImage(pr);
        ref.setSopClassUid(dcmObj.getSopClassUid());
        ref.setInstanceUid(dcmObj.getSopInstanceUid());
        // Frame numbers here are 0-based and written 1-based.
        ref.addFrame(image.getFrameNumber() + 1);

        //Add the referenced images to the annotation group and the annotation
        //group to the layer
        AnnotationGroup ag = new AnnotationGroup(pr);
        ag.setLayerName(tl.getLayerName());
        ag.mergeReferencedImage(ref);

        //Revert the display transforms before storing the coordinates
        applyReverseTransforms();

        //Create a new text graphics object
        renlador.presentation.TextAnnotation da = new renlador.presentation.TextAnnotation(pr);
        da.setText(text);
        //The coordinates are always saved in PIXEL units.
        if (topLeft != null) {
            da.setGraphicUnits("PIXEL");
            //adjust coordinates from Java 0-based offset to protocol 1-based offset
            da.setTextPosition(topLeft.x + 1, topLeft.y + 1);
            da.setBottomRight(bottomRight.x + 1, bottomRight.y + 1);
        }
        if (arrowTarget != null) {
            da.setTextUnits("PIXEL");
            da.setVisible(arrowShown);
            //adjust coordinates from Java 0-based offset to protocol 1-based offset
            da.setAnchorPoint(arrowTarget.x + 1, arrowTarget.y + 1);
        }
        ag.addTextObject(da);

        //Add the referenced series item and a copy of the referenced image to it
        pr.addReferencedSeriesItem(ps).addReferencedImage((ReferencedImage) ref.clone());
        //Attach the graphics layer to the presentation state
        pr.addGraphicLayer(tl);
        //Attach the graphics annotation group to the presentation state
        pr.addGraphicAnnotation(ag);
        //Reapply all transform to the current image in the display.
        applyTransforms();
    }

    /**
     * Returns true, if the specified position is close enough to the annotation
     * so that it may be edited.
     * @param x X-coordinate of the mouse position
     * @param y Y-coordinate of the mouse position
     * @param scale the current zoom factor
     * @return true if annotation should be edited by the tool
     */
    @Override
    public boolean hitTest(int x, int y,
            int xOrigin, int yOrigin,
            double scale) {
        //Test which, if any, handle was hit
        int handleSize = 4;
        //The sized of the handle in image coordinates must be adjusted
        //if scale is used to determine the cursor rectangle hot spot.
        double c = handleSize / scale;
        // Mouse position converted to image units, the space arrowTarget is kept in.
        double x1 = (x - xOrigin) / scale;
        double y1 = (y - yOrigin) / scale;

        // The box is set only by paint, so an annotation never painted cannot be hit. The body is
        // tested in screen coordinates, the arrow target in image coordinates with a handle size
        // divided by scale.
        if (box != null) {
            if (box.intersects(
                    x - handleSize / 2,
                    y - handleSize / 2,
                    handleSize,
                    handleSize)) {
                //the body was hit
                return true;
            } else if (arrowShown &&
                    Math.abs(x1 - arrowTarget.x) < c &&
                    Math.abs(y1 - arrowTarget.y) < c) {
                //the arrow was hit
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws the graphics onto the image.
     * @param g the Java 2D graphics context
     * @param x X-coordinate at which to draw the graphics (not scaled)
     * @param y Y-coordinate at which to draw the graphics (not scaled)
     * @param scale the current zoom factor of the image
     */
    @Override
    public void paint(Graphics2D g, int x, int y,
            double scale) {
        Color oldC = g.getColor();
        Font oldF = g.getFont();
        Object oldS = null;

        Font font2 = null;
        if (locked) {
            font2 = new Font("Dialog", Font.BOLD, 8);
        } else {
            font2 = SwingUtils.defaultFont.deriveFont(Font.BOLD);
        }

        FontMetrics fm = g.getFontMetrics(font2);
        g.setFont(font2);

        int strWidth = fm.stringWidth(text);
        int strHeight = fm.getAscent() + fm.getDescent();

        int textMarginY = 2;
        int textMarginX = 4;

        if (center != null) {
            //Scale by the zoom factor and center the box on the center point
            box = new RoundRectangle2D.Float(
                    (int) (center.x * scale + x - (strWidth + textMarginX * 2) / 2),
                    (int) (center.y * scale + y - (strHeight + textMarginY * 2) / 2),
                    strWidth + textMarginX * 2,
                    strHeight + textMarginY * 2, 8f, 8f);

            // topLeft and bottomRight are derived back into image units by dividing the screen
            // size of the box by scale, so the stored box grows in image units as the zoom drops.
            // They must be refreshed here because the text drawing below and attachListener
            // read topLeft.
            if (topLeft == null) {
                topLeft = new Point2D.Float(
                        (float) (center.x - (strWidth + textMarginX * 2) / 2 / scale),
                        (float) (center.y - (strHeight + textMarginY * 2) / 2 / scale));
            } else {
                topLeft.setLocation(
                        (float) (center.x - (strWidth + textMarginX * 2) / 2 / scale),
                        (float) (center.y - (strHeight + textMarginY * 2) / 2 / scale));
            }
            if (bottomRight == null) {
                bottomRight = new Point2D.Float(
                        (float) (topLeft.x + (strWidth + textMarginX * 2) / scale),
                        (float) (topLeft.y + (strHeight + textMarginY * 2) / scale));
            } else {
                bottomRight.setLocation(
                        (float) (topLeft.x + (strWidth + textMarginX * 2) / scale),
                        (float) (topLeft.y + (strHeight + textMarginY * 2) / scale));
            }
        } else {
            box = new RoundRectangle2D.Float(
                    (int) (topLeft.x * scale + x),
                    (int) (topLeft.y * scale + y),
                    strWidth + textMarginX * 2,
                    strHeight + textMarginY * 2, 8f, 8f);
        }

        //Draw arrow
        if (arrowShown) {
            float targetX = 0, targetY = 0;
            float sourceX = 0, sourceY = 0;
            //Draw leader line
            sourceX = box.x + box.width / 2.0f;
            sourceY = box.y + box.height / 2.0f;
            targetX = (float) (arrowTarget.x * scale + x);
            targetY = (float) (arrowTarget.y * scale + y);
            Line2D.Float m = new Line2D.Float(sourceX, sourceY, targetX, targetY);
            g.setColor(Color.YELLOW);
            g.drawLine((int) sourceX, (int) sourceY, (int) targetX, (int) targetY);

            //Draw little rectangles at source and target ends of the leader    
            g.setColor(Color.RED);
            g.drawRect((int) sourceX - defaultThickness / 2, (int) sourceY - defaultThickness / 2,
                    defaultThickness, defaultThickness);
            g.setColor(Color.RED);
            g.drawRect((int) targetX - defaultThickness / 2, (int) targetY - defaultThickness / 2,
                    defaultThickness, defaultThickness);

            //Draw the arrow
            double lineLength = Math.sqrt(
                    (sourceX - targetX) * (sourceX - targetX) +
                    (sourceY - targetY) * (sourceY - targetY));
            // acos gives 0..pi and asin gives -pi/2..pi/2, so neither alone fixes the direction of
            // the leader; the quadrant tests below combine them into one angle of the vector from
            // the target back to the box center.
            double cosAngle = Math.acos((sourceX - targetX) / lineLength);      //0...180
            double sinAngle = Math.asin((sourceY - targetY) / lineLength);      //0...+/-90

            double angle = 0;
            double pi_2 = Math.PI / 2.0;

            //top right
            if (sinAngle >= 0 && cosAngle <= pi_2) {
                angle = sinAngle;
            //down right
            } else if (sinAngle >= 0 && cosAngle >= pi_2) {
                angle = cosAngle;
            //down left
            } else if (sinAngle <= 0 && cosAngle >= pi_2) {
                angle = Math.PI - sinAngle;
            //top left
            } else if (sinAngle <= 0 && cosAngle <= pi_2) {
                angle = -cosAngle;
            }
            // The two barbs sit 30 degrees either side of the leader direction, each 15 pixels
            // long, drawn from the target so the arrowhead opens toward the box. For a box center
            // straight right of the target, angle is 0 and the barbs end at about (13, -7.5) and
            // (13, 7.5) from the target.
            double alpha1 = angle - 30.0 * Math.PI / 180.0;
            double alpha2 = angle + 30.0 * Math.PI / 180.0;

            double delta = 15;
            double sx = delta * Math.cos(alpha1);
            double sy = delta * Math.sin(alpha1);
            double tx = delta * Math.cos(alpha2);
            double ty = delta * Math.sin(alpha2);

            g.setColor(Color.YELLOW);
            g.drawLine((int) (targetX + sx), (int) (targetY + sy), (int) targetX, (int) targetY);
            g.drawLine((int) (targetX + tx), (int) (targetY + ty), (int) targetX, (int) targetY);
        }

        //Draw a dark background, semi-transparent unless locked.
        if (locked) {
            g.setColor(new Color(50, 50, 50));
        } else {
            g.setColor(new Color(50, 50, 50, 190));
        }
        g.fill(box);
        g.setColor(Color.LIGHT_GRAY);
        g.draw(box);

        // Text is placed from topLeft, not from box, so topLeft must be set before painting; with
        // no center and no topLeft this line and the box above throw.
        float textX = (float) (topLeft.x * scale + x + textMarginX);
        float textY = (float) (topLeft.y * scale + y + textMarginY + fm.getAscent());

        //Draw the text string
        g.setColor(Color.CYAN);
        g.drawString(text, (int) textX, (int) textY);

        //Draw handles around the selected object
        if (visible && !locked && enabled && !rotated) {
            //Bounding rectangle of handles
            int x1, y1, x2, y2;
            x1 = (int) box.x;
            y1 = (int) box.y;
            x2 = x1 + (int) box.width;
            y2 = y1 + (int) box.height;

            //Draw the handles on all four corners
            g.setColor(Color.RED);
            g.drawRect(x1 - defaultThickness / 2, y1 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect(x1 - defaultThickness / 2 - 1, y1 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            g.setColor(Color.RED);
            g.drawRect(x2 - defaultThickness / 2, y1 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect(x2 - defaultThickness / 2 - 1, y1 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            g.setColor(Color.RED);
            g.drawRect(x1 - defaultThickness / 2, y2 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect(x1 - defaultThickness / 2 - 1, y2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            g.setColor(Color.RED);
            g.drawRect(x2 - defaultThickness / 2, y2 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect(x2 - defaultThickness / 2 - 1, y2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            //Draw the handles on the middle position side
            g.setColor(Color.RED);
            g.drawRect((x1 + x2) / 2 - defaultThickness / 2, y1 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect((x1 + x2) / 2 - defaultThickness / 2 - 1, y1 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            g.setColor(Color.RED);
            g.drawRect((x1 + x2) / 2 - defaultThickness / 2, y2 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect((x1 + x2) / 2 - defaultThickness / 2 - 1, y2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            g.setColor(Color.RED);
            g.drawRect(x1 - defaultThickness / 2, (y1 + y2) / 2 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect(x1 - defaultThickness / 2 - 1, (y1 + y2) / 2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            g.setColor(Color.RED);
            g.drawRect(x2 - defaultThickness / 2, (y1 + y2) / 2 - defaultThickness / 2, defaultThickness, defaultThickness);

            g.setColor(Color.YELLOW);
            g.drawRect(x2 - defaultThickness / 2 - 1, (y1 + y2) / 2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);

            if (arrowShown) {
                //Draw a yellow handle on the arrow target position
                g.setColor(Color.YELLOW);
                g.drawRect(
                        (int) (float) (arrowTarget.x * scale + x) - defaultThickness / 2 - 1,
                        (int) (float) (arrowTarget.y * scale + y) - defaultThickness / 2 - 1,
                        defaultThickness + 2,
                        defaultThickness + 2);
            }
        }
        g.setColor(oldC);
        g.setFont(oldF);
    }

    /**
     * Rotates the coordinates of this measurement 90 degree to the right.
     *- Original axes:     - New axes:     -
     *|-------- X         |-------- Y     |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|Y                  X               |
     *|-----------        -----------     |
     *@param width Width of the image this graphics objects belongs to.
     *@param height Height of the image this graphics objects belongs to.
     */
    @Override
    public void rotate90(int width, int height) {
        // A new point is assigned rather than changed in place, so callers holding the old point
        // keep the old values. The x = height - 1 - y mapping turns pixel (0, 0) into (height - 1,
        // 0).
        if (topLeft != null) {
            float x, y;
            x = height - 1 - topLeft.y;
            y = topLeft.x;
            topLeft = new Point2D.Float(x, y);
        }
        if (bottomRight != null) {
            float x, y;
            x = height - 1 - bottomRight.y;
            y = bottomRight.x;
            bottomRight = new Point2D.Float(x, y);
        }
        if (center != null) {
            float x, y;
            x = height - 1 - center.y;
            y = center.x;
            center = new Point2D.Float(x, y);
        }
        if (arrowTarget != null) {
            float x, y;
            x = height - 1 - arrowTarget.y;
            y = arrowTarget.x;
            arrowTarget = new Point2D.Float(x, y);
        }
    }

    /**
     * Rotates the coordinates of this measurement 270 degree to the right or
     * 90 degrees to the left.
     *- Original axes:     - New axes:     -
     *|-------- X         |-------- Y     |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|Y                  Y               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *--------- X         -----------     |
     *@param width Width of the image this graphics objects belongs to.
     *@param height Height of the image this graphics objects belongs to.
     */
    @Override
    public void rotate270(int width, int height) {
        // Inverse of rotate90: x = y and y = width - 1 - x.
        if (topLeft != null) {
            float x, y;
            x = topLeft.y;
            y = width - 1 - topLeft.x;
            topLeft = new Point2D.Float(x, y);
        }
        if (bottomRight != null) {
            float x, y;
            x = bottomRight.y;
            y = width - 1 - bottomRight.x;
            bottomRight = new Point2D.Float(x, y);
        }
        if (center != null) {
            float x, y;
            x = center.y;
            y = width - 1 - center.x;
            center = new Point2D.Float(x, y);
        }
        if (arrowTarget != null) {
            float x, y;
            x = arrowTarget.y;
            y = width - 1 - arrowTarget.x;
            arrowTarget = new Point2D.Float(x, y);
        }
    }

    /**
     *Flips the coordinates of this measurement left-right.
     *- Original axes:     - New axes:     -
     *|-------- X         |-------- X     |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|Y                 0|-----------    |
     *|-----------          -----------  Y|
     *@param width Width of the image this graphics objects belongs to.
     *@param height Height of the image this graphics objects belongs to.
     */
    @Override
    public void flipHorizontal(int width, int height) {
        // Mirror around the vertical axis: pixel 0 maps to width - 1.
        if (topLeft != null) {
            float x, y;
            x = width - 1 - topLeft.x;
            y = topLeft.y;
            topLeft = new Point2D.Float(x, y);
        }
        if (bottomRight != null) {
            float x, y;
            x = width - 1 - bottomRight.x;
            y = bottomRight.y;
            bottomRight = new Point2D.Float(x, y);
        }
        if (center != null) {
            float x, y;
            x = width - 1 - center.x;
            y = center.y;
            center = new Point2D.Float(x, y);
        }
        if (arrowTarget != null) {
            float x, y;
            x = width - 1 - arrowTarget.x;
            y = arrowTarget.y;
            arrowTarget = new Point2D.Float(x, y);
        }
    }

    /**
     *Flips the coordinates of this measurement top-bottom.
     *- Original axes:     - New axes:     -
     *|-------- X         |0---------     |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|                   |               |
     *|Y                  Y               |
     *|-----------        -----------     |
     *@param width Width of the image this graphics objects belongs to.
     *@param height Height of the image this graphics objects belongs to.
     */
    @Override
    public void flipVertical(int width, int height) {
        // Mirror around the horizontal axis: pixel 0 maps to height - 1.
        if (topLeft != null) {
            float x, y;
            x = topLeft.x;
            y = height - 1 - topLeft.y;
            topLeft = new Point2D.Float(x, y);
        }
        if (bottomRight != null) {
            float x, y;
            x = bottomRight.x;
            y = height - 1 - bottomRight.y;
            bottomRight = new Point2D.Float(x, y);
        }
        if (center != null) {
            float x, y;
            x = center.x;
            y = height - 1 - center.y;
            center = new Point2D.Float(x, y);
        }
        if (arrowTarget != null) {
            float x, y;
            x = arrowTarget.x;
            y = height - 1 - arrowTarget.y;
            arrowTarget = new Point2D.Float(x, y);
        }
    }

    /**
     * Moves the graphics by the specified number of image units
     * away from its current location.
     *
     * @param dx Horizontal offset of the new position
     * @param dy Vertical offset of the new position
     */
    public void moveBy(double dx, double dy) {
        // Throws if center is null; resizeHandle creates it from the corners before a drag can
        // start. The move is clamped by setCenter.
        setCenter((float) (center.x + dx), (float) (center.y + dy));
    }

    // Annotation editor fields
    protected boolean draggingBody = false;
    protected boolean draggingArrow = false;
    protected ImageViewer viewer = null;
    boolean arrowShown = true;

    /**
     * Handles a mouse click. While the annotation is being created, the click
     * places the arrow target and the text box and asks for the text. A double
     * click on a visible annotation edits its text.
     * Overwrites parent method.
     *
     * @param x1 X-coordinate of the mouse cursor.
     * @param y1 Y-coordinate of the mouse cursor.
     * @param clickCount Number of mouse clicks.
     * @param scale The current zoom factor.
     * @return always false
     */
    @Override
    public boolean hitTestAt(int x1, int y1,
            int xOrigin, int yOrigin,
            int insets, int clickCount,
            double scale,
            JPanel comp) {
        ImagePanel panel = (ImagePanel) comp;

        // While not enabled, the annotation is being created: the first click puts both the arrow
        // target and the box at the mouse, later clicks do nothing until hitTestHandle completes
        // it.
        if (!enabled) {
            //Place the new annotation and ask for its text
            if (arrowTarget == null) {
                setArrowTarget((float) (x1 - xOrigin) / (float) scale, (float) (y1 - yOrigin) / (float) scale);
                setCenter((float) (x1 - xOrigin) / (float) scale, (float) (y1 - yOrigin) / (float) scale);
                String result = (String) JOptionPane.showInputDialog(
                        panel,
                        viewer.appConfig.messages.getString("tool.annotText.enterTextLabel"),
                        viewer.appConfig.messages.getString("tool.annotText.enterTextTitle"),
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        null,
                        text);
                //Use the returned string, if any
                if ((result != null)) {
                    text = result;
                }
            }
        } else {
            //Edit the text on a double click
            if (visible) {
                if (clickCount == 2) {
                    String result = (String) JOptionPane.showInputDialog(
                            panel,
                            viewer.appConfig.messages.getString("tool.annotText.enterTextLabel"),
                            viewer.appConfig.messages.getString("tool.annotText.enterTextTitle"),
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            null,
                            text);
                    //Use the returned string, if any
                    if ((result != null)) {
                        text = result;
                        image.setSelected(true);
                    }
                }
            }
        }
        // scale and opacity hold the last mouse position in image units; dragHandle moves the box by
        // the difference to them.
        this.scale = (x1 - xOrigin) / scale;
        this.opacity = (y1 - yOrigin) / scale;
        return false;
    }

    /**
     * Resets the cursor and, while the annotation is being created, places
     * the text box at the mouse position and completes the annotation.
     * Overwrites parent method.
     *
     * @param x1 X-coordinate of the mouse cursor.
     * @param y1 Y-coordinate of the mouse cursor.
     *
     * @return true if the annotation was completed, else false.
     */
    @Override
    public boolean hitTestHandle(int x1, int y1,
            int xOrigin, int yOrigin,
            int insets, double scale,
            JPanel comp) {
        rotated = false;
        viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
        // Releasing the mouse after the first click puts the text box where the mouse is, so
        // dragging pulls the box away from the arrow target.
        if (!enabled && arrowTarget != null) {
            setCenter((float) (x1 - xOrigin) / (float) scale, (float) (y1 - yOrigin) / (float) scale);
            enabled = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the text box or the arrow target, whichever was grabbed, with the
     * mouse cursor.
     * Overwrites parent method.
     *
     * @param x1 X-coordinate of the mouse cursor.
     * @param y1 Y-coordinate of the mouse cursor.
     *
     * @return always false
     */
    @Override
    public boolean dragHandle(int x1, int y1,
            int xOffset, int yOffset,
            int insets, double scale,
            JPanel comp) {
        if (enabled) {
            // rotated is set while dragging so paint hides the handles; hitTestHandle clears it on
            // release.
            rotated = true;
            if (viewer.getCursor().getType() != Cursor.CROSSHAIR_CURSOR) {
                viewer.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            }
            if (draggingBody) {
                visible = true;
                moveBy(
                        ((x1 - xOffset) / scale - this.scale),
                        ((y1 - yOffset) / scale - this.opacity));
            } else if (draggingArrow) {
                visible = true;
                setArrowTarget((float) (x1 - xOffset) / (float) scale, (float) (y1 - yOffset) / (float) scale);
            }
        }
        // Updated even when not enabled, so the first drag step after creation does not jump.
        this.scale = (x1 - xOffset) / scale;
        this.opacity = (y1 - yOffset) / scale;
        return false;
    }

    /**
     * Checks whether the text box or the arrow target is at the mouse position
     * and prepares it for dragging. While the annotation is being created, the
     * text box follows the mouse position.
     * Overwrites parent method.
     *
     * @param x1 X-coordinate of the mouse cursor.
     * @param y1 Y-coordinate of the mouse cursor.
     *
     * @return true if the text box or the arrow target was hit, else false.
     */
    @Override
    public boolean resizeHandle(int x1, int y1,
            int xOffset, int yOffset,
            int insets, double scale,
            JPanel comp) {
        // Both drag flags are cleared on every press so a drag only moves what this press grabbed.
        draggingBody = false;
        draggingArrow = false;
        if (!enabled) {
            if (arrowTarget != null) {
                setCenter((float) (x1 - xOffset) / (float) scale, (float) (y1 - yOffset) / (float) scale);
            }
            return false;
        } else {
            if (visible) {
                double x = (x1 - xOffset) / scale;
                double y = (y1 - yOffset) / scale;

                int handleSize = 4;
                //The sized of the handle in image coordinates must be adjusted
                //if scale is used to determine the cursor rectangle hot spot.
                double c = handleSize / scale;

                // A loaded annotation may lack a center; moveBy needs one.
                if (center == null) {
                    center = new Point2D.Float((topLeft.x + bottomRight.x) / 2.0f, (topLeft.y + bottomRight.y) / 2.0f);
                }

                // The box test uses raw mouse coordinates because box is in screen pixels, while
                // the arrow test below uses image units. The body wins when both are hit.
                if (box.intersects(
                        x1 - handleSize / 2,
                        y1 - handleSize / 2,
                        handleSize,
                        handleSize)) {
                    draggingBody = true;
                    Cursor cu = new Cursor(Cursor.MOVE_CURSOR);
                    viewer.setCursor(cu);
                    return true;
                } else if (
                        arrowShown &&
                        Math.abs(x - arrowTarget.x) < c &&
                        Math.abs(y - arrowTarget.y) < c) {
                    draggingArrow = true;
                    Cursor cu = new Cursor(Cursor.MOVE_CURSOR);
                    viewer.setCursor(cu);
                    return true;
                } else {
                    viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true, if the arrow of this text is shown.
     * @return true if the arrow is shown
     */
    public boolean isArrowShown() {
        return arrowShown;
    }

    /**
     * Sets the visibility of the arrow of this text object.
     * @param arrowShown true to show the arrow
     */
    public void setArrowShown(boolean arrowShown) {
        this.arrowShown = arrowShown;
    }
}
