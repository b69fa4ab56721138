// Stand-in for Java Advanced Imaging (not served by any registry): a small working replacement,
// computing with Java 2D, that holds only what this project calls.
package javax.media.jai;

import static java.awt.image.DataBuffer.*;

import java.lang.reflect.Array;

/** A lookup table of one or more bands; a pixel value v reads entry v - offset. */
public class LookupTableJAI {
   private final Object[] data;
   private final int offset;
   final int type;

   public LookupTableJAI(byte[] data) { this(new byte[][] {data}, 0, TYPE_BYTE); }
   public LookupTableJAI(byte[] data, int offset) { this(new byte[][] {data}, offset, TYPE_BYTE); }
   public LookupTableJAI(byte[][] data) { this(data, 0, TYPE_BYTE); }
   public LookupTableJAI(short[] data, boolean unsigned) { this(new short[][] {data}, 0, unsigned ? TYPE_USHORT : TYPE_SHORT); }
   public LookupTableJAI(int[] data) { this(new int[][] {data}, 0, TYPE_INT); }

   private LookupTableJAI(Object[] data, int offset, int type) {
      this.data = data;
      this.offset = offset;
      this.type = type;
   }

   public byte[] getByteData(int band) { return (byte[]) data[band]; }
   public short[] getShortData(int band) { return (short[]) data[band]; }
   public int getNumEntries() { return Array.getLength(data[0]); }

   int bands() { return data.length; }

   /** Values beyond the table's ends read its first or last entry. */
   int lookup(int band, int v) {
      // JAI's lookup reads entry v - offset without this clamp.
      int i = Math.max(0, Math.min(getNumEntries() - 1, v - offset));
      switch (type) {
         case TYPE_BYTE:   return ((byte[]) data[band])[i] & 0xff;
         case TYPE_USHORT: return ((short[]) data[band])[i] & 0xffff;
         case TYPE_SHORT:  return ((short[]) data[band])[i];
         default:          return ((int[]) data[band])[i];
      }
   }
}
