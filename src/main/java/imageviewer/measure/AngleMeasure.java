/*
 * Measures an angle on one image frame from two line segments that either meet at a shared vertex
 * or lie apart. The mouse handlers hitTestAt, resizeHandle, dragHandle and hitTestHandle create
 * and edit the lines through setters. Those setters clamp points to the image and call
 * computeAngles, which caches the two displayed angles and the screen directions that paint uses
 * to place arcs and labels. The enabled flag separates building from editing, the moving flags set
 * by resizeHandle tell dragHandle which point to move, and scale and opacity carry the previous
 * cursor position from one mouse event to the next. paint also stores each label box in image
 * coordinates, so attachListener exports the labels as they were last painted when it writes the
 * lines into a presentation state; applyAnnotation reads such a group back and rebuilds the lines.
 */
package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;
import renlador.presentation.AnnotationGroup;
import renlador.presentation.GraphicObject;
import renlador.presentation.ReferencedSeries;
import renlador.presentation.PresentationState;
import renlador.presentation.ReferencedImage;
import renlador.presentation.TextAnnotation;
import renlador.presentation.TextLayer;
import renlador.util.NumberFormatter;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * Dit object maakt de punten voor het meten van 2 lijnen
 * welke samen een hoek vormen, of twee losse lijnen waartussen de hoek gemeten wordt.
 */
