package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

/**
 * The Jpeg8BitDecoder class is a decoder for 8-bit JPEG images.
*/
public class Jpeg8BitDecoder extends ImageDecoder {

	/**
	 * Converts the image to 16 bit if the images max pixel value is
	 * greater than 255 or if the minimum pixel value is less than -128.
	 */
	@Override
	public void prepare(DicomFrame dicomImage) {
		dicomImage.setBitDepth(8);
		dicomImage.setInterpolation(0);

		int min = dicomImage.getMinPixel();
		int max = dicomImage.getMaxPixel();

		// Values outside the range -128..255 do not fit in 8 bits, whether signed or unsigned, so
		// the frame is switched to 16-bit output.
		if (min < -128 || max > 255) {
			dicomImage.setBitDepth(16);
			dicomImage.setInterpolation(1);
		}

	}

	@Override
	public RenderedImage decode(DicomFrame dicomImage)
		throws CodecFormatException {

		Object img = null;
		Object mis = null;
		DicomObject dicomObject = dicomImage.getDicomObject();

		int width = dicomObject.getColumns();
		int height = dicomObject.getRows();

		try {

			byte intensityBuffer[] = dicomImage.getPixelBytes();

			if (intensityBuffer == null) {
				throw new CodecFormatException(
					"Pixel Data for frame # "
						+ dicomImage.getFrameNumber()
						+ " is not available");
			}

			// The overlay is burned into the raw pixel bytes in place, so it must run before
			// decodeByteFrame builds the image.
			DicomElement de = header.getElement("6000,3000");
			if (de != null && de.getLength() > 0) {
				burnOverlay(intensityBuffer, dicomImage);
			}

			return decodeByteFrame(intensityBuffer,dicomImage);

		} catch (Throwable e) {
			e.printStackTrace();
			// OutOfMemoryError is passed through unchanged, and every other failure is wrapped as
			// a format error carrying the original message.
			if (e instanceof OutOfMemoryError) {
				throw (OutOfMemoryError) e;
			} else {
				throw new CodecFormatException(e.getMessage());
			}
		}
	}
}
