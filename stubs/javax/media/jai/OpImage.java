// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;

/** The computed pixels of a node: a BufferedImage placed at (x, y). */
public class OpImage extends PlanarImage {
   final BufferedImage image;
   final int x, y;
   volatile TileCache cache;
   WeakReference<RenderedOp> owner;

   OpImage(BufferedImage image, int x, int y) {
      this.image = image;
      this.x = x;
      this.y = y;
   }

   OpImage rendered() { return this; }

   WritableRaster tile() { return image.getRaster().createWritableTranslatedChild(x, y); }

   long size() {
      DataBuffer b = image.getRaster().getDataBuffer();
      return (long) b.getSize() * b.getNumBanks() * DataBuffer.getDataTypeSize(b.getDataType()) / 8;
   }

   /** Moves this rendering into the given cache; null keeps it out of every cache. */
   public void setTileCache(TileCache c) {
      if (cache != null) cache.remove(this);
      cache = c;
      if (c != null) c.add(this);
   }

   /** Called by the cache that dropped this rendering: its node computes a new one when asked. */
   void evicted() {
      cache = null;
      RenderedOp o = owner == null ? null : owner.get();
      if (o != null) o.forget(this);
   }
}
