// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

/** An image whose pixels are one OpImage: a single tile covering the whole image. */
public abstract class PlanarImage implements RenderedImage {
   final Hashtable<String, Object> props = new Hashtable<String, Object>();
   /** The nodes that read this image, held weakly as they are in JAI. */
   private final Vector<WeakReference<Object>> sinks = new Vector<WeakReference<Object>>();

   abstract OpImage rendered();

   void addSink(Object sink) { sinks.add(new WeakReference<Object>(sink)); }

   /** A snapshot of the sinks still alive. */
   public Vector getSinks() {
      // An image with no live sinks gives an empty Vector here, where JAI gives null.
      Vector<Object> v = new Vector<Object>();
      synchronized (sinks) {
         for (int i = sinks.size() - 1; i >= 0; i--) {
            Object s = sinks.get(i).get();
            if (s == null) sinks.remove(i); else v.add(0, s);
         }
      }
      return v;
   }

   public boolean removeSink(Object sink) {
      synchronized (sinks) {
         for (int i = 0; i < sinks.size(); i++)
            if (sinks.get(i).get() == sink) { sinks.remove(i); return true; }
      }
      return false;
   }

   public BufferedImage getAsBufferedImage() {
      ColorModel cm = getColorModel();
      return new BufferedImage(cm, copyData(null).createWritableTranslatedChild(0, 0), cm.isAlphaPremultiplied(), null);
   }

   public Object getProperty(String name) {
      Object v = props.get(name);
      return v == null ? Image.UndefinedProperty : v;
   }

   public String[] getPropertyNames() { return props.isEmpty() ? null : props.keySet().toArray(new String[0]); }
   /**
    * Always null in this stub, even for a RenderedOp that has sources; in JAI it gives the image's
    * sources.
    */
   public Vector<RenderedImage> getSources() { return null; }
   public ColorModel getColorModel() { return rendered().image.getColorModel(); }
   public SampleModel getSampleModel() { return rendered().image.getSampleModel(); }
   public int getWidth() { return rendered().image.getWidth(); }
   public int getHeight() { return rendered().image.getHeight(); }
   public int getMinX() { return rendered().x; }
   public int getMinY() { return rendered().y; }
   public int getNumXTiles() { return 1; }
   public int getNumYTiles() { return 1; }
   public int getMinTileX() { return 0; }
   public int getMinTileY() { return 0; }
   public int getTileWidth() { return getWidth(); }
   public int getTileHeight() { return getHeight(); }
   public int getTileGridXOffset() { return getMinX(); }
   public int getTileGridYOffset() { return getMinY(); }
   /**
    * tileX and tileY are ignored, so any indices give the single tile; a JAI OpImage gives null
    * for a tile outside its grid.
    */
   public Raster getTile(int tileX, int tileY) { return rendered().tile(); }
   public Raster getData() { return copyData(null); }

   public Raster getData(Rectangle r) {
      return copyData(rendered().tile().createCompatibleWritableRaster(r.x, r.y, r.width, r.height));
   }

   public WritableRaster copyData(WritableRaster d) {
      WritableRaster t = rendered().tile();
      if (d == null) d = t.createCompatibleWritableRaster(t.getMinX(), t.getMinY(), t.getWidth(), t.getHeight());
      d.setRect(t);
      return d;
   }
}
