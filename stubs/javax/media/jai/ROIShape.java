// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.awt.Shape;

/** A region of interest: the pixels whose centres lie inside the shape. */
public class ROIShape {
   final Shape shape;

   public ROIShape(Shape shape) { this.shape = shape; }
}
