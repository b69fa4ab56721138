package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.value.OtherWordElement;
import renlador.value.UnsignedShortElement;

import java.awt.image.RenderedImage;

/**
 * Decodes an RLE palette-colour frame: two 8-bit segments form 16-bit indices, which are mapped
 * through the red, green and blue lookup tables.
 */
public class RlePaletteDecoder extends ImageDecoder {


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
    int descr[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    int range[] = {0, 0, 0};
    DicomElement dcmEl = null;
    byte redLookupData[] = null;
    byte greenLookupData[] = null;
    byte blueLookupData[] = null;

    DicomObject dcmObject = frame.getDicomObject();
    int w = dcmObject.getColumns();
    int h = dcmObject.getRows();

    try {
      // Get pixels
      byte pixels[] = frame.getPixelBytes();
      if (pixels == null) {
        throw new CodecFormatException("Pixel Data for frame # " + frame.getFrameNumber() + " is not available");
      }

      // Get the look up descriptor, look up tables
      dcmEl = this.header.getElement("0028,1101");
      // Each descriptor has three values. The second is passed to lutValue as the first mapped
      // value, and the third selects 16-bit or byte table entries.
      descr[0] = ((UnsignedShortElement)dcmEl).getValues()[0];
      descr[1] = ((UnsignedShortElement)dcmEl).getValues()[1];
      descr[2] = ((UnsignedShortElement)dcmEl).getValues()[2];

      if (descr[0] == 0)
         range[0] = 65536;

      dcmEl = this.header.getElement("0028,1102");
      descr[3] = ((UnsignedShortElement)dcmEl).getValues()[0];
      descr[4] = ((UnsignedShortElement)dcmEl).getValues()[1];
      descr[5] = ((UnsignedShortElement)dcmEl).getValues()[2];

      if (descr[3] == 0)
         range[1] = 65536;

      dcmEl = this.header.getElement("0028,1103");
      descr[6] = ((UnsignedShortElement)dcmEl).getValues()[0];
      descr[7] = ((UnsignedShortElement)dcmEl).getValues()[1];
      descr[8] = ((UnsignedShortElement)dcmEl).getValues()[2];

      if (descr[6] == 0)
         range[2] = 65536;

      // Get the data from the look up table
      dcmEl = this.header.getElement("0028,1201");
      // For 16-bit entries only the high byte is kept; for example, 0xABCD gives 0xAB and 65535
      // gives 255.
      if (descr[2] == 16) {
        int tmp[] = ((OtherWordElement)dcmEl).getWords();
        redLookupData = new byte[tmp.length];

        for (int b = 0; b < tmp.length; b++) {
          redLookupData[b] = (byte)(tmp[b] / 256);
        }
      }
      else {
        // Entries that are not 16 bits are used byte for byte as stored.
        redLookupData = ((OtherWordElement)dcmEl).getValueBytes();
      }
      dcmEl = this.header.getElement("0028,1202");
      if (descr[5] == 16) {
        int tmp[] = ((OtherWordElement)dcmEl).getWords();
        greenLookupData = new byte[tmp.length];

        for (int b = 0; b < tmp.length; b++) {
          greenLookupData[b] = (byte)(tmp[b] / 256);
        }
      }
      else {
        greenLookupData = ((OtherWordElement)dcmEl).getValueBytes();
      }
      dcmEl = this.header.getElement("0028,1203");
      if (descr[8] == 16) {
        int tmp[] = ((OtherWordElement)dcmEl).getWords();
        blueLookupData = new byte[tmp.length];

        for (int b = 0; b < tmp.length; b++) {
          blueLookupData[b] = (byte)(tmp[b] / 256);
        }
      }
      else {
        blueLookupData = ((OtherWordElement)dcmEl).getValueBytes();
      }

      // Decompress RLE into the main data
      int nbrSegs = (((int)pixels[0]&255) | (((int)pixels[1]&255)<<8) & 0xff00 | (((int)pixels[2]&255)<<16) & 0xff0000 | (((int)pixels[3]&255)<<24) & 0xff000000);
      // Uses the same 64-byte header layout as the three-segment decoder: a count followed by up
      // to 15 little-endian offsets.
      int offset = 4;
      int segOffsets[] = new int[nbrSegs];

      // Read in the segment header
      for (int j = 0; (j < nbrSegs) && (j < 15); j++) {
        segOffsets[j] = (((int)pixels[offset]&255) | (((int)pixels[offset+1]&255)<<8) & 0xff00 | (((int)pixels[offset+2]&255)<<16) & 0xff0000 | (((int)pixels[offset+3]&255)<<24) & 0xff000000);
        offset +=4;
      }

      // Establish the pixel (16 bit, 2 segments only!!!) array
      short pix[] = new short[w * h];

      // Reformat the Rle image
      int tmpSrc = 64;   // Skip 64 header bytes
      // tmpIndx is reset to 0 when the second segment begins, so both segments walk the same
      // pixels.
      int tmpIndx = 0;
      int tmpSegIndx = 0;

      while (tmpSrc < pixels.length) {

        // 1 to 128 byte segments
        if ((pixels[tmpSrc] >= 0) && (pixels[tmpSrc] <= 127)) {
          for (int t = 0; (t < pixels[tmpSrc]+1) && (tmpIndx < pix.length) && (((tmpSrc+1+t) < pixels.length)); t++, tmpIndx++) {
            // MSB
            if (tmpSegIndx == 0) {
              // Segment 0 sets the high byte and segment 1 ORs in the low byte; for example, 0x12
              // then 0x34 gives 0x1234. The order matters because segment 0 overwrites the whole
              // value.
              pix[tmpIndx] = (short)((pixels[tmpSrc+1+t] << 8) & 0xff00);
            }
            else {
              pix[tmpIndx] |= (pixels[tmpSrc+1+t] & 0xff);
            }
          }

          tmpSrc += pixels[tmpSrc] + 2;

          // Test for the next segment
          if ((tmpSegIndx < 1) && ((tmpIndx >= (pix.length)) || (tmpSrc >= segOffsets[tmpSegIndx+1]))) {
            // Only two segments are consumed; any further segments are never read.
            tmpSegIndx++;
            tmpIndx = 0;
            tmpSrc = segOffsets[tmpSegIndx];
          }
        }

        // RLE 128 < 0 byte segments
        else if ((pixels[tmpSrc] <= -1) && (pixels[tmpSrc] >= -127)) {
          if ((tmpSrc+1) < pixels.length) {
            // A control byte -n repeats the next byte n+1 times, taken as the high or low byte
            // depending on the segment.
            for (int t = 0; (t < (-pixels[tmpSrc]+1)) && (tmpIndx < pix.length); t++, tmpIndx++) {
              // MSB
              if (tmpSegIndx == 0) {
                pix[tmpIndx] = (short)((pixels[tmpSrc+1] << 8) & 0xff00);
              }
              else {
                pix[tmpIndx] |= (pixels[tmpSrc+1] & 0xff);
              }
            }
          }

          tmpSrc += 2;

          // Test for the next segment
          if ((tmpSegIndx < 1) && ((tmpIndx >= (pix.length)) || (tmpSrc >= segOffsets[tmpSegIndx+1]))) {
            tmpSegIndx++;
            tmpIndx = 0;
            tmpSrc = segOffsets[tmpSegIndx];
          }
        }

        // No-op byte (-128): skip it
        else {
          // A control byte of -128 only advances the source by one byte.
          tmpSrc++;

          // Test for the next segment
          if ((tmpSegIndx < 1) && (tmpSrc >= segOffsets[tmpSegIndx+1])) {
            tmpSegIndx++;
            tmpIndx = 0;
            tmpSrc = segOffsets[tmpSegIndx];
          }
        }
      }

      // Reconstruct the main buffer with the pixel array and colour lookup tables
      byte rgbPix[] = new byte[w * h * 3];

      int pixIndx = 0;
      // Masking with 0xffff reads each index as unsigned, so a short value of -1 looks up entry
      // 65535.
      for (int j = 0; j < pix.length; j++) {
        // values outside a table use its nearest entry
        rgbPix[pixIndx++] = RleImageDecoder.lutValue(redLookupData, pix[j] & 0xffff, descr[1]);
        rgbPix[pixIndx++] = RleImageDecoder.lutValue(greenLookupData, pix[j] & 0xffff, descr[4]);
        rgbPix[pixIndx++] = RleImageDecoder.lutValue(blueLookupData, pix[j] & 0xffff, descr[7]);
      }

      // Construct the image
      DicomElement ovl = this.header.getElement("6000,3000");
      // The overlay is burned into the RGB bytes only when 6000,3000 has data, and before the
      // image is built.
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
