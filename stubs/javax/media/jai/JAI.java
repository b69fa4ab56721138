// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import com.sun.media.jai.util.SunTileCache;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.operator.TransposeDescriptor;

/**
 * Makes operation nodes and computes them. Operations: transpose, scale, SubsampleAverage, crop,
 * lookup, invert, convolve, unsharpmask, extrema, mean, ImageRead, ImageWrite.
 */
public final class JAI {
   public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new Key(1, ImageLayout.class);
   public static final RenderingHints.Key KEY_TILE_CACHE = new Key(2, TileCache.class);
   public static final RenderingHints.Key KEY_CACHED_TILE_RECYCLING_ENABLED = new Key(3, Boolean.class);
   private static final JAI INSTANCE = new JAI();
   /**
    * This tile cache is returned but never filled, because renders in this stub bypass it; JAI
    * keeps computed tiles in its cache.
    */
   private final TileCache cache = new SunTileCache();
   /**
    * Hints set here are stored but never read, because every operation in this stub is computed
    * whole as one image; JAI applies its default hints to the nodes it creates.
    */
   private final RenderingHints hints = new RenderingHints(null);

   private static class Key extends RenderingHints.Key {
      private final Class<?> type;
      Key(int id, Class<?> type) { super(id); this.type = type; }
      public boolean isCompatibleValue(Object v) { return type.isInstance(v); }
   }

   public static JAI getDefaultInstance() { return INSTANCE; }
   public TileCache getTileCache() { return cache; }
   public void setRenderingHint(RenderingHints.Key key, Object value) { hints.put(key, value); }

   public static RenderedOp create(String name, ParameterBlock pb) { return create(name, pb, null); }

   /**
    * compute receives only the name and the parameter block, so hints passed here do not change
    * the result in this stub, unlike JAI.
    */
   public static RenderedOp create(String name, ParameterBlock pb, RenderingHints hints) {
      RenderedOp op = new RenderedOp(name, pb, hints);
      if (name.equalsIgnoreCase("ImageWrite")) op.getRendering(); // a write happens at once
      return op;
   }

