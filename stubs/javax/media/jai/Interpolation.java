// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.awt.image.AffineTransformOp;

public class Interpolation {
   public static final int INTERP_NEAREST = 0, INTERP_BILINEAR = 1, INTERP_BICUBIC = 2;
   private static final int[] TYPES = {AffineTransformOp.TYPE_NEAREST_NEIGHBOR, AffineTransformOp.TYPE_BILINEAR, AffineTransformOp.TYPE_BICUBIC};
   /** The matching AffineTransformOp interpolation type. */
   final int type;

   private Interpolation(int type) { this.type = type; }

   public static Interpolation getInstance(int kind) {
      // JAI's INTERP_BICUBIC_2 (kind 3) throws here.
      if (kind < 0 || kind >= TYPES.length) throw new IllegalArgumentException("interpolation " + kind);
      return new Interpolation(TYPES[kind]);
   }
}
