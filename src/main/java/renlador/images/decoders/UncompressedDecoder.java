package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

/**
 * Wraps uncompressed three-sample pixel bytes as an RGB image, burning in any overlay first.
 */
public class UncompressedDecoder extends ImageDecoder {

  /*
   *	PUBLIC METHODS
   */

  /**
   * Prepares informaion needed by the JAI codecs when creating the RenderedImage
   *
   *	@param	frame	the frame that provides the image information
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
    short sPix[] = null;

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

      // Planar configuration 0: interleaved R1:G1:B1, R2:G2:B2, ... samples
      if (dcmObject.getPlanarConfiguration() == 0) {

        // Check for overlay
        DicomElement ovl = this.header.getElement("6000,3000");
        // burnOverlayColor and toRgbImage must receive the same planar flag, because both read the
        // layout from it; false means R:G:B samples are interleaved.
        if ((ovl != null) && (ovl.getLength() > 0)) {
          burnOverlayColor(pixels, 0, w, h, false);
        }

        img = toRgbImage(pixels, w, h, false);
        
      }

      // Otherwise the samples are stored by plane: RR:GG:BB, ...
      else {

        // Check for overlay
        DicomElement ovl = this.header.getElement("6000,3000");
        if ((ovl != null) && (ovl.getLength() > 0)) {
          // true tells both calls that the buffer holds full R, G and B planes one after another.
          burnOverlayColor(pixels, 0, w, h, true);
        }

        img = toRgbImage(pixels, w, h, true);

      }

    }

    // Trap all errors
    catch (Throwable t) {
      // OutOfMemoryError is rethrown unchanged; other failures are wrapped with their message.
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
