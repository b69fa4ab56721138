package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.filter.JaiNodes;
import renlador.images.filter.LutImageSet;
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

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

/**
 * Contains all data necessary to display an ellipse ROI measurement of a image,
 * and perform methods for creating, sizing, recalculating, and drawing the
 * shape on a image. Also has methods for calculating the area and statistical
 * data within the ellipse ROI. Implements mouse interaction for the measurement
 * using click-and-drag action. If snapping is enabled the shape is drawn
 * perfectly round.
 */
public class EllipseMeasure extends ImageGraphic {
    protected double anchorX = 0.0f;
	protected double anchorY = 0.0f;

	protected Ellipse2D.Double ellipse = null;
	protected double pixelArea = 0.0f;
	protected double calibratedArea = 0.0f;
	protected double perimeter = 0.0f;
	protected double mean = 0.0f;
	protected double minimum = 0.0f;
	protected double maximum = 0.0f;

	// AoI (area of annotation)
	protected float textLeft = 0.0f, textTop = 0.0f;
	protected float textRight = 0.0f, textBottom = 0.0f;
	protected float ellipseX = 0.0f, ellipseCenterY = 0.0f;
	protected String areaLabel = "";

	protected boolean dragTopLeft = false;
	protected boolean dragTop = false;
	protected boolean dragTopRight = false;
	protected boolean dragLeft = false;
	protected boolean dragRight = false;
	protected boolean dragBottomLeft = false;
	protected boolean dragBottom = false;
	protected boolean dragBottomRight = false;

	protected ImageViewer viewer = null;

	/**
	 * Creates a ellipse ROI measurement for a ImageFrame and sets the
	 * parent ImageViewer.
	 * 
	 * @param viewer ImageViewer reference.
	 * @param image ImageFrame to be drawn on.
	 */
	public EllipseMeasure(ImageViewer viewer, DicomFrame image) {
		super(image);
		this.text = "MEAS_ELLIPSE";
		this.viewer = viewer;
	}

	/**
	 * Creates a deep-copy clone of the ellipse measurement object.
	 * 
	 * @return A clone of this EllipseMeasure.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		EllipseMeasure nm = (EllipseMeasure)super.clone();

		if (ellipse != null)
			nm.ellipse = (Ellipse2D.Double)ellipse.clone();
		else
			nm.ellipse = null;

		return nm;
	}

	/**
	 * Returns the pixel area of this ellipse.
	 * 
	 * @return Pixel area of this ellipse.
	 */
	public double getPixelArea() {
		return pixelArea;
	}

	/**
	 * Returns the calibrated area of this ellipse.
	 * 
	 * @return Calibrated area of this ellipse.
	 */
	public double getCalibratedArea() {
		return calibratedArea;
	}

	/**
	 * Returns the length of the perimeter of this ellipse in the image's
	 * measurement units.
	 * 
	 * @return Length of the perimeter of this ellipse.
	 */
	public double getPerimeter() {
		return perimeter;
	}

	/**
	 * Returns the mean pixel value of this ellipse region.
	 * 
	 * @return Mean pixel value of this ellipse region.
	 */
	public double getMean() {
		return mean;
	}

	/**
	 * Returns the minimum pixel value of this ellipse region.
	 * 
	 * @return Minimum pixel value of this ellipse region.
	 */
	public double getMinimum() {
		return minimum;
	}

	/**
	 * Returns the maximum pixel value of this ellipse region.
	 * 
	 * @return Maximum pixel value of this ellipse region.
	 */
	public double getMaximum() {
		return maximum;
	}

