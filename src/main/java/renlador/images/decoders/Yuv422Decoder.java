/*
 * Converts a frame's interleaved 4:2:2 YCbCr bytes into packed RGB bytes and wraps them as an
 * image. Each four-byte group, read as Y, Y1, Cb, Cr, yields two RGB pixels, with each channel
 * clamped to 0..255. Overlay data is burned into the RGB buffer before the image is built. Only
 * planar configuration 0 is converted; for any other value decode returns null.
 */
package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

/**
 * The Yuv422Decoder class decodes 4:2:2 subsampled YCbCr pixel data to RGB,
 * averaging the chroma of neighbouring pixel pairs.
*/

public class Yuv422Decoder extends ImageDecoder {
	
  /**
    * Sets the frame up for 8-bit output.
    */
	@Override
	public void prepare(DicomFrame dicomImage) {
		dicomImage.setBitDepth(8);
		dicomImage.setInterpolation(2);
  }

	@Override
	public RenderedImage decode(DicomFrame dicomImage)
		throws CodecFormatException {
		RenderedImage img = null;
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

			int pixelDataLength = 0;
			int rByte = 0;
			int gByte = 0;
			int bByte = 0;

			int red1 = 0;
			int blue1 = 0;
			int green1 = 0;

			int Y = 0;
			int Y1 = 0;
			int Cb1 = 0;

			int Cr = 0;
			int Cb = 0;

			// Three bytes per output pixel. The loop stops when either this buffer or the input
			// runs out, so a short input leaves the remaining pixels zero, which is black.
			byte[] framePixelData = new byte[width * height * 3];

			int pos = 0;

			if (dicomObject.getPlanarConfiguration() == 0) {

				//convert image data
				for (int i = 0;
					(i < intensityBuffer.length)
						&& (pos < framePixelData.length);
					i += 4) {

					/* get pixel data*/
					Y = intensityBuffer[i] & 0xFF;
					Y1 = intensityBuffer[i + 1] & 0xFF;
					Cb = intensityBuffer[i + 2] & 0xFF;
					Cr = intensityBuffer[i + 3] & 0xFF;

					/* convert from YUV to RGB*/

					/* first pixel of the pair */
					red1 = (int) (Y + 1.402 * (Cr - 128));
					// Clamping keeps each channel in 0..255 so the byte cast does not wrap; for
					// example, Y 250 with Cr 200 gives 250 + 1.402 * 72 ≈ 350, which is stored as
					// 255.
					if (red1 < 0)
						red1 = 0;
					else if (red1 > 255)
						red1 = 255;

					green1 =
						(int) (Y - (0.34414 * (Cb - 128))
							- (0.71414 * (Cr - 128)));
					if (green1 < 0)
						green1 = 0;
					else if (green1 > 255)
						green1 = 255;

					blue1 = (int) (Y + 1.772 * (Cb - 128));
					if (blue1 < 0)
						blue1 = 0;
					else if (blue1 > 255)
						blue1 = 255;

					/* second pixel of the pair: average the chroma with the next pair if there is one */
					if ((i + 7) < intensityBuffer.length) {
						// With Cb 100 here and 140 in the next group, the second pixel uses (100 +
						// 140) / 2 = 120. The last group has no successor and keeps its own
						// chroma.
						Cb = (Cb + (intensityBuffer[i + 6] & 0xFF)) / 2;
						Cr = (Cr + (intensityBuffer[i + 7] & 0xFF)) / 2;
					}
					rByte = (int) (Y1 + 1.402 * (Cr - 128));
					if (rByte < 0)
						rByte = 0;
					else if (rByte > 255)
						rByte = 255;

					gByte = (int) (Y1 - (0.34414 * (Cb - 128)) - (0.71414 * (Cr - 128)));
					if (gByte < 0)
						gByte = 0;
					else if (gByte > 255)
						gByte = 255;

					bByte = (int) ((Y1 + 1.772 * (Cb - 128)));
					if (bByte < 0)
						bByte = 0;
					else if (bByte > 255)
						bByte = 255;

					framePixelData[pos++] = (byte) red1;
					framePixelData[pos++] = (byte) green1;
					framePixelData[pos++] = (byte) blue1;

					framePixelData[pos++] = (byte) rByte;
					framePixelData[pos++] = (byte) gByte;
					framePixelData[pos++] = (byte) bByte;

				}

				/* burn in the overlay if there is overlay data */
				DicomElement de = header.getElement("6000,3000");
				// The overlay is burned into the RGB bytes in place, so this must happen before
				// toRgbImage builds the image from them.
				if (de != null && de.getLength() > 0)
					burnOverlayColor(framePixelData, 0, width, height, false);

				img = toRgbImage(framePixelData, width, height, false);
			}
			return img;

		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof OutOfMemoryError) {
				// Memory errors pass through unchanged, and any other failure becomes a
				// CodecFormatException carrying only the message.
				throw (OutOfMemoryError) e;
			} else {
				throw new CodecFormatException(e.getMessage());
			}
		}

	}

}
