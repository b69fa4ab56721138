package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

/**
 * Decodes an RLE frame made of three 8-bit segments into interleaved RGB bytes.
 */
public class RleDecoder extends ImageDecoder {


  /*
   *	PUBLIC METHODS
   */

  /**
   * Prepares informaion needed by the JAI codecs when creating the RenderedImage
   *
   *	@param	frame		the frame that provides the image information
   */
  @Override
  public void prepare (DicomFrame frame) {
    frame.setBitDepth(8);
    frame.setInterpolation(2);
  }

  /**
   * Constructs a RenderedImage for the given frame.
   *
   *	@param	frame	the DicomFrame to decode
   *	@return	a RenderedImage for the given frame
   */
  @Override
  public RenderedImage decode (DicomFrame frame) throws CodecFormatException {
    RenderedImage img = null;
    byte rgbPix[] = null;

    DicomObject dcmObject = frame.getDicomObject();
    int w = dcmObject.getColumns();
    int h = dcmObject.getRows();

    try {
      // Get pixels
      byte pixels[] = frame.getPixelBytes();
      if (pixels == null) {
        throw new CodecFormatException("Pixel Data for frame # " + frame.getFrameNumber() + " is not available");
      }

      // Reformat image
      // Read in the segment header
      int nbrSegs = (((int)pixels[0]&255) | (((int)pixels[1]&255)<<8) & 0xff00 | (((int)pixels[2]&255)<<16) & 0xff0000 | (((int)pixels[3]&255)<<24) & 0xff000000);
      // The header holds a little-endian segment count in its first 4 bytes, followed by up to 15
      // little-endian segment offsets. That makes 64 bytes, which is why decoding starts at offset
      // 64.
      int offset = 4;
      int segOffsets[] = new int[nbrSegs];

      for (int j = 0; (j < nbrSegs) && (j < 15); j++) {
        segOffsets[j] = (((int)pixels[offset]&255) | (((int)pixels[offset+1]&255)<<8) & 0xff00 | (((int)pixels[offset+2]&255)<<16) & 0xff0000 | (((int)pixels[offset+3]&255)<<24) & 0xff000000);
        offset +=4;
      }

      // Get data
      rgbPix = new byte[w * h * 3];
      int tmpSrc = 64;   // Skip 64 header bytes
      // Segment k writes every third byte starting at k, so segments 0, 1 and 2 fill the R, G and
      // B positions of each pixel.
      int tmpIndx[] = {0, 1, 2};
      int tmpSegIndx = 0;

      while (tmpSrc < pixels.length) {

        // One to 128 byte segments
        if ((pixels[tmpSrc] >= 0) && (pixels[tmpSrc] <= 127)) {
          // A control byte n in 0..127 copies the next n+1 bytes literally, so the source advances
          // by n+2.
          for (int t = 0; (t < pixels[tmpSrc]+1) && (tmpIndx[tmpSegIndx] < rgbPix.length) && (((tmpSrc+1+t) < pixels.length)); t++, tmpIndx[tmpSegIndx] += 3) {
            rgbPix[tmpIndx[tmpSegIndx]] = pixels[tmpSrc+1+t];
          }

          tmpSrc += pixels[tmpSrc] + 2;

          // Test for the next segment
          if ((tmpSegIndx < (tmpIndx.length-1)) && ((tmpIndx[tmpSegIndx] >= (rgbPix.length)) || (tmpSrc >= segOffsets[tmpSegIndx+1]))) {
            // Moves to the next segment's offset once this channel is full or the source reaches
            // that offset. After the third segment there is nothing to switch to.
            tmpSrc = segOffsets[++tmpSegIndx];
          }
        }

        // Two to 128 byte segments
        else if ((pixels[tmpSrc] <= -1) && (pixels[tmpSrc] >= -127)) {
          if ((tmpSrc+1) < pixels.length) {
            // A control byte -n repeats the next byte n+1 times; for example, -3 gives 4 copies.
            // The source then advances by 2.
            for (int t = 0; (t < (-pixels[tmpSrc]+1)) && (tmpIndx[tmpSegIndx] < rgbPix.length); t++, tmpIndx[tmpSegIndx] += 3) {
              rgbPix[tmpIndx[tmpSegIndx]] = pixels[tmpSrc+1];
            }
          }

          tmpSrc += 2;

          // Test for the next segment
          if ((tmpSegIndx < (tmpIndx.length-1)) && ((tmpIndx[tmpSegIndx] >= (rgbPix.length)) || (tmpSrc >= segOffsets[tmpSegIndx+1]))) {
            tmpSrc = segOffsets[++tmpSegIndx];
          }
        }

        // No-op byte (-128): skip it
        else {
          // A control byte of -128 carries no data and only advances the source by one byte.
          tmpSrc++;

          // Test for the next segment
          if ((tmpSegIndx < (tmpIndx.length-1)) && (tmpSrc >= segOffsets[tmpSegIndx+1])) {
            tmpSrc = segOffsets[++tmpSegIndx];
          }
        }
      }

      // Construct the image
      DicomElement ovl = this.header.getElement("6000,3000");
      // The overlay is burned in only when 6000,3000 has data. This happens before the image is
      // built, since it works on the byte array.
      if ((ovl != null) && (ovl.getLength() > 0)) {
        burnOverlayColor(rgbPix, 0, w, h, false);
      }

      img = toRgbImage(rgbPix, w, h, false);

    }

    // Trap all errors
    catch (Throwable t) {
      t.printStackTrace();

      if (t instanceof OutOfMemoryError) {
        throw (OutOfMemoryError)t;
      }
      else {
        throw new CodecFormatException (t.getMessage());
      }
    }

    // Return image
    return img;
  }

}
