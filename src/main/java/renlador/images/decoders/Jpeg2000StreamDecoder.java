package renlador.images.decoders;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.syntax.TransferSyntax;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageReader;
import javax.media.jai.JAI;

/**
 * Fetches each frame as a JPEG 2000 stream from the pixel data location URL, decodes it through
 * the JAI "ImageRead" operation, and converts the result to grayscale, palette or RGB pixels.
 */
public class Jpeg2000StreamDecoder extends JpegImageDecoder {

  /**
   * Prepares informaion needed by the JAI codecs when creating the RenderedImage
   *
   *	@param	frame	the frame that provides the image information
   */
  @Override
  public void prepare (DicomFrame frame) {
		// If the photometric is in grayscale
		String photo = frame.getDicomObject().getPhotometricInterpretation();
		int bitsStored = 0;
		bitsStored = header.getBitsStored();

		// Check to see if unusually large bit depth
		if (photo.startsWith("MONOCHROME")) {
			// More than 8 bits stored cannot fit an 8-bit display buffer, so these frames use
			// 16-bit depth and interpolation 1.
			if (bitsStored > 8) {
				frame.setBitDepth(16);
				frame.setInterpolation(1);
			}

			// If bit depth <= 8, check for lowest value < -128 or greater than 255
			else {
				frame.setBitDepth(8);
				frame.setInterpolation(0);

				int low = frame.getMinPixel();
				int high = frame.getMaxPixel();

				// Even with 8 or fewer bits stored, pixel values below -128 or above 255 do not
				// fit in a byte, so the frame is promoted to 16 bits.
				if ((low < -128) || (high > 255)) {
					frame.setBitDepth(16);
					frame.setInterpolation(1);
				}
			}
		}
		else {
			// Every frame that is not monochrome is handled as 8-bit colour with interpolation 2.
			frame.setBitDepth(8);
			frame.setInterpolation(2);
		}
	}