public class AngleMeasure extends ImageGraphic
{
/**
 * Only 0 and 1 are acted on by the mouse handlers. Mode 1 builds each line from a press and a
 * drag. With any other value, clicks and drags on an unfinished object change nothing.
 */
protected int mode = 0;   // Twee aansluitende lijnen via klikken.
/**
 * Progress of the mode-0 click sequence: the first click sets firstPointSet, the second sets
 * secondPointSet, the third sets finished, and the next hitTestHandle then switches the object to
 * enabled.
 */
protected boolean firstPointSet = false;
protected boolean secondPointSet = false;
protected boolean finished = false;

/**
 * Both lines are in image pixel coordinates: the pan shift is removed and the zoom divided out.
 * Each stays null until its first click; the handlers always create firstLine before secondLine.
 */
protected Line2D.Double firstLine = null;
protected Line2D.Double secondLine = null;
/**
 * Screen directions in radians, from 0 up to 2π, with y pointing up and no pixel spacing applied.
 * startAngle points from the vertex back to the first line's start; endAngle points along the
 * second line, moved so it starts at the vertex. paint uses them for arcs and label placement
 * only.
 */
protected double startAngle = 0;
protected double endAngle = 0;
/**
 * Angles in degrees, corrected for pixel spacing. For joined lines B is 360 minus A; for separate
 * lines A is folded to at most 180 and B is 180 minus A.
 */
protected float angleA = 0;
protected float angleB = 0;

/**
 * Label boxes and anchors in image coordinates. Only paint writes them, and only while values are
 * shown, so attachListener exports whatever the last such paint stored; they stay 0 if none
 * happened.
 */
protected float labelALeft = 0;
protected float labelATop = 0;
protected float labelARight = 0;
protected float labelABottom = 0;
protected float labelAAnchorX = 0;
protected float labelAAnchorY = 0;
/**
 * Formatted label text built by paint; attachListener copies it into the text annotations, so it
 * stays empty until the first paint of a complete object.
 */
protected String textA = "";
protected float labelBLeft = 0;
protected float labelBTop = 0;
protected float labelBRight = 0;
protected float labelBBottom = 0;
protected float labelBAnchorX = 0;
protected float labelBAnchorY = 0;
protected String textB = "";

/**
 * Set by resizeHandle while the cursor hovers an endpoint and read by dragHandle. resizeHandle
 * clears all four before setting at most one, so a drag moves a single point.
 */
protected boolean movingFirstStart = false;
protected boolean movingFirstEnd = false;
protected boolean movingSecondStart = false;
protected boolean movingSecondEnd = false;

/**
 * Gives access to the measure-value setting, the cursor and the current tool's cursor; a null
 * viewer would fail in paint and in the mouse handlers.
 */
protected ImageViewer viewer = null;


public AngleMeasure (ImageViewer viewer, DicomFrame image)
    {
    // The frame passed here becomes the inherited image field, which the clamping setters,
    // computeAngles and translate read.
    super(image);
    this.viewer = viewer;
    // Sets the inherited text field to a fixed identifier for this kind of graphic.
    this.text = "MEAS_ANGLE" ;
    }


/**
 * super.clone copies fields shallowly, so without these copies a clone and its source would share
 * the same Line2D objects and an edit to one would move the other. A null line stays null.
 */
@Override
public Object clone () throws CloneNotSupportedException
    {
    AngleMeasure clone = (AngleMeasure)super.clone();
    if (this.firstLine != null)
        clone.firstLine = (Line2D.Double)this.firstLine.clone();
    else
        clone.firstLine = null;
    if (this.secondLine != null)
        clone.secondLine = (Line2D.Double)this.secondLine.clone();
    else
        clone.secondLine = null;
    return clone;
    }


/**
 * Geeft de gemeten hoek A terug (in graden).
 */
public float getAngleA ()
    {
    // Returns the value cached by the last complete computeAngles run. It stays 0 until both lines
    // exist and neither is zero-length.
    return angleA;
    }


/**
 * Geeft de gemeten hoek B terug (in graden).
 */
public float getAngleB ()
    {
    return angleB;
    }


/**
 * Stelt de geselecteerde mode in.
 * 0= Twee aansluitende lijnen via drie klikken
 * 1= Twee losse lijnen slepen
 */
public void setMode (int selectedMode)
    {
    // Not checked against 0 and 1. It should be set before the first click, because each handler
    // branches on it at every call.
    this.mode = selectedMode;
    }


/**
 * Stelt firstLine in, begrensd tot de afbeelding.
 */
public void setFirstLine (double x1, double y1, double x2, double y2)
    {
    // Each coordinate is clamped into 0..width and 0..height inclusive. For example, on a
    // 512-pixel-wide image, an x1 of 530 becomes 512 and an x2 of -3 becomes 0.
    this.firstLine = new Line2D.Double (x1, y1, x2, y2);
    // Without an image or a rendered image, the points are kept as given, unclamped.
    if (this.image != null)
        if (this.image.getRenderedImage() != null)
            {
            RenderedImage renderedImage = this.image.getRenderedImage();
            if (this.firstLine.x1 > renderedImage.getWidth())
                this.firstLine.x1 = renderedImage.getWidth();
            if (this.firstLine.x1 < 0.0)
                this.firstLine.x1 = 0.0;
            if (this.firstLine.x2 > renderedImage.getWidth())
                this.firstLine.x2 = renderedImage.getWidth();
            if (this.firstLine.x2 < 0.0)
                this.firstLine.x2 = 0.0;
            if (this.firstLine.y1 > renderedImage.getHeight())
                this.firstLine.y1 = renderedImage.getHeight();
            if (this.firstLine.y1 < 0.0)
                this.firstLine.y1 = 0.0;
            if (this.firstLine.y2 > renderedImage.getHeight())
                this.firstLine.y2 = renderedImage.getHeight();
            if (this.firstLine.y2 < 0.0)
                this.firstLine.y2 = 0.0;
            }
    // Recomputing here keeps angleA, angleB and the arc directions in step with every change to
    // the line.
    computeAngles();
    }


/**
 * Stelt het eind van firstLine in.
 */
public void setFirstEnd (double x2, double y2)
    {
    // Requires firstLine to exist, since it is changed in place. The start was already clamped
    // when the line was created, so in practice only the new end can be pulled back into the
    // image.
    this.firstLine.x2 = x2;
    this.firstLine.y2 = y2;
    if (this.image != null)
        if (this.image.getRenderedImage() != null)
            {
            RenderedImage renderedImage = this.image.getRenderedImage();
            if (this.firstLine.x1 > renderedImage.getWidth())
                this.firstLine.x1 = renderedImage.getWidth();
            if (this.firstLine.x1 < 0.0)
                this.firstLine.x1 = 0.0;
            if (this.firstLine.x2 > renderedImage.getWidth())
                this.firstLine.x2 = renderedImage.getWidth();
            if (this.firstLine.x2 < 0.0)
                this.firstLine.x2 = 0.0;
            if (this.firstLine.y1 > renderedImage.getHeight())
                this.firstLine.y1 = renderedImage.getHeight();
            if (this.firstLine.y1 < 0.0)
                this.firstLine.y1 = 0.0;
            if (this.firstLine.y2 > renderedImage.getHeight())
                this.firstLine.y2 = renderedImage.getHeight();
            if (this.firstLine.y2 < 0.0)
                this.firstLine.y2 = 0.0;
            }
    computeAngles();
    }


/**
 * Stelt secondLine in, begrensd tot de afbeelding.
 */
public void setSecondLine (double x1, double y1, double x2, double y2)
    {
    // Same clamping as setFirstLine. The line is rebuilt rather than changed in place, so callers
    // can pass the old end values straight back in.
    this.secondLine = new Line2D.Double (x1, y1, x2, y2);
    if (this.image != null)
        if (this.image.getRenderedImage() != null)
            {
            RenderedImage renderedImage = this.image.getRenderedImage();
            if (this.secondLine.x1 > renderedImage.getWidth())
                this.secondLine.x1 = renderedImage.getWidth();
            if (this.secondLine.x1 < 0.0)
                this.secondLine.x1 = 0.0;
            if (this.secondLine.x2 > renderedImage.getWidth())
                this.secondLine.x2 = renderedImage.getWidth();
            if (this.secondLine.x2 < 0.0)
                this.secondLine.x2 = 0.0;
            if (this.secondLine.y1 > renderedImage.getHeight())
                this.secondLine.y1 = renderedImage.getHeight();
            if (this.secondLine.y1 < 0.0)
                this.secondLine.y1 = 0.0;
            if (this.secondLine.y2 > renderedImage.getHeight())
                this.secondLine.y2 = renderedImage.getHeight();
            if (this.secondLine.y2 < 0.0)
                this.secondLine.y2 = 0.0;
            }
    computeAngles();
    }


/**
 * Stelt het eind van secondLine in.
 */
public void setSecondEnd (double x2, double y2)
    {
    // Requires secondLine to exist. Used for the rubber-band end while a line is being drawn and
    // for the final third click in mode 0.
    this.secondLine.x2 = x2;
    this.secondLine.y2 = y2;
    if (this.image != null)
        if (this.image.getRenderedImage() != null)
            {
            RenderedImage renderedImage = this.image.getRenderedImage();
            if (this.secondLine.x1 > renderedImage.getWidth())
                this.secondLine.x1 = renderedImage.getWidth();
            if (this.secondLine.x1 < 0.0)
                this.secondLine.x1 = 0.0;
            if (this.secondLine.x2 > renderedImage.getWidth())
                this.secondLine.x2 = renderedImage.getWidth();
            if (this.secondLine.x2 < 0.0)
                this.secondLine.x2 = 0.0;
            if (this.secondLine.y1 > renderedImage.getHeight())
                this.secondLine.y1 = renderedImage.getHeight();
            if (this.secondLine.y1 < 0.0)
                this.secondLine.y1 = 0.0;
            if (this.secondLine.y2 > renderedImage.getHeight())
                this.secondLine.y2 = renderedImage.getHeight();
            if (this.secondLine.y2 < 0.0)
                this.secondLine.y2 = 0.0;
            }
    computeAngles();
    }


/**
 * Works in screen pixels, rounded the same way paint draws, so the hit region follows the drawn
 * line. It returns false until both lines exist. Each line is tried in turn: first a bounding box
 * grown by two pixels, then the distance to the line must be under five pixels, measured
 * vertically or horizontally.
 */
@Override
public boolean hitTest (int x, int y, int xShift, int yShift, double zoom)
    {
    // Ga na of het object al volledig gedefinieerd is.
    if (this.firstLine == null)
        return false;
    else if (this.secondLine == null)
        return false;

    // Ga na of de muis over de eerste lijn staat.
    boolean hit = false;
    // precision is the largest pixel distance that still counts as a hit; margin is halved by
    // integer division into a 2-pixel border around the bounding box.
    double xMin = 0.0;
    double yMin = 0.0;
    int xSize = 0;
    int ySize = 0;
    int xPixel = 0;
    int yPixel = 0;
    int precision = 5;
    int margin = 4;
    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values, matching
    // the coordinates paint passes to drawLine.
    int xStart = (int)(((this.firstLine.x1) * zoom) + 0.5 + xShift);
    int yStart = (int)(((this.firstLine.y1) * zoom) + 0.5 + yShift);
    int xEnd = (int)(((this.firstLine.x2) * zoom) + 0.5 + xShift);
    int yEnd = (int)(((this.firstLine.y2) * zoom) + 0.5 + yShift);
    // Orders the endpoints so that xMin and yMin with their sizes describe the bounding box,
    // whichever way the line runs.
    if (xStart <= xEnd)
        {
        xMin = xStart;
        xSize = xEnd - xStart;
        }
    else
        {
        xMin = xEnd;
        xSize = xStart - xEnd;
        }
    if (yStart <= yEnd)
        {
        yMin = yStart;
        ySize = yEnd - yStart;
        }
    else
        {
        yMin = yEnd;
        ySize = yStart - yEnd;
        }
    // The box test comes first because the line equations below extend beyond the segment; without
    // it, a point far past an endpoint but on the line's extension would count as a hit.
    hit = true;
    if (x < (xMin - margin/2))
        hit = false;
    if (y < (yMin - margin/2))
        hit = false;
    if (x > (xMin + xSize + margin/2))
        hit = false;
    if (y > (yMin + ySize + margin/2))
        hit = false;
    // Vertical distance from the mouse to the line at the mouse's x. For a line from (0,0) to
    // (100,50) and the mouse at (40,23): slope 0.5, refSol 20.5, offSet 20, distance 3, which is
    // under 5, so it is a hit.
    if (hit)
        if (xEnd != xStart)
            {
            // Verticale lijnen worden hier overgeslagen.
            double diaVer = (double)((double)(yEnd-yStart)/(double)(xEnd-xStart));
            double refSol = diaVer * (x - xStart)+ 0.5 + yStart;
            int offSet = (int)refSol;
            offSet -= y; // Dit is de distance van de muis tot de lijn
                            // langs een verticale lijn doorheen de muis.
            // Dit moet binnen het aantal pixels in precision liggen.
            if (offSet < 0)
                offSet = offSet * -1;
            if (offSet < precision)
                return true;
            }
    // On a steep line a small sideways miss gives a large vertical distance. Testing the
    // horizontal distance at the mouse's y as well lets near-vertical lines be picked.
    if (hit)
        if (yEnd != yStart)
            {
            // Horizontale lijnen worden hier overgeslagen.
            double diaHor = (double)((double)(xEnd-xStart)/(double)(yEnd-yStart));
            double refSol = diaHor * (y - yStart)+ 0.5 + xStart;
            int offSet = (int)refSol;
            offSet -= x; // Dit is de distance van de muis tot de lijn
                            // langs een horizontale lijn doorheen de muis.
            // Dit moet binnen het aantal pixels in precision liggen.
            if (offSet < 0)
                offSet = offSet * -1;
            if (offSet < precision)
                return true;
            }

    // Ga na of de muis over de tweede lijn staat.
    hit = false;
    xStart = (int)(((this.secondLine.x1) * zoom) + 0.5 + xShift);
    yStart = (int)(((this.secondLine.y1) * zoom) + 0.5 + yShift);
    xEnd = (int)(((this.secondLine.x2) * zoom) + 0.5 + xShift);
    yEnd = (int)(((this.secondLine.y2) * zoom) + 0.5 + yShift);
    if (xStart <= xEnd)
        {
        xMin = xStart;
        xSize = xEnd - xStart;
        }
    else
        {
        xMin = xEnd;
        xSize = xStart - xEnd;
        }
    if (yStart <= yEnd)
        {
        yMin = yStart;
        ySize = yEnd - yStart;
        }
    else
        {
        yMin = yEnd;
        ySize = yStart - yEnd;
        }
    hit = true;
    if (x < (xMin - margin/2))
        hit = false;
    if (y < (yMin - margin/2))
        hit = false;
    if (x > (xMin + xSize + margin/2))
        hit = false;
    if (y > (yMin + ySize + margin/2))
        hit = false;
    if (hit)
        if (xEnd != xStart)
            {
            // Verticale lijnen worden hier overgeslagen.
            double diaVer = (double)((double)(yEnd-yStart)/(double)(xEnd-xStart));
            double refSol = diaVer * (x - xStart)+ 0.5 + yStart;
            int offSet = (int)refSol;
            offSet -= y; // Dit is de distance van de muis tot de lijn
                            // langs een verticale lijn doorheen de muis.
            // Dit moet binnen het aantal pixels in precision liggen.
            if (offSet < 0)
                offSet = offSet * -1;
            if (offSet < precision)
                return true;
            }
    if (hit)
        if (yEnd != yStart)
            {
            // Horizontale lijnen worden hier overgeslagen.
            double diaHor = (double)((double)(xEnd-xStart)/(double)(yEnd-yStart));
            double refSol = diaHor * (y - yStart)+ 0.5 + xStart;
            int offSet = (int)refSol;
            offSet -= x; // Dit is de distance van de muis tot de lijn
                            // langs een horizontale lijn doorheen de muis.
            // Dit moet binnen het aantal pixels in precision liggen.
            if (offSet < 0)
                offSet = offSet * -1;
            if (offSet < precision)
                return true;
            }

    return false;
    }


/**
 * Toont het object op het scherm.
  */
@Override
public void paint (Graphics2D graphic, int xShift, int yShift, double zoom)
    {
	// The Graphics2D is shared with the rest of the canvas, so the colour and font are restored at
	// the end of paint.
	Color oldColor = graphic.getColor();
	Font oldFont = graphic.getFont();
	Font font = null;
	if (this.locked)
		// Bij een gelockt element een vast bold lettertype.
	    font = new Font ("Dialog", Font.BOLD, 12);
	else
	    font = SwingUtils.defaultFont.deriveFont (Font.BOLD);
	// Label widths are measured with the font chosen here, so the boxes drawn around the labels
	// match the text drawn inside them.
	FontMetrics fontMetrics = graphic.getFontMetrics (font);
	graphic.setFont (font); // En zet dit lettertype in de canvas.

    // Teken eerst de eerste lijn.
    if (this.firstLine != null)
        {
        // The second, red pass is moved one pixel across the line's main direction: down for a
        // mostly horizontal line, right otherwise. Together with the yellow pass this gives a
        // two-tone line two pixels wide.
        int xOff = 0;
        int yOff = 0;
        if (Math.abs(this.firstLine.getX2() - this.firstLine.getX1()) > Math.abs(this.firstLine.getY2() - this.firstLine.getY1()))
            yOff = 1;
        else
            xOff = 1;
        graphic.setColor (Color.YELLOW);
        graphic.drawLine ((int)((this.firstLine.getX1() * zoom) + 0.5 + xShift), (int)((this.firstLine.getY1() * zoom) + 0.5 + yShift), (int)((this.firstLine.getX2() * zoom) + 0.5 + xShift), (int)((this.firstLine.getY2() * zoom) + 0.5 + yShift));
        graphic.setColor (Color.RED);
        graphic.drawLine (((int)((this.firstLine.getX1() * zoom) + 0.5 + xShift) + xOff), ((int)((this.firstLine.getY1() * zoom) + 0.5 + yShift) + yOff), ((int)((this.firstLine.getX2() * zoom) + 0.5 + xShift)) + xOff, ((int)((this.firstLine.getY2() * zoom) + 0.5 + yShift) + yOff));
	    // Handles worden enkel getoond bij een zichtbaar, actief en ongelockt object
	    // dat niet gesleept wordt.
	    if (this.visible && !this.locked && this.enabled && !this.rotated)
	        {
	        graphic.setColor (Color.RED);
	        // Each handle is a red square of defaultThickness centred on the endpoint, inside a
	        // yellow square one pixel larger on every side.
	        graphic.drawRect ((int)(this.firstLine.getX1() * zoom  + xShift - this.defaultThickness/2 + 0.5), (int)(this.firstLine.getY1() * zoom + yShift - this.defaultThickness/2 + 0.5), this.defaultThickness, this.defaultThickness);
            graphic.setColor (Color.YELLOW);
	        graphic.drawRect ((int)(this.firstLine.getX1() * zoom  + xShift - this.defaultThickness/2 + 0.5 - 1.0), (int)(this.firstLine.getY1() * zoom + yShift - this.defaultThickness/2 + 0.5 - 1.0), this.defaultThickness + 2, this.defaultThickness + 2);
            graphic.setColor (Color.RED);
	        graphic.drawRect ((int)(this.firstLine.getX2() * zoom  + xShift - this.defaultThickness/2 + 0.5), (int)(this.firstLine.getY2() * zoom + yShift - this.defaultThickness/2 + 0.5), this.defaultThickness, this.defaultThickness);
            graphic.setColor (Color.YELLOW);
	        graphic.drawRect ((int)(this.firstLine.getX2() * zoom  + xShift - this.defaultThickness/2 + 0.5 - 1.0), (int)(this.firstLine.getY2() * zoom + yShift - this.defaultThickness/2 + 0.5 - 1.0), this.defaultThickness + 2, this.defaultThickness + 2);
	        }
        }

    // En daarna de tweede lijn.
    if (this.secondLine != null)
        {
        // This block dereferences firstLine without a check; it relies on the handlers always
        // creating the first line before the second.
        int xOff = 0;
        int yOff = 0;
        if (Math.abs(this.secondLine.getX2() - this.secondLine.getX1()) > Math.abs(this.secondLine.getY2() - this.secondLine.getY1()))
            yOff = 1;
        else
            xOff = 1;
        graphic.setColor (Color.YELLOW);
        graphic.drawLine ((int)((this.secondLine.getX1() * zoom) + 0.5 + xShift), (int)((this.secondLine.getY1() * zoom) + 0.5 + yShift), (int)((this.secondLine.getX2() * zoom) + 0.5 + xShift), (int)((this.secondLine.getY2() * zoom) + 0.5 + yShift));
        graphic.setColor (Color.RED);
        graphic.drawLine (((int)((this.secondLine.getX1() * zoom) + 0.5 + xShift) + xOff), ((int)((this.secondLine.getY1() * zoom) + 0.5 + yShift) + yOff), ((int)((this.secondLine.getX2() * zoom) + 0.5 + xShift)) + xOff, ((int)((this.secondLine.getY2() * zoom) + 0.5 + yShift) + yOff));
	    // Handles worden enkel getoond bij een zichtbaar, actief en ongelockt object
	    // dat niet gesleept wordt.
	    if (this.visible && !this.locked && this.enabled && !this.rotated)
	        {
	        graphic.setColor (Color.RED);
	        graphic.drawRect ((int)(this.secondLine.getX1() * zoom  + xShift - this.defaultThickness/2 + 0.5), (int)(this.secondLine.getY1() * zoom + yShift - this.defaultThickness/2 + 0.5), this.defaultThickness, this.defaultThickness);
            graphic.setColor (Color.YELLOW);
	        graphic.drawRect ((int)(this.secondLine.getX1() * zoom  + xShift - this.defaultThickness/2 + 0.5 - 1.0), (int)(this.secondLine.getY1() * zoom + yShift - this.defaultThickness/2 + 0.5 - 1.0), this.defaultThickness + 2, this.defaultThickness + 2);
            graphic.setColor (Color.RED);
	        graphic.drawRect ((int)(this.secondLine.getX2() * zoom  + xShift - this.defaultThickness/2 + 0.5), (int)(this.secondLine.getY2() * zoom + yShift - this.defaultThickness/2 + 0.5), this.defaultThickness, this.defaultThickness);
            graphic.setColor (Color.YELLOW);
	        graphic.drawRect ((int)(this.secondLine.getX2() * zoom  + xShift - this.defaultThickness/2 + 0.5 - 1.0), (int)(this.secondLine.getY2() * zoom + yShift - this.defaultThickness/2 + 0.5 - 1.0), this.defaultThickness + 2, this.defaultThickness + 2);
	        }

	    // Exact double equality, the same joined test that computeAngles and attachListener use.
	    // Mode-0 clicks build both points from one expression, and translate shifts both by the
	    // same amount, so they stay equal.
	    if (this.firstLine.getX2() == this.secondLine.getX1() && this.firstLine.getY2() == this.secondLine.getY1())
	        {
            // Tekenen van de hoeken als de 2de lijn start op het einde van de eerste.
            // De buitenste hoek teken om te zien welke hoek er wordt berekend.
            double middleAngle = (startAngle + endAngle) / 2;
            // The vertex on screen, left unrounded so the label positions derived from it keep
            // their fractions.
            double angleXAxis = (this.secondLine.getX1() * zoom) + (double)xShift;
            double angleYAxis = (this.secondLine.getY1() * zoom) + (double)yShift;
            double startRad = 0;
            double sweepRad = 0;
            double startDeg = 0;
            double sweepDeg = 0;
            int outerOffset = 15;

            textA = "A = " + NumberFormatter.formatFloat (angleA, 1) + "°";
            int textWidth = fontMetrics.stringWidth (this.textA);
		    int fontHeight = fontMetrics.getAscent();
		    // The sine term is subtracted because the angles use y pointing up while screen y
		    // grows downward. With middleAngle π/2, a width of 60 and an ascent of 12, the label
		    // centre lands 6+15 = 21 pixels straight above the vertex.
		    double textXAxis = angleXAxis + (textWidth/2 + outerOffset) * Math.cos(middleAngle);
		    double textYAxis = angleYAxis - (fontHeight/2 + outerOffset) * Math.sin(middleAngle);

            // drawArc measures degrees counter-clockwise from three o'clock, the same convention
            // as the angles. With directions 90° and 0° the arc runs from 0° through 90°. It
            // follows the screen directions, so when the pixel spacing is uneven it can differ
            // from the printed value.
            startRad = (startAngle <= endAngle) ? startAngle : endAngle;
            sweepRad = Math.abs(endAngle - startAngle);
            startDeg = startRad * (180/Math.PI);
            sweepDeg = sweepRad * (180/Math.PI);

            graphic.setColor(Color.CYAN);
            graphic.drawArc ((int)angleXAxis-10, (int)angleYAxis-10, 20, 20, (int)startDeg,(int)sweepDeg);

            // Via instelling kan de meetwaarde getoond worden.
            int xBorderSpacing= 4;
            int yBorderSpacing= 2;
            // Labels are hidden during a drag, because rotated is true then. That also keeps the
            // stored label boxes from changing during a drag.
            if (this.viewer.settings.showMeasureValues && this.enabled && !this.rotated)
                {
                // A locked object gets an opaque background; otherwise alpha 190 lets the image
                // show through.
                if (this.locked)
                    graphic.setColor(new Color(50, 50, 50));
                else
                    graphic.setColor(new Color(50, 50, 50, 190));
    		    // The box spans the text width plus 4 pixels on each side and the ascent plus 2
    		    // pixels above and below, and is centred on textXAxis and textYAxis.
    		    graphic.fillRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.LIGHT_GRAY);
                graphic.drawRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.CYAN);
    		    // A baseline half an ascent below the centre puts the glyph ascent centred on
    		    // textYAxis.
    		    graphic.drawString (this.textA, (int)(textXAxis - textWidth/2), (int)(textYAxis + fontHeight/2));

                // Label boxes are converted back to image coordinates so attachListener
                // can store them independent of zoom and pan.
                this.labelALeft = (float)((textXAxis - xShift - textWidth/2 - xBorderSpacing) / zoom);
                this.labelATop = (float)((textYAxis - yShift + fontHeight/2 - fontHeight - yBorderSpacing) / zoom);
                this.labelARight = this.labelALeft + (float)(((double)textWidth + (2 * xBorderSpacing)) / zoom);
                this.labelABottom = this.labelATop + (float)(((double)fontHeight + (2 * yBorderSpacing)) / zoom);
                // In the joined case the anchor is the vertex, taken straight from the line in
                // image coordinates.
                this.labelAAnchorX = (float)this.firstLine.getX2();
                this.labelAAnchorY = (float)this.firstLine.getY2();
                }

            // De binnenste hoek teken om te zien welke hoek er wordt berekend
            this.textB = "B = " + NumberFormatter.formatFloat (angleB, 1) + "°";
            // B is placed along the opposite bisector, with minus cosine and plus sine, on the
            // reflex or obtuse side of the vertex.
            textWidth = fontMetrics.stringWidth (this.textB);
		    fontHeight = fontMetrics.getAscent();
		    textXAxis = angleXAxis - (textWidth/2 + outerOffset) * Math.cos(middleAngle);
		    textYAxis = angleYAxis + (fontHeight/2 + outerOffset) * Math.sin(middleAngle);

            // The B arc starts at the larger direction and sweeps the rest of the circle. With
            // directions 0° and 90° it starts at 90° and sweeps 270°.
            startRad = (endAngle >= startAngle) ? endAngle : startAngle;
            sweepRad = 2*Math.PI - Math.abs(startAngle - endAngle);
            startDeg = startRad * (180/Math.PI);
            sweepDeg = sweepRad * (180/Math.PI);

            graphic.setColor(Color.GREEN);
            // Two arcs of radius 7 and 10 mark B with a double line, while A's single cyan arc has
            // radius 10.
            graphic.drawArc ((int)angleXAxis-7, (int)angleYAxis-7, (int)14, (int)14, (int)startDeg,(int)sweepDeg);
            graphic.drawArc ((int)angleXAxis-10, (int)angleYAxis-10, (int)20, (int)20, (int)startDeg,(int)sweepDeg);

            // Via instelling kan de meetwaarde getoond worden.
            if (this.viewer.settings.showMeasureValues && this.enabled && !this.rotated)
                {
                if (this.locked)
                    graphic.setColor(new Color(50, 50, 50));
                else
                    graphic.setColor(new Color(50, 50, 50, 190));
    		    graphic.fillRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.LIGHT_GRAY);
                graphic.drawRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.GREEN);
    		    graphic.drawString (this.textB, (int)(textXAxis - textWidth/2), (int)(textYAxis + fontHeight/2));

