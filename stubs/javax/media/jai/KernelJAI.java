// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import java.awt.image.Kernel;

public class KernelJAI {
   final Kernel kernel;

   /**
    * The origin here is (width - 1) / 2, but JAI's is width / 2, so even sizes differ.
    */
   public KernelJAI(int width, int height, float[] data) { kernel = new Kernel(width, height, data); }
}