  /**
   * Constructs a RenderedImage for the given Frame.
   *
   *	@param	frame	the Frame to decode
   *	@return	a RenderedImage for the given frame, or null if no pixel data location is set
   */
	@Override
	public RenderedImage decode (DicomFrame frame) throws CodecFormatException {
    RenderedImage img = null;
		int count = 0;

		String photoInterp = "";

		ByteArraySeekableStream stream = null;

		// Get object
		DicomObject dcmObject = frame.getDicomObject();
    int w = dcmObject.getColumns();
    int h = dcmObject.getRows();
		photoInterp = dcmObject.getPhotometricInterpretation();
		String tsUid = "";

		String location = header.getPixelDataLocation();

		// Fetch the frame from the pixel data location, if one is given
		if ((location != null) && (location.length() > 0)) {

			try {
				String newLocation = location;
				// Frame numbers are zero-based but the stream parameter is one-based, so frame 0
				// requests stream=1. The parameter joins with "&" when the location already has a
				// query and with "?" otherwise.
				if (newLocation.indexOf("?") != -1) {
					newLocation += "&stream=" + (frame.getFrameNumber() + 1);
				}
				else {
					newLocation += "?stream=" + (frame.getFrameNumber() + 1);
				}

				// Service the request
				URL url = new URL(newLocation);
				InputStream in = null;
				BufferedInputStream bis = null;
				ByteArrayOutputStream fos = null;
				int fsiz = 0;
				tsUid = "";
				String encoding = "";

				// Process response
				URLConnection urlConn = url.openConnection();
				in = urlConn.getInputStream();

				if (urlConn.getContentType() != null) {
					// The content type is kept in tsUid and must be exactly image/jp2, ignoring
					// case, or the frame is rejected.
					tsUid = urlConn.getContentType().trim();
				}

				// Check for properly formatted stream
				if (!tsUid.equalsIgnoreCase("image/jp2")) {
					// Throw exception
					String msg = newLocation + " does not correspond to a image/jp2 stream. " + tsUid + " streams not supported.";
					throw new CodecFormatException(msg);
				}

				// Check for compression
				if (urlConn.getContentEncoding() != null) {
					encoding = urlConn.getContentEncoding();

					// Only deflate and gzip encodings are unwrapped; any other encoding is read as
					// it arrives.
					if (encoding.equalsIgnoreCase("deflate")) {
						in = (InflaterInputStream)new InflaterInputStream(in);
					}
					else if (encoding.equalsIgnoreCase("gzip")) {
						in = (InflaterInputStream)new GZIPInputStream(in);
					}
				}

				// Read the whole stream into memory
				int length = urlConn.getContentLength();
				bis = new BufferedInputStream(in);

				fos = new ByteArrayOutputStream();

				byte buf[] = new byte[128 * 1024];
				int bytesRead = 0;
				count = 0;

				// Reads until read returns 0 or -1; the Content-Length value is not used to size
				// or bound the buffer.
				while ((bytesRead = bis.read(buf)) > 0) {
					fos.write(buf, 0, bytesRead);
					count += bytesRead;
				}
				fos.close();

				// Clean up
				try { bis.close(); }
				catch (Exception e) {}

				// Get the stream
				stream = new ByteArraySeekableStream (fos.toByteArray());

				// Overlays are burned in only when element 6000,0010 has a value
				boolean isMulti = false;
				DicomElement elem = header.getElement("6000,0010");
				// Overlays are burned in only when 6000,0010 holds at least 2 bytes.
				if (elem != null && elem.getLength() >= 2L) {
					isMulti = true;
				}

				// Form the PlanarImage
				String inSyntax = TransferSyntax.codeToUid (this.header.getByteOrder());
				ImageReader reader = findJpegReader(inSyntax, this.header.getBitsStored());

				// Establish the ParameterBlock
				ParameterBlock block = new ParameterBlock();
				block.add(stream);
				// ImageRead takes its parameters by position: image index 0, no metadata, no
				// thumbnails, no input check, default listeners, locale and read param, then the
				// reader. Changing the order changes their meaning.
				block.add(new Integer(0));
				block.add(Boolean.FALSE);
				block.add(Boolean.FALSE);
				block.add(Boolean.FALSE);
				block.add(null);
				block.add(null);
				block.add(null);
				block.add(reader);

				img = JAI.create("ImageRead", block);

				block.removeParameters();
				block = null;

				// 8-bit grayscale
				if (((photoInterp.equalsIgnoreCase("MONOCHROME1")) || (photoInterp.equalsIgnoreCase("MONOCHROME2"))) && (header.getSamplesPerPixel() == 1) && (header.getBitsStored() == 8)) {

					// Extract data
					byte bPix[] = toByteArray(img);

					if (isMulti) {
						// Burn in any overlay on the grayscale pixels
						burnOverlay(bPix, frame);
					}

					// The overlay must be burned into bPix before it is turned into an image,
					// because only the array is passed on.
					img = decodeByteFrame(bPix, frame);
				}

				// 10 to 16 bit grayscale
				else if (((photoInterp.equalsIgnoreCase("MONOCHROME1")) || (photoInterp.equalsIgnoreCase("MONOCHROME2"))) && (header.getSamplesPerPixel() == 1) &&
					((header.getBitsStored() == 10) || (header.getBitsStored() == 12) || (header.getBitsStored() == 13) ||
					(header.getBitsStored() == 14) || (header.getBitsStored() == 15) || (header.getBitsStored() == 16))) {

					// Extract data
					short sPix[] = toShortArray(img);

					if (isMulti) {
						// Burn in any overlay on the grayscale pixels
						burnOverlay(sPix, frame);
					}

					img = decodeShortFrame(sPix, frame);
				}

				// Check to see if this is a palette
				else if ((photoInterp.equalsIgnoreCase("PALETTE COLOR")) && (header.getSamplesPerPixel() == 1) && (header.getBitsStored() == 8)) {

					byte sPix[] = applyPalette(toByteArray(img), 0, w, h);

					if (isMulti) {
						// Burn in any overlay on the colour pixels
						burnOverlayColor(sPix, 0, w, h, false);
					}

					img = toRgbImage(sPix, w, h, false);
				}

				// Else treat it as RGB
				else {

					byte[] pixels = toRgbBytes(img);

					if (isMulti) {
						burnOverlayColor(pixels, 0, w, h, false);
					}

					img = toRgbImage(pixels, w, h, false);

				}

				// Clean up
				if (reader != null) {
					reader.dispose();
					reader = null;
				}
				if (stream != null) {
					stream.close();
					stream = null;
				}
			}

			// Trap all errors
			catch (Throwable t) {
				// OutOfMemoryError is rethrown unchanged. Every other failure, including a
				// CodecFormatException thrown above, is rewrapped with only its message.
				t.printStackTrace();

				if (t instanceof OutOfMemoryError) {
					throw (OutOfMemoryError)t;
				}
				else {
					throw new CodecFormatException (t.getMessage());
				}
			}
		}

    // Return image
    return img;
  }

}