                this.labelBLeft = (float)((textXAxis - xShift - textWidth/2 - xBorderSpacing) / zoom);
                this.labelBTop = (float)((textYAxis - yShift + fontHeight/2 - fontHeight - yBorderSpacing) / zoom);
                this.labelBRight = this.labelBLeft + (float)(((double)textWidth + (2 * xBorderSpacing)) / zoom);
                this.labelBBottom = this.labelBTop + (float)(((double)fontHeight + (2 * yBorderSpacing)) / zoom);
                this.labelBAnchorX = (float)this.firstLine.getX2();
                this.labelBAnchorY = (float)this.firstLine.getY2();
                }
            }
        else
            {
            // Losse lijnen: de tweede lijn wordt gestippeld door het midden van de eerste getekend.
            double xAxis = ((this.firstLine.getX1() * zoom)+(this.firstLine.getX2() * zoom)) / 2;
            double yAxis = ((this.firstLine.getY1() * zoom)+(this.firstLine.getY2() * zoom)) / 2;
            xAxis += xShift;
            yAxis += yShift;
            // The second line is redrawn, with its screen length and direction kept, centred on
            // that midpoint. With the midpoint at (100,100) and a second line of delta (40,-20),
            // it runs from (120,90) to (80,110).
            double xAxisLine2End = xAxis + ((this.secondLine.getX2() * zoom)-(this.secondLine.getX1() * zoom)) / 2;
            double yAxisLine2End = yAxis + ((this.secondLine.getY2() * zoom)-(this.secondLine.getY1() * zoom)) / 2;
            double xAxisLine2Start = xAxis - ((this.secondLine.getX2() * zoom)-(this.secondLine.getX1() * zoom)) / 2;
            double yAxisLine2Start = yAxis - ((this.secondLine.getY2() * zoom)-(this.secondLine.getY1() * zoom)) / 2;

            // A dash pattern of 4 pixels on and 3 off, with butt caps, so the moved copy is
            // clearly set apart from the real second line.
            float[] pattern = new float[] {4f, 3f};

            BasicStroke basicStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, pattern, 0.0f);
            // The offsets are recomputed for the moved copy, because its screen direction decides
            // the one-pixel shift.
            xOff = 0;
            yOff = 0;
            if (Math.abs(xAxisLine2Start - xAxisLine2End) > Math.abs(yAxisLine2Start - yAxisLine2End))
                yOff = 1;
            else
                xOff = 1;

            graphic.setStroke(basicStroke);
            graphic.setColor(Color.RED);
            graphic.drawLine ((int)xAxisLine2End, (int)yAxisLine2End, (int)xAxisLine2Start, (int)yAxisLine2Start);
            graphic.setColor (Color.YELLOW);
            graphic.drawLine (((int)xAxisLine2End) + xOff, ((int)yAxisLine2End) + yOff, ((int)xAxisLine2Start) + xOff, ((int)yAxisLine2Start) + yOff);

            // Resets to a default solid 1-pixel stroke so the arcs and label boxes below are not
            // dashed.
            graphic.setStroke(new BasicStroke());

            // Hoeken rond het midden van de eerste lijn.
            double middleAngle = (startAngle + endAngle) / 2;
            double angle1XAxis = xAxis;
            double angle1YAxis = yAxis;
            // These stay 0, so every arc and label in this branch is centred on the first line's
            // midpoint.
            double angle2XAxis = 0;
            double angle2YAxis = 0;
            double startRad = 0;
            double sweepRad = 0;
            double startDeg = 0;
            double sweepDeg = 0;
            int outerOffset = 15;

            textA = "A = " + NumberFormatter.formatFloat (angleA, 1) + "°";
            int textWidth = fontMetrics.stringWidth (this.textA);
		    int fontHeight = fontMetrics.getAscent();
		    double textXAxis = angle1XAxis + (textWidth/2 + outerOffset) * Math.cos(middleAngle);
		    double textYAxis = angle1YAxis - (fontHeight/2 + outerOffset) * Math.sin(middleAngle);

            // Same start and sweep rule as in the joined case, before the fold below.
            startRad = (startAngle <= endAngle) ? startAngle : endAngle;
            sweepRad = Math.abs(endAngle - startAngle);
            startDeg = startRad * (180/Math.PI);
            sweepDeg = sweepRad * (180/Math.PI);
            // Matches the folding in computeAngles, where a difference above 180° is reduced by
            // 180. For directions 10° and 300°, the sweep of 290 becomes 110, and the label turns
            // a quarter turn so it stays beside the smaller arc.
            if (sweepDeg > 180)
                {
                // Bij een boog groter dan 180 graden het label een kwartslag verschuiven.
                middleAngle -= Math.PI / 2;
                textXAxis = angle1XAxis + (textWidth/2 + outerOffset) * Math.cos(middleAngle);
                textYAxis = angle1YAxis - (fontHeight/2 + outerOffset) * Math.sin(middleAngle);

                sweepDeg -= 180;
                }

            // Via instelling kan de meetwaarde getoond worden.
            int xBorderSpacing= 4;
            int yBorderSpacing= 2;
            // Value labels obey the same setting, enabled and drag rules as in the joined case.
            if (this.viewer.settings.showMeasureValues && this.enabled && !this.rotated)
                {
                if (this.locked)
                    graphic.setColor(new Color(50, 50, 50));
                else
                    graphic.setColor(new Color(50, 50, 50, 190));
    		    graphic.fillRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.LIGHT_GRAY);
                graphic.drawRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.CYAN);
    		    graphic.drawString (this.textA, (int)(textXAxis - textWidth/2), (int)(textYAxis + fontHeight/2));

                this.labelALeft = (float)((textXAxis - xShift - textWidth/2 - xBorderSpacing) / zoom);
                this.labelATop = (float)((textYAxis - yShift + fontHeight/2 - fontHeight - yBorderSpacing) / zoom);
                this.labelARight = this.labelALeft + (float)(((double)textWidth + (2 * xBorderSpacing)) / zoom);
                this.labelABottom = this.labelATop + (float)(((double)fontHeight + (2 * yBorderSpacing)) / zoom);
                // For separate lines the anchor is the first line's midpoint, converted back to
                // image coordinates.
                this.labelAAnchorX = (float)((double)(angle1XAxis- (double)xShift) / zoom);
                this.labelAAnchorY = (float)((double)(angle1YAxis- (double)yShift) / zoom);

                // Een letter A aan de overstaande kant van de hoek.
                String letterA = "A";

                textWidth = fontMetrics.stringWidth (letterA);
		        fontHeight = fontMetrics.getAscent();
                textXAxis = angle1XAxis - (textWidth/2 + outerOffset) * Math.cos(middleAngle);
		        textYAxis = angle1YAxis + (fontHeight/2 + outerOffset) * Math.sin(middleAngle);
                if (this.locked)
                    graphic.setColor(new Color(50, 50, 50));
                else
                    graphic.setColor(new Color(50, 50, 50, 190));
    		    graphic.fillRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.LIGHT_GRAY);
                graphic.drawRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.CYAN);
    		    graphic.drawString (letterA, (int)(textXAxis - textWidth/2), (int)(textYAxis + fontHeight/2));
                }
            // Sweeps of 5 degrees or less skip the arcs; at radius 10 such an arc spans less than
            // one pixel.
            if (sweepDeg > 5)
                {
                graphic.setColor(Color.CYAN);
                graphic.drawArc ((int)angle1XAxis-10, (int)angle1YAxis-10, (int)20, (int)20, (int)startDeg,(int)sweepDeg);
                // The copy shifted by 180 degrees marks the vertically opposite angle at the same
                // crossing point.
                graphic.drawArc ((int)angle1XAxis-10, (int)angle1YAxis-10, (int)20, (int)20, (int)(startDeg+180),(int)sweepDeg);
                }

            // Reset because the A block may have turned middleAngle a quarter turn.
            middleAngle = (startAngle + endAngle) / 2;
            this.textB = "B = " + NumberFormatter.formatFloat (angleB, 1) + "°";
            textWidth = fontMetrics.stringWidth (this.textB);
		    fontHeight = fontMetrics.getAscent();
		    textXAxis = angle2XAxis + angle1XAxis - (textWidth/2 + outerOffset) * Math.cos(middleAngle);
		    textYAxis = angle2YAxis + angle1YAxis + (fontHeight/2 + outerOffset) * Math.sin(middleAngle);

            // The B arc is the complement of the unfolded A sweep; for directions 0° and 90° it
            // starts at 90° with a sweep of 270.
            startRad = (endAngle >= startAngle) ? endAngle : startAngle;
            sweepRad = 2*Math.PI - Math.abs(startAngle - endAngle);
            startDeg = startRad * (180/Math.PI);
            sweepDeg = sweepRad * (180/Math.PI);
            // Uses >= where the A arc uses >, so at a sweep of exactly 180 degrees only B is
            // shifted. For 270 the label turns a quarter turn and 90 degrees remain.
            if (sweepDeg >= 180)
                {
                // Zie commentaar hierboven.
                middleAngle -= Math.PI / 2;
                textXAxis = angle2XAxis + angle1XAxis - (textWidth/2 + outerOffset) * Math.cos(middleAngle);
                textYAxis = angle2YAxis + angle1YAxis + (fontHeight/2 + outerOffset) * Math.sin(middleAngle);

                sweepDeg -= 180;
                }

            // Via instelling kan de meetwaarde getoond worden.
            if (this.viewer.settings.showMeasureValues && this.enabled && !this.rotated)
                {
                if (this.locked)
                    graphic.setColor(new Color(50, 50, 50));
                else
                    graphic.setColor(new Color(50, 50, 50, 190));
    		    graphic.fillRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.LIGHT_GRAY);
                graphic.drawRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.GREEN);
    		    graphic.drawString (this.textB, (int)(textXAxis - textWidth/2), (int)(textYAxis + fontHeight/2));

                this.labelBLeft = (float)((textXAxis - xShift - textWidth/2 - xBorderSpacing) / zoom);
                this.labelBTop = (float)((textYAxis - yShift + fontHeight/2 - fontHeight - yBorderSpacing) / zoom);
                this.labelBRight = this.labelBLeft + (float)(((double)textWidth + (2 * xBorderSpacing)) / zoom);
                this.labelBBottom= this.labelBTop + (float)(((double)fontHeight + (2 * yBorderSpacing)) / zoom);
                this.labelBAnchorX = (float)((double)(angle1XAxis- (double)xShift) / zoom);
                this.labelBAnchorY = (float)((double)(angle1YAxis- (double)yShift) / zoom);

                // Een letter B aan de overstaande kant van de hoek.
                String letterB = "B";

                textWidth = fontMetrics.stringWidth (letterB);
		        fontHeight = fontMetrics.getAscent();
                textXAxis = angle1XAxis + (textWidth/2 + outerOffset) * Math.cos(middleAngle);
		        textYAxis = angle1YAxis - (fontHeight/2 + outerOffset) * Math.sin(middleAngle);
                if (this.locked)
                    graphic.setColor(new Color(50, 50, 50));
                else
                    graphic.setColor(new Color(50, 50, 50, 190));
    		    graphic.fillRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.LIGHT_GRAY);
                graphic.drawRoundRect ((int)(textXAxis - textWidth/2 - xBorderSpacing), (int)(textYAxis + fontHeight/2 - fontHeight - yBorderSpacing), textWidth + (2 * xBorderSpacing), fontHeight + (2 * yBorderSpacing), 8, 8);
                graphic.setColor(Color.GREEN);
    		    graphic.drawString (letterB, (int)(textXAxis - textWidth/2), (int)(textYAxis + fontHeight/2));
                }
            // Same 5-degree cutoff as for A; B gets double arcs of radius 7 and 10, and both are
            // repeated 180 degrees further on.
            if (sweepDeg > 5)
                {
                graphic.setColor(Color.GREEN);
                graphic.drawArc ((int)angle1XAxis-7, (int)angle1YAxis-7, (int)14, (int)14, (int)startDeg,(int)sweepDeg);
                graphic.drawArc ((int)angle1XAxis-10, (int)angle1YAxis-10, (int)20, (int)20, (int)startDeg,(int)sweepDeg);
                // Ook aan de overstaande kant.
                graphic.drawArc ((int)angle2XAxis+(int)angle1XAxis-7, (int)angle2YAxis+(int)angle1YAxis-7, (int)14, (int)14, (int)(startDeg+180),(int)sweepDeg);
                graphic.drawArc ((int)angle2XAxis+(int)angle1XAxis-10, (int)angle2YAxis+(int)angle1YAxis-10, (int)20, (int)20, (int)(startDeg+180),(int)sweepDeg);
                }
            }
        }

    // Runs on every path, so the canvas keeps its colour and font whether or not any line exists.
    // The stroke is not restored.
    graphic.setColor(oldColor); // Herstel de oorspronkelijke kleur.
    graphic.setFont(oldFont); // Herstel oorspronkelijk lettertype terug in de canvas.
    }


