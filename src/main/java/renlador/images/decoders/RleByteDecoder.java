/*
 * Decodes an RLE-compressed frame with one 8-bit sample per pixel. It skips the 64-byte segment
 * header, expands the rest of the buffer as one run stream into columns * rows bytes, may burn in
 * an overlay, and passes the bytes to decodeByteFrame. prepare uses 8-bit depth unless the frame's
 * pixel range needs 16 bits.
 */
package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

	public class RleByteDecoder extends ImageDecoder {

		@Override
		public void prepare(DicomFrame inFrame) { 
			inFrame.setBitDepth(8);
			inFrame.setInterpolation(0); 

			int minPixel	= inFrame.getMinPixel();
			int maxPixel	= inFrame.getMaxPixel();
			// Values below -128 or above 255 fit neither signed nor unsigned 8 bits. For example,
			// a minimum of -200 moves the frame to 16-bit depth with interpolation mode 1.
			if (minPixel < -128 || maxPixel > 255)
			{
				inFrame.setBitDepth(16);
				inFrame.setInterpolation(1); 
			}
		}
		
		@Override
		public RenderedImage decode(DicomFrame inFrame) throws CodecFormatException {
			byte[] pbytes8			= null;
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
				
				/** At most 15 RLE segment offsets are read */
				
				int numSegments 	= (pbytes[0] & 0x000000FF) | ((pbytes[1] << 8) & 0x0000FF00) |
				  ((pbytes[2] << 16) & 0x00FF0000) | ((pbytes[3] << 24) & 0xFF000000);
				// Offsets follow the little-endian segment count at 4-byte steps, and compressed
				// data starts after the 64-byte header.
				int segIndex		= 4;
				int[] startSegment  = new int[numSegments];
				for (int i = 0; i < numSegments && i < 15; i++)
				{
					startSegment[i] = (pbytes[segIndex] & 0x000000FF) | ((pbytes[segIndex+1] << 8) & 0x0000FF00) |
					  ((pbytes[segIndex+2] << 16) & 0x00FF0000) | ((pbytes[segIndex+3] << 24) & 0xFF000000);;
	           		segIndex 		+= 4;
				}
				
				byte[] decodedImage	= new byte[columns * rows];
				int byteCount		= 0;
				
				int pbIndex 		= 64;
				while (pbIndex < pbytes.length)
				{
					// A control byte n from 0 to 127 copies the next n + 1 bytes, so 0x02 followed
					// by A B C writes A B C and moves 4 bytes on. Copying stops at the end of
					// either buffer.
					if (pbytes[pbIndex] >= 0 && pbytes[pbIndex] <= 127)
					{
						for (int i = 0; i < (pbytes[pbIndex] + 1) && (byteCount < decodedImage.length) 
								&& ((pbIndex+1) + i) < pbytes.length; i++)
							decodedImage[byteCount++]	= pbytes[(pbIndex+1) + i];
						pbIndex		+= pbytes[pbIndex] + 2;
					}
					else if (pbytes[pbIndex] <= -1 && pbytes[pbIndex] >= -127)
					{
						if ((pbIndex+1) < pbytes.length) 
						{
							for (int i = 0; i < (-pbytes[pbIndex] + 1) && (byteCount < decodedImage.length);
									i++)
								decodedImage[byteCount++]	= pbytes[pbIndex+1];
						}
						pbIndex		+= 2;
					}
					else
						pbIndex++;
				}
				
				DicomElement overlay		= header.getElement("6000,3000"); 
				if (overlay != null && overlay.getLength() > 0)			
					burnOverlay(decodedImage, inFrame);
				
				
				return decodeByteFrame(decodedImage, inFrame);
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
