// Stand-in for the Randelshofer AVI writer (AVIOutputStream), which no package registry serves. The
// code names it and its methods by obfuscated letters. It writes a Motion-JPEG AVI: RIFF 'AVI ' with
// hdrl (avih, strl with strh 'vids'/'MJPG' and a BITMAPINFOHEADER), a movi list of '00dc' JPEG
// chunks and an idx1 index. The header and sizes are written on close.
package ch.randelshofer.media.avi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class c
{
   /** File offset of the 'movi' list and of the first frame chunk; everything before is the header. */
   private static final int MOVI_LIST = 212, MOVI_DATA = 224;

   private final ImageOutputStream out;
   private final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
   private final int depth;
   private float quality = 0.9f;
   private int timeScale = 1;
   private int frameRate = 30;
   private int width = -1, height = -1, maxChunk = 0;
   /** Offset (from the 'movi' fourcc) and size of each frame chunk, for idx1. */
   private final List<int[]> chunks = new ArrayList<int[]>();

   /**
    * The format argument is ignored and frames are always written as Motion-JPEG, unlike the
    * Randelshofer writer, which picks JPEG, PNG or raw encoding by the format.
    */
   public c(File file, f format, int depth) throws IOException
   {
      this.depth = depth;
      file.delete();
      out = new FileImageOutputStream(file);
      out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
      out.write(new byte[MOVI_DATA]);
   }

   /** Sets the JPEG quality, 0 to 1. */
   public void a(float quality)
   {
      this.quality = quality;
   }

   /** Sets the time scale; frames per second is frame rate / time scale. */
   public void a(int timeScale)
   {
      this.timeScale = timeScale;
   }

   /** Sets the frame rate in time scale units. */
   public void b(int frameRate)
   {
      this.frameRate = frameRate;
   }

   /** Appends the image as one JPEG frame. */
   public void a(BufferedImage image) throws IOException
   {
      if (width == -1)
      {
         width = image.getWidth();
         height = image.getHeight();
      }
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageOutputStream ios = new MemoryCacheImageOutputStream(bytes);
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, null), param);
      ios.close();

      byte[] jpeg = bytes.toByteArray();
      chunks.add(new int[] {(int)out.getStreamPosition() - (MOVI_LIST + 8), jpeg.length});
      maxChunk = Math.max(maxChunk, jpeg.length);
      out.writeBytes("00dc");
      out.writeInt(jpeg.length);
      out.write(jpeg);
      if (jpeg.length % 2 == 1)
      {
         out.write(0);
      }
   }

   /** Writes the index and the header, and closes the file. */
   public void a() throws IOException
   {
      int moviEnd = (int)out.getStreamPosition();
      out.writeBytes("idx1");
      out.writeInt(chunks.size() * 16);
      for (int[] chunk : chunks)
      {
         out.writeBytes("00dc");
         out.writeInt(0x10); // AVIIF_KEYFRAME
         out.writeInt(chunk[0]);
         out.writeInt(chunk[1]);
      }
      int fileEnd = (int)out.getStreamPosition();
      int frames = chunks.size();

      out.seek(0);
      out.writeBytes("RIFF");
      out.writeInt(fileEnd - 8);
      out.writeBytes("AVI LIST");
      out.writeInt(MOVI_LIST - 20);
      out.writeBytes("hdrlavih");
      out.writeInt(56);
      out.writeInt((int)(1000000L * timeScale / frameRate)); // microseconds per frame
      out.writeInt((int)((long)maxChunk * frameRate / timeScale)); // max bytes per second
      out.writeInt(0); // padding granularity
      out.writeInt(0x10); // AVIF_HASINDEX
      out.writeInt(frames);
      out.writeInt(0); // initial frames
      out.writeInt(1); // streams
      out.writeInt(maxChunk + 8); // suggested buffer size
      out.writeInt(width);
      out.writeInt(height);
      out.write(new byte[16]); // reserved
      out.writeBytes("LIST");
      out.writeInt(MOVI_LIST - 96);
      out.writeBytes("strlstrh");
      out.writeInt(56);
      out.writeBytes("vidsMJPG");
      out.writeInt(0); // flags
      out.writeInt(0); // priority and language
      out.writeInt(0); // initial frames
      out.writeInt(timeScale);
      out.writeInt(frameRate);
      out.writeInt(0); // start
      out.writeInt(frames); // length
      out.writeInt(maxChunk + 8); // suggested buffer size
      out.writeInt(-1); // quality: default
      out.writeInt(0); // sample size: varies
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(width);
      out.writeShort(height);
      out.writeBytes("strf");
      out.writeInt(40);
      out.writeInt(40); // BITMAPINFOHEADER size
      out.writeInt(width);
      out.writeInt(height);
      out.writeShort(1); // planes
      out.writeShort(depth);
      out.writeBytes("MJPG");
      out.writeInt(width * height * depth / 8);
      out.write(new byte[16]); // resolution and colour counts
      out.writeBytes("LIST");
      out.writeInt(moviEnd - (MOVI_LIST + 8));
      out.writeBytes("movi");
      writer.dispose();
      out.close();
   }
}