/**
 * Privé methode die de hoeken bepaalt uit de twee lijnen voor volledige object.
 * @return De berekende hoek in radialen.
 */
private double computeAngles ()
    {
    // Holds the spacing-corrected direction of each ray, from which the reported angle is
    // measured.
    double altAngleRad = 0;
    double altAngleRad2 = 0;
    // With either line missing, nothing is computed and 0 is returned, leaving the cached angles
    // as they were.
    if (this.firstLine != null && this.secondLine != null)
        {
        // Bereken de echte waarde van de hoek, rekening houdend met de waarde van de pixels.
        double alteredX1 = this.firstLine.getX1();
        double alteredY1 = this.firstLine.getY1();
        double alteredX2 = this.firstLine.getX2();
        double alteredY2 = this.firstLine.getY2();
        // Point 3 is the second line moved so that its start sits on the first line's end. With
        // the first end at (50,50) and a second line from (80,20) to (100,40), point 3 is (70,70):
        // the same direction, (20,20), from the vertex.
        double alteredX3 = this.secondLine.getX2() - (this.secondLine.getX1() - this.firstLine.getX2());
        double alteredY3 = this.secondLine.getY2() - (this.secondLine.getY1() - this.firstLine.getY2());
        // A zero-length first line, or a zero-length second line (the move keeps its length),
        // gives no direction. The early return leaves angleA, angleB, startAngle and endAngle at
        // their previous values.
        if ((alteredX1 == alteredX2 && alteredY1 == alteredY2) || (alteredX3 == alteredX2 && alteredY3 == alteredY2))
            // Als deze zo zijn, is er een single line en geen hoek.
            return 0;

        // Bereken de pixel waarden.
        double xPixelValue = this.image.getPixelSpacingX((int)this.firstLine.getX1(), (int)this.firstLine.getY1());
        double yPixelValue = this.image.getPixelSpacingY((int)this.firstLine.getX1(), (int)this.firstLine.getY1());
        // If either spacing is missing, both become 1, so the angle is measured in plain pixels
        // rather than mixing units.
        if ((xPixelValue == 0) || (yPixelValue == 0))
            {
            xPixelValue = 1;
            yPixelValue = 1;
            }
        // Een rotatie over 90 of 270 graden verwisselt de X en Y pixel spacing.
        boolean transformSwapsXY = false;
        // Each R_90 or R_270 entry toggles the swap, so an even number of quarter turns, such as
        // R_90 then R_270, leaves the spacings unchanged.
        this.transforms = this.image.getTransformList();
        for (int i=this.transforms.size()-1; i>=0; i--)
            {
            String transformType = (String)this.transforms.elementAt(i);
            if (transformType.equalsIgnoreCase("R_90") || transformType.equalsIgnoreCase("R_270"))
                transformSwapsXY = !transformSwapsXY;
            }
        if (transformSwapsXY)
            {
            double temp = xPixelValue;
            xPixelValue = yPixelValue;
            yPixelValue = temp;
            }
        // Vertaal de hoek naar radialen. startAngle is de hoek op het scherm, zonder pixel spacing.
        if (alteredX1 == alteredX2 && (alteredY2 - alteredY1) > 0)
            {
            altAngleRad = Math.PI / 2;
            startAngle = altAngleRad;
            }
        else if (alteredX1 == alteredX2 && (alteredY2 - alteredY1) < 0)
            {
            altAngleRad = 3*Math.PI / 2;
            startAngle = altAngleRad;
            }
        else if (alteredY1 == alteredY2 && (alteredX1 - alteredX2) > 0)
            {
            altAngleRad = 0;
            startAngle = altAngleRad;
            }
        else if (alteredY1 == alteredY2 && (alteredX1 - alteredX2) < 0)
            {
            altAngleRad = Math.PI;
            startAngle = altAngleRad;
            }
        else if ((alteredX1 - alteredX2) > 0 && (alteredY2 - alteredY1)>0)
            {
            // Spacing scales dy and dx before atan. With x spacing 1 and y spacing 0.5, a 45°
            // screen line measures atan(0.5), about 26.6°, while startAngle keeps 45° for drawing.
            altAngleRad = Math.atan((alteredY2 - alteredY1)*yPixelValue / ((alteredX1 - alteredX2)*xPixelValue));
            startAngle = Math.atan((alteredY2 - alteredY1) / (alteredX1 - alteredX2));
            }
        else if ((alteredX1 - alteredX2) < 0 && (alteredY2 - alteredY1)>0)
            {
            altAngleRad = Math.PI - Math.atan((alteredY2 - alteredY1)*yPixelValue / ((-alteredX1 + alteredX2)*xPixelValue));
            startAngle = Math.PI - Math.atan((alteredY2 - alteredY1) / (-alteredX1 + alteredX2));
            }
        else if ((alteredX1 - alteredX2) < 0 && (alteredY2 - alteredY1)<0)
            {
            altAngleRad = Math.PI + Math.atan((alteredY2 - alteredY1)*yPixelValue / ((alteredX1 - alteredX2)*xPixelValue));
            startAngle = Math.PI + Math.atan((alteredY2 - alteredY1) / (alteredX1 - alteredX2));
            }
        else if ((alteredX1 - alteredX2) > 0 && (alteredY2 - alteredY1)<0)
            {
            altAngleRad = 2*Math.PI - Math.atan((-alteredY2 + alteredY1)*yPixelValue / ((alteredX1 - alteredX2)*xPixelValue));
            startAngle = 2*Math.PI - Math.atan((-alteredY2 + alteredY1) / (alteredX1 - alteredX2));
            }

        // Hoek van de tweede lijn, verschoven naar het eind van de eerste lijn.
        if (alteredX3 == alteredX2 && (alteredY2 - alteredY3) > 0)
            {
            altAngleRad2 = Math.PI / 2;
            endAngle = altAngleRad2;
            }
        else if (alteredX3 == alteredX2 && (alteredY2 - alteredY3) < 0)
            {
            altAngleRad2 = 3*Math.PI / 2;
            endAngle = altAngleRad2;
            }
        else if (alteredY3 == alteredY2 && (alteredX3 - alteredX2) > 0)
            {
            altAngleRad2 = 0;
            endAngle = altAngleRad2;
            }
        else if (alteredY3 == alteredY2 && (alteredX3 - alteredX2) < 0)
            {
            altAngleRad2 = Math.PI;
            endAngle = altAngleRad2;
            }
        else if ((alteredX3 - alteredX2) > 0 && (alteredY2 - alteredY3)>0)
            {
            altAngleRad2 = Math.atan((alteredY2 - alteredY3)*yPixelValue / ((alteredX3 - alteredX2)*xPixelValue));
            endAngle = Math.atan((alteredY2 - alteredY3) / (alteredX3 - alteredX2));
            }
        else if ((alteredX3 - alteredX2) < 0 && (alteredY2 - alteredY3)>0)
            {
            altAngleRad2 = Math.PI - Math.atan((alteredY2 - alteredY3)*yPixelValue / ((-alteredX3 + alteredX2)*xPixelValue));
            endAngle = Math.PI - Math.atan((alteredY2 - alteredY3) / (-alteredX3 + alteredX2));
            }
        else if ((alteredX3 - alteredX2) < 0 && (alteredY2 - alteredY3)<0)
            {
            altAngleRad2 = Math.PI + Math.atan((alteredY2 - alteredY3)*yPixelValue / ((alteredX3 - alteredX2)*xPixelValue));
            endAngle = Math.PI + Math.atan((alteredY2 - alteredY3) / (alteredX3 - alteredX2));
            }
        else if ((alteredX3 - alteredX2) > 0 && (alteredY2 - alteredY3)<0)
            {
            altAngleRad2 = 2*Math.PI - Math.atan((-alteredY2 + alteredY3)*yPixelValue / ((alteredX3 - alteredX2)*xPixelValue));
            endAngle = 2*Math.PI - Math.atan((-alteredY2 + alteredY3) / (alteredX3 - alteredX2));
            }

        // The difference lies from 0 up to 2π. For directions of 135° and 0° it is 135°.
        double measuredAngle = Math.abs (altAngleRad2 - altAngleRad);
        double measuredAngleDeg = measuredAngle * (180/Math.PI) ;
        // The lines count as joined only when the second start equals the first end exactly. In
        // mode 0 the clicks and drags keep those two points identical, and paint and
        // attachListener use the same test.
        if (this.firstLine.getX2() == this.secondLine.getX1() && this.firstLine.getY2() == this.secondLine.getY1())
            {
            // Joined rays: A is the difference and B completes the full turn, so a difference of
            // 135 gives B = 225.
            this.angleA = (float)measuredAngleDeg;
            this.angleB = (float)(360-measuredAngleDeg);
            }
        else
            {
            // Separate lines have no fixed direction, so a difference above 180 is folded down.
            // For 290 this gives A = 110 and B = 70; exactly 180 stays 180, with B = 0.
            if (measuredAngleDeg > 180)
                measuredAngleDeg -= 180;
            this.angleA = (float)measuredAngleDeg;
            this.angleB = (float)((180 - measuredAngleDeg));
            }
        // Returned in radians, before the fold; the callers in this class ignore the value.
        return measuredAngle;
        }
    return 0;
    }


