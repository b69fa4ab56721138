package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;
import renlador.images.filter.ImageTransforms;
import renlador.images.filter.LutImageSet;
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
import imageviewer.display.ImagePanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

/**
 * This class represents a rectangle drawn onto an image.
 */
public class RectangleMeasure extends ImageGraphic
{
	protected double anchorX = -1.0, anchorY = -1.0;

	protected Rectangle2D.Double rect = null;

	protected boolean selected3 = false;

	double area = 0.0;

	double realArea = 0.0;

	double perimeter = 0.0;

	double mean = 0.0;

	double min = 0.0;

	double max = 0.0;

	protected float labelLeft = 0.0F,
	                labelTop = 0.0F,
					labelRight = 0.0F,
					labelBottom = 0.0F,
					originX = 0.0F,
					originY = 0.0F;

	protected String areaText = "";

	protected boolean handleTopLeft = false,
					  handleTopMiddle = false,
					  handleTopRight = false,
					  handleMiddleLeft = false,
					  handleMiddleRight = false,
					  handleBottomLeft = false,
					  handleBottomMiddle = false,
					  handleBottomRight = false;

	protected ImageViewer viewer = null;

	/**
	 * The class constuctor.
	 *
	 * @param viewer the viewer for the Roi
	 * @param image the image set associated with this ROI
	 */
	public RectangleMeasure(final ImageViewer viewer, final DicomFrame image)
	{
		super(image);
		this.text = "MEAS_RECTANGLE";
		this.viewer = viewer;
	}

	/**
	 * Creates a copy of this rectangle.
	 *
	 * @return the cloned object
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// rect is cloned so the copy and the original never share one mutable rectangle.
		RectangleMeasure copy = (RectangleMeasure)super.clone();
		if (rect != null)
			copy.rect = (Rectangle2D.Double)rect.clone();
		else
			copy.rect = null;
		return copy;
	}

	/**
	 * Returns state of the image Roi (selected or not).
	 *
	 * @return true if the Roi is selected
	 */
	public boolean isSelected2()
	{
		return selected3;
	}

	/**
	 * Returns the upper left hand corner of the rectangle.
	 *
	 * @return the x coordinate of the upper left hand corner of the bounding rectangle
	 */
	public double getX()
	{
		if (rect == null)
			return 0.0;
		return rect.x;
	}

	/**
	 * Returns the upper left hand corner of the rectangle.
	 *
	 * @return the y coordinate of the upper left hand corner of the bounding rectangle
	 */
	public double getY()
	{
		if (rect == null)
			return 0.0;
		return rect.y;
	}

	/**
	 * Returns the width of the bounding rectangle.
	 *
	 * @return the width of the bounding rectangle
	 */
	public double getWidth2()
	{
		if (rect == null)
			return 0.0;
		return rect.width;
	}

	/**
	 * Returns the height of the bounding rectangle.
	 *
	 * @return the height of the bounding rectangle
	 */
	public double getHeight2()
	{
		if (rect == null)
			return 0.0;
		return rect.height;
	}

	/**
	 * Return the area of the rectangle.
	 *
	 * @return the area of the rectangle
	 */
	public double getArea()
	{
		return area;
	}

	/**
	 * Return the real area of the rectangle.
	 *
	 * @return the area of the rectangle
	 */
	public double getRealArea()
	{
		return realArea;
	}

	/**
	 * Return the perimeter of the rectangle.
	 *
	 * @return the perimeter of the rectangle
	 */
	public double getPerimeter()
	{
		return perimeter;
	}

	/**
	 * Returns the mean pixel value of the rectangle.
	 *
	 * @return the mean pixel value of the rectangle
	 */
	public double getMean()
	{
		return mean;
	}

	/**
	 * Returns the minimum pixel value of the rectangle.
	 *
	 * @return the minimum pixel value of the rectangle
	 */
	public double getMin()
	{
		return min;
	}

	/**
	 * Returns the maximum pixel value of the rectangle.
	 *
	 * @return the maximum pixel value of the rectangle
	 */
	public double getMax()
	{
		return max;
	}

	/**
	 * Sets state of the image Roi (selected or not).
	 *
	 * @param selected if true, will set the selected state of the Roi to true
	 */
	public void setSelected2(boolean selected)
	{
		this.selected3 = selected;
	}