   static OpImage render(RenderedOp op) {
      try {
         return compute(op.getOperationName().toLowerCase(), op.getParameterBlock());
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private static OpImage compute(String name, ParameterBlock pb) throws IOException {
      if (name.equals("imageread")) {
         Object in = pb.getObjectParameter(0);
         // The reader must be supplied in parameter 8, and a null reader fails here; JAI's
         // ImageRead looks one up for the input when none is given.
         ImageReader reader = (ImageReader) pb.getObjectParameter(8);
         reader.setInput(in instanceof InputStream ? new MemoryCacheImageInputStream((InputStream) in) : in,
                         false, !Boolean.TRUE.equals(pb.getObjectParameter(2)));
         return new OpImage(reader.read(pb.getIntParameter(1), (ImageReadParam) pb.getObjectParameter(7)), 0, 0);
      }
      OpImage s = source(pb.getSource(0));
      Raster in = s.image.getRaster();
      int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
      int[] row = new int[w], row2 = new int[w];
      if (name.equals("imagewrite")) {
         // The writer must be supplied in parameter 13 here, whereas JAI's ImageWrite finds a
         // writer for the output when none is given.
         ImageWriter writer = (ImageWriter) pb.getObjectParameter(13);
         writer.setOutput(pb.getObjectParameter(0));
         writer.write(null, new IIOImage(s.image, null, (IIOMetadata) pb.getObjectParameter(8)),
                      (ImageWriteParam) pb.getObjectParameter(12));
         return new OpImage(s.image, s.x, s.y);
      }
      if (name.equals("crop")) {
         int x = (int) num(pb, 0), y = (int) num(pb, 1);
         return new OpImage(s.image.getSubimage(x - s.x, y - s.y, (int) num(pb, 2), (int) num(pb, 3)), x, y);
      }
      if (name.equals("transpose")) {
         Object t = pb.getObjectParameter(0);
         boolean turn = t == TransposeDescriptor.ROTATE_90 || t == TransposeDescriptor.ROTATE_270;
         WritableRaster out = in.createCompatibleWritableRaster(turn ? h : w, turn ? w : h);
         Object px = null;
         for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
               px = in.getDataElements(x, y, px);
               if (t == TransposeDescriptor.ROTATE_90) out.setDataElements(h - 1 - y, x, px);
               else if (t == TransposeDescriptor.ROTATE_180) out.setDataElements(w - 1 - x, h - 1 - y, px);
               else if (t == TransposeDescriptor.ROTATE_270) out.setDataElements(y, w - 1 - x, px);
               else if (t == TransposeDescriptor.FLIP_VERTICAL) out.setDataElements(x, h - 1 - y, px);
               else out.setDataElements(w - 1 - x, y, px);
            }
         }
         return image(s, out, s.x, s.y);
      }
      if (name.equals("scale")) {
         double sx = num(pb, 0), sy = num(pb, 1);
         ColorModel cm = s.image.getColorModel();
         BufferedImage d = new BufferedImage(cm, cm.createCompatibleWritableRaster(
            Math.max(1, (int) Math.round(w * sx)), Math.max(1, (int) Math.round(h * sy))), cm.isAlphaPremultiplied(), null);
         new AffineTransformOp(AffineTransform.getScaleInstance(sx, sy), ((Interpolation) pb.getObjectParameter(4)).type)
            .filter(s.image, d);
         return new OpImage(d, (int) Math.round(s.x * sx + num(pb, 2)), (int) Math.round(s.y * sy + num(pb, 3)));
      }
      if (name.equals("subsampleaverage")) {
         // Each output pixel is the mean of the block of source pixels it covers.
         double sx = num(pb, 0), sy = num(pb, 1);
         WritableRaster out = in.createCompatibleWritableRaster(Math.max(1, (int) (w * sx + .5)), Math.max(1, (int) (h * sy + .5)));
         for (int y = 0; y < out.getHeight(); y++) {
            int y0 = Math.min(h - 1, (int) (y / sy)), y1 = Math.max(y0 + 1, Math.min(h, (int) ((y + 1) / sy)));
            for (int x = 0; x < out.getWidth(); x++) {
               int x0 = Math.min(w - 1, (int) (x / sx)), x1 = Math.max(x0 + 1, Math.min(w, (int) ((x + 1) / sx)));
               for (int b = 0; b < bands; b++) {
                  double sum = 0;
                  for (int v = y0; v < y1; v++) for (int u = x0; u < x1; u++) sum += in.getSample(u, v, b);
                  out.setSample(x, y, b, (int) Math.round(sum / ((x1 - x0) * (y1 - y0))));
               }
            }
         }
         return image(s, out, (int) Math.round(s.x * sx), (int) Math.round(s.y * sy));
      }
      if (name.equals("lookup")) {
         // A table of several bands makes a band of each from a one-band source.
         LookupTableJAI t = (LookupTableJAI) pb.getObjectParameter(0);
         int n = Math.max(bands, t.bands());
         boolean alpha = n == 2 || n == 4;
         ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(n < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
            alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, t.type);
         WritableRaster out = cm.createCompatibleWritableRaster(w, h);
         for (int b = 0; b < n; b++) {
            for (int y = 0; y < h; y++) {
               in.getSamples(0, y, w, 1, Math.min(b, bands - 1), row);
               for (int x = 0; x < w; x++) row[x] = t.lookup(Math.min(b, t.bands() - 1), row[x]);
               out.setSamples(0, y, w, 1, b, row);
            }
         }
         return new OpImage(new BufferedImage(cm, out, false, null), s.x, s.y);
      }
      if (name.equals("invert")) {
         // Each sample is mirrored within its type's range: 255 - v for bytes, -1 - v for shorts.
         WritableRaster out = in.createCompatibleWritableRaster();
         for (int b = 0; b < bands; b++) {
            long[] r = range(in, b);
            for (int y = 0; y < h; y++) {
               in.getSamples(0, y, w, 1, b, row);
               for (int x = 0; x < w; x++) row[x] = (int) (r[0] + r[1] - row[x]);
               out.setSamples(0, y, w, 1, b, row);
            }
         }
         return image(s, out, s.x, s.y);
      }
      if (name.equals("convolve") || name.equals("unsharpmask")) {
         // Edge pixels the kernel does not fit over are copied unchanged. The sums are taken here,
         // as Java 2D's ConvolveOp reads 16-bit unsigned samples as signed.
         java.awt.image.Kernel k = ((KernelJAI) pb.getObjectParameter(0)).kernel;
         float[] kw = k.getKernelData(null);
         int kx = k.getXOrigin(), ky = k.getYOrigin(), kw0 = k.getWidth(), kh = k.getHeight();
         WritableRaster sum = in.createCompatibleWritableRaster();
         sum.setRect(in);
         // The result keeps the source size in this stub; in JAI, a convolution without a border
         // extender gives an image smaller by the kernel's padding.
         for (int b = 0; b < bands; b++) {
            long[] r = range(in, b);
            for (int y = ky; y <= h - kh + ky; y++)
               for (int x = kx; x <= w - kw0 + kx; x++) {
                  double v = 0;
                  for (int j = 0; j < kh; j++)
                     for (int i = 0; i < kw0; i++)
                        v += kw[j * kw0 + i] * in.getSample(x - kx + i, y - ky + j, b);
                  sum.setSample(x, y, b, (int) Math.max(r[0], Math.min(r[1], Math.round(v))));
               }
         }
         if (name.equals("convolve")) return image(s, sum, s.x, s.y);
         // Unsharp mask: v + gain * (v - blurred v), held within the sample range.
         double gain = num(pb, 1);
         WritableRaster out = in.createCompatibleWritableRaster();
         for (int b = 0; b < bands; b++) {
            long[] r = range(in, b);
            for (int y = 0; y < h; y++) {
               in.getSamples(0, y, w, 1, b, row);
               sum.getSamples(0, y, w, 1, b, row2);
               for (int x = 0; x < w; x++)
                  row[x] = (int) Math.max(r[0], Math.min(r[1], Math.round(row[x] + gain * (row[x] - row2[x]))));
               out.setSamples(0, y, w, 1, b, row);
            }
         }
         return image(s, out, s.x, s.y);
      }
      if (name.equals("extrema") || name.equals("mean")) {
         // Parameters: region of interest (null for all), x and y sampling periods. The image
         // passes through; the results are the properties "extrema" {min[], max[]} and "mean".
         ROIShape roi = (ROIShape) pb.getObjectParameter(0);
         int xp = pb.getIntParameter(1), yp = pb.getIntParameter(2);
         Raster t = s.tile();
         Rectangle r = roi == null ? t.getBounds() : t.getBounds().intersection(roi.shape.getBounds());
         double[] min = new double[bands], max = new double[bands], mean = new double[bands];
         Arrays.fill(min, Double.POSITIVE_INFINITY);
         Arrays.fill(max, Double.NEGATIVE_INFINITY);
         long count = 0;
         for (int y = r.y; y < r.y + r.height; y += yp) {
            for (int x = r.x; x < r.x + r.width; x += xp) {
               if (roi != null && !roi.shape.contains(x + .5, y + .5)) continue;
               count++;
               for (int b = 0; b < bands; b++) {
                  double v = t.getSampleDouble(x, y, b);
                  min[b] = Math.min(min[b], v);
                  max[b] = Math.max(max[b], v);
                  mean[b] += v;
               }
            }
         }
         for (int b = 0; b < bands; b++) mean[b] /= count;
         OpImage o = new OpImage(s.image, s.x, s.y);
         o.props.put("extrema", new double[][] {min, max});
         o.props.put("mean", mean);
         return o;
      }
      throw new IllegalArgumentException("Unknown operation: " + name);
   }