/**
 * Forceer het berekenen van de hoeken.
 */
@Override
public void onTransformChanged ()
    {
    // A quarter-turn change swaps which pixel spacing applies to x and which to y, so the cached
    // angles must be recomputed.
    computeAngles();
    }


/**
 * Pas de 90 graden rotatie toe op de lijnen die gedefinieerd zijn.
 */
@Override
public void rotate90 (int selectedPointer, int defaultPointer)
    {
    // Each point (x, y) becomes (defaultPointer − 1 − y, x). With defaultPointer 512, (10,20) maps
    // to (491,10). Null lines are skipped.
    if (this.firstLine != null)
        {
        double alteredY1 = defaultPointer - 1 - this.firstLine.y1;
        double alteredX1 = this.firstLine.x1;
        double alteredY2 = defaultPointer - 1 - this.firstLine.y2;
        double alteredX2 = this.firstLine.x2;
        this.firstLine.setLine (alteredY1, alteredX1, alteredY2, alteredX2);
        }
    if (this.secondLine != null)
        {
        double alteredY1 = defaultPointer - 1 - this.secondLine.y1;
        double alteredX1 = this.secondLine.x1;
        double alteredY2 = defaultPointer - 1 - this.secondLine.y2;
        double alteredX2 = this.secondLine.x2;
        this.secondLine.setLine (alteredY1, alteredX1, alteredY2, alteredX2);
        }
    // Recomputed because the screen directions and the spacing swap both change after the points
    // move.
    computeAngles();
    }