	/**
	 * Sets the bounding rectangle of the Roi.
	 *
	 * @param x1 the x coordinate of one corner of the bounding rectangle
	 * @param y1 the y coordinate of one corner of the bounding rectangle
	 * @param x2 the x coordinate of the opposite corner of the bounding rectangle
	 * @param y2 the y coordinate of the opposite corner of the bounding rectangle
	 * @param fixedRatio if true, will force the rectangle to a square
	 */
	public void setRectangleBounds(double x1, double y1, double x2, double y2, boolean fixedRatio)
	{
		double left = 0.0, top = 0.0, width = 0.0, height = 0.0;
		// Negative corners are clamped to 0 before ordering, so left and top are never negative. A
		// drag past the image origin pins the rectangle to the border instead of mirroring it.
		if (x1 < 0.0) x1 = 0.0;
		if (x2 < 0.0) x2 = 0.0;
		if (y1 < 0.0) y1 = 0.0;
		if (y2 < 0.0) y2 = 0.0;
		// The corners may come in any order. The smaller value becomes the origin and the absolute
		// difference the size, so width and height are never negative.
		if (x1 <= x2)
		{
			left = x1;
			width = x2 - x1;
		}
		else
		{
			left = x2;
			width = x1 - x2;
		}
		if (y1 <= y2)
		{
			top = y1;
			height = y2 - y1;
		}
		else
		{
			top = y2;
			height = y1 - y2;
		}
		if (image != null && image.getRenderedImage() != null)
		{
			RenderedImage ri = image.getRenderedImage();
			// When the image is known, the rectangle is clipped to its bounds. The right and
			// bottom edges never exceed the image size, and a corner beyond the image gives zero
			// width or height.
			if (left > ri.getWidth()) left = ri.getWidth();
			if (left < 0) left = 0;
			if (left + width > ri.getWidth()) width = ri.getWidth() - left;
			if (top > ri.getHeight()) top = ri.getHeight();
			if (top < 0) top = 0;
			if (top + height > ri.getHeight()) height = ri.getHeight() - top;
		}
		if (fixedRatio)
		{
			if (height < width)
			{
				// With a fixed ratio, the longer side is cut to match the shorter one. The anchor
				// decides which corner stays put. When the anchor is on the right, left moves by
				// the excess so the right edge stays fixed. The 0.5 tolerance lets the anchor
				// differ slightly from the stored corner after clamping.
				if (isNear(anchorX, anchorY, left, top, 0.5))
					width = height;
				else if (isNear(anchorX, anchorY, left + width, top, 0.5))
				{
					left += width - height;
					width = height;
				}
				else if (isNear(anchorX, anchorY, left + width, top + height, 0.5))
				{
					left += width - height;
					width = height;
				}
				else if (isNear(anchorX, anchorY, left, top + height, 0.5))
					width = height;
			}
			else
			{
				// Same rule for a rectangle taller than it is wide. When the anchor is on the
				// bottom edge, top moves down by the excess so the bottom edge stays fixed.
				if (isNear(anchorX, anchorY, left, top, 0.5))
					height = width;
				else if (isNear(anchorX, anchorY, left + width, top, 0.5))
					height = width;
				else if (isNear(anchorX, anchorY, left + width, top + height, 0.5))
				{
					top += height - width;
					height = width;
				}
				else if (isNear(anchorX, anchorY, left, top + height, 0.5))
				{
					top += height - width;
					height = width;
				}
			}
		}
		if (rect == null)
			rect = new Rectangle2D.Double(left, top, width, height);
		else
		{
			rect.x = left;
			rect.y = top;
			rect.width = width;
			rect.height = height;
		}
		// Statistics are skipped while selected, so the area label and the mean, min and max keep
		// their last values while the rectangle is in that state.
		if (!selected3)
		{
			computeStatistics();
			computeImageStatistics();
		}
	}

	/**
	 * Did we click in the ROI?
	 *
	 * @param mouseX the x coordinate of the mouse pointer
	 * @param mouseY the y coordinate of the mouse pointer
	 * @param viewX1 the pixel x coordinate that corresponds to 0
	 * @param viewY1 the pixel y coordinate that corresponds to 0
	 * @param zoomFactor the amount to zoom the image display by
	 * @return true if the mouse pointer is withing the ROI
	 */
	@Override
	public boolean hitTest(int mouseX, int mouseY, int viewX1, int viewY1, double zoomFactor)
	{
		if (rect == null)
			return false;
		int grabSize = 4;
		// Image coordinates map to screen coordinates by zoom and view offset, rounded by adding
		// 0.5. The hit area is widened by grabSize / 2 = 2 pixels on each side so the border
		// itself can be grabbed.
		int rx1 = (int)((rect.x * zoomFactor) + 0.5 + viewX1);
		int ry1 = (int)((rect.y * zoomFactor) + 0.5 + viewY1);
		int rx2 = (int)(rx1 + ((rect.width * zoomFactor) + 0.5));
		int ry2 = (int)(ry1 + ((rect.height * zoomFactor) + 0.5));
		if ((mouseX >= rx1 - (grabSize / 2)) && (mouseX <= rx2 + (grabSize / 2)) && (mouseY >= ry1 - (grabSize / 2)) && (mouseY <= ry2 + (grabSize / 2)))
			return true;
		return false;
	}

