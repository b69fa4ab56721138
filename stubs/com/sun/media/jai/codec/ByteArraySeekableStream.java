// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

/** A stream over a byte array; the "ImageRead" operation hands it to ImageIO as an ImageInputStream. */
public class ByteArraySeekableStream extends ByteArrayInputStream {
   public ByteArraySeekableStream(byte[] data) { super(data); }
}
