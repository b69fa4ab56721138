/*
 * Stands in for an MPEG frame the decoder cannot show. decode writes the frame's raw bytes to a
 * movie file in the application temp directory and stores that file's absolute path on the frame.
 * It then returns a fixed 400 by 300 picture drawn with Java 2D: black with a white border, the
 * label text centered, a slanted stripe band along the top, and a play triangle inside a circle
 * near the bottom.
 */
package renlador.images.decoders;

import renlador.AppPaths;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.labels.LabelRegistry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

	public class MpegPlaceholderDecoder extends ImageDecoder {

		@Override
		public void prepare(DicomFrame inFrame) { 
			inFrame.setBitDepth(8);
			inFrame.setInterpolation(2); 
		}	
		
		@Override
		public RenderedImage decode(DicomFrame inFrame) throws CodecFormatException {
			BufferedImage image 			= null;
			Graphics2D g2d 				    = null;
			DicomObject dobj				= inFrame.getDicomObject();
			dobj.getColumns();
			dobj.getRows();
			// Placeholder image has a fixed size
			int columns 					= 400;
			int rows    					= 300;
			
			try
			{
				byte[] pixelBytes       	= inFrame.getPixelBytes();
				if (pixelBytes == null)
					throw new CodecFormatException("MPEG binary data is not available");
				
				// The name comes from the SOP instance UID in the inherited header, so decoding
				// the same instance again overwrites the same file.
				String cacheName			= "Movie_" + header.getSopInstanceUid() + ".tmp.mpg";
				// A slash or backslash would let the name point outside the temp directory, so
				// such UIDs are rejected before any file is opened.
				if (cacheName.indexOf('/') >= 0 || cacheName.indexOf('\\') >= 0)
					throw new CodecFormatException("Invalid SOP Instance UID");
				String cachePath			= AppPaths.getTempDirectory() + "/" + cacheName;
				File cacheFile				= new File(cachePath);
				File cacheDir				= cacheFile.getParentFile();
				if (!cacheDir.exists())
					cacheDir.mkdirs();
				
				FileOutputStream fosCache 	= new FileOutputStream(cacheFile);
				fosCache.write(pixelBytes);
				fosCache.close();
				// Reached only after write and close succeed; if either throws, the frame gets no
				// cache path and the catch below reports the error.
				inFrame.setCachePath(cacheFile.getAbsolutePath());
				
				image  						= new BufferedImage(columns, rows, 
														BufferedImage.TYPE_3BYTE_BGR);
				g2d 						= image.createGraphics();
				
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);	
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				
				g2d.setColor(Color.BLACK);
				g2d.setBackground(Color.BLACK);
				g2d.fillRect(0,0,columns,rows);

				g2d.setColor(Color.WHITE);
				// Width and height minus one keep the outline inside the image, since drawRect
				// covers one pixel past each far edge.
				g2d.drawRect(0,0,columns-1,rows-1);
				
				String movieString 			= LabelRegistry.getLabels().getString("textOverlay.mpgMovieImageTextLabel");
				
				StringTokenizer st 			= new StringTokenizer(movieString, "\n");
				Font font 					= new Font("Dialog", Font.BOLD, 16);
			    g2d.setFont(font);
			    FontMetrics metrics			= g2d.getFontMetrics(font);
			    
			    int textBottomHeight 		= 0;
			    int maxStringWidth 			= 0;
			    while (st.hasMoreTokens()) 
			    {
 			       	String token 			= (String) st.nextToken();
 			       	int stringWidth 		= metrics.stringWidth(token);
 			       	if (stringWidth > maxStringWidth)
 			       		maxStringWidth 		= stringWidth;
 			       	
 			       	// Each line advances by ascent plus descent with no leading, and the drawing
 			       	// pass below uses the same step.
 			       	textBottomHeight 		+= metrics.getAscent() + metrics.getDescent();
			    }
				g2d.setColor(Color.WHITE);
			    st 							= new StringTokenizer(movieString, "\n");
			    // drawString takes y as the baseline. For example, three lines of 20 pixels give a
			    // height of 60 and a first baseline at 150 - 30 = 120.
			    int startY 					= (rows / 2) - (textBottomHeight / 2);
			    while (st.hasMoreTokens()) 
			    {
			       	String token	    	= (String) st.nextToken();
 			    	// Each line is centered on its own width; a line wider than 400 pixels gets a
 			    	// negative x and is cut off on both sides.
 			    	g2d.drawString(token, ((columns - metrics.stringWidth(token))/ 2), startY);
 			    	
 			    	startY 					+= metrics.getAscent() + metrics.getDescent();
 			    }
			    
				Stroke oldStroke 			= g2d.getStroke();

				// Builds the top band from an outline plus 20-pixel-wide lines from (i+30, 0) to
				// (i, 30) every 60 pixels, clipped to the first 25 rows so they show as slanted
				// stripes.
				g2d.drawRect(0,0,columns-1, 25);
				g2d.setStroke(new BasicStroke((float)20.0));
				g2d.setClip(0,0,columns,25);
				
				for (int i = 0; i < columns; i = i + 60)
					g2d.drawLine(i+30,0,i,30);				
				g2d.setStroke(oldStroke);
				g2d.setClip(0,0,columns,rows);
				
				// For 400 by 300 the triangle points are (185,225), (225,250) and (185,275),
				// pointing right, inside a circle centered on (200,250).
				int[] triX		= new int[] { (columns / 2) - 15, (columns / 2) + 25, (columns / 2) - 15 };
				int[] triY		= new int[] { rows - 75, rows - 50, rows - 25 }; 
						
				g2d.fillPolygon(triX, triY, 3);
				g2d.drawOval((columns /2) - 35, rows - 85, 70, 70);

				g2d.dispose();
			}
	  		catch (Throwable t)
	  		{
	  			t.printStackTrace();
	  			if (t instanceof OutOfMemoryError)
	  				throw (OutOfMemoryError) t;
	  			else
	  				throw new CodecFormatException(t.getMessage());
	  		}			

			return image;
		}
	}