	/**
	 * Routine that paints the Roi onscreen.
	 *
	 * @param g the graphics object
	 * @param viewX1 the pixel x coordinate that corresponds to 0
	 * @param viewY1 the pixel y coordinate that corresponds to 0
	 * @param zoomFactor the amount to zoom the image display by
	 */
	@Override
	public void paint(Graphics2D g, int viewX1, int viewY1, double zoomFactor)
	{
		Color oldColor = g.getColor();
		Font oldFont = g.getFont();
		Font font = null;
		if (this.locked)
			font = new Font("Dialog", Font.BOLD, 12);
		else
			font = SwingUtils.defaultFont.deriveFont(Font.BOLD);
		FontMetrics fm = g.getFontMetrics(font);
		g.setFont(font);
		Stroke oldStroke = g.getStroke();
		float[] dash = { 1.0f, 1.0f };
		if (selected3)
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
		g.setColor(Color.YELLOW);
		// Draws a yellow outline with a red outline one pixel inside it, so the rectangle stays
		// visible on both light and dark pixels. The dashed stroke applies only while selected.
		g.drawRect((int)((rect.getX() * zoomFactor) + 0.5 + viewX1), (int)((rect.getY() * zoomFactor) + 0.5 + viewY1), (int)((rect.getWidth() * zoomFactor) + 0.5), (int)((rect.getHeight() * zoomFactor) + 0.5));
		g.setColor(Color.RED);
		g.drawRect((int)((rect.getX() * zoomFactor) + 0.5 + viewX1) + 1, (int)((rect.getY() * zoomFactor) + 0.5 + viewY1) + 1, (int)((rect.getWidth() * zoomFactor) + 0.5) - 2, (int)((rect.getHeight() * zoomFactor) + 0.5) - 2);
		g.setStroke(oldStroke);
		if (!selected3 && viewer.settings.showMeasureValues && enabled && !rotated)
		{
			double x = rect.getX() * zoomFactor + viewX1;
			double y = rect.getY() * zoomFactor + viewY1;
			areaText = "";
			if (realArea >= 0.0)
			{
				// realArea is always in square millimetres. It is divided by 100 for cm² and by
				// 645.16 (25.4²) for in². Any other unit leaves the label empty.
				if (viewer.settings.measurementUnit.equals("mm"))
					areaText = "" + NumberFormatter.formatFloat((float)realArea, 1) + " " + viewer.settings.measurementUnit + "\u00B2";
				else if (viewer.settings.measurementUnit.equals("cm"))
					areaText = "" + NumberFormatter.formatFloat(((float)realArea / 100), 2) + " " + viewer.settings.measurementUnit + "\u00B2";
				else if (viewer.settings.measurementUnit.equals("in"))
					areaText = "" + NumberFormatter.formatFloat((float)realArea / 645.16f, 2) + " " + viewer.settings.measurementUnit + "\u00B2";
			}
			else
				areaText = "? " + viewer.settings.measurementUnit + "\u00B2";
			int textWidth = fm.stringWidth(areaText);
			int ascent = fm.getAscent();
			// The label sits 7 pixels right of the rectangle's top-left corner. It is drawn on a
			// rounded box padded by 4 pixels across and 2 pixels down.
			double bx1 = x + 7;
			double by1 = y + (ascent + 5);
			int hp = 2;
			int wp = 4;
			if (this.locked)
				g.setColor(new Color(50, 50, 50));
			else
				g.setColor(new Color(50, 50, 50, 190));
			g.fillRoundRect((int)(bx1 - wp), (int)(by1 - ascent - hp), textWidth + (wp * 2), ascent + (hp * 2), 8, 8);
			g.setColor(Color.LIGHT_GRAY);
			g.drawRoundRect((int)(bx1 - wp), (int)(by1 - ascent - hp), textWidth + (wp * 2), ascent + (hp * 2), 8, 8);
			g.setColor(Color.CYAN);
			g.drawString(areaText, (int)bx1, (int)by1);
			// The label box is stored back in image coordinates by undoing the offset and zoom.
			// attachListener writes these values into the saved annotation.
			labelLeft = (float)((bx1 - viewX1 - wp) / zoomFactor);
			labelTop = (float)((by1 - viewY1 - ascent - hp) / zoomFactor);
			labelRight = labelLeft + (float)((textWidth + (wp * 2)) / zoomFactor);
			labelBottom = labelTop + (float)((ascent + (hp * 2)) / zoomFactor);
			originX = (float)rect.getX();
			originY = (float)rect.getY();
		}
		if (visible && !locked && enabled && !rotated)
		{
			// Eight handles are drawn: the four corners and the four edge midpoints, each as a red
			// square inside a yellow one.
			int rx1 = (int)((rect.x * zoomFactor) + 0.5 + viewX1);
			int ry1 = (int)((rect.y * zoomFactor) + 0.5 + viewY1);
			int rx2 = rx1 + (int)((rect.width * zoomFactor) + 0.5);
			int ry2 = ry1 + (int)((rect.height * zoomFactor) + 0.5);
			g.setColor(Color.RED);
			g.drawRect(rx1 - defaultThickness / 2, ry1 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect(rx1 - defaultThickness / 2 - 1, ry1 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect(rx2 - defaultThickness / 2, ry1 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect(rx2 - defaultThickness / 2 - 1, ry1 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect(rx1 - defaultThickness / 2, ry2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect(rx1 - defaultThickness / 2 - 1, ry2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect(rx2 - defaultThickness / 2, ry2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect(rx2 - defaultThickness / 2 - 1, ry2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect((rx2 + rx1) / 2 - defaultThickness / 2, ry1 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect((rx2 + rx1) / 2 - defaultThickness / 2 - 1, ry1 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect((rx2 + rx1) / 2 - defaultThickness / 2, ry2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect((rx2 + rx1) / 2 - defaultThickness / 2 - 1, ry2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect(rx1 - defaultThickness / 2, (ry2 + ry1) / 2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect(rx1 - defaultThickness / 2 - 1, (ry2 + ry1) / 2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
			g.setColor(Color.RED);
			g.drawRect(rx2 - defaultThickness / 2, (ry2 + ry1) / 2 - defaultThickness / 2, defaultThickness, defaultThickness);
			g.setColor(Color.YELLOW);
			g.drawRect(rx2 - defaultThickness / 2 - 1, (ry2 + ry1) / 2 - defaultThickness / 2 - 1, defaultThickness + 2, defaultThickness + 2);
		}
		g.setColor(oldColor);
	}

	/**
	 * Computes various geometric statistics on the shape.
	 *
	 * @return the area of the rectangle
	 */
	private double computeStatistics()
	{
		if (rect == null)
			return 0.0;
		// Spacing and size are read in the untransformed image frame, so flips and rotations do
		// not change the measured area. applyTransforms afterwards restores the display frame, so
		// the two calls must stay paired.
		applyReverseTransforms();		
		area = rect.width * rect.height;
		double cm1 = image.getPixelSpacingX((int)rect.x, (int)rect.y);
		double cm2 = image.getPixelSpacingY((int)rect.x, (int)rect.y);
		realArea = 0.0;
		perimeter = 0.0;
		// Without positive pixel spacing, no physical size exists. The -1 values make paint show
		// "?" instead of a number.
		if (cm1 > 0.0 && cm2 > 0.0)
		{
			// Example: a 10 x 20 pixel rectangle with a spacing of 0.5 on both axes gives 5 x 10 =
			// 50 square units, and a perimeter of (5 + 10) * 2 = 30.
			realArea = (rect.width * cm1) * (rect.height * cm2);
			perimeter = ((rect.width * cm1) + (rect.height * cm2)) * 2;
		}
		else
		{
			realArea = -1.0;
			perimeter = -1.0;
		}
		applyTransforms();
		return area;
	}

	/**
	 * Computes the mean, minimum and maximum pixel values inside the rectangle.
	 */
	private void computeImageStatistics()
	{
		if (rect == null)
			return;
		// The ROI is truncated to integer pixels, so fractional edges from zoomed mouse positions
		// are dropped before sampling.
		Rectangle roiRect = new Rectangle((int)rect.x, (int)rect.y, (int)rect.width, (int)rect.height);
		ROIShape roi = new ROIShape(roiRect);
		LutImageSet lut = new LutImageSet(image);
		RenderedImage input = null;
		Object ropImage = null;
		// measure on the image before any convolution was applied
		ropImage = LutImageSet.findOperationSource(image.getRenderedImage(), "convolve", null);
		if (ropImage != null)
		{
			input = (RenderedImage)ropImage;
			ropImage = LutImageSet.findOperationSource(input, "convolve", null);
			while (ropImage != null && ropImage instanceof RenderedOp)
			{
				input = (RenderedImage)ropImage;
				ropImage = LutImageSet.findOperationSource(input, "convolve", null);
			}
		}
		if (input == null)
			input = (RenderedImage)image.getFullImage().getSourceObject(0);
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(input);
		pb.add(roi);
		pb.add(1); // xPeriod
		pb.add(1); // yPeriod
		// Both JAI operations use xPeriod and yPeriod of 1, so every pixel inside the ROI is
		// sampled. The results come back as properties indexed by band.
		RenderedOp progImage = JAI.create("mean", pb, null);
		double[] gotMean = (double[])progImage.getProperty("mean");
		ParameterBlock pb2 = new ParameterBlock();
		pb2.addSource(input);
		pb2.add(roi);
		pb2.add(1); // xPeriod
		pb2.add(1); // yPeriod
		RenderedOp progImage2 = JAI.create("extrema", pb2, null);
		double[][] gotExtrema = (double[][])progImage2.getProperty("extrema");
		// The operation graphs are released right away, because these statistics are recomputed on
		// every drag step.
		pb2.removeSources();
		pb2.removeParameters();
		pb2 = null;
		progImage.dispose();
		progImage = null;
		progImage2.dispose();
		progImage2 = null;
		SampleModel sm = input.getSampleModel();
		int dataType = sm.getDataType();
		int numBands = sm.getNumBands();
		boolean isStatsValid = false;
		// Only single-band byte or unsigned-short data count as valid. Other sample types, or
		// multi-band data, report -1 for mean, min and max.
		if (dataType == DataBuffer.TYPE_BYTE && numBands == 1)
			isStatsValid = true;
		else if (dataType == DataBuffer.TYPE_USHORT && numBands == 1)
			isStatsValid = true;
		if (isStatsValid)
		{
			mean = gotMean[0];
			// The extrema property holds minimums in row 0 and maximums in row 1, with one column
			// per band.
			min = gotExtrema[0][0];
			max = gotExtrema[1][0];
		}
		else
		{
			mean = -1.0;
			min = -1.0;
			max = -1.0;
		}
	}

	/**
	 * Performs some function after the image transformation
	 * (flip, rotate) is changed.
	 */
	@Override
	public void onTransformChanged()
	{
		computeStatistics();
		computeImageStatistics();
	}

	/**
	 * Rotates the rectangle by 90 degrees within the image.
	 *
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void rotate90(int width, int height)
	{
		if (rect != null)
		{
			double ochangex = rect.x;
			// The new left edge is measured from the bottom edge: height - 1 - y - (h - 1) equals
			// height - y - h. For a 100-high image and a rectangle at y=10 with h=20, x becomes
			// 70; width and height swap.
			double changex = height - 1 - rect.y - (rect.height - 1);
			double changey = ochangex;
			double changew = rect.height;
			double changeh = rect.width;
			rect.setRect(changex, changey, changew, changeh);
		}
	}

	/**
	 * Rotates the rectangle by 270 degrees within the image.
	 *
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void rotate270(int width, int height)
	{
		if (rect != null)
		{
			double ochangey = rect.y;
			double changex = ochangey;
			// The new top edge is measured from the right edge: width - x - w. For a 200-wide
			// image, x=30 and w=40 gives y=130; the old y becomes the new x.
			double changey = width - 1 - rect.x - (rect.width - 1);
			double changew = rect.height;
			double changeh = rect.width;
			rect.setRect(changex, changey, changew, changeh);
		}
	}

	/**
	 * Flips the rectangle horizontally within the image.
	 *
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void flipHorizontal(int width, int height)
	{
		if (rect != null)
		{
			double ochangey = rect.y;
			// Mirrors across the vertical centre line: width - x - w. For a 200-wide image, x=30
			// and w=40 gives x=130, so the right edge lands where the left edge was.
			double changex = width - 1 - rect.x - (rect.width - 1);
			double changey = ochangey;
			double changew = rect.width;
			double changeh = rect.height;
			rect.setRect(changex, changey, changew, changeh);
		}
	}

	/**
	 * Flips the rectangle vertically within the image.
	 *
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void flipVertical(int width, int height)
	{
		if (rect != null)
		{
			double ochangex = rect.x;
			double changex = ochangex;
			// Mirrors across the horizontal centre line: height - y - h. The y extent keeps its
			// size and x is untouched.
			double changey = height - 1 - rect.y - (rect.height - 1);
			double changew = rect.width;
			double changeh = rect.height;
			rect.setRect(changex, changey, changew, changeh);
		}
	}

	/**
	 * Moves the rectangle relative to its current position.
	 *
	 * @param x the x distance
	 * @param y the y distance
	 */
	public void moveBy(double x, double y)
	{
		RenderedImage ri = image.getRenderedImage();
		if (rect != null && ri != null)
		{
			// The shift is clamped so the rectangle stays fully inside the image. Example: at x=5
			// a shift of -10 becomes -5.
			double minx = -rect.x;
			double miny = -rect.y;
			double maxx = ri.getWidth() - (rect.x + rect.width);
			double maxy = ri.getHeight() - (rect.y + rect.height);
			double changex = x;
			double changey = y;
			if (changex < minx)
				changex = minx;
			if (changex > maxx)
				changex = maxx;
			if (changey < miny)
				changey = miny;
			if (changey > maxy)
				changey = maxy;
			rect.x = rect.x + changex;
			rect.y = rect.y + changey;
			if (!selected3)
			{
				computeStatistics();
				computeImageStatistics();
			}
		}
	}

	/**
	 * Attach ourself to a Presentation State.
	 *
	 * @param ps the presentation state to attach to
	 */
	@Override
	public void attachListener(PresentationState ps)
	{
		if (rect == null)
			return;
		TextLayer layer = new TextLayer(ps);
		layer.setTextString("");
		layer.setLayerOrder(ps.getNextLayerOrder());
		// The "RE_MS_RAREA_" prefix is what restoreFromSequence checks to recognise this shape.
		layer.setLayerName("RE_MS_RAREA_" + layer.getLayerOrder());
		DicomObject dob = image.getDicomObject();
		ReferencedSeries pss = new ReferencedSeries(ps);
		pss.setSeriesInstanceUid(dob.getSeriesUid());
		ReferencedImage ri = new ReferencedImage(ps);
		ri.setSopClassUid(dob.getSopClassUid());
		ri.setInstanceUid(dob.getSopInstanceUid());
		// The frame number stored here is one-based, while the frame's own number is one higher in
		// this reference.
		ri.addFrame(this.image.getFrameNumber() + 1);
		AnnotationGroup ag = new AnnotationGroup(ps);
		ag.setLayerName(layer.getLayerName());
		ag.mergeReferencedImage(ri);
		// Points are written in the untransformed image frame, and the transforms are reapplied at
		// the end.
		applyReverseTransforms();
		GraphicObject go = new GraphicObject(ps);
		go.setText("POLYLINE");
		go.setFilled(false);
		go.setUnits("PIXEL");
		go.setPointCount(5);
		float[] pts = new float[10];
		// The closed polyline has five points, with the last equal to the first. Each point is
		// shifted by +1. restoreFromSequence subtracts this offset, so the two must change
		// together.
		pts[0] = (float)rect.getX() + 1;					// x1
		pts[1] = (float)rect.getY() + 1;					// y1
		pts[2] = (float)(rect.getX() + rect.getWidth() + 1);// x2
		pts[3] = (float)rect.getY() + 1;					// y2
		pts[4] = (float)(rect.getX() + rect.getWidth() + 1);// x3
		pts[5] = (float)(rect.getY() + rect.getHeight() + 1);// y3
		pts[6] = (float)rect.getX() + 1;					// x4
		pts[7] = (float)(rect.getY() + rect.getHeight() + 1);// y4
		pts[8] = (float)rect.getX() + 1;					// x5
		pts[9] = (float)rect.getY() + 1;					// y5
		go.setPoints(pts);
		ag.addGraphicObject(go);
		if (viewer.settings.showMeasureValues)
		{
			TextAnnotation to = new TextAnnotation(ps);
			to.setGraphicUnits("PIXEL");
			to.setTextUnits("PIXEL");
			to.setText(areaText);
			to.setTextPosition(labelLeft, labelTop);
			to.setBottomRight(labelRight, labelBottom);
			to.setAnchorPoint(originX, originY);
			to.setVisible(true);
			ag.addTextObject(to);
		}
		// The referenced image is added as a clone, while the original ri stays referenced by the
		// annotation group.
		ps.addReferencedSeriesItem(pss).addReferencedImage((ReferencedImage)ri.clone());
		ps.addGraphicLayer(layer);
		ps.addGraphicAnnotation(ag);
		applyTransforms();
	}

	/**
	 * Will restore a rectangle Roi from a Dicom annotation.
	 *
	 * @param ag the annotation to restore the rectangle from
	 * @return true if the rectangle was restored succesfully
	 */
	public boolean restoreFromSequence(AnnotationGroup ag)
	{
		if (ag == null)
		{
			enabled = true;
			return false;
		}
		// Any annotation that does not match the saved layout is rejected. enabled is still set,
		// so the shape is no longer treated as being drawn.
		if (!ag.getLayerName().startsWith("RE_MS_RAREA"))
		{
			enabled = true;
			return false;
		}
		if (ag.getGraphicObjects() == null || ag.getGraphicObjects().size() != 1)
		{
			enabled = true;
			return false;
		}
		GraphicObject go = (GraphicObject)ag.getGraphicObjects().elementAt(0);
			if (!go.getText().equalsIgnoreCase("POLYLINE"))
			{
				enabled = true;
				return false;
			}
			if (go.getPointCount() != 5)
			{
				enabled = true;
				return false;
			}
			float[] pts = go.getPoints();
			if (pts == null || pts.length != 10)
			{
				enabled = true;
				return false;
			}
			// Only two opposite corners (point 1 and point 3) rebuild the rectangle. The saved +1
			// offset is removed, and the bounds are clipped to the image.
			float x1 = pts[0];
			float y1 = pts[1];
			float x2 = pts[4];
			float y2 = pts[5];
			setRectangleBounds(x1 - 1, y1 - 1, x2 - 1, y2 - 1, false);
		enabled = true;
		return true;
	}

	/**
	 * Handles a mouse press: starts a new rectangle when none exists yet
	 * and remembers the pointer position.
	 *
	 * @param x the x coordinate of the mouse pointer
	 * @param y the y coordinate of the mouse pointer
	 * @param viewX1 the pixel x coordinate that corresponds to 0
	 * @param viewY1 the pixel y coordinate that corresponds to 0
	 * @param mask the modifiers that were active at click
	 * @param mouseButton the button that was caught
	 * @param zoomFactor the amount to zoom the image display by
	 * @param view the ImagePanel the shape is displayed on
	 * @return always false
	 */
	@Override
	public boolean hitTestAt(int x, int y, int viewX1, int viewY1, int mask, int mouseButton, double zoomFactor, JPanel view)
	{
		boolean fixedRatio = ((mask & Event.SHIFT_MASK) != 0);
		// While the rectangle is still being created, the press point becomes the anchor and a
		// zero-size rectangle.
		if (!enabled)
		{
			anchorX = (x - viewX1) / zoomFactor;
			anchorY = (y - viewY1) / zoomFactor;
			setRectangleBounds(anchorX, anchorY, anchorX, anchorY, false);
		}
		// The pointer position in image coordinates is kept here, so the next drag can move the
		// rectangle by the difference.
		scale = (x - viewX1) / zoomFactor;
		opacity = (y - viewY1) / zoomFactor;
		return false;
	}

	/**
	 * Handles a mouse release: finishes a new rectangle, or zooms the view
	 * to the rectangle when it is selected.
	 *
	 * @param x the x coordinate of the mouse pointer
	 * @param y the y coordinate of the mouse pointer
	 * @param viewX1 the pixel x coordinate that corresponds to 0
	 * @param viewY1 the pixel y coordinate that corresponds to 0
	 * @param mask the modifiers that were active at release
	 * @param zoomFactor the amount to zoom the image display by
	 * @param view the ImagePanel the shape is displayed on
	 * @return true if the shape needs to be created now
	 */
	@Override
	public boolean hitTestHandle(int x, int y, int viewX1, int viewY1, int mask, double zoomFactor, JPanel view)
	{
		rotated = false;
		viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
		boolean fixedRatio = ((mask & Event.SHIFT_MASK) != 0);
		// Completes the rectangle being created, from the anchor to the release point.
		if (!enabled)
			setRectangleBounds(anchorX, anchorY, (x - viewX1) / zoomFactor, (y - viewY1) / zoomFactor, fixedRatio);
		// When selected and larger than 5 screen pixels in each direction, the view zooms so the
		// rectangle fills it. The zoom is capped at 10 and the view scrolls to the rectangle's
		// corner.
		if (selected3 && getWidth2() * zoomFactor > 5 && getHeight2() * zoomFactor > 5)
		{
			ImagePanel ip = (ImagePanel)view;
			float w = (float)(getWidth2() * zoomFactor);
			float h = (float)(getHeight2() * zoomFactor);
			// The smaller of the two ratios is used so the whole rectangle fits. Example: a
			// 800x600 view with a 200x100 rectangle gives factors 4 and 6, so the zoom is
			// multiplied by 4.
			float wFactor = (float)(ip.getViewWidth() / w);
			float hFactor = (float)(ip.getViewHeight() / h);
			float zoomFactor2 = 0.0f;
			if (wFactor < hFactor)
				zoomFactor2 = wFactor;
			else
				zoomFactor2 = hFactor;
			float zoom = ip.getZoom();
			zoomFactor2 *= zoom;
			if (zoomFactor2 > 10.0f)
				zoomFactor2 = 10.0f;
			ip.setRoi((ImageGraphic)null);
			ip.setZoom(zoomFactor2);
			ip.setFitToWindow(false);
			PlanarImage pi2 = ImageTransforms.scaleImage(ip.getRenderedImage(), zoomFactor2, viewer.settings.interpolationMode, viewer.settings.zoomQuality);
			ip.setImage(ip.getImageData(), pi2);
			ip.updateViewGeometry();
			ip.scrollTo((int)(getX() * zoomFactor2 + ip.getOffsetX()), (int)(getY() * zoomFactor2 + ip.getOffsetY()));
		}
		// Returns true exactly once, on the release that finishes creation. Later releases return
		// false.
		if (!enabled)
		{
			enabled = true;
			return true;
		}
		return false;
	}

	/**
	 * Drag a particular handle (when appropriate).
	 *
	 * @param x the x coordinate of the mouse pointer
	 * @param y the y coordinate of the mouse pointer
	 * @param viewX1 the pixel x coordinate that corresponds to 0
	 * @param viewY1 the pixel y coordinate that corresponds to 0
	 * @param mask the modifiers that were active at drag
	 * @param zoomFactor the amount to zoom the image display by
	 * @param view the ImagePanel the shape is displayed on
	 * @return always false
	 */
	@Override
	public boolean dragHandle(int x, int y, int viewX1, int viewY1, int mask, double zoomFactor, JPanel view)
	{
		boolean fixedRatio = ((mask & Event.SHIFT_MASK) != 0);
		if (!enabled)
			setRectangleBounds(anchorX, anchorY, (x - viewX1) / zoomFactor, (y - viewY1) / zoomFactor, fixedRatio);
		else
		{
			rotated = true;
			// Sets the crosshair cursor only when another cursor is showing, avoiding a new Cursor
			// object on every drag event.
			if (viewer.getCursor().getType() != Cursor.CROSSHAIR_CURSOR)
				viewer.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
			// At most one handle flag is set, by resizeHandle. An edge handle keeps the
			// perpendicular coordinate at the current edge value, so only one dimension changes.
			if (handleTopLeft)
			{
				visible = true;
				setRectangleBounds((x - viewX1) / zoomFactor, (y - viewY1) / zoomFactor, anchorX, anchorY, fixedRatio);
			}
			else if (handleTopMiddle)
			{
				visible = true;
				setRectangleBounds(rect.x, (y - viewY1) / zoomFactor, anchorX, anchorY, fixedRatio);
			}
			else if (handleTopRight)
			{
				visible = true;
				setRectangleBounds((x - viewX1) / zoomFactor, (y - viewY1) / zoomFactor, anchorX, anchorY, fixedRatio);
			}
			else if (handleMiddleLeft)
			{
				visible = true;
				setRectangleBounds((x - viewX1) / zoomFactor, rect.y, anchorX, anchorY, fixedRatio);
			}
			else if (handleMiddleRight)
			{
				visible = true;
				setRectangleBounds(anchorX, anchorY, (x - viewX1) / zoomFactor, rect.y + rect.height, fixedRatio);
			}
			else if (handleBottomLeft)
			{
				visible = true;
				setRectangleBounds(anchorX, anchorY, (x - viewX1) / zoomFactor, (y - viewY1) / zoomFactor, fixedRatio);
			}
			else if (handleBottomMiddle)
			{
				visible = true;
				setRectangleBounds(anchorX, anchorY, rect.x + rect.width, (y - viewY1) / zoomFactor, fixedRatio);
			}
			else if (handleBottomRight)
			{
				visible = true;
				setRectangleBounds(anchorX, anchorY, (x - viewX1) / zoomFactor, (y - viewY1) / zoomFactor, fixedRatio);
			}
			else if (mirrored)
			{
				visible = true;
				moveBy(((x - viewX1) / zoomFactor) - scale, ((y - viewY1) / zoomFactor) - opacity);
			}
		}
		scale = (x - viewX1) / zoomFactor;
		opacity = (y - viewY1) / zoomFactor;
		return false;
	}

	/**
	 * Checks whether the mouse pointer is over a handle or inside the
	 * rectangle and sets the cursor accordingly.
	 *
	 * @param x the x coordinate of the mouse pointer
	 * @param y the y coordinate of the mouse pointer
	 * @param viewX1 the pixel x coordinate that corresponds to 0
	 * @param viewY1 the pixel y coordinate that corresponds to 0
	 * @param mask the mask indicating the event modifiers
	 * @param zoomFactor the amount to zoom the image display by
	 * @param view the ImagePanel the shape is displayed on
	 * @return true if a handle or the rectangle was hit
	 */
	@Override
	public boolean resizeHandle(int x, int y, int viewX1, int viewY1, int mask, double zoomFactor, JPanel view)
	{
		// Every flag is cleared first, so at most one is set when this method returns.
		handleTopLeft = false;
		handleTopMiddle = false;
		handleTopRight = false;
		handleMiddleLeft = false;
		handleMiddleRight = false;
		handleBottomLeft = false;
		handleBottomMiddle = false;
		handleBottomRight = false;
		mirrored = false;
		if (visible && enabled)
		{
			double dx1 = (x - viewX1) / zoomFactor;
			double dy1 = (y - viewY1) / zoomFactor;
			// The handle tolerance is 4 screen pixels converted to image units, so handles are
			// equally easy to grab at any zoom.
			double handleSize = (double)4 / zoomFactor;
			double ax = rect.x;
			double ay = rect.y;
			double bx = rect.x + rect.width;
			double by = rect.y + rect.height;
			double cx = (ax + bx) / 2.0;
			double cy = (ay + by) / 2.0;
			// Corners and midpoints are tested before the body. When handles overlap on a tiny
			// rectangle, the earlier test in this order wins.
			if (Math.abs(dx1 - ax) < handleSize && Math.abs(dy1 - ay) < handleSize)
			{
				handleTopLeft = true;
				// The anchor is set to the opposite side, and dragHandle then resizes relative to
				// that fixed point.
				anchorX = bx;
				anchorY = by;
				Cursor resize = new Cursor(Cursor.NW_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - cx) < handleSize && Math.abs(dy1 - ay) < handleSize)
			{
				handleTopMiddle = true;
				anchorX = bx;
				anchorY = by;
				Cursor resize = new Cursor(Cursor.N_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - bx) < handleSize && Math.abs(dy1 - ay) < handleSize)
			{
				handleTopRight = true;
				anchorX = ax;
				anchorY = by;
				Cursor resize = new Cursor(Cursor.NE_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - ax) < handleSize && Math.abs(dy1 - cy) < handleSize)
			{
				handleMiddleLeft = true;
				anchorX = bx;
				anchorY = by;
				Cursor resize = new Cursor(Cursor.W_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - bx) < handleSize && Math.abs(dy1 - cy) < handleSize)
			{
				handleMiddleRight = true;
				anchorX = ax;
				anchorY = ay;
				Cursor resize = new Cursor(Cursor.E_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - ax) < handleSize && Math.abs(dy1 - by) < handleSize)
			{
				handleBottomLeft = true;
				anchorX = bx;
				anchorY = ay;
				Cursor resize = new Cursor(Cursor.SW_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - cx) < handleSize && Math.abs(dy1 - by) < handleSize)
			{
				handleBottomMiddle = true;
				anchorX = ax;
				anchorY = ay;
				Cursor resize = new Cursor(Cursor.S_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (Math.abs(dx1 - bx) < handleSize && Math.abs(dy1 - by) < handleSize)
			{
				handleBottomRight = true;
				anchorX = ax;
				anchorY = ay;
				Cursor resize = new Cursor(Cursor.SE_RESIZE_CURSOR);
				viewer.setCursor(resize);
				return true;
			}
			else if (hitTest(x, y, viewX1, viewY1, zoomFactor))
			{
				mirrored = true;
				Cursor drag = new Cursor(Cursor.MOVE_CURSOR);
				viewer.setCursor(drag);
				return true;
			}
			else
				viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
		}
		return false;
	}
}
