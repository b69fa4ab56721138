// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds renderings up to a memory capacity, least recently used dropped first; a dropped
 * rendering is computed again when its node is next read.
 */
public abstract class TileCache {
   private long capacity = 64L << 20;
   protected long used;
   private final LinkedHashMap<OpImage, Long> held = new LinkedHashMap<OpImage, Long>(16, .75f, true);

   public synchronized void setMemoryCapacity(long bytes) {
      capacity = bytes;
      // Here a negative capacity empties the cache. JAI rejects it.
      trim(capacity, 0);
   }

   public synchronized long getMemoryCapacity() { return capacity; }

   public synchronized void flush() { trim(-1, 0); }

   synchronized void add(OpImage t) {
      Long size = t.size();
      if (held.put(t, size) == null) used += size;
      trim(capacity, 1); // the newest stays, however large
   }

   synchronized void remove(OpImage t) {
      Long size = held.remove(t);
      if (size != null) used -= size;
   }

   synchronized void touch(OpImage t) { held.get(t); }

   private void trim(long limit, int keep) {
      Iterator<Map.Entry<OpImage, Long>> it = held.entrySet().iterator();
      while (used > limit && held.size() > keep && it.hasNext()) {
         Map.Entry<OpImage, Long> e = it.next();
         it.remove();
         used -= e.getValue();
         e.getKey().evicted();
      }
   }
}