/**
 * Pas de 270 graden rotatie toe op de lijnen die gedefinieerd zijn.
 */
@Override
public void rotate270 (int selectedPointer, int defaultPointer)
    {
    // Each point (x, y) becomes (y, selectedPointer − 1 − x). With selectedPointer 512, (10,20)
    // maps to (20,501).
    if (this.firstLine != null)
        {
        double alteredY1 = this.firstLine.y1;
        double alteredX1 = selectedPointer - 1 - this.firstLine.x1;
        double alteredY2 = this.firstLine.y2;
        double alteredX2 = selectedPointer - 1 - this.firstLine.x2;
        this.firstLine.setLine (alteredY1, alteredX1, alteredY2, alteredX2);
        }
    if (this.secondLine != null)
        {
        double alteredY1 = this.secondLine.y1;
        double alteredX1 = selectedPointer - 1 - this.secondLine.x1;
        double alteredY2 = this.secondLine.y2;
        double alteredX2 = selectedPointer - 1 - this.secondLine.x2;
        this.secondLine.setLine (alteredY1, alteredX1, alteredY2, alteredX2);
        }
    computeAngles();
    }


/**
 * Spiegel de lijnen horizontaal.
 */
@Override
public void flipHorizontal (int selectedPointer, int defaultPointer)
    {
    // Each x becomes selectedPointer − 1 − x, so with 512 an x of 10 becomes 501, while y stays as
    // it is.
    if (this.firstLine != null)
        {
        double alteredX1 = selectedPointer - 1 - this.firstLine.x1;
        double alteredY1 = this.firstLine.y1;
        double alteredX2 = selectedPointer - 1 - this.firstLine.x2;
        double alteredY2 = this.firstLine.y2;
        this.firstLine.setLine (alteredX1, alteredY1, alteredX2, alteredY2);
        }
    if (this.secondLine != null)
        {
        double alteredX1 = selectedPointer - 1 - this.secondLine.x1;
        double alteredY1 = this.secondLine.y1;
        double alteredX2 = selectedPointer - 1 - this.secondLine.x2;
        double alteredY2 = this.secondLine.y2;
        this.secondLine.setLine (alteredX1, alteredY1, alteredX2, alteredY2);
        }
    computeAngles();
    }


/**
 * Spiegel de lijnen verticaal.
 * @param defaultPointer Lengte van Y-as.
 */
@Override
public void flipVertical (int selectedPointer, int defaultPointer)
    {
    // Each y becomes defaultPointer − 1 − y; x stays as it is.
    if (this.firstLine != null)
        {
        double alteredX1 = this.firstLine.x1;
        double alteredY1 = defaultPointer - 1 - this.firstLine.y1;
        double alteredX2 = this.firstLine.x2;
        double alteredY2 = defaultPointer - 1 - this.firstLine.y2;
        this.firstLine.setLine (alteredX1, alteredY1, alteredX2, alteredY2);
        }
    if (this.secondLine != null)
        {
        double alteredX1 = this.secondLine.x1;
        double alteredY1 = defaultPointer - 1 - this.secondLine.y1;
        double alteredX2 = this.secondLine.x2;
        double alteredY2 = defaultPointer - 1 - this.secondLine.y2;
        this.secondLine.setLine (alteredX1, alteredY1, alteredX2, alteredY2);
        }
    computeAngles();
    }


/**
 * Methode voor het verplaatsen van het object.
 * We tekenen gewoon hetzelfde maar op een andere plek.
 */
