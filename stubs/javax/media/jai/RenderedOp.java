// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A node of an operation chain: an operation with its sources and parameters, which can be
 * changed. Its rendering is computed when first read and again after any change to the node or
 * to a node it reads.
 */
public class RenderedOp extends PlanarImage {
   private final String name;
   private final ParameterBlock pb;
   private RenderingHints hints;
   private final AtomicReference<OpImage> rendering = new AtomicReference<OpImage>();

   RenderedOp(String name, ParameterBlock pb, RenderingHints hints) {
      this.name = name;
      this.pb = (ParameterBlock) pb.clone();
      this.hints = hints;
      for (int i = 0; i < this.pb.getNumSources(); i++) link(this.pb.getSource(i));
   }

   private void link(Object source) {
      if (source instanceof PlanarImage) ((PlanarImage) source).addSink(this);
   }

   public String getOperationName() { return name; }
   public ParameterBlock getParameterBlock() { return pb; }
   public int getNumSources() { return pb.getNumSources(); }
   public Object getSourceObject(int i) { return pb.getSource(i); }
   public Object getObjectParameter(int i) { return pb.getObjectParameter(i); }

   public void setSource(Object source, int i) {
      synchronized (this) {
         Object old = pb.getSource(i);
         if (old instanceof PlanarImage) ((PlanarImage) old).removeSink(this);
         pb.setSource(source, i);
         link(source);
      }
      changed();
   }

   public void setParameter(Object value, int i) {
      synchronized (this) { pb.set(value, i); }
      changed();
   }

   public void setRenderingHints(RenderingHints h) {
      synchronized (this) { hints = h; }
      changed();
   }

   public void setProperty(String name, Object value) { props.put(name, value); }

   /** The statistics operations give their results as properties of their rendering. */
   public Object getProperty(String n) {
      Object v = super.getProperty(n);
      if (v == Image.UndefinedProperty && (name.equalsIgnoreCase("extrema") || name.equalsIgnoreCase("mean"))) v = getRendering().getProperty(n);
      return v;
   }

   public synchronized OpImage getRendering() {
      OpImage r = rendering.get();
      if (r == null) {
         r = JAI.render(this);
         r.owner = new WeakReference<RenderedOp>(this);
         rendering.set(r);
         Object c = hints == null ? null : hints.get(JAI.KEY_TILE_CACHE);
         r.setTileCache(c instanceof TileCache ? (TileCache) c : JAI.getDefaultInstance().getTileCache());
      } else if (r.cache != null) {
         r.cache.touch(r);
      }
      return r;
   }

   public OpImage getNewRendering() {
      changed();
      return getRendering();
   }

   public void dispose() {
      forget(rendering.get());
      for (int i = 0; i < pb.getNumSources(); i++)
         if (pb.getSource(i) instanceof PlanarImage) ((PlanarImage) pb.getSource(i)).removeSink(this);
   }

   OpImage rendered() { return getRendering(); }

   void forget(OpImage r) {
      if (r != null && rendering.compareAndSet(r, null)) r.setTileCache(null);
   }

   /** Drops the rendering of this node and of every node that reads it. */
   private void changed() {
      synchronized (this) { forget(rendering.get()); }
      for (Object sink : getSinks())
         if (sink instanceof RenderedOp) ((RenderedOp) sink).changed();
   }
}