   private static OpImage source(Object source) {
      if (source instanceof PlanarImage) return ((PlanarImage) source).rendered();
      RenderedImage ri = (RenderedImage) source;
      if (ri instanceof BufferedImage) return new OpImage((BufferedImage) ri, 0, 0);
      Raster d = ri.getData();
      WritableRaster copy = d.createCompatibleWritableRaster(d.getWidth(), d.getHeight());
      copy.setRect(-d.getMinX(), -d.getMinY(), d);
      ColorModel cm = ri.getColorModel();
      return new OpImage(new BufferedImage(cm, copy, cm.isAlphaPremultiplied(), null), ri.getMinX(), ri.getMinY());
   }

   private static OpImage image(OpImage s, WritableRaster out, int x, int y) {
      return new OpImage(new BufferedImage(s.image.getColorModel(), out, s.image.isAlphaPremultiplied(), null), x, y);
   }

   private static double num(ParameterBlock pb, int i) { return ((Number) pb.getObjectParameter(i)).doubleValue(); }

   /** The lowest and highest value a sample of band b can hold. */
   private static long[] range(Raster r, int b) {
      int bits = r.getSampleModel().getSampleSize(b), type = r.getDataBuffer().getDataType();
      boolean signed = type == DataBuffer.TYPE_SHORT || (type == DataBuffer.TYPE_INT && bits == 32);
      return signed ? new long[] {-(1L << bits - 1), (1L << bits - 1) - 1} : new long[] {0, (1L << bits) - 1};
   }
}