public void translate (double addedXAxis, double addedYAxis)
    {
    // Haal de afbeelding op.
	RenderedImage renderedImage = this.image.getRenderedImage();

    // Bepaal hoever we kunnen verplaatsen zodat we geen margins overschrijden van de orginele afbeelding.
    double validXAxis, validYAxis, leftMargin, topMargin, rightMargin, bottomMargin;
    // Starting values of ±99999 act as no limit for a line that does not exist; each existing
    // endpoint then narrows the allowed shift. This method needs image and its rendered image to
    // be present.
    leftMargin = topMargin = validXAxis = validYAxis = -99999;
    rightMargin = bottomMargin = 99999;

    // Eerst max left en right bepalen.
    if (this.firstLine != null)
        {
        // leftMargin becomes the most negative shift that keeps every x at 0 or more, and
        // rightMargin the largest that keeps every x at the width or less. With the x values 10
        // and 100 on a 512-wide image, the range is −10 to 412.
        if (-1*this.firstLine.x1 > leftMargin)
            leftMargin = -1*this.firstLine.x1;
        if (-1*this.firstLine.x2 > leftMargin)
            leftMargin = -1*this.firstLine.x2;
        if ((double)renderedImage.getWidth()-this.firstLine.x1 < rightMargin)
            rightMargin = (double)renderedImage.getWidth()-this.firstLine.x1;
        if ((double)renderedImage.getWidth()-this.firstLine.x2 < rightMargin)
            rightMargin = (double)renderedImage.getWidth()-this.firstLine.x2;

        // Dan top en bottom bepalen.
        if (-1*this.firstLine.y1 > topMargin)
            topMargin = -1*this.firstLine.y1;
        if (-1*this.firstLine.y2 > topMargin)
            topMargin = -1*this.firstLine.y2;
        if ((double)renderedImage.getHeight()-this.firstLine.y1 < bottomMargin)
            bottomMargin = (double)renderedImage.getHeight()-this.firstLine.y1;
        if ((double)renderedImage.getHeight()-this.firstLine.y2 < bottomMargin)
            bottomMargin = (double)renderedImage.getHeight()-this.firstLine.y2;
        }
    if (this.secondLine != null)
        {
        if (-1*this.secondLine.x1 > leftMargin)
            leftMargin = -1*this.secondLine.x1;
        if (-1*this.secondLine.x2 > leftMargin)
            leftMargin = -1*this.secondLine.x2;
        if ((double)renderedImage.getWidth()-this.secondLine.x1 < rightMargin)
            rightMargin = (double)renderedImage.getWidth()-this.secondLine.x1;
        if ((double)renderedImage.getWidth()-this.secondLine.x2 < rightMargin)
            rightMargin = (double)renderedImage.getWidth()-this.secondLine.x2;

        // Dan top en bottom bepalen.
        if (-1*this.secondLine.y1 > topMargin)
            topMargin = -1*this.secondLine.y1;
        if (-1*this.secondLine.y2 > topMargin)
            topMargin = -1*this.secondLine.y2;
        if ((double)renderedImage.getHeight()-this.secondLine.y1 < bottomMargin)
            bottomMargin = (double)renderedImage.getHeight()-this.secondLine.y1;
        if ((double)renderedImage.getHeight()-this.secondLine.y2 < bottomMargin)
            bottomMargin = (double)renderedImage.getHeight()-this.secondLine.y2;
        }

    // The requested shift is clamped into that range, so a request of −30 in the example moves
    // only −10 and the whole object stops at the edge rather than deforming.
    validXAxis = addedXAxis;
    if (validXAxis < leftMargin)
        validXAxis = leftMargin;
    if (validXAxis > rightMargin)
        validXAxis = rightMargin;
    validYAxis = addedYAxis;
    if (validYAxis < topMargin)
        validYAxis = topMargin;
    if (validYAxis > bottomMargin)
        validYAxis = bottomMargin;

    // Bereken de nieuwe coördinaten voor eerst de eerste lijn.
    if (this.firstLine != null)
        {
        // Both lines move by the same clamped amount. Joined points stay exactly equal, so the
        // object keeps its joined or separate state.
        this.firstLine.x1 = this.firstLine.x1 + validXAxis;
        this.firstLine.y1 = this.firstLine.y1 + validYAxis;
        this.firstLine.x2 = this.firstLine.x2 + validXAxis;
        this.firstLine.y2 = this.firstLine.y2 + validYAxis;
        }
    // Dan voor de tweede lijn.
    if (this.secondLine != null)
        {
        this.secondLine.x1 = this.secondLine.x1 + validXAxis;
        this.secondLine.y1 = this.secondLine.y1 + validYAxis;
        this.secondLine.x2 = this.secondLine.x2 + validXAxis;
        this.secondLine.y2 = this.secondLine.y2 + validYAxis;
        }
    }


/**
 * Does nothing until both lines exist. Otherwise it builds an empty text layer and an annotation
 * group linked to this frame, adds both lines as two-point polylines, adds the A and B labels when
 * values are shown, and registers all of it in the state.
 */
@Override
public void attachListener (PresentationState pState2)
    {
    // Ga na of het object al volledig gedefinieerd is.
    if (this.firstLine == null)
        return;
    else if (this.secondLine == null)
        return;

    TextLayer graphicLayer = new TextLayer(pState2);
    graphicLayer.setTextString ("");
    graphicLayer.setLayerOrder (pState2.getNextLayerOrder());
    // The name suffix records whether the lines were joined, using the same exact-equality test as
    // paint; applyAnnotation accepts either suffix.
    if (this.firstLine.getX2() == this.secondLine.getX1() && this.firstLine.getY2() == this.secondLine.getY1())
        graphicLayer.setLayerName ("RE_MS_ANGLEA_" + graphicLayer.getLayerOrder());
    else
        graphicLayer.setLayerName ("RE_MS_ANGLEB_" + graphicLayer.getLayerOrder());
    DicomObject dObj = this.image.getDicomObject();
    ReferencedSeries presState = new ReferencedSeries(pState2);
    presState.setSeriesInstanceUid (dObj.getSeriesUid());
    ReferencedImage refState = new ReferencedImage(pState2);
    refState.setSopClassUid (dObj.getSopClassUid());
    refState.setInstanceUid (dObj.getSopInstanceUid());
    // The frame is stored one higher than getFrameNumber returns.
    refState.addFrame (this.image.getFrameNumber() + 1);
    AnnotationGroup annotation = new AnnotationGroup(pState2);
    annotation.setLayerName (graphicLayer.getLayerName());
    annotation.mergeReferencedImage (refState);
    // The points are read between applyTransforms and applyReverseTransforms; the calls must stay
    // paired, and there is no early return between them.
    applyTransforms();
    GraphicObject graphicFirstLine = new GraphicObject(pState2);
    graphicFirstLine.setText ("POLYLINE");
    graphicFirstLine.setFilled (false);
    graphicFirstLine.setUnits ("PIXEL");
    graphicFirstLine.setPointCount (2);
    float pointsFirstLine[] = new float[4];
    // Points are stored one higher than the internal coordinates. applyAnnotation subtracts 1.0
    // again, so an x of 0 is stored as 1.0 and read back as 0.
    pointsFirstLine[0] = (float)this.firstLine.getX1() + 1.0f;
    pointsFirstLine[1] = (float)this.firstLine.getY1() + 1.0f;
    pointsFirstLine[2] = (float)this.firstLine.getX2() + 1.0f;
    pointsFirstLine[3] = (float)this.firstLine.getY2() + 1.0f;
    graphicFirstLine.setPoints (pointsFirstLine);
    annotation.addGraphicObject (graphicFirstLine);
    GraphicObject graphicSecondLine = new GraphicObject(pState2);
    graphicSecondLine.setText ("POLYLINE");
    graphicSecondLine.setFilled (false);
    graphicSecondLine.setUnits ("PIXEL");
    graphicSecondLine.setPointCount (2);
    float pointsSecondLine[] = new float[4];
    pointsSecondLine[0] = (float)this.secondLine.getX1() + 1.0f;
    pointsSecondLine[1] = (float)this.secondLine.getY1() + 1.0f;
    pointsSecondLine[2] = (float)this.secondLine.getX2() + 1.0f;
    pointsSecondLine[3] = (float)this.secondLine.getY2() + 1.0f;
    graphicSecondLine.setPoints (pointsSecondLine);
    annotation.addGraphicObject (graphicSecondLine);

    // Label text and boxes come from the fields cached by the last paint that showed values; if no
    // such paint happened, the text is empty and the boxes are 0.
    if (this.viewer.settings.showMeasureValues)
        {
        TextAnnotation textAnnotATop = new TextAnnotation(pState2);
        textAnnotATop.setGraphicUnits ("PIXEL");
        textAnnotATop.setTextUnits ("PIXEL");
        textAnnotATop.setText (this.textA);
        textAnnotATop.setTextPosition (labelALeft, labelATop);
        textAnnotATop.setBottomRight (this.labelARight, this.labelABottom);
        textAnnotATop.setAnchorPoint (this.labelAAnchorX, this.labelAAnchorY);
        textAnnotATop.setVisible (true);
        annotation.addTextObject (textAnnotATop);
        TextAnnotation textAnnotBTop = new TextAnnotation(pState2);
        textAnnotBTop.setGraphicUnits ("PIXEL");
        textAnnotBTop.setTextUnits ("PIXEL");
        textAnnotBTop.setText (this.textB);
        textAnnotBTop.setTextPosition (this.labelBLeft, this.labelBTop);
        textAnnotBTop.setBottomRight (this.labelBRight, this.labelBBottom);
        textAnnotBTop.setAnchorPoint (this.labelBAnchorX, this.labelBAnchorY);
        textAnnotBTop.setVisible (true);
        annotation.addTextObject (textAnnotBTop);
        }

    // The series item receives a clone of the image reference, while the annotation group merged
    // the original.
    pState2.addReferencedSeriesItem (presState).addReferencedImage ((ReferencedImage)refState.clone());
    pState2.addGraphicLayer (graphicLayer);
    pState2.addGraphicAnnotation (annotation);

    // We gebruikten applyTransforms, dus maak de afbeelding opnieuw juist.
    applyReverseTransforms();
    }


/**
 * Kijk na of de AnnotationGroup beantwoordt aan het opgegeven format.
 * Zo ja, dan wordt deze toegevoegd.
 */
public boolean applyAnnotation (AnnotationGroup annotation)
    {
    // Every exit sets enabled to true, so the object leaves the building phase even when the group
    // is rejected.
    if (annotation == null)
        {
        this.enabled = true;
        return false;
        }

    // De layer name moet met RE_MS_ANGLE beginnen.
    if (!annotation.getLayerName().startsWith("RE_MS_ANGLE"))
        {
        this.enabled = true;
        return false;
        }
    // Exactly two graphic objects are required; text annotations in the group are not read,
    // because the angles are recomputed from the lines.
    if (annotation.getGraphicObjects() == null || annotation.getGraphicObjects().size() != 2)
        {
        this.enabled = true;
        return false;
        }
    // Graphic List moet bestaan uit twee polylines.
    GraphicObject oGObj = (GraphicObject)annotation.getGraphicObjects().elementAt(0);
    // Each object must be a polyline with two points and four coordinates. A second object that
    // fails these checks leaves the first line already set.
    if (!oGObj.getText().equalsIgnoreCase("POLYLINE") || oGObj.getPointCount() != 2)
        {
        this.enabled = true;
        return false;
        }
    float pointList[] = oGObj.getPoints();
    if (pointList == null || pointList.length != 4)
        {
        this.enabled = true;
        return false;
        }

    // Subtracting 1.0 undoes the offset written by attachListener. setFirstLine clamps the points
    // and, once the second line exists, recomputes the angles.
    setFirstLine ((pointList[0]-1.0f), (pointList[1]-1.0f), (pointList[2]-1.0f), (pointList[3]-1.0f));

    oGObj = (GraphicObject)annotation.getGraphicObjects().elementAt(1);
    if (!oGObj.getText().equalsIgnoreCase("POLYLINE") || oGObj.getPointCount() != 2)
        {
        this.enabled = true;
        return false;
        }
    pointList = oGObj.getPoints();
    if (pointList == null || pointList.length != 4)
        {
        this.enabled = true;
        return false;
        }

    // Whether the lines are joined follows from their coordinates, not from the layer name's
    // suffix.
    setSecondLine ((pointList[0]-1.0f), (pointList[1]-1.0f), (pointList[2]-1.0f), (pointList[3]-1.0f));
    this.enabled = true;

    return true;
    }


