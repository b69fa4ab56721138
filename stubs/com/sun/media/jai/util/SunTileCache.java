// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package com.sun.media.jai.util;

import javax.media.jai.TileCache;

/** JAI's default tile cache. */
public class SunTileCache extends TileCache {
   public synchronized long getCacheMemoryUsed() { return used; }
}
