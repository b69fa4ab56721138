/*
 * Prepares a frame for 16-bit output and turns its short pixel buffer into an image, burning
 * overlay data into the pixels first when the header's element 6000,0010 holds at least two bytes.
 * prepare sets the depth and interpolation mode, and decode reads the pixels and hands them to
 * decodeShortFrame.
 */
package renlador.images.decoders;

import renlador.DicomElement;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

/**
 * The Jpeg16BitDecoder class is responsible for decoding 16-bit 
 * images.
*/
public class Jpeg16BitDecoder extends ImageDecoder {

	@Override
	public void prepare(DicomFrame dicomImage) {
		dicomImage.setBitDepth(16);
		dicomImage.setInterpolation(1);
	}

	@Override
	public RenderedImage decode(DicomFrame dicomImage)
		throws CodecFormatException {

		Object img = null;
        Object cm = null;
		
		try {

			short[] intensityBuffer = dicomImage.getPixelShorts();

			if (intensityBuffer == null) {
				throw new CodecFormatException(
					"Pixel Data for frame # "
						+ dicomImage.getFrameNumber()
						+ " is not available");
			}

			DicomElement de = header.getElement("6000,0010");
			if (de != null && de.getLength() >= 2)
				burnOverlay(intensityBuffer, dicomImage);

			return decodeShortFrame(intensityBuffer,dicomImage);

		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof OutOfMemoryError) {
				throw (OutOfMemoryError) e;
			} else {
				// OutOfMemoryError is rethrown as is, while every other failure, including the
				// missing-pixel exception above, is rewrapped keeping only its message.
				throw new CodecFormatException(e.getMessage());
			}
		}
	}
}
