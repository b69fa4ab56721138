/*
 * Loads 8x8 fixtures with PixelDecodeTest.read, applies one viewer tool to the decoded frame, and
 * reads back the frame's rendered image to check its pixels. Each tool wraps the frame and changes
 * what getRenderedImage returns, so every check reads the image again after the call.
 */
package renlador.images;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.junit.Test;

import renlador.images.filter.ConvolutionFilter;
import renlador.images.filter.ImageTransforms;
import renlador.images.filter.LutImageSet;

/** The viewer's image tools on a decoded frame: LUTs, invert, rotate/flip, zoom, convolution. */
public class FrameFilterTest {

   /**
    * All 64 band-0 samples of the displayed 8x8 image in row-major order, so index i is pixel (i %
    * 8, i / 8).
    */
   private static int[] gray(DicomFrame frame) {
      return frame.getRenderedImage().getData().getSamples(0, 0, 8, 8, 0, (int[]) null);
   }

   /** Red sample at x,y of the frame as displayed. */
   private static int red(DicomFrame frame, int x, int y) {
      return frame.getRenderedImage().getData().getSample(x, y, 0);
   }

   @Test
   public void invertTogglesAndAutoWindowSpansTheRange() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      LutImageSet lut = new LutImageSet(frame);
      lut.computeWindow();
      // Stored values rise with the pixel index, so after the auto window the first pixel is the
      // darkest (0) and the last the brightest (255).
      int[] shown = gray(frame);
      assertEquals(0, shown[0]);
      assertEquals(255, shown[63]);
      lut.invertAll();
      int[] inverted = gray(frame);
      for (int i = 0; i < 64; i++)
         assertEquals(255 - shown[i], inverted[i]);
      lut.invertAll();
      assertEquals(shown[10], gray(frame)[10]);
   }

   @Test
   public void colourLutMapsGrayToColour() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      // Gray values are read before the LUT is applied, because they are the indices into each
      // band of the colour table.
      int[] before = gray(frame);
      byte[][] thermal = LutImageSet.buildColorMap("Thermal", 8);
      new LutImageSet(frame).applyColorLut(thermal, "Thermal");
      Raster r = frame.getRenderedImage().getData();
      assertEquals(3, r.getNumBands());
      for (int i = 0; i < 64; i++)
         for (int b = 0; b < 3; b++)
            assertEquals(thermal[b][before[i]] & 255, r.getSample(i % 8, i / 8, b));
      assertEquals("Thermal", frame.getLutName());
   }

   /** The RGB file has red = 32x, green = 32y. */
   @Test
   public void rotateFlipAndReset() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("rgb.dcm");
      ImageTransforms transforms = new ImageTransforms(frame);
      // The source's red (32x) lands in row x after a quarter turn, so each pixel's red is 32
      // times its new row.
      transforms.rotate90();
      for (int y = 0; y < 8; y++)
         for (int x = 0; x < 8; x++)
            assertEquals(32 * y, red(frame, x, y));
      transforms.reset();
      transforms.flipHorizontal();
      // Flipping mirrors column 7 onto column 0, giving red 32*7 = 224.
      assertEquals(32 * 7, red(frame, 0, 3));
      transforms.reset();
      // Reset undoes the flip as well, putting red 32*2 back at column 2.
      assertEquals(32 * 2, red(frame, 2, 3));
   }

   @Test
   public void zoomScalesByTheRatio() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("rgb.dcm");
      BufferedImage zoomed = frame.getBufferedImage(2f, 0);
      assertEquals(16, zoomed.getWidth());
      assertEquals(16, zoomed.getHeight());
      // Output column 11 must carry source column 5's red, 160, since 11 / 2 rounds down to 5.
      assertEquals(32 * 5, zoomed.getRaster().getSample(11, 4, 0));
   }

   /** A horizontal edge kernel gives 0 where red only changes along x; reset restores it. */
   @Test
   public void convolutionFilterAndReset() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("rgb.dcm");
      ConvolutionFilter filter = new ConvolutionFilter(frame);
      filter.horizontalSobel();
      // Only columns 1 to 6 of row 3 are checked, away from the image border.
      for (int x = 1; x < 7; x++)
         assertEquals(0, red(frame, x, 3));
      filter.reset();
      assertEquals(32 * 4, red(frame, 4, 3));
   }
}
