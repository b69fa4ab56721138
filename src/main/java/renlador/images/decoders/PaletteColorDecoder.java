/*
 * Turns palette-color pixels into interleaved 8-bit RGB. Each stored value is looked up in
 * separate red, green and blue tables read from the inherited header. The result may get an
 * overlay burned in, and toRgbImage wraps it as the returned image. Values come from the byte
 * buffer when bits stored is 8 and from the short buffer otherwise. Any failure other than
 * OutOfMemoryError leaves as a CodecFormatException.
 */
package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.value.OtherWordElement;
import renlador.value.UnsignedShortElement;

import java.awt.image.RenderedImage;

	public class PaletteColorDecoder extends ImageDecoder {

		@Override
		public void prepare(DicomFrame inFrame) { 
			inFrame.setBitDepth(8);
			inFrame.setInterpolation(2); 
		}	
		
		/**
		 * Returns the table position of a stored value relative to the first mapped value, clamped
		 * to 0 and length - 1. With lutStart 100 and length 256, value 50 gives 0, 150 gives 50
		 * and 400 gives 255.
		 */
		private static int lutIndex(int value, int lutStart, int length) {
			int index = value - lutStart;
			if (index < 0)
				return 0;
			if (index >= length)
				return length - 1;
			return index;
		}

		@Override
		public RenderedImage decode(DicomFrame inFrame) throws CodecFormatException {
			byte[] pbytes8			= null;
			short[] pbytes16		= null;
			int[] redLUT			= null;
			int[] greenLUT			= null;
			int[] blueLUT			= null;
			int blue				= 0;
			int green				= 0;
			int red					= 0;
			
			int mappedValue			= 0;
			int valueToMap			= 0;
			int delta				= 0;
			int lastMappedValue		= 0;
			
			DicomObject dobj		= inFrame.getDicomObject();
			int columns    			= dobj.getColumns();
			int rows    			= dobj.getRows();

			try
			{
				// Only one of the two buffers is fetched, and which one is non-null picks the
				// lookup loop further down.
				if (header.getBitsStored() == 8)
					pbytes8       = inFrame.getPixelBytes();
				else
					pbytes16	  = inFrame.getPixelShorts();
			
				if (pbytes8 == null && pbytes16 == null)
					throw new CodecFormatException("Pixel Data for frame # " + inFrame.getFrameNumber() +
												   " is not available");
				
				// Red LUT Descriptor
				UnsignedShortElement rsampleDescriptor = (UnsignedShortElement) header.getElement("0028,1101");
				// The descriptor's three values are read in order as entry count, first mapped
				// value and bits per entry.
				int rentryCount			= rsampleDescriptor.getValues()[0];
				int rlutStart			= rsampleDescriptor.getValues()[1];
				int rbitsPerEntry    	= rsampleDescriptor.getValues()[2];
				if (rentryCount == 0) 
					rentryCount			= 65536;
						
				// Green LUT Descriptor
				UnsignedShortElement gsampleDescriptor = (UnsignedShortElement) header.getElement("0028,1102");
				int gentryCount			= gsampleDescriptor.getValues()[0];
				int glutStart			= gsampleDescriptor.getValues()[1];
				int gbitsPerEntry    	= gsampleDescriptor.getValues()[2];
				if (gentryCount == 0) 
					gentryCount			= 65536;

				// Blue LUT Descriptor
				UnsignedShortElement bsampleDescriptor = (UnsignedShortElement) header.getElement("0028,1103");
				int bentryCount			= bsampleDescriptor.getValues()[0];
				int blutStart			= bsampleDescriptor.getValues()[1];
				int bbitsPerEntry    	= bsampleDescriptor.getValues()[2];
				if (bentryCount == 0) 
					bentryCount			= 65536;
				
				// Red LUT Data
				OtherWordElement rlutElement = (OtherWordElement) header.getElement("0028,1201");
				byte[] redBytes;
				// With 16-bit entries only the high byte of each word is kept, so 0xABCD (43981) /
				// 256 gives 0xAB (171). Otherwise the element's raw value bytes serve directly as
				// the table.
				if (rbitsPerEntry == 16)
				{
					redLUT				= rlutElement.getWords();
					redBytes			= new byte[redLUT.length];
					for (int i = 0; i < redLUT.length; i++)
						redBytes[i]		= (byte) (redLUT[i] / 256);
				}
				else
					redBytes  			= rlutElement.getValueBytes();
					
				// Green LUT Data
				OtherWordElement glutElement = (OtherWordElement) header.getElement("0028,1202");
				byte[] greenBytes;
				if (gbitsPerEntry == 16)
				{
					greenLUT			= glutElement.getWords();
					greenBytes			= new byte[greenLUT.length];
					for (int i = 0; i < greenLUT.length; i++)
						greenBytes[i]	= (byte) (greenLUT[i] / 256);
				}
				else
					greenBytes  		= glutElement.getValueBytes();
				
				// Blue LUT Data
				OtherWordElement blutElement = (OtherWordElement) header.getElement("0028,1203");
				byte[] blueBytes;
				if (bbitsPerEntry == 16)
				{
					blueLUT				= blutElement.getWords();
					blueBytes			= new byte[blueLUT.length];
					for (int i = 0; i < blueLUT.length; i++)
						blueBytes[i]	= (byte) (blueLUT[i] / 256);
				}
				else
					blueBytes  			= blutElement.getValueBytes();
								
				// Three bytes per pixel in red, green, blue order. Both loops read columns * rows
				// values, so the pixel buffer must hold at least that many.
				byte[] pbytes24 		= new byte[columns * rows * 3];
				if (pbytes16 != null)
				{
					for (int i = 0; i < (columns * rows); i++)
					{
						// Masking reads the value as unsigned, 0 to 65535. The lookup clamps
						// against the length of the byte table, not against the descriptor's entry
						// count.
						int value			= pbytes16[i] & 0x0000FFFF;
						pbytes24[i*3]   	= redBytes[lutIndex(value, rlutStart, redBytes.length)];
						pbytes24[i*3 + 1]  	= greenBytes[lutIndex(value, glutStart, greenBytes.length)];
						pbytes24[i*3 + 2] 	= blueBytes[lutIndex(value, blutStart, blueBytes.length)];
					}
				}
				else if (pbytes8 != null)
				{
					for (int i = 0; i < (columns * rows); i++)
					{
						// Same lookup for 8-bit pixels, read as unsigned 0 to 255.
						int value			= pbytes8[i] & 0x000000FF;
						pbytes24[i*3]   	= redBytes[lutIndex(value, rlutStart, redBytes.length)];
						pbytes24[i*3 + 1]  	= greenBytes[lutIndex(value, glutStart, greenBytes.length)];
						pbytes24[i*3 + 2] 	= blueBytes[lutIndex(value, blutStart, blueBytes.length)];
					}
				}
				
				// The overlay is burned into the RGB bytes only when the element exists and holds
				// data.
				DicomElement overlay		= header.getElement("6000,3000"); 
				if (overlay != null && overlay.getLength() > 0)			
					burnOverlayColor(pbytes24, 0, columns, rows, false);
				
					
				return toRgbImage(pbytes24, columns, rows, false);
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
