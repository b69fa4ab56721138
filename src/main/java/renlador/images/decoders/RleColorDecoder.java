/*
 * Decodes an RLE-compressed three-sample color frame. Each of the three segments is expanded into
 * every third byte of one interleaved buffer, and the samples are converted from YCbCr to RGB. An
 * overlay may be burned in, and toRgbImage builds the returned image. Segments are decoded in
 * order, and the offsets in the 64-byte header decide where each one starts.
 */
package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

	public class RleColorDecoder extends ImageDecoder {

		@Override
		public void prepare(DicomFrame inFrame) { 
			inFrame.setBitDepth(8);
			inFrame.setInterpolation(2); 
		}	
		
		@Override
		public RenderedImage decode(DicomFrame inFrame) throws CodecFormatException {
			byte[] decodedBytes		= null;
			byte[] pbytes			= null;
			byte[] sbytes			= null;
			
			DicomObject dobj		= inFrame.getDicomObject();
			int columns    			= dobj.getColumns();
			int rows    			= dobj.getRows();

			try
			{
				pbytes       		= inFrame.getPixelBytes();
				if (pbytes == null)
					throw new CodecFormatException("Pixel Data for frame # " + inFrame.getFrameNumber() +
												   " is not available");
				
				// The count and up to 15 offsets are little-endian 32-bit words; offsets count
				// from the start of the pixel bytes.
				int numSegments 	= (pbytes[0] & 0x000000FF) | ((pbytes[1] << 8) & 0x0000FF00) |
				  ((pbytes[2] << 16) & 0x00FF0000) | ((pbytes[3] << 24) & 0xFF000000);
				int segIndex		= 4;
				int[] startSegment  = new int[numSegments];
				for (int i = 0; i < numSegments && i < 15; i++)
				{
					startSegment[i] = (pbytes[segIndex] & 0x000000FF) | ((pbytes[segIndex+1] << 8) & 0x0000FF00) |
					  ((pbytes[segIndex+2] << 16) & 0x00FF0000) | ((pbytes[segIndex+3] << 24) & 0xFF000000);;
	           		segIndex 		+= 4;
				}
				
				byte[] decodedImage	= new byte[columns * rows * 3];
				int[] byteCounts	= new int[3]; // one interleaved write offset per sample plane
				byteCounts[0]		= 0; // first sample
				byteCounts[1]		= 1; // second sample
				byteCounts[2]		= 2; // third sample
				// Indexes both byteCounts and startSegment; it only moves forward, from 0 to 2.
				int currentSegment	= 0;
				
				int pbIndex 		= 64;
				while (pbIndex < pbytes.length)
				{
					if (pbytes[pbIndex] >= 0 && pbytes[pbIndex] <= 127)
					{
						// Writes step by 3 so each segment fills its own sample position in every
						// pixel. For example, with four pixels the second segment writes offsets
						// 1, 4, 7 and 10.
						for (int i = 0; i < (pbytes[pbIndex] + 1) && 
							(byteCounts[currentSegment] < decodedImage.length) &&
							((pbIndex+1) + i) < pbytes.length; i++)
						{
							decodedImage[byteCounts[currentSegment]]=
										 pbytes[(pbIndex+1) + i];
							byteCounts[currentSegment] += 3;
						}
						
						pbIndex	+= pbytes[pbIndex] + 2;
						
						// Moves to the next segment once this sample plane is full or the read
						// position reaches the next segment's offset, and jumps to that offset.
						// The last segment runs until the input ends.
						if (currentSegment < (byteCounts.length - 1))
						{
							if (byteCounts[currentSegment] >= decodedImage.length 
								|| pbIndex >= startSegment[currentSegment+1])
							{
								currentSegment++;
								pbIndex	= startSegment[currentSegment];
							}
						}
					}
					else if (pbytes[pbIndex] <= -1 && pbytes[pbIndex] >= -127)
					{
						if ((pbIndex+1) < pbytes.length) 
						{
							for (int i = 0; i < (-pbytes[pbIndex] + 1) && 
							(byteCounts[currentSegment] < decodedImage.length); i++)
							{
								decodedImage[byteCounts[currentSegment]]=
											 pbytes[(pbIndex+1)];

								byteCounts[currentSegment] += 3;
							}
						} 
						
						pbIndex	+= 2;
						
						if (currentSegment < (byteCounts.length - 1))
						{
							if (byteCounts[currentSegment] >= decodedImage.length 
								|| pbIndex >= startSegment[currentSegment+1])
							{
								currentSegment++;
								pbIndex	= startSegment[currentSegment];
							}
						}
					}
					else
					{
						// -128 is skipped one byte at a time, with the same check against the next
						// segment's offset.
						if (currentSegment < (byteCounts.length - 1))
						{
							pbIndex++;
							if (pbIndex >= startSegment[currentSegment+1])
							{
								currentSegment++;
								pbIndex	= startSegment[currentSegment];
							}
						}
						else
							pbIndex++;
					}
				}
								
				int y  			= 0;
				int cb			= 0;
				int cr  		= 0;
				int red 		= 0;
				int green		= 0;
				int blue		= 0;
				
				// YCbCr to RGB
				for (int i = 0; i < decodedImage.length; i = i + 3)
				{
					y 			= decodedImage[i] & 0xFF;
					cb			= decodedImage[i + 1] & 0xFF;
					cr			= decodedImage[i + 2] & 0xFF;
					// Converts each pixel in place and clamps to 0..255; the int cast truncates
					// toward zero. For y 128, cb 128 and cr 200, red 228.9 becomes 228, green 76.6
					// becomes 76, and blue stays 128.
					red			= (int) (y + 1.402 * (cr - 0x80));
					red			= Math.min(Math.max(red, 0), 255);
						
					green		= (int) (y - 0.34414 * (cb - 0x80) - 0.71414 * (cr - 0x80));
					green		= Math.min(Math.max(green, 0), 255);
						
					blue	 	= (int) (y + 1.772 * (cb - 0x80));
					blue		= Math.min(Math.max(blue, 0), 255);
						
					decodedImage[i] 	= (byte) red;
					decodedImage[i + 1] = (byte) green; 
					decodedImage[i + 2] = (byte) blue; 
				}
				
				// The overlay is burned into the RGB result only when the element exists and holds
				// data.
				DicomElement overlay		= header.getElement("6000,3000"); 
				if (overlay != null && overlay.getLength() > 0)			
					burnOverlayColor(decodedImage, 0, columns, rows, false);
				
				return toRgbImage(decodedImage, columns, rows, false);
			}
	  		catch (Throwable t)
	  		{
	  			t.printStackTrace();
	  			if (t instanceof OutOfMemoryError)
	  				throw (OutOfMemoryError) t;
	  			else
	  				throw new CodecFormatException(t.getMessage());
	  		}			
		}
	}
