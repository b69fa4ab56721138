// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai.operator;

/** The "transpose" operation's values; rotations turn clockwise. */
public class TransposeDescriptor {
   /**
    * JAI also has FLIP_DIAGONAL and FLIP_ANTIDIAGONAL, which are absent here.
    */
   public static final TransposeType FLIP_VERTICAL = new TransposeType(), FLIP_HORIZONTAL = new TransposeType(),
      ROTATE_90 = new TransposeType(), ROTATE_180 = new TransposeType(), ROTATE_270 = new TransposeType();
}
