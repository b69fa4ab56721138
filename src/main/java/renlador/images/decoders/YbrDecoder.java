package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;

import java.awt.image.RenderedImage;

/**
 * Converts YCbCr pixels to RGB in place and then handles them like uncompressed RGB, in either
 * planar layout.
 */
public class YbrDecoder extends ImageDecoder {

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
    int y, cb, cr, aux;
    int up=0, down=0, right=0, left=0, middle=0;

    // Get object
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

      // Convert interleaved YCbCr samples (Y1:Cb1:Cr1, ...) to RGB in place
      if (dcmObject.getPlanarConfiguration() == 0) {
        // Each interleaved pixel takes 3 bytes, with Y, Cb and Cr in that order.
        for (int indx = 0; indx < pixels.length; indx += 3) {
          y = (int)pixels[indx] & 0xff;
          cb = (int)pixels[indx+1] & 0xff;
          cr = (int)pixels[indx+2] & 0xff;

          // Uses full-range conversion with chroma centred on 128, clamping each result to 0..255.
          // For example, y=100, cb=128, cr=200 gives R 200, G 48, B 100 after truncation.
          aux = (int)(y + 1.402 * (cr - 128));
          up = Math.min(Math.max(aux, 0), 255);

          aux = (int)(y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
          aux = Math.min(Math.max(aux, 0), 255);
          middle = aux;

          aux = (int)(y + 1.772 * (cb - 128));
          down = Math.min(Math.max(aux, 0), 255);

          // R, G and B are written back into the Y, Cb and Cr slots, so the layout is unchanged
          // and the planar check below still applies.
          pixels[indx] = (byte)up;
          pixels[indx+1] = (byte)middle;
          pixels[indx+2] = (byte)down;
        }
      }

      // Convert planar YCbCr samples (YY:CbCb:CrCr, ...) to RGB in place
      else {
        // Each plane holds w*h bytes, so Cb starts at w*h and Cr at 2*w*h.
        for (int indx = 0; indx < w * h; indx++) {
          y = (int)pixels[indx] & 0xff;
          cb = (int)pixels[w * h + indx] & 0xff;
          cr = (int)pixels[w * h * 2 + indx] & 0xff;

          aux = (int)(y + 1.402 * (cr - 128));
          up = Math.min(Math.max(aux, 0), 255);

          aux = (int)(y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128));
          aux = Math.min(Math.max(aux, 0), 255);
          middle = aux;

          aux = (int)(y + 1.772 * (cb - 128));
          down = Math.min(Math.max(aux, 0), 255);

          pixels[indx] = (byte)up;
          pixels[w * h + indx] = (byte)middle;
          pixels[w * h * 2 + indx] = (byte)down;
        }
      }

      // Interleaved RGB samples
      if (dcmObject.getPlanarConfiguration() == 0) {
        // Check for overlay
        DicomElement ovl = this.header.getElement("6000,3000");
        // Overlay burning and image creation must use the same planar flag as the layout the
        // conversion left behind.
        if ((ovl != null) && (ovl.getLength() > 0)) {
          burnOverlayColor(pixels, 0, w, h, false);
        }

        img = toRgbImage(pixels, w, h, false);
        
      }

      // Planar RGB samples (RR:GG:BB, ...)
      else {
        // Check for overlay
        DicomElement ovl = this.header.getElement("6000,3000");
        if ((ovl != null) && (ovl.getLength() > 0)) {
          burnOverlayColor(pixels, 0, w, h, true);
        }

        img = toRgbImage(pixels, w, h, true);

      }

    }

    // Trap all errors
    catch (Throwable t) {
      // OutOfMemoryError is rethrown unchanged; other failures become a CodecFormatException with
      // their message.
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
