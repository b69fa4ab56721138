// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai.operator;

/** One of the five TransposeDescriptor values, compared by identity. */
public final class TransposeType {
   /**
    * Holds no name or value here, unlike JAI's type, which is an EnumeratedParameter.
    */
   TransposeType() {}
}
