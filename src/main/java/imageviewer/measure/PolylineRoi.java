/*
 * Implements an editable region-of-interest outline on one image frame, held as vertices in image
 * coordinates and drawn as straight segments, a cubic spline, an axis-aligned rectangle or a
 * freehand trace. While enabled is false the mouse callbacks are still building the shape; once it
 * is true, resizeHandle picks what a later drag changes (vertex flags in selected4, the rectangle
 * anchor, or mirrored for a whole-shape move) and dragHandle applies it. Vertex edits call
 * rebuildPath to regenerate the GeneralPath that paint and hitTest use, while the rotate and flip
 * methods transform path and points together. load fills the vertices from a presentation-state
 * graphic object and attachListener writes them back in pixel units shifted by one.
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
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class PolylineRoi extends ImageGraphic
{
	/**
	 * Fixed corner of a rectangle in image coordinates: set at the first click of mode 3 and by
	 * resizeHandle to the corner opposite the grabbed one, then read by setRectangle to decide
	 * which sides move when squaring.
	 */
	protected float anchorX = 0f;
	protected float anchorY = 0f;

	// Original image coordinates for each point comprising the polyline.
	Point2D.Float points[] = null;

	// GeneralPath drawn from polyline points.
	protected GeneralPath path = null;

	// POLYLINE or INTERPOLATED
	protected String type = "POLYLINE";

	// If true fill polyline.
	protected boolean filled = false;

	// If true close polyline.
	protected boolean closed = false;

	// Mode for creating the polyline (3 = rectangle, 4 = freehand).
	protected int mode = 0;

	// Selection markers.
	protected boolean selected4[] = null;

	/**
	 * Used only to change the mouse cursor and to look up the current tool's cursor.
	 */
	protected ImageViewer viewer = null;
	
	public PolylineRoi(ImageViewer v, DicomFrame ip)
	{
		super(ip);
		text = "POLYLINE_INTERPOLATED";
		viewer = v;
	}

	/**
	 * The vertex array, the path and the selection flags are copied element by element, so moving
	 * a vertex of the copy leaves the original's outline unchanged.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PolylineRoi dup = (PolylineRoi)super.clone();
		if (points != null)
		{
			dup.points = new Point2D.Float[points.length];
			for (int i = 0; i < points.length; i++)
				dup.points[i] = (Point2D.Float)points[i].clone();
		}
		else
			dup.points = null;
		if (path != null)
			dup.path = (GeneralPath)path.clone();
		else
			dup.path = null;
		if (selected4 != null)
		{
			dup.selected4 = new boolean[selected4.length];
			for (int i = 0; i < selected4.length; i++)
				dup.selected4[i] = selected4[i];
		}
		else
			dup.selected4 = null;
		return (Object)dup;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Clamps to 0..width and 0..height inclusive, so on a 512-wide image x = 600 becomes 512 and x
	 * = -3 becomes 0; without a rendered image the point is kept as given.
	 */
	public void addPoint(float x, float y)
	{
		// Constrain to image coordinates.
		if (image != null && image.getRenderedImage() != null)
		{
			RenderedImage img = image.getRenderedImage();
			float max_x = img.getWidth();
			float max_y = img.getHeight();
			if (x > max_x)
				x = max_x;
			if (x < 0f)
				x = 0f;
			if (y > max_y)
				y = max_y;
			if (y < 0f)
				y = 0f;
		}

		if (points == null)
		{
			points = new Point2D.Float[1];
			points[0] = new Point2D.Float(x, y);
		}
		else
		{
			Point2D.Float old[] = points;
			points = new Point2D.Float[old.length+1];
			for (int i = 0; i < old.length; i++)
				points[i] = old[i];
			points[old.length] = new Point2D.Float(x, y);
			old = null;
		}
		// Growing the array clears every selection flag, so no vertex stays picked for dragging
		// after a point is added.
		selected4 = new boolean[points.length];
		for (int i = 0; i < selected4.length; i++)
			selected4[i] = false;
		rebuildPath();
		return;
	}

	/**
	 * With one point left this leaves an empty array rather than null, and rebuildPath then
	 * produces an empty path.
	 */
	public void removeLastPoint()
	{
		if (points == null || points.length == 0)
			return;
		Point2D.Float old[] = points;
		points = new Point2D.Float[old.length-1];
		for (int i = 0; i < points.length; i++)
			points[i] = old[i];
		old = null;
		selected4 = new boolean[points.length];
		for (int i = 0; i < selected4.length; i++)
			selected4[i] = false;
		rebuildPath();
		return;
	}

	/**
	 * Clamps the same way as addPoint, then moves vertex which in place; an index at or past the
	 * end is ignored and the path is left as is.
	 */
	public void setPoint(float x, float y, int which)
	{
		// Constrain to image coordinates.
		if (image != null && image.getRenderedImage() != null)
		{
			RenderedImage img = image.getRenderedImage();
			float max_x = img.getWidth();
			float max_y = img.getHeight();
			if (x > max_x)
				x = max_x;
			if (x < 0f)
				x = 0f;
			if (y > max_y)
				y = max_y;
			if (y < 0f)
				y = 0f;
		}

		if (which < points.length)
		{
			points[which].setLocation(x, y);
			rebuildPath();
		}
	}

	/**
	 * Builds a closed five-vertex rectangle from two opposite corners given in any order,
	 * optionally squared around anchorX and anchorY.
	 */
	public void setRectangle(float x1, float y1, float x2, float y2, boolean square)
	{
		float x_top = 0f;
		float x_bot = 0f;
		float y_top = 0f;
		float y_bot = 0f;
		// Negative corner values are raised to 0 before ordering; x_bot and y_bot end up holding
		// the width and height, not a second corner.
		float ltx = x1;
		if (x1 < 0f) ltx = 0f;
		float rbx = x2;
		if (x2 < 0f) rbx = 0f;
		float xx = y1;
		if (y1 < 0f) xx = 0f;
		float yy = y2;
		if (y2 < 0f) yy = 0f;
		// Corners (40,25) and (10,10) give x_top 10, width 30, y_top 10, height 15, the same as
		// the reverse order.
		if (ltx <= rbx)
		{
			x_top = ltx;
			x_bot = rbx - ltx;
		}
		else
		{
			x_top = rbx;
			x_bot = ltx - rbx;
		}
		if (xx <= yy)
		{
			y_top = xx;
			y_bot = yy - xx;
		}
		else
		{
			y_top = yy;
			y_bot = xx - yy;
		}

		// Clamp to image coordinates.
		if (image != null && image.getRenderedImage() != null)
		{
			RenderedImage img = image.getRenderedImage();
			float max_x = img.getWidth();
			float max_y = img.getHeight();
			if (x_top > max_x)
				x_top = max_x;
			if (x_top < 0f)
				x_top = 0f;
			// The width is trimmed so the right edge never passes the image width, e.g. x_top 500
			// with width 30 on a 512-wide image becomes width 12.
			if (x_top + x_bot > max_x)
				x_bot = max_x - x_top;
			if (y_top > max_y)
				y_top = max_y;
			if (y_top < 0f)
				y_top = 0f;
			if (y_top + y_bot > max_y)
				y_bot = max_y - y_top;
		}

		// Constrain to square if selected.
		if (square == true)
		{
			// The shorter side wins and the squared box keeps the anchor corner fixed: anchor
			// (10,10) to (40,25) gives width 15 from x 10; anchor (40,25) to (10,10) moves x_top
			// to 10+30-15 = 25. If the anchor matches no corner, the box is left unsquared.
			if (y_bot < x_bot)
			{
				if (isNear(anchorX, anchorY, x_top, y_top, 0.5) == true)
				{
					x_bot = y_bot;
				}
				else if (isNear(anchorX, anchorY, x_top+x_bot, y_top, 0.5) == true)
				{
					x_top = x_top + x_bot - y_bot;
					x_bot = y_bot;
				}
				else if (isNear(anchorX, anchorY, x_top+x_bot, y_top+y_bot, 0.5) == true)
				{
					x_top = x_top + x_bot - y_bot;
					x_bot = y_bot;
				}
				else if (isNear(anchorX, anchorY, x_top, y_top+y_bot, 0.5) == true)
				{
					x_bot = y_bot;
				}
			}
			else
			{
				if (isNear(anchorX, anchorY, x_top, y_top, 0.5) == true)
				{
					y_bot = x_bot;
				}
				else if (isNear(anchorX, anchorY, x_top+x_bot, y_top, 0.5) == true)
				{
					y_bot = x_bot;
				}
				else if (isNear(anchorX, anchorY, x_top+x_bot, y_top+y_bot, 0.5) == true)
				{
					y_top = y_top + y_bot - x_bot;
					y_bot = x_bot;
				}
				else if (isNear(anchorX, anchorY, x_top, y_top+y_bot, 0.5) == true)
				{
					y_top = y_top + y_bot - x_bot;
					y_bot = x_bot;
				}
			}
		}

		// The arrays are reused when there are already five vertices, so selection flags survive
		// repeated calls during a corner drag.
		if (points == null || points.length != 5)
		{
			points = new Point2D.Float[5];
			selected4 = new boolean[5];
			for (int i = 0; i < points.length; i++)
			{
				points[i] = new Point2D.Float(0f, 0f);
				selected4[i] = false;
			}
		}
		points[0].setLocation(x_top, y_top);
		points[1].setLocation(x_top+x_bot, y_top);
		points[2].setLocation(x_top+x_bot, y_top+y_bot);
		points[3].setLocation(x_top, y_top+y_bot);
		// The fifth vertex repeats the first so the straight-line path closes the outline.
		points[4].setLocation(x_top, y_top);
		rebuildPath();
		return;
	}

	/**
	 * Only modes 0 to 4 are accepted; any other value leaves both mode and type unchanged. Mode 2
	 * alone selects the spline type.
	 */
	public void setMode(int mode)
	{
		if (mode == 0)
		{
			this.type = "POLYLINE";
			this.mode = 0;
		}
		else if (mode == 1)
		{
			this.type = "POLYLINE";
			this.mode = 1;
		}
		else if (mode == 2)
		{
			this.type = "INTERPOLATED";
			this.mode = 2;
		}
		else if (mode == 3)
		{
			this.type = "POLYLINE";
			this.mode = 3;
		}
		else if (mode == 4)
		{
			this.type = "POLYLINE";
			this.mode = 4;
		}
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean isFilled()
	{
		return filled;
	}

	/**
	 * Ignored in mode 0.
	 */
	public void setFilled(boolean fFilled)
	{
		if (mode == 0)
			return;
		filled = fFilled;
	}

	/**
	 * Ignored in modes 0 and 3. Closing appends a copy of the first vertex and opening removes it,
	 * each only with at least three vertices and when the ends differ or match respectively.
	 */
	public void setClosed(boolean fClosed)
	{
		if (mode == 0 || mode == 3)
			return;
		closed = fClosed;
		if (closed == true)
		{
			if (points != null && points.length >= 3)
			{
				// A, B, C becomes A, B, C, A; a list already ending on A is left alone, so closing
				// twice adds nothing.
				if (points[0].x != points[points.length-1].x || points[0].y != points[points.length-1].y)
				{
					addPoint(points[0].x, points[0].y);
					rebuildPath();
				}
			}
		}
		else
		{
			if (points != null && points.length >= 3)
			{
				// Removing the repeated end here does not resize selected4.
				if (points[0].x == points[points.length-1].x && points[0].y == points[points.length-1].y)
				{
					Point2D.Float old[] = points;
					points = new Point2D.Float[old.length-1];
					for (int i = 0; i < points.length; i++)
						points[i] = old[i];
					old = null;
					rebuildPath();
				}
			}
		}
		return;
	}

	/**
	 * Draws the outline in yellow, fills it when filled is set, and adds square handles on the
	 * vertices; the caller's color and font are restored afterwards.
	 */
	@Override
	public void paint(Graphics2D g, int offsetX, int offsetY, double scale)
	{
		if (path == null)
			return;

		Color oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.setColor(Color.YELLOW);
		// Screen position is offset plus scale times image position: vertex (10,20) at scale 2
		// with offset (5,5) lands at (25,45).
		AffineTransform at = AffineTransform.getTranslateInstance(offsetX, offsetY);
		at.scale(scale, scale);
		GeneralPath tpath = (GeneralPath)path.createTransformedShape(at);
		g.draw(tpath);
		if (filled == true)
			g.fill(tpath);
		// Handles are hidden while a drag is under way, since dragHandle sets rotated and
		// hitTestHandle clears it.
		if (visible == true && locked != true && enabled == true && rotated != true)
		{
			// A freehand trace gets handles only on its first and last points.
			if (mode == 4)
			{
				g.setColor(Color.RED);
				g.drawRect((int)(points[0].x*scale+offsetX-defaultThickness/2+0.5),(int)(points[0].y*scale+offsetY-defaultThickness/2+0.5),defaultThickness,defaultThickness);
				g.setColor(Color.YELLOW);
				g.drawRect((int)(points[0].x*scale+offsetX-defaultThickness/2+0.5-1),(int)(points[0].y*scale+offsetY-defaultThickness/2+0.5-1),defaultThickness+2,defaultThickness+2);
				g.setColor(Color.RED);
				g.drawRect((int)(points[points.length-1].x*scale+offsetX-defaultThickness/2+0.5),(int)(points[points.length-1].y*scale+offsetY-defaultThickness/2+0.5),defaultThickness,defaultThickness);
				g.setColor(Color.YELLOW);
				g.drawRect((int)(points[points.length-1].x*scale+offsetX-defaultThickness/2+0.5-1),(int)(points[points.length-1].y*scale+offsetY-defaultThickness/2+0.5-1),defaultThickness+2,defaultThickness+2);
			}
			else
			{
				for (int i = 0; i < points.length; i++)
				{
					g.setColor(Color.RED);
					// Each handle is a red square defaultThickness wide centred on the vertex,
					// framed by a yellow square one pixel larger on every side.
					g.drawRect((int)(points[i].x*scale+offsetX-defaultThickness/2+0.5),(int)(points[i].y*scale+offsetY-defaultThickness/2+0.5),defaultThickness,defaultThickness);
					g.setColor(Color.YELLOW);
					g.drawRect((int)(points[i].x*scale+offsetX-defaultThickness/2+0.5-1),(int)(points[i].y*scale+offsetY-defaultThickness/2+0.5-1),defaultThickness+2,defaultThickness+2);
				}
			}
		}

		g.setColor(oldColor);
		g.setFont(oldFont);
		return;
	}

	/**
	 * The click is mapped back to image coordinates and tested with a 6 by 6 image-pixel box, so
	 * the screen tolerance shrinks as the zoom grows.
	 */
	@Override
	public boolean hitTest(int x, int y, int offsetX, int offsetY, double scale)
	{
		if (path != null)
		{
			int ix = (int)((x-offsetX)/scale+0.5);
			int iy = (int)((y-offsetY)/scale+0.5);

			int fuzz = 6;
			// Shape.intersects tests the path's enclosed area, so for an open outline the region
			// formed by joining its ends also counts as a hit.
			return path.intersects(ix-fuzz/2, iy-fuzz/2, fuzz, fuzz);
		}
		
		return false;
	}

	/**
	 * Every rejection path still sets enabled, marking the ROI as finished with its points
	 * untouched, and returns without building a path.
	 */
	public void load(GraphicObject gr, RenderedImage img, DisplayArea da)
	{
		if (gr == null)
		{
			enabled = true;
			return;
		}

		// Rudimentary screening.
		if (gr.getText().equalsIgnoreCase("POLYLINE") == false && gr.getText().equalsIgnoreCase("INTERPOLATED") == false)
		{
			enabled = true;
			return;
		}
		// The stored text keeps its case; rebuildPath compares it case-insensitively.
		type = gr.getText();

		int ncontours = gr.getPointCount();
		if (ncontours < 2)
		{
			enabled = true;
			return;
		}

		filled = gr.isFilled();

		float pts[] = gr.getPoints();
		if (pts == null || pts.length != 2*ncontours)
		{
			enabled = true;
			return;
		}

		points = new Point2D.Float[ncontours];
		selected4 = new boolean[ncontours];
		for (int i = 0; i < ncontours; i++)
		{
			points[i] = new Point2D.Float();
			selected4[i] = false;
			// Units other than PIXEL and DISPLAY leave each vertex at (0,0).
			if (gr.getUnits().equalsIgnoreCase("PIXEL"))
			{
				// Stored pixel values are one above the in-memory ones, the inverse of
				// attachListener: stored (11,21) becomes (10,20).
				points[i].x = pts[i*2] - 1.0f;
				points[i].y = pts[i*2+1] - 1.0f;
			}
			else if (gr.getUnits().equalsIgnoreCase("DISPLAY"))
			{
				if (da == null)
				{
					// Without a display area DISPLAY values are taken as fractions of the image
					// size: 0.5 on a 512-wide image gives x = 256.
					points[i].x = pts[i*2] * img.getWidth();
					points[i].y = pts[i*2+1] * img.getHeight();
				}
				else
				{
					float dx = 0f;
					float dy = 0f;
					dx = da.mapPixelX(pts[i*2]);
					dy = da.mapPixelY(pts[i*2+1]);
					points[i].x = dx;
					points[i].y = dy;
				}
			}
		}

		rebuildPath();
		enabled = true;
		return;
	}

	/**
	 * Straight segments are used for the POLYLINE type or with two or fewer vertices; otherwise
	 * each axis is fitted with a spline and sampled into line steps.
	 */
	private void rebuildPath()
	{
		path = new GeneralPath();

		// computeSpline needs at least two values, which the length test guarantees.
		if (type.equalsIgnoreCase("POLYLINE") != true && points.length > 2)
		{
			float xpoints[] = new float[points.length];
			float ypoints[] = new float[points.length];
			for (int i = 0; i < points.length; i++)
			{
				xpoints[i] = points[i].x;
				ypoints[i] = points[i].y;
			}
			CubicPolynomial xcoef[] = computeSpline(xpoints);
			CubicPolynomial ycoef[] = computeSpline(ypoints);

			// The path starts at the first segment's value at parameter 0, which is the first
			// vertex's coordinate.
			path.moveTo((float)xcoef[0].evaluate(0.0), (float)ycoef[0].evaluate(0.0));
			// The step count per segment comes from the length of the first segment only. If the
			// first two points coincide or lie under one pixel apart, the length is taken as 1,
			// so every segment still gets one line step to its end. A first segment 20 pixels long
			// gives increment 0.05, about 20 line steps on every segment.
			double estLength = 1.0 * points[0].distance(points[1]);
			double increment = 1.0/Math.max(estLength, 1.0);
			for (int i = 0; i < xcoef.length; i++)
			{
				for (double v = 0+increment; v <= 1; v+= increment)
				{
					path.lineTo((float)xcoef[i].evaluate(v), (float)ycoef[i].evaluate(v));
				}
			}
		}
		else
		{
			// The first vertex opens the path and every later one is joined by a straight line.
			for (int i = 0; i < points.length; i++)
			{
				if (i == 0)
					path.moveTo(points[i].x, points[i].y);
				else
					path.lineTo(points[i].x, points[i].y);
			}
		}

		return;
	}

	// Save ROI graphic object.
	@Override
	public void attachListener(PresentationState dicomPs)
	{
		// Writes the vertices as one graphic object in a new graphic layer and annotation group,
		// referencing this image's series, instance and frame.
		if (points == null)
			return;

		// Create graphic layer.
		TextLayer graphicLayer = new TextLayer(dicomPs);
		graphicLayer.setTextString("");
		graphicLayer.setLayerOrder(dicomPs.getNextLayerOrder()); 
		// With type POLYLINE and layer order 3 the name is POLYLINE_3, or POLYLINE_FREEHAND_3 in
		// freehand mode.
		if (mode == 4)
			graphicLayer.setLayerName(this.type+"_FREEHAND_"+graphicLayer.getLayerOrder());
		else
			graphicLayer.setLayerName(this.type+"_"+graphicLayer.getLayerOrder());

		// Create presentation state series.
		DicomObject h = image.getDicomObject();
		ReferencedSeries dicomPss = new ReferencedSeries(dicomPs);
		dicomPss.setSeriesInstanceUid(h.getSeriesUid());

		// Create reference to original image.
		ReferencedImage oi = new ReferencedImage(dicomPs);
		oi.setSopClassUid(h.getSopClassUid());
		oi.setInstanceUid(h.getSopInstanceUid());
		// The referenced frame number is one more than getFrameNumber, so frame 0 is stored as 1.
		oi.addFrame(image.getFrameNumber()+1);

		// Create annotation group.
		AnnotationGroup ag = new AnnotationGroup(dicomPs);
		ag.setLayerName(graphicLayer.getLayerName());

		// Add image and frame to annotation group.
		ag.mergeReferencedImage(oi);

		GraphicObject gr = new GraphicObject(dicomPs);
		gr.setText(this.type);
		gr.setFilled(this.filled);
		gr.setUnits("PIXEL");
		// The vertex copy must sit between applyReverseTransforms and applyTransforms; moving it
		// outside would save the coordinates as they stand without the reverse call.
		applyReverseTransforms();
		gr.setPointCount(points.length);
		float tpts[] = new float[2*points.length];
		for (int i = 0; i < points.length; i++)
		{
			// Adds 1 to each coordinate, matching the subtraction in load, so a save followed by a
			// load returns the same vertices.
			tpts[i*2] = points[i].x + 1.0f;
			tpts[i*2+1] = points[i].y + 1.0f;
		}
		gr.setPoints(tpts);
		ag.addGraphicObject(gr);

		// Add original image reference to presentation state series.
		dicomPs.addReferencedSeriesItem(dicomPss).addReferencedImage((ReferencedImage)oi.clone());

		// Add annotation group and layer to presentation state.
		dicomPs.addGraphicLayer(graphicLayer);
		dicomPs.addGraphicAnnotation(ag);

		applyTransforms();
		return;
	}

	// Cubic spline segments through the given coordinate values.
	private CubicPolynomial[] computeSpline(float k[])
	{ 
		// Solves a tridiagonal system for the slope D at each value, with end rows 2 and 1 and
		// inner rows 1, 4, 1, by forward elimination and back substitution; for three values gamma
		// runs 0.5, 1/3.5 = 0.2857, 1/(2-0.2857) = 0.5833.
		int n = k.length - 1;
		double gamma[] = new double[n + 1];
		double delta[] = new double[n + 1];
		double D[] = new double[n + 1];

		int i;
		gamma[0] = 0.5;

		// Rows 1 - (n - 1)
		for (i = 1; i < n; i++)
			gamma[i] = 1/(4-gamma[i-1]);

		// Row n
		gamma[n] = 1/(2-gamma[n-1]);

		// Row 0
		delta[0] = 3*(k[1]-k[0])*gamma[0];

		// Rows 1 - (n - 1)
		for (i = 1; i < n; i++)
			delta[i] = (3*(k[i+1]-k[i-1])-delta[i-1])*gamma[i];

		// Row n
		delta[n] = (3*(k[n]-k[n-1])-delta[n-1])*gamma[n];

		// Back substitution
		D[n] = delta[n];
		// For k = 0, 1, 2 the steps give delta 1.5, 1.2857, 1.0 and back substitution yields D =
		// 1, 1, 1, so every segment comes out as a straight line.
		for (i = n-1; i >= 0; i--)
			D[i] = delta[i] - gamma[i]*D[i+1];  

		CubicPolynomial x[] = new CubicPolynomial[n];
		for (i = 0; i < n; i++)
		{
			// Coefficients of a + b t + c t^2 + d t^3 for t from 0 to 1, which equals k[i] at 0
			// and k[i+1] at 1 with slopes D[i] and D[i+1]; n values give n-1 segments.
			double a = k[i];
			double b = D[i];
			double c = 3*(k[i+1]-k[i]) - 2*D[i] - D[i+1];
			double d = 2*(k[i]-k[i+1]) + D[i] + D[i+1];
			x[i] = new CubicPolynomial(this, a, b, c, d);
		}

		return x;
	}

	/**
	 * Rotates the drawn path and the vertices by a quarter turn, mapping (x,y) to (h-1-y, x); with
	 * h = 100, (10,20) becomes (79,10).
	 */
	@Override
	public void rotate90(int w, int h)
	{
		if (path == null)
			return;

		PathIterator pit = path.getPathIterator(null);
		float coords[] = new float[6];
		float pts[] = new float[6];
		int i = 0;
		int seg = 0;
		GeneralPath blah = new GeneralPath();
		while (pit.isDone() == false)
		{
			// Segment codes 0, 1 and 4 are move, line and close in PathIterator; rebuildPath emits
			// only moves and lines.
			seg = pit.currentSegment(coords);
			if (seg == 0)
			{
				i = 1;
				pts[0] = h - 1 - coords[1];
				pts[1] = coords[0];
				blah.moveTo(pts[0], pts[1]);
			}
			else if (seg == 1)
			{
				i = 1;
				pts[0] = h - 1 - coords[1];
				pts[1] = coords[0];
				blah.lineTo(pts[0], pts[1]);
			}
			else if (seg == 4)
			{
				i = 0;
				blah.closePath();
			}
			pit.next();
		}

		// Each vertex is replaced by a new point object rather than changed in place.
		if (points != null)
		{
			for (i = 0; i < points.length; i++)
			{
				Point2D.Float npt = new Point2D.Float();
				npt.x = h - 1 - points[i].y;
				npt.y = points[i].x;
				points[i] = npt;
			}
		}

		path = blah;
	}

	/**
	 * Rotates the other way, mapping (x,y) to (y, w-1-x); with w = 200, (10,20) becomes (20,189).
	 */
	@Override
	public void rotate270(int w, int h)
	{
		if (path == null)
			return;
		
		PathIterator pit = path.getPathIterator(null);
		float coords[] = new float[6];
		float pts[] = new float[6];
		int i = 0;
		int seg = 0;
		GeneralPath blah = new GeneralPath();
		while (pit.isDone() == false)
		{
			seg = pit.currentSegment(coords);
			if (seg == 0)
			{
				i = 1;
				pts[0] = coords[1];
				pts[1] = w - 1 - coords[0];
				blah.moveTo(pts[0], pts[1]);
			}
			else if (seg == 1)
			{
				i = 1;
				pts[0] = coords[1];
				pts[1] = w - 1 - coords[0];
				blah.lineTo(pts[0], pts[1]);
			}
			else if (seg == 4)
			{
				i = 0;
				blah.closePath();
			}
			pit.next();
		}

		if (points != null)
		{
			for (i = 0; i < points.length; i++)
			{
				Point2D.Float npt = new Point2D.Float();
				npt.x = points[i].y;
				npt.y = w - 1 - points[i].x;
				points[i] = npt;
			}
		}

		path = blah;
	}

	/**
	 * Mirrors left to right, mapping (x,y) to (w-1-x, y); with w = 100, x = 10 becomes 89.
	 */
	@Override
	public void flipHorizontal(int w, int h)
	{
		if (path == null)
			return;

		PathIterator pit = path.getPathIterator(null);
		float coords[] = new float[6];
		float pts[] = new float[6];
		int i = 0;
		int seg = 0;
		GeneralPath blah = new GeneralPath();
		while (pit.isDone() == false)
		{
			seg = pit.currentSegment(coords);
			if (seg == 0)
			{
				i = 1;
				pts[0] = w - 1 - coords[0];
				pts[1] = coords[1];
				blah.moveTo(pts[0], pts[1]);
			}
			else if (seg == 1)
			{
				i = 1;
				pts[0] = w - 1 - coords[0];
				pts[1] = coords[1];
				blah.lineTo(pts[0], pts[1]);
			}
			else if (seg == 4)
			{
				i = 0;
				blah.closePath();
			}
			pit.next();
		}

		if (points != null)
		{
			for (i = 0; i < points.length; i++)
			{
				Point2D.Float npt = new Point2D.Float();
				npt.x = w - 1 - points[i].x;
				npt.y = points[i].y;
				points[i] = npt;
			}
		}

		path = blah;
	}

	/**
	 * Mirrors top to bottom, mapping (x,y) to (x, h-1-y); with h = 100, y = 20 becomes 79.
	 */
	@Override
	public void flipVertical(int w, int h)
	{
		if (path == null)
			return;

		PathIterator pit = path.getPathIterator(null);
		float coords[] = new float[6];
		float pts[] = new float[6];
		int i = 0;
		int seg = 0;
		GeneralPath blah = new GeneralPath();
		while (pit.isDone() == false)
		{
			seg = pit.currentSegment(coords);
			if (seg == 0)
			{
				i = 1;
				pts[0] = coords[0];
				pts[1] = h - 1 - coords[1];
				blah.moveTo(pts[0], pts[1]);
			}
			else if (seg == 1)
			{
				i = 1;
				pts[0] = coords[0];
				pts[1] = h - 1 - coords[1];
				blah.lineTo(pts[0], pts[1]);
			}
			else if (seg == 4)
			{
				i = 0;
				blah.closePath();
			}
			pit.next();
		}

		if (points != null)
		{
			for (i = 0; i < points.length; i++)
			{
				Point2D.Float npt = new Point2D.Float();
				npt.x = points[i].x;
				npt.y = h - 1 - points[i].y;
				points[i] = npt;
			}
		}

		path = blah;
	}

	/**
	 * image must be non-null here, since its rendered image is read before any check.
	 */
	public void moveBy(double newx, double newy)
	{
		RenderedImage img = image.getRenderedImage();
		if (points == null || img == null)
			return;

		double min_x = -99999;
		double min_y = -99999;
		double max_x = 99999;
		double max_y = 99999;
		// The shift is limited so every vertex stays in 0..width: with x from 10 to 90 on a
		// 100-wide image dx is kept within -10..10, so a request of 15 moves by 10.
		for (int i = 0; i < points.length; i++)
		{
			if (-points[i].x > min_x)
				min_x = -points[i].x;
			if (img.getWidth()-points[i].x < max_x)
				max_x = img.getWidth()-points[i].x;
			if (-points[i].y > min_y)
				min_y = -points[i].y;
			if (img.getHeight()-points[i].y < max_y)
				max_y = img.getHeight()-points[i].y;
		}

		if (newx < min_x)
			newx = min_x;
		if (newx > max_x)
			newx = max_x;
		if (newy < min_y)
			newy = min_y;
		if (newy > max_y)
			newy = max_y;

		for (int i = 0; i < points.length; i++)
		{
			points[i].setLocation(points[i].x+newx, points[i].y+newy);
		}
		rebuildPath();

		return;
	}

	/**
	 * Single clicks while drawing start or extend the shape, and every single click records the
	 * pointer position in image coordinates for dragHandle's move step.
	 */
	@Override
	public boolean hitTestAt(int x, int y, int offsetX, int offsetY, int which, int clicks, double scale, JPanel p)
	{
		if (clicks == 1)
		{
			if (enabled != true)
			{
				// A rectangle starts as a zero-size box at the click, which also becomes its
				// anchor.
				if (mode == 3)
				{
					anchorX = (float)(x-offsetX)/(float)scale;
					anchorY = (float)(y-offsetY)/(float)scale;
					setRectangle(anchorX, anchorY, anchorX, anchorY, false);
				}
				else
				{
					addPoint((float)((x-offsetX)/(double)scale), (float)((y-offsetY)/(double)scale));
					// The first click of a non-freehand shape adds the point twice, so the second
					// copy becomes the trailing vertex that later moves follow.
					if (mode != 4)
					{
						if (points.length == 1)
							addPoint((float)((x-offsetX)/(double)scale), (float)((y-offsetY)/(double)scale));
					}
				}
			}
			// scale and opacity hold the last pointer position in image coordinates, not a zoom or
			// a transparency.
			this.scale = (x-offsetX)/scale;
			this.opacity = (y-offsetY)/scale;
		}
		else if (clicks == 2)
		{
			// A double click in modes 1 and 2 drops the trailing vertex, moves the new last one
			// onto the click, finishes the shape and closes it if closed was set.
			if (enabled != true && (mode == 1 || mode == 2))
			{
				removeLastPoint();
				setPoint((float)((x-offsetX)/(double)scale), (float)((y-offsetY)/(double)scale), points.length-1);
				enabled = true;
				if (closed == true)
					setClosed(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the drag flag and restores the tool cursor; while drawing it finishes modes 0, 3 and
	 * 4, and the other modes only when reversed is set, returning true when the shape is done.
	 */
	@Override
	public boolean hitTestHandle(int x, int y, int offsetX, int offsetY, int which, double scale, JPanel p)
	{
		rotated = false;
		viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
		
		boolean square = false;
		if ((which & InputEvent.SHIFT_MASK) != 0)
			square = true;

		if (enabled != true)
		{
			if (mode == 0)
			{
				setPoint((float)((x-offsetX)/scale), (float)((y-offsetY)/scale), points.length-1);
				enabled = true;
				return true;
			}
			else if (mode == 3)
			{
				setRectangle(anchorX, anchorY, (float)(x-offsetX)/(float)scale, (float)(y-offsetY)/(float)scale, square);
				enabled = true;
				return true;
			}
			else if (mode == 4)
			{
				enabled = true;
				if (closed == true)
					setClosed(true);
				return true;
			}
			else if (reversed == true)
			{
				setPoint((float)((x-offsetX)/scale), (float)((y-offsetY)/scale), points.length-1);
				enabled = true;
				if (closed == true)
					setClosed(true);
				return true;
			}
			else
			{
				// Otherwise the trailing vertex follows the pointer and drawing continues.
				setPoint((float)((x-offsetX)/scale), (float)((y-offsetY)/scale), points.length-1);
			}
		}
		return false;
	}

	/**
	 * While drawing, a drag resizes the rectangle, extends a freehand trace or moves the trailing
	 * vertex; on a finished shape it applies the handle or body pick made by resizeHandle.
	 */
	@Override
	public boolean dragHandle(int x, int y, int offsetX, int offsetY, int which, double scale, JPanel p)
	{
		boolean square = false;
		if ((which & InputEvent.SHIFT_MASK) != 0)
			square = true;

		if (enabled != true)
		{
			if (mode == 3)
				setRectangle(anchorX, anchorY, (float)(x-offsetX)/(float)scale, (float)(y-offsetY)/(float)scale, square);
			else if (mode == 4)
				addPoint((float)((x-offsetX)/(double)scale), (float)((y-offsetY)/(double)scale));
			else
				setPoint((float)((x-offsetX)/(double)scale), (float)((y-offsetY)/(double)scale), points.length-1);
		}
		else
		{
			boolean consumed = false;
			// Setting rotated hides the handles in paint until hitTestHandle clears it; cursor
			// type 1 is the crosshair.
			rotated = true;
			if (viewer.getCursor().getType() != 1)
				viewer.setCursor(new Cursor(1));
			for (int i = 0; i < selected4.length; i++)
			{
				// For a rectangle any picked corner rebuilds the box between the pointer and the
				// anchor, which setRectangle orders itself.
				if (mode == 3)
				{
					if (selected4[0] == true)
					{
						visible = true;
						consumed = true;
						setRectangle((float)(x-offsetX)/(float)scale, (float)(y-offsetY)/(float)scale, anchorX, anchorY, square);
					}
					else if (selected4[1] == true)
					{
						visible = true;
						consumed = true;
						setRectangle((float)(x-offsetX)/(float)scale, (float)(y-offsetY)/(float)scale, anchorX, anchorY, square);
					}
					else if (selected4[2] == true)
					{
						visible = true;
						consumed = true;
						setRectangle(anchorX, anchorY, (float)(x-offsetX)/(float)scale, (float)(y-offsetY)/(float)scale, square);
					}
					else if (selected4[3] == true)
					{
						visible = true;
						consumed = true;
						setRectangle(anchorX, anchorY, (float)(x-offsetX)/(float)scale, (float)(y-offsetY)/(float)scale, square);
					}
				}
				else
				{
					// Each picked vertex is moved to the pointer.
					if (selected4[i] == true)
					{
						visible = true;
						consumed = true;
						setPoint((float)((x-offsetX)/(double)scale), (float)((y-offsetY)/(double)scale), i);
					}
				}
			}
			// Whole-shape dragging happens only when no vertex handle was picked and resizeHandle
			// flagged a body hit in mirrored. The step is the change since the last scale and
			// opacity.
			if (consumed != true && mirrored == true)
			{
				visible = true;
				moveBy((x-offsetX)/(double)scale-this.scale, (y-offsetY)/(double)scale-this.opacity);
			}
		}
		// Recorded on every call, so the next move step is the change since this event.
		this.scale = (x-offsetX)/scale;
		this.opacity = (y-offsetY)/scale;
		return false;
	}

	/**
	 * Clears all picks, then on a finished, visible shape picks the first vertex near the pointer,
	 * or failing that flags a body hit in mirrored; true means a handle or the body was hit.
	 */
	@Override
	public boolean resizeHandle(int x, int y, int offsetX, int offsetY, int which, double scale, JPanel p)
	{
		// A load that rejected its graphic object leaves the ROI enabled with no points.
		if (points == null)
			return false;
		for (int i = 0; i < selected4.length; i++)
			selected4[i] = false;
		mirrored = false;

		if (enabled != true)
		{
			// While drawing, the trailing vertex follows the pointer except in rectangle mode.
			if (mode != 3)
				setPoint((float)((x-offsetX)/scale), (float)((y-offsetY)/scale), points.length-1);
		}
		else
		{
			if (visible == true)
			{
				double rx = (x-offsetX)/(double)scale;
				double ry = (y-offsetY)/(double)scale;
				// The pick box is 4 screen pixels each way, converted to image units: at scale 2
				// that is 2 image pixels.
				double sen = 4.0/(double)scale;
				// Freehand traces skip vertex picking and can only be moved whole.
				if (mode != 4)
				{
					for (int i = 0; i < points.length; i++)
					{
						if (Math.abs(rx-points[i].x) < sen && Math.abs(ry-points[i].y) < sen)
						{
							selected4[i] = true;
							if (mode == 3)
							{
								// The anchor becomes the opposite corner, 0 with 2 and 1 with 3,
								// so that corner stays fixed while the grabbed one follows the
								// pointer.
								if (i == 0)
								{
									anchorX = points[2].x;
									anchorY = points[2].y;
									
									Cursor c = new Cursor(Cursor.NW_RESIZE_CURSOR);
									viewer.setCursor(c);
								}
								else if (i == 1)
								{
									anchorX = points[3].x;
									anchorY = points[3].y;
									
									Cursor c = new Cursor(Cursor.NE_RESIZE_CURSOR);
									viewer.setCursor(c);
								}
								else if (i == 2)
								{
									anchorX = points[0].x;
									anchorY = points[0].y;
									
									Cursor c = new Cursor(Cursor.SE_RESIZE_CURSOR);
									viewer.setCursor(c);
								}
								else if (i == 3)
								{
									anchorX = points[1].x;
									anchorY = points[1].y;
									
									Cursor c = new Cursor(Cursor.SW_RESIZE_CURSOR);
									viewer.setCursor(c);
								}
							}
							else
							{
								Cursor c = new Cursor(Cursor.MOVE_CURSOR);
								viewer.setCursor(c);
							}
							return true;
						}
					}
				}
				// A body hit sets mirrored so dragHandle moves the whole shape.
				if (hitTest(x, y, offsetX, offsetY, scale) == true)
				{
					mirrored = true;
					Cursor c = new Cursor(Cursor.MOVE_CURSOR);
					viewer.setCursor(c);
					return true;
				}
			}
			// Reached on a miss or when the shape is not visible; the tool cursor is restored.
			viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
		}
		return false;
	}
}
