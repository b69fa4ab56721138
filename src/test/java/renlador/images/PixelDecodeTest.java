package renlador.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.Raster;
import java.io.File;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

import renlador.DicomObject;
import renlador.images.lookup.LookupTableCache;
import renlador.presentation.ObjectList;

/** Decodes each pixel format of small 8x8 files (made with dcmtk) as the viewer shows it. */
public class PixelDecodeTest {

   /** Reads the file as the loader does and returns the frame as displayed (rescale, window, LUTs). */
   public static DicomFrame read(String name) throws Exception {
      DicomObject obj = new DicomObject(new File(PixelDecodeTest.class.getResource("/renlador/images/" + name).toURI()).getPath(), false);
      obj.open();
      obj.readFileWithOptions(true, 4, "", new ObjectList(), null, false);
      // The decoded frame is the first element of the object's overlays.
      return (DicomFrame) obj.getOverlays().elementAt(0);
   }

   /** DICOM linear VOI window (PS3.3 C.11.2.1.2) onto 0..255. */
   private static int window(double x, double c, double w) {
      // With c 20 and w 64, everything at or below -12 shows 0 and everything above 51 shows 255.
      if (x <= c - 0.5 - (w - 1) / 2) return 0;
      if (x > c - 0.5 + (w - 1) / 2) return 255;
      // Example: x 20, c 20, w 64 gives ((0.5 / 63 + 0.5) * 255 + 0.5) = 130.02, so 130.
      return (int) (((x - (c - 0.5)) / (w - 1) + 0.5) * 255 + 0.5);
   }

   /** Pixel i (row-major) must be expected(i), within tolerance. */
   private static void assertGray(String name, IntUnaryOperator expected) throws Exception {
      Raster r = read(name).getRenderedImage().getData();
      for (int i = 0; i < 64; i++)
         assertEquals(name + " pixel " + i, expected.applyAsInt(i), r.getSample(i % 8, i / 8, 0), 1);
   }

   /** The colour files hold r = 32x, g = 32y, b = 16(x+y). */
   private static void assertRgb(String name, int tolerance) throws Exception {
      Raster r = read(name).getRenderedImage().getData();
      for (int y = 0; y < 8; y++)
         for (int x = 0; x < 8; x++) {
            int[] px = r.getPixel(x, y, (int[]) null);
            assertEquals(name + " red " + x + "," + y, 32 * x, px[0], tolerance);
            assertEquals(name + " green " + x + "," + y, 32 * y, px[1], tolerance);
            assertEquals(name + " blue " + x + "," + y, 16 * (x + y), px[2], tolerance);
         }
   }

   /** 8 bit, stored 4i, slope 0.5, intercept -20 (negative values), window 20/64. */
   @Test
   public void monochrome8BitIsRescaledAndWindowed() throws Exception {
      // Pixel 0 is 2 * 0 - 20 = -20, which shows 0; pixel 63 is 106, which shows 255.
      assertGray("mono8.dcm", i -> window(0.5 * 4 * i - 20, 20, 64));
   }

   /** 12 of 16 bits signed, stored 64i - 2048, intercept 100, window 0/2000. */
   @Test
   public void monochrome16BitSignedIsRescaledAndWindowed() throws Exception {
      // Example: pixel 32 is 64 * 32 - 2048 + 100 = 100, which shows 140.
      assertGray("mono16.dcm", i -> window(64 * i - 2048 + 100, 0, 2000));
   }

   /** Index 4i through 16-bit red/green/blue LUTs of v, 255-v, 3v. */
   @Test
   public void paletteColourIsLookedUp() throws Exception {
      Raster r = read("palette.dcm").getRenderedImage().getData();
      for (int i = 0; i < 64; i++)
         assertEquals("pixel " + i, (4 * i) << 16 | (255 - 4 * i) << 8 | (12 * i & 255),
                      r.getSample(i % 8, i / 8, 0) << 16 | r.getSample(i % 8, i / 8, 1) << 8 | r.getSample(i % 8, i / 8, 2));
   }

   @Test
   public void rgb() throws Exception {
      assertRgb("rgb.dcm", 0);
   }

   /** YBR_FULL samples rounded from the RGB values convert back within rounding. */
   @Test
   public void ybrFullIsConvertedToRgb() throws Exception {
      assertRgb("ybr.dcm", 2);
   }

   @Test
   public void rleRgb() throws Exception {
      assertRgb("rle.dcm", 0);
   }

   /** JPEG baseline (YBR_FULL_422) through the JDK reader: lossy, so close only. */
   @Test
   public void jpegBaseline() throws Exception {
      assertRgb("jpeg.dcm", 16);
   }

   /** JPEG lossless SV1 of the 16-bit file (TwelveMonkeys reader) gives the same display. */
   @Test
   public void jpegLossless() throws Exception {
      // A lossless file must show exactly what the uncompressed 16-bit file shows.
      assertGray("jpegll.dcm", i -> window(64 * i - 2048 + 100, 0, 2000));
   }

   /** JPEG 2000 lossless (jai-imageio) of the RGB file. */
   @Test
   public void jpeg2000() throws Exception {
      assertRgb("j2k.dcm", 0);
   }

   /**
    * The 16-bit rescale table decodeShortFrame applies, here for a CT intercept of -1024: negative
    * results round to nearest too. (The fixtures never reach it with negative results, as the
    * decoder adds a pixel offset that keeps the mapped range non-negative.)
    */
   @Test
   public void rescaleTableRoundsNegativeValuesToNearest() throws Exception {
      short[] pixels = {0, 1, 2, 1024};
      LookupTableCache.getShortTable(0, 16, 1.0, -1024.0).apply(pixels);
      // Stored 0 maps to -1024 and stored 1024 to 0.
      assertArrayEquals(new short[] {-1024, -1023, -1022, 0}, pixels);
   }
}