/**
 * Deze methode reageert op het klikken van de muis.
 */
@Override
public boolean hitTestAt (int x, int y, int xShift, int yShift, int imageWidth, int imageHeight, double zoom, JPanel canvas)
    {
    // Clicks left of or above the image's screen origin are ignored.
    if (x >= xShift && y >= yShift)
        {
        if (!this.enabled)
            {
            // Mode 0: the first click makes a zero-length first line, the second fixes its end and
            // starts the second line at that same point, and the third sets the second end and
            // marks the object finished.
            if (this.mode == 0)
                {
                if (!this.firstPointSet)
                    {
                    setFirstLine ((x-xShift)/zoom, (y-yShift)/zoom, (x-xShift)/zoom, (y-yShift)/zoom);
                    this.firstPointSet = true;
                    }
                else if (!this.secondPointSet)
                    {
                    setFirstEnd ((x-xShift)/zoom, (y-yShift)/zoom);
                    setSecondLine ((x-xShift)/zoom, (y-yShift)/zoom, (x-xShift)/zoom, (y-yShift)/zoom);
                    this.secondPointSet = true;
                    }
                else
                    {
                    setSecondEnd ((x-xShift)/zoom, (y-yShift)/zoom);
                    this.finished = true;
                    }
                }
            else if (this.mode == 1)
                if (this.firstLine == null)
                    setFirstLine ((x-xShift)/zoom, (y-yShift)/zoom, (x-xShift)/zoom, (y-yShift)/zoom);
                else if (this.secondLine == null)
                    setSecondLine ((x-xShift)/zoom, (y-yShift)/zoom, (x-xShift)/zoom, (y-yShift)/zoom);
            }
        // scale and opacity keep the cursor position in image coordinates; dragHandle subtracts
        // them to get the move since the last event.
        this.scale = (x-xShift)/zoom;
        this.opacity = (y-yShift)/zoom;

        // Always returns false, on both paths.
        return false;
        }
    else
        return false; // Ligt buiten het beeld.
    }


/**
 *  Beëindigt het slepen en rondt het object af indien het compleet is.
 */
@Override
public boolean hitTestHandle (int x, int y, int xShift, int yShift, int imageWidth, double zoom, JPanel canvas)
    {
    // Clearing rotated ends the drag state, so handles and labels are painted again.
    this.rotated = false;
    this.viewer.setCursor(this.viewer.appConfig.getCurrentTool().getCursor());
    // Only an object still being built can be completed here; once enabled, release returns false.
    if (!this.enabled)
        {
        if (this.mode == 0)
            {
            // Mode 0 becomes enabled on the first release after the third click and reports true;
            // earlier releases return false so the click sequence continues.
            if (this.finished)
                {
                this.enabled = true;
                return true;
                }
            else
                return false;
            }
        else if (this.mode == 1)
            {
            // Mode 1: releasing the second drag fixes its end and completes the object; releasing
            // the first drag only fixes the first end and returns false, waiting for the second
            // line.
            if (this.secondLine != null)
                {
                setSecondEnd ((x-xShift)/zoom, (y-yShift)/zoom);
                this.enabled = true;
                return true;
                }
            else if (this.firstLine != null)
                {
                setFirstEnd ((x-xShift)/zoom, (y-yShift)/zoom);
                return false;
                }
            }
        }

    return false;
    }


/**
* Aangeroepen telkens het object een nieuwe drag krijgt.
*/
@Override
public boolean dragHandle (int x, int y, int xShift, int yShift, int imageWidth, double zoom, JPanel canvas)
    {
    // While building, mode 0 lets resizeHandle move the pending end, and mode 1 moves the end of
    // the newest line.
    if (!this.enabled)
        {
        // Afhankelijk van de mode wordt het laatste punt bijgewerkt.
        if (this.mode == 0)
            resizeHandle (x, y, xShift, yShift, imageWidth, zoom, canvas);
        else if (this.mode == 1)
            if (this.secondLine != null)
                setSecondEnd ((x-xShift)/zoom, (y-yShift)/zoom);
            else if (this.firstLine != null)
                setFirstEnd ((x-xShift)/zoom, (y-yShift)/zoom);
        }
    else
        {
        // Versleep een eindpunt of het hele object.
        // In mode 0 verschuift het begin van de tweede lijn mee met het eind van de eerste.
        this.rotated = true;
        if (this.viewer.getCursor().getType() != Cursor.CROSSHAIR_CURSOR)
            this.viewer.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        // Only one flag can be true, because resizeHandle set at most one. Moving the first end in
        // mode 0 also moves the second start, so joined lines stay joined.
        if (this.movingFirstStart)
            {
            this.visible = true; // Toon de handles tijdens het slepen.
            setFirstLine ((x-xShift)/zoom, (y-yShift)/zoom, this.firstLine.x2, this.firstLine.y2);
            }
        else if (this.movingFirstEnd)
            {
            this.visible = true; // Toon de handles tijdens het slepen.
            setFirstLine (this.firstLine.x1, this.firstLine.y1, (x-xShift)/zoom, (y-yShift)/zoom);
            if (this.mode == 0)
                setSecondLine ((x-xShift)/zoom, (y-yShift)/zoom, this.secondLine.x2, this.secondLine.y2);
            }
        else if (this.movingSecondStart)
            {
            this.visible = true; // Toon de handles tijdens het slepen.
            setSecondLine ((x-xShift)/zoom, (y-yShift)/zoom, this.secondLine.x2, this.secondLine.y2);
            }
        else if (this.movingSecondEnd)
            {
            this.visible = true; // Toon de handles tijdens het slepen.
            setSecondLine (this.secondLine.x1, this.secondLine.y1, (x-xShift)/zoom, (y-yShift)/zoom);
            }
        else if (this.mirrored)
            {
	        this.visible = true; // Toon de handles tijdens het slepen.
            translate (((x-xShift)/zoom) - this.scale, ((y-yShift)/zoom) - this.opacity);
            }
        }

    // Updated after every drag, so each translate receives only the step since the previous event.
    this.scale = (x-xShift)/zoom;
    this.opacity = (y-yShift)/zoom;

    return false;
    }


/**
 * Deze methode detecteert de huidige locatie van de muis.
 * Als de muis over een handle of het object ligt, zal de cursor veranderen.
 * Het levert true op wanneer een object compleet is of de muis erover ligt.
 */
@Override
public boolean resizeHandle (int x, int y, int xShift, int yShift, int imageWidth, double zoom, JPanel canvas)
    {
    // All flags are cleared first, so a hover away from the object leaves dragHandle with nothing
    // to move.
    this.movingFirstStart = false;
    this.movingFirstEnd = false;
    this.movingSecondStart = false;
    this.movingSecondEnd = false;
    this.mirrored = false;
    if (!this.enabled)
        {
        // Afhankelijk van de mode wordt het laatste punt bijgewerkt.
        if (this.mode == 0)
            {
            // In mode 0 a finished object returns true; otherwise the pending end follows the
            // cursor, the second end once the second line has started. Mode 1 does nothing here
            // while building.
            if (this.finished)
                return true;
            if (this.secondPointSet)
                setSecondEnd ((x-xShift)/zoom, (y-yShift)/zoom);
            else if (this.firstPointSet)
                setFirstEnd ((x-xShift)/zoom, (y-yShift)/zoom);
            }
        }
    else
        {
        // Assumes both lines exist once the object is enabled and visible, since this block
        // dereferences them without checking.
        if (this.visible)
            {
            double xAxis = (x - xShift) / zoom;
            double yAxis = (y - yShift) / zoom;
            // Four screen pixels in image units; at zoom 2 an endpoint grabs within 2 image
            // pixels.
            double validRange = 4.0 / zoom;
            // Ga na of de muis over een van de eindpunten staat.
            if (Math.abs (xAxis - this.firstLine.x1) < validRange &&Math.abs (yAxis - this.firstLine.y1) < validRange)
                {
                this.movingFirstStart = true;
                Cursor c = new Cursor(Cursor.MOVE_CURSOR); // Verander de cursor.
                this.viewer.setCursor(c);
                return true;
                }
            else if (Math.abs (xAxis - this.firstLine.x2) < validRange && Math.abs (yAxis - this.firstLine.y2) < validRange)
                {
                this.movingFirstEnd = true;
                Cursor c = new Cursor(Cursor.MOVE_CURSOR); // Verander de cursor.
                this.viewer.setCursor(c);
                return true;
                }
            else if (Math.abs (xAxis - this.secondLine.x1) < validRange && Math.abs (yAxis - this.secondLine.y1) < validRange)
                {
                this.movingSecondStart = true;
                Cursor c = new Cursor(Cursor.MOVE_CURSOR); // Verander de cursor.
                this.viewer.setCursor(c);
                return true;
                }
            else if (Math.abs (xAxis - this.secondLine.x2) < validRange && Math.abs (yAxis - this.secondLine.y2) < validRange)
                {
                this.movingSecondEnd = true;
                Cursor c = new Cursor(Cursor.MOVE_CURSOR); // Verander de cursor.
                this.viewer.setCursor(c);
                return true;
                }
            else if (hitTest (x, y, xShift, yShift, zoom))
                {
                this.mirrored = true;
                Cursor c = new Cursor(Cursor.MOVE_CURSOR); // Verander de cursor.
                this.viewer.setCursor(c);
                return true;
                }
            // Nothing under the cursor: the cursor goes back to the current tool's cursor and
            // false is returned.
            this.viewer.setCursor(this.viewer.appConfig.getCurrentTool().getCursor());
            }
        }

    return false;
    }
}