	/**
	 * Accepts graphical coordinates and sets the bounds of this ellipse
	 * ROI measurement. Performs bounds checking and clips the bounds to the
	 * image's boundary. Calculates the area of the ellipse before returning.
	 * 
	 * @param x1 First corner x coordinate.
	 * @param y1 First corner y coordinate.
	 * @param x2 Second corner x coordinate.
	 * @param y2 Second corner y coordinate.
	 * @param snap Snap this rectangle to a circle of the best fit.
	 */
	public void setBounds(double x1, double y1, double x2, double y2, boolean snap) {
        double x, y;
		double w, h = 0.0f;

		// Sanity checks
		if (x1 < 0) x1 = 0;
		if (x2 < 0) x2 = 0;
		if (y1 < 0) y1 = 0;
		if (y2 < 0) y2 = 0;

		// Find the highest and lowest values for this rectangle
		if (x1 <= x2) { x = x1; w = (x2 - x1); }
		else { x = x2; w = (x1 - x2); }
		if (y1 <= y2) { y = y1; h = (y2 - y1); }
		else { y = y2; h = (y1 - y2); }

		// Bounds checking
		if (image != null && image.getRenderedImage() != null) {
			RenderedImage ri = image.getRenderedImage();
			if (x > ri.getWidth()) x = ri.getWidth();
			if (x < 0) x = 0;
			if (x + w > ri.getWidth()) w = (ri.getWidth() - x);
			if (y > ri.getHeight()) y = ri.getHeight();
			if (y < 0) y = 0;
			if (y + h > ri.getHeight()) h = (ri.getHeight() - y);
		}

		// Round the ellipse into a perfect circle
		if (snap) {
			if (h < w) {
				if (isNear(anchorX, anchorY, x, y, 0.5))
					w = h;
				else if (isNear(anchorX, anchorY, x + w, y, 0.5))
					{ x = x + (w - h); w = h; }
				else if (isNear(anchorX, anchorY, x + w, y + h, 0.5))
					{ x = x + (w - h); w = h; }
				else if (isNear(anchorX, anchorY, x, y + h, 0.5))
					w = h;
			}
			else {
				if (isNear(anchorX, anchorY, x, y, 0.5))
					h = w;
				else if (isNear(anchorX, anchorY, x + w, y, 0.5))
					h = w;
				else if (isNear(anchorX, anchorY, x + w, y + h, 0.5))
					{ y = y + (h - w); h = w; }
				else if (isNear(anchorX, anchorY, x, y + h, 0.5))
					{ y = y + (h - w); h = w; }
			}
		}

		// Set the bounds for this rectangle
		if (ellipse == null)
			ellipse = new Ellipse2D.Double(x, y, w, h);
		else {
			ellipse.x = x; ellipse.y = y;
			ellipse.width = w; ellipse.height = h;
		}

		// Recalculate the area of this ellipse
		computeAreas();

		// Recalculate the area statistics
		computeStatistics();
	}

	/**
	 * Returns whether the given panel position lies within the ellipse's
	 * bounding box, with a small tolerance.
	 */
	@Override
	public boolean hitTest(int logicalX, int logicalY, int scrollX, int scrollY, double zm) {
		if (ellipse == null) return false;
		// Tolerance is in screen pixels, so the box grows by tol/2 = 2 pixels on each side at any
		// zoom.
		int tol = 4;
		// Image coordinates map to panel pixels as value * zoom + scroll, rounded by adding 0.5
		// before truncation.
		int px1 = (int)(ellipse.x * zm + 0.5 + scrollX);
		int py1 = (int)(ellipse.y * zm + 0.5 + scrollY);
		int px2 = (int)(px1 + (ellipse.width * zm + 0.5));
		int py2 = (int)(py1 + (ellipse.height * zm + 0.5));

		if (logicalX >= (px1 - tol / 2) && logicalX <= (px2 + tol / 2) &&
			logicalY >= (py1 - tol / 2) && logicalY <= (py2 + tol / 2))
			return true;
		return false;
	}

