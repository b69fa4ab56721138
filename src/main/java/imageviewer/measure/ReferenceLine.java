/*
 * Computes and draws the line where the plane of one image cuts another displayed image, labelled
 * with an image number. intersectPlanes reads the position and row and column directions of a
 * source frame and of the target panel's frame, finds where the source plane crosses the edges of
 * the target image, clips that segment to the source image's extent, and turns it into target
 * pixel coordinates. It then replays any JAI transpose operations found in the target's rendering
 * chain through rotate90, flipHorizontal and flipVertical, so the line matches the image as
 * displayed. paint draws the result in screen space with zoom and pan offsets applied, while
 * setColorMode and setCompact change only how it is drawn.
 */
package imageviewer.measure;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.util.Vector3;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.util.SwingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.RenderedImage;
import java.util.Vector;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

public class ReferenceLine
{
	// a class to hold information about lines corrsponding to cuts in other volumes. 
	 private ImageViewer viewer = null;
	 private ImagePanel series = null;
	 /**
	  * Shown as the label text in paint; intersectPlanes stores the source index plus one here.
	  */
	 private int imageIndex;
	 // color mode is 0 for orange, 1 for green.
	 private int colorMode = 0;
	 
	 /**
	  * Endpoints are in the target image's pixel space, not screen space. The line stays null
	  * until setEndpoints runs, and paint dereferences it without a check, so endpoints must be
	  * set before painting; the rotate and flip methods do nothing while it is null.
	  */
	 protected Line2D.Double line = null;
	 
	 protected double offsetX = 0;
	 protected double offsetY = 0;
	 /**
	  * When true, paint uses a fixed 12-point bold Dialog font and an opaque label background;
	  * otherwise it uses a bold form of the shared default font and a translucent background.
	  */
	 protected boolean compact = false;

	public ReferenceLine(ImageViewer itsViewer, ImagePanel series, int imageIndex)
	{
		this.viewer = itsViewer;
		this.series = series;
		this.imageIndex = imageIndex;
	}
	
	public void setColorMode(int colorMode)
	{
		this.colorMode = colorMode;
	}
	
	/**
	 * Creates the Line2D on the first call and afterwards overwrites its coordinates in place, so
	 * the same instance is kept for the life of this object.
	 */
	public void setEndpoints(double x1, double y1, double x2, double y2)
	{
		if(line == null)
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
	}
	
	/**
	 * Turns the endpoints a quarter turn clockwise in image coordinates, where y points down,
	 * mapping (x, y) to (height-1-y, x); with height 512, (10, 20) becomes (491, 10). Only height
	 * is read, and it must be the height before this turn. The int casts drop any fractional part
	 * of the endpoints.
	 */
	public void rotate90(int width, int height)
	{
		// rotate the line appropriately.  
		if(this.line != null)
		{
			int newX1 = height -1- (int)line.y1;
			int newY1 = (int)line.x1;
			int newX2 = height -1- (int)line.y2;
			int newY2 = (int)line.x2;
			
			line.setLine(newX1, newY1, newX2, newY2);
			
		}
	}
	
	/**
	 * Mirrors across the vertical centre line: x becomes width-1-x, so with width 512 x 0 maps to
	 * 511 and 511 maps to 0. y keeps its value but is truncated to an int.
	 */
	public void flipHorizontal(int width, int height)
	{
		// flip the line appropriately.  
		if(this.line != null)
		{
			int newX1 = width - 1 - (int)line.x1;
			int newY1 = (int)line.y1;
			int newX2 = width  - 1- (int)line.x2;
			int newY2 = (int)line.y2;
			
			line.setLine(newX1, newY1, newX2, newY2);
			
		}
	}
	
