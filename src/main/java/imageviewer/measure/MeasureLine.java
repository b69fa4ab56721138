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
import imageviewer.dialogs.CalibrateDistanceDialog;
import imageviewer.display.ImagePanel;
import imageviewer.util.SwingUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * A class representing a length measurement.
 *
 */
public class MeasureLine extends ImageGraphic
{
	/** The start and end point of this measurement line. */
	protected Line2D.Double line = null;
	
	/** The length of this line in pixels. */
	protected double pixelLength = 0;
	
	/** The length of this line in millimeters. */
	protected double realLength = 0;
	
	/** Show a measurement calibration dialog. */
	protected boolean showDialog = false;
	
	// Metrics of the distance label
	protected float labelLeft = 0;
	protected float labelTop = 0;
	protected float labelRight = 0;
	protected float labelBottom = 0;
	protected float labelX = 0;
	protected float labelY = 0;
	protected String label = "";
	
	/** Indicates which point is being dragged. */
	protected boolean draggingStart = false;
	protected boolean draggingEnd = false;
	
	protected ImageViewer viewer = null;

	/**
	 * Creates a new instance.
	 * 
	 */
	public MeasureLine(ImageViewer viewer, DicomFrame image)
    {
    	super(image);
    	this.text = "MEAS_LINE";
    	this.viewer = viewer;
    }
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		MeasureLine ml = (MeasureLine) super.clone();
		if (this.line != null) ml.line = (Line2D.Double) this.line.clone();
		else ml.line = null;
		return ml;
	}

	/**
	 * Set the show calibration dialog flag.
	 * 
	 * @param flag true to show the calibration dialog, false otherwise.
	 */
	public void setShowDialog(boolean flag)
	{
		showDialog = flag;
	}
	
	/**
	 * Set the start and end point of this measurement line.
	 * 
	 * @param x1 start x
	 * @param y1 start y
	 * @param x2 end x
	 * @param y2 end y
	 */
	public void setPoints(double x1, double y1, double x2, double y2)
	{
		if (line == null)
		{
			line = new Line2D.Double(x1, y1, x2, y2);
		}
		else
		{
			line.x1 = x1;
			line.y1 = y1;
			line.x2 = x2;
			line.y2 = y2;
		}
		
		// Enforce that 0 <= point.x <= width and 0 <= point.y <= height
		if (this.image != null && this.image.getRenderedImage() != null)
		{
			RenderedImage ri = this.image.getRenderedImage();
			if (line.x1 > ri.getWidth()) line.x1 = ri.getWidth();
			if (line.x1 < 0) line.x1 = 0;
			if (line.x2 > ri.getWidth()) line.x2 = ri.getWidth();
			if (line.x2 < 0) line.x2 = 0;
			if (line.y1 > ri.getHeight()) line.y1 = ri.getHeight();
			if (line.y1 < 0) line.y1 = 0;
			if (line.y2 > ri.getHeight()) line.y2 = ri.getHeight();
			if (line.y2 < 0) line.y2 = 0;
		}
		
		// Immediately recalculate the length
		recalculate();
	}
	
	/**
	 * Determine if the mouse is clicked near this measurement line.
	 * 
	 * @param x x-location of mouse
	 * @param y y-location of mouse
	 * @param originX the visible image's x-location
	 * @param originY the visible image's y-location
	 * @param zoom the current zoom factor
	 */
	@Override
	public boolean hitTest(int x, int y, int originX, int originY,
		double zoom)
	{
		// First, make sure we can see the line at all
		if (line == null) return false;
		// Convert image coordinates to screen pixels; adding 0.5 before the int cast rounds
		// non-negative values to the nearest pixel.
		int x1 = (int) ((line.x1 * zoom) + 0.5 + originX);
		int y1 = (int) ((line.y1 * zoom) + 0.5 + originY);
		int x2 = (int) ((line.x2 * zoom) + 0.5 + originX);
		int y2 = (int) ((line.y2 * zoom) + 0.5 + originY);

		// Get the box of the entire line
		int x1Box, y1Box, width, height;
		int size = 4;
		if (x1 <= x2)
		{
			x1Box = x1;
			width = x2 - x1;
		}
		else
		{
			x1Box = x2;
			width = x1 - x2;
		}
		if (y1 <= y2)
		{
			y1Box = y1;
			height = y2 - y1;
		}
		else
		{
			y1Box = y2;
			height = y1 - y2;
		}
		
		// Do a quick test to see if we can save time
		if (x < (x1Box - size/2)) return false;
		if (y < (y1Box - size/2)) return false;
		if (x > (x1Box + width + size/2)) return false;
		if (y > (y1Box + height + size/2)) return false;

		// Get the actual distance from the mouse level to the line
		double xLine = 0;
		double yLine = 0;
		int xPoint = 0;
		int yPoint = 0;
		int yDist = 0;
		int xDist = 0;
		int expectedDistance = 5;
		if (x2 != x1)
		{
			// Slope dy/dx of the screen line; x2 != x1 is checked above so the division cannot be
			// by zero.
			double theta = (double) (y2 - y1) / (double) (x2 - x1);
			xPoint = x;
			// Y on the line at the mouse's x; a hit is any mouse point within expectedDistance
			// pixels of it vertically.
			yPoint = (int) ((theta * (xPoint - x1)) + 0.5 + y1);
			yDist = yPoint - y;
			if (yDist < 0) yDist = -yDist;
			if (yDist < expectedDistance)
			{
				return true;
			}
			
			// If we can't get a y-distance, try getting an x-distance
			// instead
			if (y2 != y1)
			{
				// Inverse slope dx/dy, used for steep lines where a small vertical offset gives a
				// large miss; y2 != y1 is checked above.
				theta = (double) (x2 - x1) / (double) (y2 - y1);
				yPoint = y;
				xPoint = (int) ((theta * (yPoint - y1)) + 0.5 + x1);
				xDist = xPoint - x;
				if (xDist < 0) xDist = -xDist;
				if (xDist < expectedDistance)
				{
					return true;
				}
				else
					return false;
			}
			else
			{
				// Horizontal line
				return true;
			}
		}
		else
		{
			// Vertical line
			return true;
		}
	}

	/**
	 * Paint this measurement line.
	 * 
	 * @param g2 current graphics context
	 * @param originX the visible image's x-location
	 * @param originY the visible image's y-location
	 * @param zoom the current zoom factor
	 */
	@Override
	public void paint(Graphics2D g2, int originX, int originY, double zoom)
	{
		// Save the graphics state
		Color colorOld = g2.getColor();
		Font fontOld = g2.getFont();
		
		// Set the new graphics state
		Font f = null;
		if (this.locked) f = new Font("Dialog", Font.BOLD, 12);
		else f = SwingUtils.defaultFont.deriveFont(Font.BOLD);
		FontMetrics fm = g2.getFontMetrics(f);
		g2.setFont(f);
		
		// Figure out which offset to use for the red line
		int xOff = 0;
		int yOff = 0;
		// Offset the red copy one pixel across the line's main direction, so a mostly horizontal
		// line gets a red edge below the yellow one and a steep line gets one to the right.
		if (Math.abs(line.getX2() - line.getX1())
			> Math.abs(line.getY2() - line.getY1()))
		{
			yOff = 1;
		}
		else
		{
			xOff = 1;
		}
		
		// Add 0.5 (rather than rounding) to get prettier results
		g2.setColor(Color.YELLOW);
		g2.drawLine(
			(int) (line.getX1() * zoom + 0.5 + originX),
			(int) (line.getY1() * zoom + 0.5 + originY),
			(int) (line.getX2() * zoom + 0.5 + originX),
			(int) (line.getY2() * zoom + 0.5 + originY)
		);
		g2.setColor(Color.RED);
		g2.drawLine(
			(int) (line.getX1() * zoom + 0.5 + originX + xOff),
			(int) (line.getY1() * zoom + 0.5 + originY + yOff),
			(int) (line.getX2() * zoom + 0.5 + originX + xOff),
			(int) (line.getY2() * zoom + 0.5 + originY + yOff)
		);
		
		// Make sure this text is visible
		if (this.viewer.settings.showMeasureValues && this.enabled && !this.rotated)
		{
			double labelXNew = (line.getX1() * zoom + line.getX2() * zoom) / 2.0 + originX;
			double labelYNew = (line.getY1() * zoom + line.getY2() * zoom) / 2.0 + originY;
			
			// Add the label to the center of the line
			if (realLength >= 0)
			{
				int places = 1;
				if (this.viewer.settings.measurementUnit.equals("mm"))
				{
					label = NumberFormatter.formatFloat((float) realLength, places)
						+ " " + this.viewer.settings.measurementUnit;
				}
				else if (this.viewer.settings.measurementUnit.equals("cm"))
				{
					// realLength is in millimetres; dividing by 10 gives centimetres, shown with
					// one more decimal place (2).
					label = NumberFormatter.formatFloat((float) realLength/10.0f, ++places)
						+ " " + this.viewer.settings.measurementUnit;
				}
				else if (this.viewer.settings.measurementUnit.equals("in"))
				{
					// 25.4 mm per inch, shown with 2 decimal places; a unit other than mm, cm or
					// in leaves the previous label text.
					label = NumberFormatter.formatFloat((float) realLength/25.4f, ++places)
						+ " " + this.viewer.settings.measurementUnit;
				}
			}
			else
			{
				label = "? " + this.viewer.settings.measurementUnit;
			}
			
			// Center the text on the line
			int labelWidth = fm.stringWidth(label);
			int labelHeight = fm.getAscent();
			// Integer division: a 25-pixel-wide label shifts left by 12, not 12.5.
			double labelXText = labelXNew - labelWidth / 2;
			double labelYText = labelYNew + labelHeight / 2;
			int paddingHeight = 2;
			int paddingWidth = 4;
			
			// Fill a dark box
			if (this.locked) g2.setColor(new Color(50, 50, 50));
			else g2.setColor(new Color(50, 50, 50, 190));
			g2.fillRoundRect(
				(int) (labelXText - paddingWidth),
				(int) (labelYText - labelHeight - paddingHeight),
				labelWidth + paddingWidth*2,
				labelHeight + paddingHeight*2,
				8,8);
			
			// Draw a light border
			g2.setColor(Color.LIGHT_GRAY);
			g2.drawRoundRect(
				(int) (labelXText - paddingWidth),
				(int) (labelYText - labelHeight - paddingHeight),
				labelWidth + paddingWidth*2,
				labelHeight + paddingHeight*2,
				8,8);
				
			// Set the label metrics for later use in the GUI
			this.labelLeft = (float) ((labelXText - originX - paddingWidth) / zoom);
			this.labelTop = (float) ((labelYText - originY - labelHeight - paddingHeight) / zoom);
			this.labelRight = this.labelLeft + (float) ((labelWidth + paddingWidth*2) / zoom);
			this.labelBottom = this.labelTop + (float) ((labelHeight + paddingHeight*2) / zoom);
			// The anchor is the line midpoint in image coordinates, unlike the box edges, which
			// are taken from the screen position.
			this.labelX = (float) ((line.getX1() + line.getX2()) / 2.0);
			this.labelY = (float) ((line.getY1() + line.getY2()) / 2.0);
			
			// Paint the distance label centered on the distance line
			g2.setColor(Color.CYAN);
			g2.drawString(label, (int) labelXText, (int) labelYText);
		}
		// Endpoint handles are drawn only for an unlocked, finished line that is not being
		// dragged.
		if (this.visible && !this.locked && this.enabled && !this.rotated)
		{
			// Once more, add 0.5 to get nicer-looking results
			g2.setColor(Color.RED);
			g2.drawRect(
				(int) (line.getX1() * zoom + originX - this.defaultThickness/2 + 0.5), 
				(int) (line.getY1() * zoom + originY - this.defaultThickness/2 + 0.5),
				this.defaultThickness, this.defaultThickness);
			g2.setColor(Color.YELLOW);
			g2.drawRect(
				(int) (line.getX1() * zoom + originX - this.defaultThickness/2
					+ 0.5 - 1), 
				(int) (line.getY1() * zoom + originY - this.defaultThickness/2
					+ 0.5 - 1),
				this.defaultThickness + 2, this.defaultThickness + 2);
			g2.setColor(Color.RED);
			g2.drawRect(
				(int) (line.getX2() * zoom + originX - this.defaultThickness/2
					+ 0.5),
				(int) (line.getY2() * zoom + originY - this.defaultThickness/2
					+ 0.5), 
				this.defaultThickness, this.defaultThickness);
			g2.setColor(Color.YELLOW);
			g2.drawRect(
				(int) (line.getX2() * zoom + originX - this.defaultThickness/2
					+ 0.5 - 1),
				(int) (line.getY2() * zoom + originY - this.defaultThickness/2
					+ 0.5 - 1), 
				this.defaultThickness + 2, this.defaultThickness + 2);
		}
		
		// Restore the graphics state
		g2.setColor(colorOld);
		g2.setFont(fontOld);
	}
	
	/**
	 * Recalculate the pixel length and the real length of this line.
	 * 
	 * @returns the pixel length
	 */
	private double recalculate()
	{
		// Quit if we haven't set the line yet
		if (line == null) return 0;

		// De-transform the line temporarily
		applyReverseTransforms();

		// Get the pixel length
		double dxSquared = (line.x1 - line.x2) * (line.x1 - line.x2);
		double dySquared = (line.y1 - line.y2) * (line.y1 - line.y2);
		pixelLength = Math.sqrt(dxSquared + dySquared);

		// Get the real distance
		double pixelSpacingY = image.getPixelSpacingY((int) line.x1, (int) line.y1);
		double pixelSpacingX = image.getPixelSpacingX((int) line.x1, (int) line.y1);
		double pixelSpacingZ = 0;
		double unused = 0;
		if (pixelSpacingY > 0 && pixelSpacingX > 0)
		{
			// Scale each axis by its own spacing: dx = 3, dy = 4 px with 0.5 mm spacing gives 2.5
			// mm.
			realLength = Math.sqrt(
				dxSquared * pixelSpacingX * pixelSpacingX
				+ dySquared * pixelSpacingY * pixelSpacingY);
		}
		else
			realLength = -1;
		
		// Re-transform the line
		applyTransforms();
		
		return pixelLength;
	}
	
	@Override
	public void onTransformChanged()
	{
		recalculate();
	}

	/**
	 * Rotate this object 90 degrees clockwise based upon the
	 * given image width and height.
	 * 
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void rotate90(int width, int height)
	{
		if (line != null)
		{
			// Rotating 90 degrees clockwise maps (x, y) to (height - 1 - y, x).
			line.setLine(
					(double) height - 1 - line.y1, (double) line.x1,
					(double) height - 1 - line.y2, (double) line.x2);
		}
	}

	/**
	 * Rotate this object 270 degrees clockwise based upon the
	 * given image width and height.
	 * 
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void rotate270(int width, int height)
	{
		if (line != null)
		{
			// Rotating 270 degrees clockwise maps (x, y) to (y, width - 1 - x).
			line.setLine(
					(double) line.y1, (double) width - 1 - line.x1,
					(double) line.y2, (double) width - 1 - line.x2);
		}
	}

	/**
	 * Flip this object horizontally based upon the
	 * given image width and height.
	 * 
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void flipHorizontal(int width, int height)
	{
		if (line != null)
		{
			// Mirror x around the image width: x becomes width - 1 - x.
			line.setLine(
					(double) width - 1 - line.x1, (double) line.y1,
					(double) width - 1 - line.x2, (double) line.y2);
		}
	}

	/**
	 * Flip this object vertically based upon the
	 * given image width and height.
	 * 
	 * @param width the width of the image
	 * @param height the height of the image
	 */
	@Override
	public void flipVertical(int width, int height)
	{
		if (line != null)
		{
			// Mirror y around the image height: y becomes height - 1 - y.
			line.setLine(
					(double) line.x1, (double) height - 1 - line.y1,
					(double) line.x2, (double) height - 1 - line.y2);
		}
	}

	/**
	 * Translate the measurement line by a certain amount.
	 * 
	 * @param x the translate x amount
	 * @param y the translate y amount
	 */
	public void translate(double x, double y)
	{
		// image must be non-null here, unlike in setPoints, which checks for it.
		RenderedImage ri = this.image.getRenderedImage();

		if (line != null)
		{
			// Get the minimum x-translation so we don't translate outside
			// the image boundary
			double xMin = -99999;
			double yMin = -99999;
			double xMax = 99999;
			double yMax = 99999;
			if (-line.x1 > xMin) xMin = -line.x1;
			if (-line.x2 > xMin) xMin = -line.x2;
			if (ri.getWidth() - line.x1 < xMax) xMax = ri.getWidth() - line.x1;
			if (ri.getWidth() - line.x2 < xMax) xMax = ri.getWidth() - line.x2;
			if (-line.y1 > yMin) yMin = -line.y1;
			if (-line.y2 > yMin) yMin = -line.y2;
			if (ri.getHeight() - line.y1 < yMax) yMax = ri.getHeight() - line.y1;
			if (ri.getHeight() - line.y2 < yMax) yMax = ri.getHeight() - line.y2;
			
			// Fix the minimums and maximums if necessary
			if (x < xMin) x = xMin;
			if (x > xMax) x = xMax;
			if (y < yMin) y = yMin;
			if (y > yMax) y = yMax;
			
			// Translate the line object
			line.x1 += x;
			line.y1 += y;
			line.x2 += x;
			line.y2 += y;
			
			// Recalculate
			recalculate();
		}
	}
	
	public double getPixelLength()
	{
		return pixelLength;
	}
	
	public double getRealLength()
	{
		return realLength;
	}

	/**
	 * Write the measurement to a presentation state.
	 */
	@Override
	public void attachListener(PresentationState presentationState)
	{
		TextLayer textLayer = null;
		ReferencedSeries refPresentation = null;
		ReferencedImage refImage = null;
		AnnotationGroup group = null;
		GraphicObject graphic = null;
		TextAnnotation textAnnotation = null;
		float[] p = null;

		// Quit if the line isn't intact
		if (line == null) return;

		// Create a new text layer
		textLayer = new TextLayer(presentationState);
		textLayer.setTextString("");
		textLayer.setLayerOrder(presentationState.getNextLayerOrder());
		// The layer name prefix is what loadFromDocument looks for when reading a group back, so
		// the two must match.
		textLayer.setLayerName("RE_MS_DISTANCE_" + textLayer.getLayerOrder());
		
		// Get a new referenced presentation state
		DicomObject currentPresentation = this.image.getDicomObject();
		refPresentation = new ReferencedSeries(presentationState);
		refPresentation.setSeriesInstanceUid(currentPresentation.getSeriesUid());
		
		// Get a new referenced image
		refImage = new ReferencedImage(presentationState);
		refImage.setSopClassUid(currentPresentation.getSopClassUid());
		refImage.setInstanceUid(currentPresentation.getSopInstanceUid());
		// getFrameNumber is zero-based while the stored frame number is one-based.
		refImage.addFrame(this.image.getFrameNumber() + 1);
		
		// Create a new annotation group
		group = new AnnotationGroup(presentationState);
		group.setLayerName(textLayer.getLayerName());
		group.mergeReferencedImage(refImage);
		
		// De-transform the line while its points are written
		this.applyReverseTransforms();
		
		// Add a polyline graphic object
		graphic = new GraphicObject(presentationState);
		graphic.setText("POLYLINE");
		graphic.setFilled(false);
		graphic.setUnits("PIXEL");
		graphic.setPointCount(2); // two points
		p = new float[4];
		p[0] = (float) line.getX1();
		p[1] = (float) line.getY1();
		p[2] = (float) line.getX2();
		p[3] = (float) line.getY2();
		graphic.setPoints(p);
		group.addGraphicObject(graphic);
		
		// Add a text annotation
		if (this.viewer.settings.showMeasureValues)
		{
			textAnnotation = new TextAnnotation(presentationState);
			textAnnotation.setGraphicUnits("PIXEL");
			textAnnotation.setTextUnits("PIXEL");
			// The label and its box come from the last paint, so they are only current if the line
			// was painted with its text shown.
			textAnnotation.setText(label);
			textAnnotation.setTextPosition(this.labelLeft, this.labelTop);
			textAnnotation.setBottomRight(this.labelRight, this.labelBottom);
			textAnnotation.setAnchorPoint(this.labelX, this.labelY);
			textAnnotation.setVisible(true);
			group.addTextObject(textAnnotation);
		}
		
		// Add it all
		presentationState.addReferencedSeriesItem(refPresentation).addReferencedImage((ReferencedImage) refImage.clone());
		presentationState.addGraphicLayer(textLayer);
		presentationState.addGraphicAnnotation(group);
		
		// Re-transform the graphics
		applyTransforms();
	}

	/**
	 * Load the measurement from an annotation group.
	 * 
	 * @param group the annotation group
	 */
	public boolean loadFromDocument(AnnotationGroup group)
	{
		// Quit if we didn't get a line
		if (group == null || !group.getLayerName().startsWith("RE_MS_DISTANCE"))
		{
			this.enabled = true;
			return false;
		}
		if (group.getGraphicObjects() == null || group.getGraphicObjects().size() != 1)
		{
			this.enabled = true;
			return false;
		}
		GraphicObject graphic = (GraphicObject)
			group.getGraphicObjects().elementAt(0);
		if (!graphic.getText().equalsIgnoreCase("POLYLINE")
			|| graphic.getPointCount() != 2)
		{
			this.enabled = true;
			return false;
		}
		float[] points = graphic.getPoints();
		if (points == null || points.length != 4)
		{
			this.enabled = true;
			return false;
		}
		
		// Create the graphic line
		this.setPoints(points[0], points[1], points[2], points[3]);
		this.enabled = true;
		return true;
	}

	@Override
    public boolean hitTestAt(int x, int y, int originX, int originY, int thickness, int size, double zoom, JPanel imagePanel)
    {
		if (!this.enabled)
		{
			// While the line is still being created, a click sets both endpoints to the same image
			// point.
			this.setPoints((x - originX)/zoom, (y - originY)/zoom,
				(x - originX)/zoom, (y - originY)/zoom);
		}
		// scale and opacity hold the last mouse position in image coordinates; dragHandle uses
		// them to compute the move offset.
		this.scale = (x - originX)/zoom;
		this.opacity = (y - originY)/zoom;
		return false;
    }
	
	@Override
	public boolean hitTestHandle(int x, int y, int originX, int originY, int size, double zoom, JPanel imagePanel)
	{
		// rotated marks an active drag; clearing it here lets the label and handles be painted
		// again once the mouse is released.
		this.rotated = false;
		this.viewer.setCursor(this.viewer.appConfig.getCurrentTool().getCursor());
		if (line != null)
		{
			if (!this.enabled)
			{
				this.setPoints(
						this.line.x1, this.line.y1,
						(x - originX)/zoom, (y - originY)/zoom);
			}
		}
		if (this.showDialog)
		{
			CalibrateDistanceDialog calibrateDistance = null;
			if (this.viewer.frame != null)
			{
				calibrateDistance = new CalibrateDistanceDialog(
						this.viewer, this.viewer.frame,
						(ImagePanel) imagePanel, this);
			}
			else
			{
				calibrateDistance = new CalibrateDistanceDialog(
						this.viewer, (ImagePanel) imagePanel, this);
			}
			calibrateDistance.setVisible(true);
		}
		// The first release ends creation: the line becomes enabled, and true is returned only on
		// that call.
		if (!this.enabled)
		{
			this.enabled = true;
			return true;
		}
	    return false;
    }

	@Override
	public boolean dragHandle(int x, int y, int originX, int originY, int size, double zoom, JPanel imagePanel)
	{
		if (!this.enabled)
		{
			if (this.line != null)
			{
				this.setPoints(
						this.line.x1, this.line.y1,
						(x - originX)/zoom, (y - originY)/zoom);
			}
		}
		else
		{
			// Setting rotated hides the label and handles while the drag runs.
			this.rotated = true;
			if (this.viewer.getCursor().getType() != Cursor.CROSSHAIR_CURSOR)
			{
				this.viewer.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
			}
			if (this.draggingStart)
			{
				this.visible = true;
				this.setPoints((x - originX)/zoom, (y - originY)/zoom,
						this.line.x2, this.line.y2);
			}
			else if (this.draggingEnd)
			{
				this.visible = true;
				this.setPoints(this.line.x1, this.line.y1,
						(x - originX)/zoom, (y - originY)/zoom);
			}
			else if (this.mirrored)
			{
				this.visible = true;
		    	this.translate((x - originX)/zoom - this.scale, (y - originY)/zoom - this.opacity);
			}
		}
		this.scale = (x - originX)/zoom;
		this.opacity = (y - originY)/zoom;
	    return false;
	}

	@Override
	public boolean resizeHandle(int x, int y, int originX, int originY, int size, double zoom, JPanel imagePanel)
	{
		// Clear all drag modes first so that at most one is active after this call.
		this.draggingStart = false;
		this.draggingEnd = false;
		this.mirrored = false;

		if (this.visible && this.enabled)
		{
	    	double xImg = (x - originX)/zoom;
	    	double yImg = (y - originY)/zoom;
	    	// A 4-screen-pixel grab radius converted to image units, so handles are equally easy
	    	// to grab at any zoom.
	    	double tolerance = 4 / zoom;
			// The start point is tested first, so when the endpoints overlap the start handle is
			// the one that moves.
			if (Math.abs(xImg - this.line.x1) < tolerance && Math.abs(yImg - this.line.y1) < tolerance)
			{
				this.draggingStart = true;
				Cursor c = new Cursor(Cursor.MOVE_CURSOR);
				this.viewer.setCursor(c);
				return true;
			}
			if (Math.abs(xImg - this.line.x2) < tolerance && Math.abs(yImg - this.line.y2) < tolerance)
			{
				this.draggingEnd = true;
				Cursor c = new Cursor(Cursor.MOVE_CURSOR);
				this.viewer.setCursor(c);
				return true;
			}
			else if (this.hitTest(x, y, originX, originY, zoom))
			{
				this.mirrored = true;
				Cursor c = new Cursor(Cursor.MOVE_CURSOR);
				this.viewer.setCursor(c);
				return true;
			}
			else this.viewer.setCursor(this.viewer.appConfig.getCurrentTool().getCursor());
		}
		return false;
	}
}