	/**
	 * Paints this ellipse on the scrollable panel at the given zoom factor.
	 * 
	 * @param g2d Graphics2D used for ellipse annotation drawing.
	 * @param scrollX Horizontal scrollbar offset.
	 * @param scrollY Vertical scrollbar offset.
	 * @param zm Zoom factor.
	 */
	@Override
	public void paint(Graphics2D g2d, int scrollX, int scrollY, double zm) {
		Color oldColor = g2d.getColor();
		// The returned font is discarded; only the color is saved and restored on exit.
		g2d.getFont();
		Font lineFont;

        if (this.locked)
            lineFont = new Font("Dialog", 1, 12); // Always draw non-editable helpline at default font
        else
            lineFont = SwingUtils.defaultFont.deriveFont(Font.BOLD);

        FontMetrics fm = g2d.getFontMetrics(lineFont);
		g2d.setFont(lineFont);

		// Draw the ellipse in yellow
		g2d.setColor(Color.YELLOW);
		g2d.draw(new Ellipse2D.Double(ellipse.x * zm + scrollX,
				ellipse.y * zm + scrollY, ellipse.width * zm, ellipse.height * zm));

		// Draw the shadow line in red
		g2d.setColor(Color.RED);
		// The red outline is inset by one screen pixel, so it stays next to the yellow one
		// regardless of zoom.
		g2d.draw(new Ellipse2D.Double(ellipse.x * zm + 1 + scrollX,
				ellipse.y * zm + 1 + scrollY, ellipse.width * zm - 2,
				ellipse.height * zm - 2));

		// Paint the area rectangle
		if (viewer.settings.showMeasureValues && enabled && !this.rotated) {
			double dpx = ellipse.x * zm + scrollX;
			double dpy = ((ellipse.y * zm) + (ellipse.y + ellipse.height) * zm) / 2.0 + scrollY;

			areaLabel = "";
			// calibratedArea is stored in mm². 100 mm² make 1 cm² and 645.16 mm² make 1 in², so
			// 250 mm² shows as 2.50 cm². An unrecognised unit leaves the label empty, and a
			// negative area (no valid spacing) shows "?".
			if (calibratedArea >= 0) {
				if (viewer.settings.measurementUnit.equals("mm"))
					areaLabel = "" + NumberFormatter.formatFloat((float)calibratedArea, 1) + " " + viewer.settings.measurementUnit + "\u00b2";
				else if (viewer.settings.measurementUnit.equals("cm"))
					areaLabel = "" + NumberFormatter.formatFloat((float)calibratedArea / 100.0f, 2) + " " +  viewer.settings.measurementUnit + "\u00b2";
				else if (viewer.settings.measurementUnit.equals("in"))
					areaLabel = "" + NumberFormatter.formatFloat((float)calibratedArea / 645.16f, 2) + " " + viewer.settings.measurementUnit + "\u00b2";
			} else
				areaLabel = "? " + viewer.settings.measurementUnit + "\u00b2";

			int labelWidth = fm.stringWidth(areaLabel);
			int ascent = fm.getAscent();

			dpx += 7;
			// drawString takes the baseline, so adding half the ascent roughly centers the text on
			// the ellipse's mid-height.
			dpy += (ascent / 2);

			int padX = 4, padY = 2;

			// Locked labels get an opaque background and editable ones a translucent one (alpha
			// 190).
			if (locked)
				g2d.setColor(new Color(50, 50, 50));
			else
				g2d.setColor(new Color(50, 50, 50, 190));
			g2d.fillRoundRect((int)(dpx - padX), (int)(dpy - ascent - padY), labelWidth + padX * 2, ascent + padY * 2, 8, 8);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.drawRoundRect((int)(dpx - padX), (int)(dpy - ascent - padY), labelWidth + padX * 2, ascent + padY * 2, 8, 8);
			g2d.setColor(Color.CYAN);

			g2d.drawString(areaLabel, (int)dpx, (int)dpy);

			// Set the gsps equivalent rectangle coordinates
			textLeft = (float)((dpx - scrollX - padX) / zm);
			textTop = (float)((dpy - scrollY - ascent - padY) / zm);
			textRight = textLeft + (float)((labelWidth + padX * 2) / zm);
			textBottom = textTop + (float)((ascent + padY * 2) / zm);

			// Set the gsps anchor point coordinates
			ellipseX = (float)ellipse.getX();
			ellipseCenterY = (float)(ellipse.getY() + (ellipse.getHeight() / 2.0));
		}

		// Draw the measurement anchor handles
		if (visible && !locked && enabled && !this.rotated) {
			// Handles use the same rounding as hitTest and resizeHandle, so a handle drawn at a
			// spot is the one that reacts there.
			int left = (int)(ellipse.x * zm + 0.5 + scrollX);
			int top = (int)(ellipse.y * zm + 0.5 + scrollY);
			int right = left + (int)(ellipse.width * zm + 0.5);
			int bottom = top + (int)(ellipse.height * zm + 0.5);

			// Top-left
			g2d.setColor(Color.RED);
			g2d.drawRect(left - defaultThickness / 2, top - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect(left - defaultThickness / 2 - 1, top - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Top-right
			g2d.setColor(Color.RED);
			g2d.drawRect(right - defaultThickness / 2, top - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect(right - defaultThickness / 2 - 1, top - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Bottom-left
			g2d.setColor(Color.RED);
			g2d.drawRect(left - defaultThickness / 2, bottom - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect(left - defaultThickness / 2 - 1, bottom - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Bottom-right
			g2d.setColor(Color.RED);
			g2d.drawRect(right - defaultThickness / 2, bottom - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect(right - defaultThickness / 2 - 1, bottom - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Top-center
			g2d.setColor(Color.RED);
			g2d.drawRect((right + left) / 2 - defaultThickness / 2, top - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((right + left) / 2 - defaultThickness / 2 - 1, top - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Bottom-center
			g2d.setColor(Color.RED);
			g2d.drawRect((right + left) / 2 - defaultThickness / 2, bottom - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect((right + left) / 2 - defaultThickness / 2 - 1, bottom - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Left-center
			g2d.setColor(Color.RED);
			g2d.drawRect(left - defaultThickness / 2, (bottom + top) / 2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect(left - defaultThickness / 2 - 1, (bottom + top) / 2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			// Right-center
			g2d.setColor(Color.RED);
			g2d.drawRect(right - defaultThickness / 2, (bottom + top) / 2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g2d.setColor(Color.YELLOW);
			g2d.drawRect(right - defaultThickness / 2 - 1, (bottom + top) / 2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
		}

		g2d.setColor(oldColor);
	}

    /**
     * Calculates the area and perimeter of this ellipse.
     * @return The pixel area of this ellipse.
     */
    private double computeAreas() {
        if (ellipse == null)
        	return 0.0f;

		// The transforms are reversed first so the spacing lookup uses the ellipse's position in
		// the untransformed image.
		applyReverseTransforms();

		// Pixel area
		double semiMajor = ellipse.width / 2.0;
		double semiMinor = ellipse.height / 2.0;
		// Area is π·a·b with semi-axes of half the width and height; a 20×10 box gives π·10·5 ≈
		// 157.1 px².
		pixelArea = semiMajor * semiMinor * Math.PI;

		// Calibrated area
		double pixelSpacingX = image.getPixelSpacingX((int)ellipse.x, (int)ellipse.y);
		double pixelSpacingY = image.getPixelSpacingY((int)ellipse.x, (int)ellipse.y);
		calibratedArea = 0.0f;
		perimeter = 0.0f;

		// Missing or zero spacing sets area and perimeter to -1. The label code and callers treat
		// a negative value as "no calibration".
		if (pixelSpacingX > 0 && pixelSpacingY > 0) {
			double convertedWidth = ellipse.width * pixelSpacingX;
			double convertedHeight = ellipse.height * pixelSpacingY;
			calibratedArea = (convertedWidth / 2.0) * (convertedHeight / 2.0) * Math.PI;

			// Approximate the perimeter of the ellipse
			double a = convertedWidth / 2.0;
			double b = convertedHeight / 2.0;
			// Approximates the perimeter. With a = b = r it reduces to π·√(4r²) = 2πr, so a circle
			// of radius 10 mm gives about 62.83 mm.
			perimeter = Math.PI * Math.sqrt(2.0 * (Math.pow(a, 2.0) + Math.pow(b, 2.0)) -
					Math.pow(a - b, 2.0) / 2.0);
		} else {
			// This image does not have a valid pixel spacing
			calibratedArea = -1.0f;
			perimeter = -1.0f;
		}

		applyTransforms();

		return pixelArea;
	}

	/**
	 * Recalculates the mean, minimum, and maximum pixel values within this
	 * ellipse ROI measurement.
	 */
	private void computeStatistics() {
		if (ellipse == null)
			return;
		// A copy of the shape is used, so the ROI does not change if the ellipse is later moved or
		// resized in place.
		Ellipse2D.Double shape = new Ellipse2D.Double(ellipse.x, ellipse.y,
				ellipse.width, ellipse.height);
		ROIShape roiShapeEllipse = new ROIShape(shape);
		new LutImageSet(image);
		RenderedImage filteredImage = null;
		// Walk back through the chain to the image before any convolve operation
		RenderedImage linearSourceRI = (RenderedImage)JaiNodes.findOperationSource(image.getRenderedImage(), "convolve", null);
		if (linearSourceRI != null) {
			filteredImage = linearSourceRI;
			Object linearOrFormat = JaiNodes.findOperationSource(filteredImage, "convolve", null);
			while (linearOrFormat != null && (linearOrFormat instanceof RenderedOp)) {
				filteredImage = (RenderedImage)linearOrFormat;
				linearOrFormat = JaiNodes.findOperationSource(filteredImage, "convolve", null);
			}
		}
        // Without a convolve in the chain, the first source of the full image is used instead of
        // the displayed rendering.
        if (filteredImage == null)
            filteredImage = (RenderedImage)image.getFullImage().getSourceObject(0);

		ParameterBlock meanPB = new ParameterBlock();
		meanPB.addSource(filteredImage);
		meanPB.add(roiShapeEllipse);
		// The two 1s are the horizontal and vertical sampling periods, so every pixel inside the
		// ROI is visited.
		meanPB.add(1);
		meanPB.add(1);

		// Perform the calculation
		RenderedOp meanOp = JAI.create("mean", meanPB, null);

		// Pull out the mean from the properties
		double meanValues[] = (double[])meanOp.getProperty("mean");

		ParameterBlock extremaPB = new ParameterBlock();
		extremaPB.addSource(filteredImage);
		extremaPB.add(roiShapeEllipse);
		extremaPB.add(1);
		extremaPB.add(1);

		// Perform the calculation
		RenderedOp extremaOp = JAI.create("extrema", extremaPB, null);
		double extremaValues[][] = (double[][])extremaOp.getProperty("extrema");

		// The operations are disposed once their properties are read, so each recalculation does
		// not hold on to image nodes.
		extremaPB.removeSources();
		extremaPB.removeParameters();
		extremaPB = null;
		meanOp.dispose();
		meanOp = null;
		extremaOp.dispose();
		extremaOp = null;

		// Only accept single-band 8/16-bit images
		SampleModel sm = filteredImage.getSampleModel();
		int sampleType = sm.getDataType();
		int numBands = sm.getNumBands();
		boolean statsSupported =
				(sampleType == DataBuffer.TYPE_USHORT && numBands == 1) ||
				(sampleType == DataBuffer.TYPE_BYTE && numBands == 1);

        if (!statsSupported) {
            // Clear the other measurements
            mean = -1;
            minimum = -1;
            maximum = -1;
        } else {
			// Set the other measurements
			mean = meanValues[0];
			// The extrema property is indexed [0] for minima and [1] for maxima, then by band.
			minimum = extremaValues[0][0];
			maximum = extremaValues[1][0];
		}
	}

	/**
	 * Recalculates the area of this ellipse ROI after the image's
	 * transformations have been changed.
	 */
	@Override
	public void onTransformChanged() {
		// Recalculate the area of this ellipse
		computeAreas();

		// Recalculate the area statistics
		computeStatistics();
	}

	/**
	 * Rotates the ellipse's coordinates 90 degrees to the right.
	 * 
	 * @param w Image width.
	 * @param h Image height.
	 */
	@Override
	public void rotate90(int w, int h) {
		if (ellipse != null) {
			// A right turn sends the old bottom edge to the new left: x' = h - y - height. With
			// h=100, y=10 and height=20, x' = 70. Width and height swap.
			double px = (h - 1.0) - ellipse.y - (ellipse.height - 1.0);
			double py = ellipse.x;
			double pw = ellipse.height, ph = ellipse.width;
			ellipse.setFrame(px, py, pw, ph);
		}
	}

	/**
	 * Rotates the ellipse's coordinates 90 degrees to the left.
	 * 
	 * @param w Image width.
	 * @param h Image height.
	 */
	@Override
	public void rotate270(int w, int h) {
		if (ellipse != null) {
			double px = ellipse.y;
			// A left turn sends the old right edge to the new top: y' = w - x - width.
			double py = (w - 1.0) - ellipse.x - (ellipse.width - 1.0);
			double pw = ellipse.height, ph = ellipse.width;
			ellipse.setFrame(px, py, pw, ph);
		}
	}

	/**
	 * Mirrors the ellipse's coordinates horizontally.
	 * 
	 * @param w Image width.
	 * @param h Image height.
	 */
	@Override
	public void flipHorizontal(int w, int h) {
		if (ellipse != null) {
			// Mirroring keeps the size and reflects the origin: x' = w - x - width.
			double px = w - 1 - ellipse.x - (ellipse.width - 1);
			double py = ellipse.y;
			double pw = ellipse.width, ph = ellipse.height;
			ellipse.setFrame(px, py, pw, ph);
		}
	}

	/**
	 * Mirrors the ellipse's coordinates vertically.
	 * 
	 * @param w Image width.
	 * @param h Image height.
	 */
	@Override
	public void flipVertical(int w, int h) {
		if (ellipse != null) {
			double px = ellipse.x;
			double py = h - 1 - ellipse.y - (ellipse.height - 1);
			double pw = ellipse.width, ph = ellipse.height;
			ellipse.setFrame(px, py, pw, ph);
		}
	}

	/**
	 * Moves the ellipse by the number of points defined by the offset
	 * arguments.
	 * 
	 * @param x Horizontal offset.
	 * @param y Vertical offset.
	 */
	public void moveBy(double x, double y) {
		// The image must have a rendering here; it is dereferenced before the null check on the
		// ellipse.
		RenderedImage ri = image.getRenderedImage();
		if (ellipse == null || ri == null) return;

		// Do bounds-checking so the ellipse will not go beyond the
		// image's dimensions
		double minX = -ellipse.x;
		double minY = -ellipse.y;
		double maxX = ri.getWidth() - (ellipse.x + ellipse.width);
		double maxY = ri.getHeight() - (ellipse.y + ellipse.height);

		// Readjust x and y for maximum allowable offset
		if (x < minX) x = minX;
		if (x > maxX) x = maxX;
		if (y < minY) y = minY;
		if (y > maxY) y = maxY;

		// Move the ellipse to its new position
		ellipse.x = ellipse.x + x;
		ellipse.y = ellipse.y + y;

		// Recalculate the area of this ellipse
		computeAreas();

		// Recalculate the area statistics
		computeStatistics();
	}

	/**
	 * Writes this ellipse measurement as a graphic layer and annotation into
	 * the given presentation state.
	 */
	@Override
	public void attachListener(PresentationState gsps) {
		if (ellipse == null) return;

		// Create and describe this layer
		TextLayer gspsLayer = new TextLayer(gsps);
		gspsLayer.setTextString("");
		gspsLayer.setLayerOrder(gsps.getNextLayerOrder());
		// The "RE_MS_EAREA" name prefix is what loadFrom checks when reading a group back.
		gspsLayer.setLayerName("RE_MS_EAREA_" + gspsLayer.getLayerOrder());

		// Create a reference for the layer's annotation
		DicomObject io = image.getDicomObject();
		ReferencedSeries rss = new ReferencedSeries(gsps);
		rss.setSeriesInstanceUid(io.getSeriesUid());
		ReferencedImage ri = new ReferencedImage(gsps);
		ri.setSopClassUid(io.getSopClassUid());
		ri.setInstanceUid(io.getSopInstanceUid());
		// Frame numbers are written 1-based, hence the +1.
		ri.addFrame(image.getFrameNumber() + 1);

		// Create the group for the graphic and text objects
		AnnotationGroup rag = new AnnotationGroup(gsps);
		rag.setLayerName(gspsLayer.getLayerName());
		rag.mergeReferencedImage(ri);

		// Reverse any image rotation present
		applyReverseTransforms();

		// Add in the ellipse ROI
		GraphicObject go = new GraphicObject(gsps);
		go.setText("ELLIPSE");
		go.setFilled(false);
		go.setUnits("PIXEL");
		// The shape is stored as four points: the left and right ends of the horizontal axis, then
		// the top and bottom ends of the vertical axis. Each has +1 added, and loadFrom subtracts
		// it again.
		go.setPointCount(4);
		float[] ellipsePoints = new float[8];
		ellipsePoints[0] = (float)ellipse.getX() + 1.0f;
		ellipsePoints[1] = (float)(ellipse.getY() + ellipse.getHeight() / 2.0 + 1.0);
		ellipsePoints[2] = (float)(ellipse.getX() + ellipse.getWidth() + 1.0);
		ellipsePoints[3] = (float)(ellipse.getY() + ellipse.getHeight() / 2.0 + 1.0);
		ellipsePoints[4] = (float)(ellipse.getX() + ellipse.getWidth() / 2.0 + 1.0);
		ellipsePoints[5] = (float)ellipse.getY() + 1.0f;
		ellipsePoints[6] = (float)(ellipse.getX() + ellipse.getWidth() / 2.0 + 1.0);
		ellipsePoints[7] = (float)(ellipse.getY() + ellipse.getHeight() + 1.0);
		go.setPoints(ellipsePoints);
		rag.addGraphicObject(go);

		// Add in the area label
		if (viewer.settings.showMeasureValues) {
			TextAnnotation gto = new TextAnnotation(gsps);
			gto.setGraphicUnits("PIXEL");
			gto.setTextUnits("PIXEL");
			gto.setText(areaLabel);
			gto.setTextPosition(textLeft, textTop);
			gto.setBottomRight(textRight, textBottom);
			gto.setAnchorPoint(ellipseX, ellipseCenterY);
			gto.setVisible(true);
			rag.addTextObject(gto);
		}

		// Merge the group and layer with this GSPS object
		gsps.addReferencedSeriesItem(rss).addReferencedImage((ReferencedImage)ri.clone());
		gsps.addGraphicLayer(gspsLayer);
		gsps.addGraphicAnnotation(rag);

		// Reapply the image transforms
		applyTransforms();
	}

	/**
	 * Restores this ellipse from a stored annotation group.
	 * 
	 * @return true if the group held a valid ellipse measurement.
	 */
	public boolean loadFrom(AnnotationGroup group) {
		// Every exit sets enabled, so a rejected group still leaves the object out of
		// initial-drawing mode.
		if (group == null || !group.getLayerName().startsWith("RE_MS_EAREA"))
			{ enabled = true; return false; }

		Vector goVector = group.getGraphicObjects();
		if (goVector == null || goVector.size() != 1)
			{ enabled = true; return false; }
		GraphicObject go = (GraphicObject)goVector.elementAt(0);
		if (!go.getText().equalsIgnoreCase("ELLIPSE") || go.getPointCount() != 4)
			{ enabled = true; return false; }

		float[] points = go.getPoints();
		if (points == null || points.length != 8)
			{ enabled = true; return false; }

		// Find the boundaries of this ellipse
		setBounds(points[0] - 1.0f, points[5] - 1.0f, points[2] - 1.0f, points[7] - 1.0f, false);
		enabled = true;
		return true;
	}

	@Override
	public boolean hitTestAt(int logicalX, int logicalY, int scrollX, int scrollY, int button, int clicks, double zm, JPanel glass) {
		// Once drawn, a press only records the pointer position in scale and opacity, which are
		// used as the previous point for moving.
		if (enabled) {
			scale = (logicalX - scrollX) / zm;
			opacity = (logicalY - scrollY) / zm;
			return false;
		}

		// Create the initial coordinates for this ellipse
		anchorX = (logicalX - scrollX) / zm;
		anchorY = (logicalY - scrollY) / zm;
		setBounds(anchorX, anchorY, anchorX, anchorY, false);
		scale = (logicalX - scrollX) / zm;
		opacity = (logicalY - scrollY) / zm;

		return false;
	}

	@Override
	public boolean hitTestHandle(int logicalX, int logicalY, int scrollX, int scrollY, int button, double zm, JPanel glass) {
		this.rotated = false;
		viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());

		// Holding Shift while dragging squares the shape into a circle.
		boolean snapToPerfect = ((button & MouseEvent.SHIFT_MASK) != 0);

		// Change the end points of this rectangle until the mouse is released
		if (!enabled) {
			setBounds(anchorX, anchorY, (logicalX - scrollX) / zm,
					(logicalY - scrollY) / zm, snapToPerfect);
			enabled = true;
			return true;
		}

		return false;
	}

	@Override
	public boolean dragHandle(int logicalX, int logicalY, int scrollX, int scrollY, int button, double zm, JPanel glass) {
		boolean snapToPerfect = ((button & MouseEvent.SHIFT_MASK) != 0);

		// Change the end points of this rectangle until the mouse is released
		if (!enabled)
			setBounds(anchorX, anchorY, (logicalX - scrollX) / zm,
					(logicalY - scrollY) / zm, snapToPerfect);
		else {
			// rotated is set during edit drags, which hides the label and handles until
			// hitTestHandle clears it.
			this.rotated = true;
			if (viewer.getCursor().getType() != Cursor.CROSSHAIR_CURSOR)
				viewer.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

			// Each edge or corner drag passes the fixed anchor chosen in resizeHandle as the
			// opposite corner, so that corner stays put.
			if (dragTopLeft) {
				visible = true;
				setBounds((logicalX - scrollX) / zm,
						(logicalY - scrollY) / zm, anchorX, anchorY, snapToPerfect);
			}
			else if (dragTop) {
				visible = true;
				setBounds(ellipse.x, (logicalY - scrollY) / zm,
						anchorX, anchorY, snapToPerfect);
			}
			else if (dragTopRight) {
				visible = true;
				setBounds((logicalX - scrollX) / zm,
						(logicalY - scrollY) / zm, anchorX, anchorY, snapToPerfect);
			}
			else if (dragLeft) {
				visible = true;
				setBounds((logicalX - scrollX) / zm,
						ellipse.y, anchorX, anchorY, snapToPerfect);
			}
			else if (dragRight) {
				visible = true;
				setBounds(anchorX, anchorY,	(logicalX - scrollX) / zm,
						(ellipse.y + ellipse.height), snapToPerfect);
			}
			else if (dragBottomLeft) {
				visible = true;
				setBounds(anchorX, anchorY, (logicalX - scrollX) / zm,
						(logicalY - scrollY) / zm, snapToPerfect);
			}
			else if (dragBottom) {
				visible = true;
				setBounds(anchorX, anchorY, (ellipse.x + ellipse.width),
						(logicalY - scrollY) / zm, snapToPerfect);
			}
			else if (dragBottomRight) {
				visible = true;
				setBounds(anchorX, anchorY, (logicalX - scrollX) / zm,
						(logicalY - scrollY) / zm, snapToPerfect);
			}
			else if (mirrored) {
				visible = true;
				moveBy((logicalX - scrollX) / zm - scale, (logicalY - scrollY) / zm - opacity);
			}
		}

		scale = (logicalX - scrollX) / zm;
		opacity = (logicalY - scrollY) / zm;

		return false;
	}

	@Override
	public boolean resizeHandle(int logicalX, int logicalY, int scrollX, int scrollY, int button, double zm, JPanel glass) {
		// See if the mouse cursor is resting on a corner handle
		dragTopLeft = false;
		dragTop = false;
		dragTopRight = false;
		dragLeft = false;
		dragRight = false;
		dragBottomLeft = false;
		dragBottom = false;
		dragBottomRight = false;
		mirrored = false;

		if (visible && enabled) {
			double px = (logicalX - scrollX) / zm;
			double py = (logicalY - scrollY) / zm;
			// The grab radius is 4 screen pixels, converted to image units so handles stay easy to
			// grab at any zoom.
			double snapAmount = 4.0 / zm;
			
			// Calculate the individual drag points
			double   pxNorm = ellipse.x;
			double  pxNormY = ellipse.x + ellipse.width;
			double   pxGrav = (pxNorm + pxNormY)/ 2.0;
			double   pyNorm = ellipse.y;
			double  pyNormX = ellipse.y + ellipse.height;
			double   pyGrav = (pyNorm + pyNormX) / 2.0;

			// Top-left
			if (Math.abs(px - pxNorm) < snapAmount &&
					Math.abs(py - pyNorm) < snapAmount) {
				dragTopLeft = true;
				anchorX = pxNormY; anchorY = pyNormX;
				Cursor c = new Cursor(Cursor.NW_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Top-mid
			else if (Math.abs(px - pxGrav) < snapAmount &&
					Math.abs(py - pyNorm) < snapAmount) {
				dragTop = true;
				anchorX = pxNormY; anchorY = pyNormX;
				Cursor c = new Cursor(Cursor.N_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Top-right
			else if (Math.abs(px - pxNormY) < snapAmount &&
					Math.abs(py - pyNorm) < snapAmount) {
				dragTopRight = true;
				anchorX = pxNorm; anchorY = pyNormX;
				Cursor c = new Cursor(Cursor.NE_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Left-mid
			else if (Math.abs(px - pxNorm) < snapAmount &&
					Math.abs(py - pyGrav) < snapAmount) {
				dragLeft = true;
				anchorX = pxNormY; anchorY = pyNormX;
				Cursor c = new Cursor(Cursor.W_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Right-mid
			else if (Math.abs(px - pxNormY) < snapAmount &&
					Math.abs(py - pyGrav) < snapAmount) {
				dragRight = true;
				anchorX = pxNorm; anchorY = pyNorm;
				Cursor c = new Cursor(Cursor.E_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Bottom-left
			else if (Math.abs(px - pxNorm) < snapAmount &&
					Math.abs(py - pyNormX) < snapAmount) {
				dragBottomLeft = true;
				anchorX = pxNormY; anchorY = pyNorm;
				Cursor c = new Cursor(Cursor.SW_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Bottom-mid
			else if (Math.abs(px - pxGrav) < snapAmount &&
					Math.abs(py - pyNormX) < snapAmount) {
				dragBottom = true;
				anchorX = pxNorm; anchorY = pyNorm;
				Cursor c = new Cursor(Cursor.S_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// Bottom-right
			else if (Math.abs(px - pxNormY) < snapAmount &&
					Math.abs(py - pyNormX) < snapAmount) {
				dragBottomRight = true;
				anchorX = pxNorm; anchorY = pyNorm;
				Cursor c = new Cursor(Cursor.SE_RESIZE_CURSOR);
				viewer.setCursor(c);
				return true;
			}
			// See if the mouse is over the ellipse itself
			else if (hitTest(logicalX, logicalY, scrollX, scrollY, zm)) {
				mirrored = true;
				Cursor c = new Cursor(Cursor.MOVE_CURSOR);
				viewer.setCursor(c);
				return true;
			} else
				viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
		}
		return false;
	}
}