	/**
	 * Mirrors across the horizontal centre line: y becomes height-1-y, so with height 256 y 0 maps
	 * to 255. x keeps its value but is truncated to an int.
	 */
	public void flipVertical(int width, int height)
	{
		// flip the line appropriately.  
		if(this.line != null)
		{
			int newX1 = (int)line.x1;
			int newY1 = height - 1- (int)line.y1;
			int newX2 = (int)line.x2;
			int newY2 = height - 1 - (int)line.y2;
			
			line.setLine(newX1, newY1, newX2, newY2);
			
		}
	}
	
	/**
	 * Each image coordinate is multiplied by zoom, shifted by dx or dy, and rounded by adding 0.5
	 * before the int cast, which gives the nearest pixel for non-negative values.
	 */
	public void paint(Graphics2D graphics, int dx, int dy, double zoom)
	 {
         Color oldColor = graphics.getColor();
         Font oldFont = graphics.getFont();
         Font calibrationFont = null;
         FontMetrics fm = null;
         if (compact)
         {
             calibrationFont = new Font("Dialog", Font.BOLD, 12);
         }
         else
         {
             calibrationFont = SwingUtils.defaultFont.deriveFont(Font.BOLD);    
         }

         /** TODO: use derivedFont options rather than creating new instance of Font */
         fm = graphics.getFontMetrics(calibrationFont);
         graphics.setFont(calibrationFont);
         
         // Saved so the dashed stroke set below does not leak into later drawing; it is put back
         // right after the dashed line.
         Stroke oldStroke = graphics.getStroke();
         
         // A solid black line is drawn first, with whatever stroke the caller had set, so the gaps
         // in the dashed coloured line drawn over it show black rather than the image.
         graphics.setColor(Color.BLACK);
         graphics.drawLine((int)((line.getX1() * zoom) + .5 + dx),  (int)((line.getY1() * zoom) + .5 + dy), (int)((line.getX2() * zoom) + .5 + dx), (int)((line.getY2() * zoom) + .5 + dy));
         
         // Any colorMode other than 0 or 1 falls through to white.
         if(colorMode == 0)
         {
        	 // orange
        	 graphics.setColor(Color.ORANGE);
         }
	     else if(colorMode == 1)
	     {
        	 // green
        	 graphics.setColor(Color.GREEN);
	     }
	     else
	     {
	    	 graphics.setColor(Color.WHITE);
	     }
	     
	     float[] dash = {5.0f, 5.0f};
	     // One-pixel-wide dashes, 5 pixels on and 5 off, starting at phase 0; butt caps keep the
	     // dash ends square.
	     graphics.setStroke(new BasicStroke(1.f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
         
         graphics.drawLine((int)((line.getX1() * zoom) + .5 + dx),  (int)((line.getY1() * zoom) + .5 + dy), (int)((line.getX2() * zoom) + .5 + dx), (int)((line.getY2() * zoom) + .5 + dy));
         // draw a label near the start of the line.
         graphics.setStroke(oldStroke);
         
         // The label anchor is the first endpoint in screen coordinates, without the 0.5 rounding
         // used for the lines.
         double startX = (line.getX1() * zoom) + dx;
         double startY = (line.getY1() * zoom) + dy;
         
         // Direction is taken in image coordinates; zoom scales both axes equally, so the unit
         // vector is the same on screen. If both endpoints coincide, length is 0 and the unit
         // vector becomes NaN.
         double dX = line.getX2() - line.getX1();
         double dY = line.getY2() - line.getY1();
         
         double length = Math.sqrt(dX * dX + dY * dY);
         dX /= length;
         dY /= length;
           
	     String s = "" + imageIndex;
	     
         int rectWidth  = fm.stringWidth(s);
         int rectHeight = fm.getAscent();             
         
         // The label centre sits two text ascents along the line from its start; with an ascent of
         // 12 pixels that is 24 screen pixels in.
         double labelX = startX + (dX * rectHeight * 2);
         double labelY = startY + (dY * rectHeight * 2);
         // drawString takes the baseline, so the text is moved left by half its width and down by
         // half the ascent to centre it on that point; rectWidth / 2 is integer division, so an
         // odd width loses half a pixel.
         double drawX = labelX -(rectWidth / 2);
         double drawY = labelY + (rectHeight / 2);
         
         int vMargin = 2;
         int hMargin = 4;
         
         if (compact)
         {
             graphics.setColor(new Color(50, 50, 50));
         }
         else
         {
             graphics.setColor(new Color(50, 50, 50, 190));
         }
         // The box covers the text plus 4 pixels on each side and 2 above and below, with 8-pixel
         // corner arcs; its top is the baseline minus the ascent minus the vertical margin. The
         // fill and the light-grey outline use the same bounds.
         graphics.fillRoundRect((int)(drawX - hMargin), (int)(drawY - rectHeight - vMargin), rectWidth + hMargin + hMargin, rectHeight + vMargin + vMargin, 8, 8);
         graphics.setColor(Color.LIGHT_GRAY);
         graphics.drawRoundRect((int)(drawX - hMargin), (int)(drawY - rectHeight - vMargin), rectWidth + hMargin + hMargin, rectHeight + vMargin + vMargin, 8, 8);
         graphics.setColor(Color.CYAN);
         graphics.drawString(s, (int)drawX, (int)drawY);
         // Colour and font are restored here; the stroke was already restored after the dashed
         // line.
         graphics.setColor(oldColor);
         graphics.setFont(oldFont);    		
	 }
	
	/**
	 * Maps the plane of frame imageIndex in sourcePanel's series onto the frame shown in itsPanel.
	 * A missing frame, series or DICOM object, a position or orientation value of
	 * Double.MAX_VALUE, or a row or column count of 0 ends the method with null, as does a cut
	 * that misses the target image or its clipped part.
	 */
	public static ReferenceLine intersectPlanes(ImageViewer itsViewer, ImagePanel itsPanel, ImagePanel sourcePanel, int imageIndex)
	{ 
		 // computes where the plane of the source image cuts the image shown in itsPanel.
		 Vector points = new Vector();
		 Vector intersectionPoints = new Vector();
		 
		 DicomFrame itsData = sourcePanel.getImageData();
		 
		 if(itsData == null)
			 return null;
		 
		ImageSeries series = itsData.getSeries();
			
		if(series == null)
			return null;
			
		// The panel's own frame is replaced by the series instance at imageIndex, so the source
		// plane comes from that index and not necessarily from the frame the panel shows.
		itsData= series.getInstance(imageIndex);
		
		DicomObject itsObj= itsData.getDicomObject();
		if(itsObj == null)
			return null;
		
		double positionX;
		double positionY;
		double positionZ;
		double row1;
		double row2;
		double row3;
		double col1;
		double col2;
		double col3;
		double pRowSpacing;
		double pColumnSpacing;
		int numRows;
		int numCols;
		
		positionX = itsData.getPositionX();
		positionY = itsData.getPositionY();
		positionZ = itsData.getPositionZ();
		
		// Double.MAX_VALUE marks a value the frame could not supply; any such coordinate aborts
		// with null.
		if(positionX == Double.MAX_VALUE || positionY == Double.MAX_VALUE || positionZ == Double.MAX_VALUE)
			return null;
		
		row1 = itsData.getOrientation1();
		row2 = itsData.getOrientation2();
		row3 = itsData.getOrientation3();
		col1 = itsData.getOrientation4();
		col2 = itsData.getOrientation5();
		col3 = itsData.getOrientation6();
		if(row1 == Double.MAX_VALUE || row2 == Double.MAX_VALUE || row3 == Double.MAX_VALUE || col1 == Double.MAX_VALUE || col2 == Double.MAX_VALUE || col3 == Double.MAX_VALUE)
			return null;
		
		// The row direction is scaled to unit length so that the normal and the distance
		// projections below come out in the same units as position and pixel spacing.
		double len1 = Math.sqrt(row1 * row1 + row2 * row2 + row3 * row3);
		row1 = row1 / len1;
		row2 = row2 / len1;
		row3 = row3 / len1;
		
		len1 = Math.sqrt(row1 * row1 + row2 * row2 + row3 * row3);
		col1 = col1 / len1;
		col2 = col2 / len1;
		col3 = col3 / len1;
		
		// The image spans numCols * pColumnSpacing along the row direction and numRows *
		// pRowSpacing along the column direction, as used in the clipping below.
		pRowSpacing = itsData.getPixelSpacingY(0, 0);
		pColumnSpacing = itsData.getPixelSpacingX(0, 0);
		
		numRows = itsObj.getRows();
		if(numRows == 0)
			return null;
		
		numCols = itsObj.getColumns();
		if(numCols == 0)
			return null;
		
		//below is current plane's normal vector;
		double pNormX, pNormY, pNormZ;
		
		// normal vector coresponding to IOP. The cross product of the two.
		pNormX = row2 * col3 - row3 * col2;;
		pNormY = -(row1 * col3 - row3 * col1);
		pNormZ = row1 * col2 - row2 * col1;
		
		// Let's see where the plane would impinge on the other image. 
		itsData = itsPanel.getImageData();
		if(itsData == null)
		 return null;
		
		itsObj= itsData.getDicomObject();
		if(itsObj == null)
			return null;
		
		double otherPositionX;
		double otherPositionY;
		double otherPositionZ;
		double otherRow1;
		double otherRow2;
		double otherRow3;
		double otherCol1;
		double otherCol2;
		double otherCol3;
		double otherRowSpacing;
		double otherColumnSpacing;
		int otherRows;
		int otherCols;
		
		// The target frame is read in the same way, with the same null exits.
		otherPositionX = itsData.getPositionX();
		otherPositionY = itsData.getPositionY();
		otherPositionZ = itsData.getPositionZ();
		
		if(otherPositionX == Double.MAX_VALUE || otherPositionY == Double.MAX_VALUE || otherPositionZ == Double.MAX_VALUE)
			return null;
		
		otherRow1 = itsData.getOrientation1();
		otherRow2 = itsData.getOrientation2();
		otherRow3 = itsData.getOrientation3();
		otherCol1 = itsData.getOrientation4();
		otherCol2 = itsData.getOrientation5();
		otherCol3 = itsData.getOrientation6();
		if(otherRow1 == Double.MAX_VALUE || otherRow2 == Double.MAX_VALUE || otherRow3 == Double.MAX_VALUE || otherCol1 == Double.MAX_VALUE || otherCol2 == Double.MAX_VALUE || otherCol3 == Double.MAX_VALUE)
			return null;

		len1 = Math.sqrt(otherRow1 * otherRow1 + otherRow2 * otherRow2 + otherRow3 * otherRow3);
		otherRow1 = otherRow1 / len1;
		otherRow2 = otherRow2 / len1;
		otherRow3 = otherRow3 / len1;
		
		len1 = Math.sqrt(otherRow1 * otherRow1 + otherRow2 * otherRow2 + otherRow3 * otherRow3);
		otherCol1 = otherCol1 / len1;
		otherCol2 = otherCol2 / len1;
		otherCol3 = otherCol3 / len1;
		
		otherRowSpacing = itsData.getPixelSpacingY(0, 0);
		otherColumnSpacing = itsData.getPixelSpacingX(0, 0);
		
		otherRows = itsObj.getRows();
		if(otherRows == 0)
			return null;
		
		otherCols = itsObj.getColumns();
		if(otherCols == 0)
			return null;
		
		// Each of the four blocks below intersects one edge of the target image with the source
		// plane, treating the edge as a ray from a start point along a unit axis. Solving n·(start
		// + t·dir - P) = 0 gives t = -n·(start - P) / (n·dir), a distance in spacing units; the
		// .001 test skips edges nearly parallel to the plane, where n·dir is close to zero.
		double position1X;
		double position1Y;
		double position1Z;
		double dir1X;
		double dir1Y;
		double dir1Z;
		double scalarT;
		
		// Top edge: starts at the target origin and runs along the row direction for otherCols *
		// otherColumnSpacing.
		if(Math.abs(otherRow1 * pNormX + otherRow2 * pNormY + otherRow3 * pNormZ) > .001)
		{
			position1X = otherPositionX;
			position1Y = otherPositionY;
			position1Z = otherPositionZ;
			dir1X = otherRow1;
			dir1Y = otherRow2;
			dir1Z = otherRow3;
			scalarT = (-pNormX * (position1X - positionX) + -pNormY * (position1Y - positionY) + -pNormZ * (position1Z - positionZ)) / (pNormX * dir1X + pNormY * dir1Y + pNormZ * dir1Z);
			if(scalarT >= 0 && scalarT < otherCols * otherColumnSpacing)
			{
				// compute x index..
				Point intPoint = new Point((int)((scalarT / (otherCols * otherColumnSpacing)) * otherCols + .5), 0);
				Vector3 intersection = new Vector3(position1X + (scalarT * dir1X), position1Y + (scalarT * dir1Y), position1Z + (scalarT * dir1Z));
				points.addElement(intPoint);
				// points and intersectionPoints are always appended together, so index i in one
				// matches index i in the other.
				intersectionPoints.addElement(intersection);
			}
		}
		
		 // Bottom edge: same direction, but starting one image height down the column direction,
		 // so hits land on row otherRows - 1.
		 if(Math.abs(otherRow1 * pNormX + otherRow2 * pNormY + otherRow3 * pNormZ) > .001)
		{
			position1X = otherPositionX + (otherRows * otherRowSpacing * otherCol1);
			position1Y = otherPositionY + (otherRows * otherRowSpacing * otherCol2);
			position1Z = otherPositionZ + (otherRows * otherRowSpacing * otherCol3);
			dir1X = otherRow1;
			dir1Y = otherRow2;
			dir1Z = otherRow3;
			scalarT = (-pNormX * (position1X - positionX) + -pNormY * (position1Y - positionY) + -pNormZ * (position1Z - positionZ)) / (pNormX * dir1X + pNormY * dir1Y + pNormZ * dir1Z);
				
			if(scalarT >= 0 && scalarT < otherCols * otherColumnSpacing)
			{
				// compute x index..
				Point intPoint = new Point((int)((scalarT / (otherCols * otherColumnSpacing)) * otherCols + .5), otherRows - 1);
				Vector3 intersection = new Vector3(position1X + (scalarT * dir1X), position1Y + (scalarT * dir1Y), position1Z + (scalarT * dir1Z));
				points.addElement(intPoint);
				intersectionPoints.addElement(intersection);
			}
		}
		// Left edge: from the origin along the column direction for otherRows * otherRowSpacing; a
		// hit becomes a row index in column 0.
		if(Math.abs(otherCol1 * pNormX + otherCol2 * pNormY + otherCol3 * pNormZ) > .001)
		{
			// now the other direction.
			position1X = otherPositionX;
			position1Y = otherPositionY;
			position1Z = otherPositionZ;
			dir1X = otherCol1;
			dir1Y = otherCol2;
			dir1Z = otherCol3;
			scalarT = (-pNormX * (position1X - positionX) + -pNormY * (position1Y - positionY) + -pNormZ * (position1Z - positionZ)) / (pNormX * dir1X + pNormY * dir1Y + pNormZ * dir1Z);
				
			if(scalarT >= 0 && scalarT < otherRows * otherRowSpacing)
			{
				// compute y index..
				Point intPoint = new Point(0, (int)((scalarT / (otherRows * otherRowSpacing)) * otherRows + .5));
				Vector3 intersection = new Vector3(position1X + (scalarT * dir1X), position1Y + (scalarT * dir1Y), position1Z + (scalarT * dir1Z));
				points.addElement(intPoint);
				intersectionPoints.addElement(intersection);
			}
		}
		// Right edge: starts one image width along the row direction, so hits land in column
		// otherCols - 1.
		if(Math.abs(otherCol1 * pNormX + otherCol2 * pNormY + otherCol3 * pNormZ) > .001)
		{
			position1X = otherPositionX + (otherCols * otherColumnSpacing * otherRow1);
			position1Y = otherPositionY + (otherCols * otherColumnSpacing * otherRow2);
			position1Z = otherPositionZ + (otherCols * otherColumnSpacing * otherRow3);
			dir1X = otherCol1;
			dir1Y = otherCol2;
			dir1Z = otherCol3;
			scalarT = (-pNormX * (position1X - positionX) + -pNormY * (position1Y - positionY) + -pNormZ * (position1Z - positionZ)) / (pNormX * dir1X + pNormY * dir1Y + pNormZ * dir1Z);
				
			if(scalarT >= 0 && scalarT < otherRows * otherRowSpacing)
			{
				// compute y index..
				Point intPoint = new Point(otherCols - 1, (int)((scalarT / (otherRows * otherRowSpacing)) * otherRows + .5));
				Vector3 intersection = new Vector3(position1X + (scalarT * dir1X), position1Y + (scalarT * dir1Y), position1Z + (scalarT * dir1Z));
				points.addElement(intPoint);
				intersectionPoints.addElement(intersection);
			}
		}
			
		double intPosX = 0;
		double intPosY = 0;
		double intPosZ = 0;
		
		// figure out where it intersects...
		
		switch(intersectionPoints.size())
		{
			case 0:
				//no overlap
				return null;
			case 1:
				// a single point gives no line.
				return null;
				
			// Exactly two edge hits give the segment where the source plane crosses the target
			// image. Three or four hits, for example when the plane passes through the origin and
			// both the top and left edges record it at t = 0, reach the default branch and also
			// end with null.
			case 2:
				Vector3 location1 = (Vector3)intersectionPoints.elementAt(0);
				Vector3 location2 = (Vector3)intersectionPoints.elementAt(1);
				
				// Unit direction from the first hit to the second in position coordinates;
				// lineLength is the segment's length in the same units.
				double lineX = location2.getX() - location1.getX();
				double lineY = location2.getY() - location1.getY();
				double lineZ = location2.getZ() - location1.getZ();
				
				double lineLength = Math.sqrt(lineX * lineX + lineY * lineY + lineZ * lineZ);
				lineX /= lineLength;
				lineY /= lineLength;
				lineZ /= lineLength;
				
				
				intPosX = 0;
				intPosY = 0;
				intPosZ = 0;
				double rowDir1X;
				double rowDir1Y;
				double rowDir1Z;
				double colDir1X;
				double colDir1Y;
				double colDir1Z;
				double p1X;
				double p1Y;
				double p1Z;
				double e1X;
				double e1Y;
				double e1Z;
				
				double planeLineDotProd;
				double planeLineDotProd1;
				double colInt1 = 0, colInt2 = 0, rowInt1 = 0, rowInt2 = 0;
				
				rowDir1X = row1;
				rowDir1Y = row2;
				rowDir1Z = row3;
				
				colDir1X = col1;
				colDir1Y = col2;
				colDir1Z = col3;
				
			
				p1X = location1.getX();
				p1Y = location1.getY();
				p1Z = location1.getZ();
				
				e1X = lineX;
				e1Y = lineY;
				e1Z = lineZ;
				
				// the first plane.
				
				planeLineDotProd = e1X * rowDir1X + e1Y * rowDir1Y + e1Z * rowDir1Z;
				// Clips the segment to the source image's extent. A point p1 + t·e lies within the
				// source columns when its offset from the source origin, projected on the row
				// direction, is between 0 and numCols * pColumnSpacing. With numerator = -(p1 -
				// origin)·row, those bounds are reached at t = numerator / dot and t = (numerator
				// + width) / dot.
				double numerator = -((p1X - positionX) * row1 + (p1Y - positionY) * row2 + (p1Z - positionZ) * row3);
						
				// When the dot product is negative, the larger bound gives the smaller t, so the
				// two are swapped to keep rowInt1 no greater than rowInt2.
				if(planeLineDotProd >= 0)
				{
					rowInt1 = (numerator / planeLineDotProd);
					rowInt2 = ((numerator + (numCols * pColumnSpacing)) / planeLineDotProd);
				}
				else
				{
					rowInt2 = ((numerator / planeLineDotProd));
					rowInt1 = ((numerator + (numCols * pColumnSpacing)) / planeLineDotProd);
				}
				
				planeLineDotProd1 = e1X * colDir1X + e1Y * colDir1Y + e1Z * colDir1Z;
				// The same interval for the column direction, bounded by numRows * pRowSpacing.
				numerator = -((p1X - positionX) * col1 + (p1Y - positionY) * col2 + (p1Z - positionZ) * col3);
						
				if(planeLineDotProd1 >= 0)
				{
					colInt1 = (numerator / planeLineDotProd1);
					colInt2 = ((numerator + (numRows * pRowSpacing)) / planeLineDotProd1);
				}
				else
				{
					colInt2 = ((numerator / planeLineDotProd1));
					colInt1 = ((numerator + (numRows * pRowSpacing)) / planeLineDotProd1);
				}
			
				double intStart = 0, intEnd = 0;
				
			
				// The visible part is the overlap of both intervals, the later start and the
				// earlier end, clamped to the segment from 0 to lineLength. For example, row
				// interval [-5, 40], column interval [10, 80] and lineLength 60 give start 10 and
				// end 40.
				if(colInt1 > rowInt1)
					intStart = colInt1;
				else
					intStart = rowInt1;
				
				if(intStart < 0)
					intStart = 0;

				// A start beyond the far end of the segment, or an end below zero or before the
				// start, leaves no overlap, so null is returned.
				if(intStart > lineLength)
				{
					return null;
				}
				
				if(colInt2 < rowInt2)
					intEnd = colInt2;
				else
					intEnd = rowInt2;
				
				
				
				if(intEnd < 0 || intEnd < intStart)
				{
					return null;
				}
				
				if(intEnd > lineLength)
					intEnd = lineLength;
				
				// now convert back to point int.
				Point point1 = (Point)points.elementAt(0);
				// point1 and point2 pair with location1 and location2, so the pixel segment
				// between them corresponds to the segment in position coordinates.
				Point point2 = (Point)points.elementAt(1);
				
				double curPointX = point2.getX() - point1.getX();
				double curPointY = point2.getY() - point1.getY();
				
				double pointLen = Math.sqrt(curPointX * curPointX + curPointY * curPointY);
				curPointX = curPointX / pointLen;
				curPointY = curPointY / pointLen;
				
				// scale turns distance along the segment in position units into pixel distance
				// along the pixel segment; a length of 100 with a pixel length of 200 gives 2, so
				// intStart 10 becomes 20 pixels from point1.
				double scale = pointLen /lineLength;
				intStart = intStart * scale;
				intEnd = intEnd * scale;
				
				// point1 is copied because the next line overwrites it, while point2 must still be
				// measured from the original start. Point.setLocation with doubles rounds to the
				// nearest int.
				Point endPoint1 = new Point(point1.x, point1.y);
				point1.setLocation(endPoint1.getX() + (intStart * curPointX), endPoint1.getY() + (intStart * curPointY));
				point2.setLocation(endPoint1.getX() + (intEnd * curPointX), endPoint1.getY() + (intEnd * curPointY));
				
				// The label number is one more than imageIndex.
				ReferenceLine itsLine = new ReferenceLine(itsViewer, itsPanel, imageIndex+1);
				itsLine.setEndpoints(point1.getX(), point1.getY(), point2.getX(), point2.getY());
				 
				// Walks the target's JAI operation chain from the displayed result back through
				// each operation's first source, collecting transpose operations. Inserting each
				// at index 0 reverses the walk, so the list runs from the operation nearest the
				// raw data to the final one.
				Vector transOps = new Vector();
				 RenderedImage ri = itsPanel.getImageData().getRenderedImage();
		 		 if(ri instanceof RenderedOp)
		 		 {
		 			 RenderedOp ro = (RenderedOp)ri;
		 			 
		 			 RenderedOp currentOp = ro;
		 			 
		 			 while(currentOp != null && currentOp.getNumSources() > 0 && currentOp.getSourceObject(0) != null)
		 			 {
		 				 if(currentOp instanceof RenderedOp)
		 				 {
		 					 if(currentOp.getOperationName().equalsIgnoreCase("transpose"))
		 					 {
		 						 transOps.insertElementAt(currentOp, 0);
		 					 }
		 					 if(currentOp.getSourceObject(0) instanceof RenderedOp)
		 					 {
		 						 currentOp = (RenderedOp)currentOp.getSourceObject(0);
		 					 }
		 					 else
		 						 currentOp = null;
		 				 }
		 				 else
		 					currentOp = null;	 			 
		 			 }
		 		 }
		 		 // Each transpose is replayed on the line using the size of that operation's
		 		 // source image; width and height stay 0 if the source is not a RenderedImage.
		 		 for(int i = 0; i < transOps.size(); i++)
		 		 {
		 			 RenderedOp curOp = (RenderedOp)transOps.elementAt(i); 
		 			 String opName = curOp.getOperationName();
		 			 int width = 0;
		 			 int height = 0;
		 			 Object oo = curOp.getSourceObject(0);
		 			 if(oo instanceof RenderedImage)
		 			 {
		 				 width = ((RenderedImage)oo).getWidth();
		 				 height = ((RenderedImage)oo).getHeight();
		 			 }
		 			 
		 			 if(opName.equalsIgnoreCase("transpose"))
		 			 {
		 				 TransposeType op = (TransposeType)(curOp.getObjectParameter(0));
		 				 
		 				 // ROTATE_270 is replayed as three quarter turns and ROTATE_180 as two.
		 				 // Width and height swap between calls because each turn swaps the image's
		 				 // dimensions, and rotate90 needs the height as it is before that turn.
		 				 if(op.equals(TransposeDescriptor.ROTATE_270))
		 					{
		 						itsLine.rotate90(width, height);
		 						itsLine.rotate90(height, width);
		 						itsLine.rotate90(width, height);
		 						 
		 					}
		 				 else if(op.equals(TransposeDescriptor.ROTATE_180))
		 					{
		 						itsLine.rotate90(width, height);
		 						itsLine.rotate90(height, width);
		 					}
		 					else if(op.equals(TransposeDescriptor.ROTATE_90))
		 					{
		 						itsLine.rotate90(width, height);
		 					}
		 				 
		 					else if(op.equals(TransposeDescriptor.FLIP_HORIZONTAL))
		 					{
		 						itsLine.flipHorizontal(width, height);
		 					}
		 					else if(op.equals(TransposeDescriptor.FLIP_VERTICAL))
		 					{
		 						itsLine.flipVertical(width, height);
		 					}
		 				 
		 			 }
		 		 }
		 		 
				// The returned line is in the pixel space of itsPanel's image as displayed, after
				// every transpose has been replayed.
				return itsLine;
			default:
				 break;
		}
		
		return null;
	}

	 /**
	  * Changes only the font and label background that paint uses.
	  */
	 public void setCompact(boolean compact)
	 {
	     this.compact = compact;
	 }
	 
	 
}
