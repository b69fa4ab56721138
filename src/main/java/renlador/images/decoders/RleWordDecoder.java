/*
 * Decodes an RLE-compressed frame of 16-bit samples. Two segments are expanded into alternating
 * bytes of one buffer, the first into high bytes and the second into low bytes. The byte pairs are
 * then joined into shorts, an overlay may be burned in, and decodeShortFrame builds the returned
 * image. prepare fixes the frame at 16-bit depth with interpolation mode 1.
 */
package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

	public class RleWordDecoder extends ImageDecoder {

		@Override
		public void prepare(DicomFrame inFrame) { 
			inFrame.setBitDepth(16);
			inFrame.setInterpolation(1); 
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
				
				/** At most 15 RLE segment offsets are read */
				
				int numSegments 	= (pbytes[0] & 0x000000FF) | ((pbytes[1] << 8) & 0x0000FF00) |
				  ((pbytes[2] << 16) & 0x00FF0000) | ((pbytes[3] << 24) & 0xFF000000);
				// Only the second offset read here is used, to decide where decoding switches to
				// the second segment.
				int segIndex		= 4;
				int[] startSegment  = new int[numSegments];
				for (int i = 0; i < numSegments && i < 15; i++)
				{
					startSegment[i] = (pbytes[segIndex] & 0x000000FF) | ((pbytes[segIndex+1] << 8) & 0x0000FF00) |
					  ((pbytes[segIndex+2] << 16) & 0x00FF0000) | ((pbytes[segIndex+3] << 24) & 0xFF000000);;
	           		segIndex 		+= 4;
				}
				
				// byteCounts holds each segment's next write position and advances by 2, so the
				// first segment fills 0, 2, 4 and the second fills 1, 3, 5.
				byte[] decodedImage	= new byte[columns * rows * 2];
				int[] byteCounts	= new int[2];
				byteCounts[0]		= 0; // Most Significant
				byteCounts[1]		= 1; // Least Significant
				int currentSegment	= 0;
				
				int pbIndex 		= 64;
				while (pbIndex < pbytes.length)
				{
					// A control byte n from 0 to 127 copies the n + 1 bytes that follow it; -1 to
					// -127 below repeats one byte -n + 1 times.
					if (pbytes[pbIndex] >= 0 && pbytes[pbIndex] <= 127)
					{
						for (int i = 0; i < (pbytes[pbIndex] + 1) && 
							(byteCounts[currentSegment] < decodedImage.length) &&
							((pbIndex+1) + i) < pbytes.length; i++)
						{
							decodedImage[byteCounts[currentSegment]]=
										 pbytes[(pbIndex+1) + i];
							byteCounts[currentSegment] += 2;
						}
						
						pbIndex	+= pbytes[pbIndex] + 2;
						
						// After a run, switches to the second segment when the high-byte positions
						// are full or the read position reaches the second offset, and jumps to
						// that offset.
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

								byteCounts[currentSegment] += 2;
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
						// -128 is skipped; while still in the first segment the skip also checks
						// for the second segment's offset.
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
				
				// Joins each pair big-endian, so bytes 0x12 then 0x34 give 0x1234 (4660). Values
				// above 0x7FFF become negative shorts.
				short[] shbytes	= new short[decodedImage.length / 2];
				int shIndex		= 0;
				for (int i = 0; i < decodedImage.length;)
				{
					shbytes[shIndex]  = (short)((decodedImage[i+1] & 0x000000FF) |
				  					    ((decodedImage[i] << 8) & 0x0000FF00));
					i 				  += 2;
					shIndex++;
				}				

				
				// Unlike the other RLE decoders, this one checks element 6000,0010 and needs at
				// least two bytes before burning the overlay into the shorts.
				DicomElement overlay		= header.getElement("6000,0010"); 
				if (overlay != null && overlay.getLength() >= 2)			
					burnOverlay(shbytes, inFrame);
				
				
				return decodeShortFrame(shbytes, inFrame);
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
