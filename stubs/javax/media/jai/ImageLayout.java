// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

/**
 * The tile layout asked of an operation. Every rendering here is one tile covering the whole
 * image, the layout all callers ask for, so the sizes are not kept.
 */
public class ImageLayout {
   public void setTileWidth(int width) {}
   public void setTileHeight(int height) {}
}
