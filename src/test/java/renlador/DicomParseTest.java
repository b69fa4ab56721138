package renlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.io.CachingInputStream;
import renlador.presentation.ObjectList;
import renlador.value.SequenceItem;
import renlador.value.OtherWordElement;
import renlador.value.SequenceValue;

/**
 * Parsing Part-10 files. The fixtures under src/test/resources/renlador were made once with
 * dcmtk (dump2dcm +te/+ti/+tb, dcmmkdir): a 2x2 16-bit CT (pixels 1,2,3,4) in three transfer
 * syntaxes, and a 3-frame 8-bit image with an undefined-length sequence.
 */
public class DicomParseTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   public static File resource(String name) throws Exception
   {
      return new File(DicomParseTest.class.getResource("/renlador/" + name).toURI());
   }

   /** Reads a file the way the viewer's loader does: Part 10, with a presentation-state list. */
   public static DicomObject read(File file, int loadLevel) throws Exception
   {
      DicomObject dicom = new DicomObject(file.getPath(), false);
      dicom.open();
      dicom.readFileWithOptions(true, loadLevel, "", new ObjectList(), null, false);
      dicom.close();
      return dicom;
   }

   static DicomObject readBytes(byte[] data) throws Exception
   {
      DicomObject dicom = new DicomObject("", new CachingInputStream(new ByteArrayInputStream(data)), 0);
      dicom.readFile(true, 2);
      return dicom;
   }

   private static void assertCt(DicomObject dicom, int byteOrder)
   {
      assertEquals(byteOrder, dicom.getByteOrder());
      assertEquals("Doe^John", dicom.getPatientName());
      assertEquals("1.2.3.4.100.1", dicom.getSopInstanceUid());
      assertEquals(2, dicom.getRows());
      assertArrayEquals(new int[] {1, 2, 3, 4},
                        ((OtherWordElement)dicom.getElement("7FE0,0010")).getWords());
   }

   @Test
   public void explicitVrLittleEndian() throws Exception
   {
      assertCt(read(resource("ct-explicit-le.dcm"), 2), 1);
   }

   @Test
   public void implicitVrLittleEndian() throws Exception
   {
      assertCt(read(resource("ct-implicit-le.dcm"), 2), 0);
   }

   @Test
   public void explicitVrBigEndian() throws Exception
   {
      assertCt(read(resource("ct-explicit-be.dcm"), 2), 2);
   }

   @Test
   public void sequenceItemsAndFollowingElements() throws Exception
   {
      DicomObject dicom = read(resource("multiframe-seq.dcm"), 2);
      SequenceValue sequence = (SequenceValue)dicom.getElement("0008,1140");

      assertEquals(1, sequence.getItemCount());
      SequenceItem item = sequence.getItem(0);
      assertEquals("1.2.3.4.100.1", item.findChild("0008,1155").getValue());
      assertEquals("1.2.840.10008.5.1.4.1.1.2", item.findChild("0008,1150").getValue());
      assertEquals("Roe^Jane", dicom.getPatientName());
   }

   @Test
   public void multiFrameImageGivesOneFramePerImage() throws Exception
   {
      DicomObject dicom = read(resource("multiframe-seq.dcm"), 4);

      assertEquals(3, dicom.getFrameCount());
      assertEquals(3, dicom.getOverlays().size());
      for (int i = 0; i < 3; i++)
      {
         DicomFrame frame = (DicomFrame)dicom.getOverlays().elementAt(i);
         Raster raster = frame.obtainImage(false).getData();
         assertEquals(i, frame.getFrameNumber());
         assertEquals(0x10 * i + 1, raster.getSample(0, 0, 0));
         assertEquals(0x10 * i + 4, raster.getSample(1, 1, 0));
      }
   }

   @Test
   public void truncatedFileIsRejected() throws Exception
   {
      byte[] data = Files.readAllBytes(resource("ct-explicit-le.dcm").toPath());

      try
      {
         readBytes(Arrays.copyOf(data, data.length - 3));
         fail("a value cut short must not parse");
      }
      catch (CodecFormatException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("7FE0,0010"));
      }
   }

   @Test
   public void unknownTransferSyntaxIsReadAsExplicitLittleEndianAndFlagged() throws Exception
   {
      byte[] data = Files.readAllBytes(resource("ct-explicit-le.dcm").toPath());
      String text = new String(data, StandardCharsets.ISO_8859_1);
      int at = text.indexOf("1.2.840.10008.1.2.1\0");
      System.arraycopy("1.2.840.10008.1.2.99".getBytes(StandardCharsets.ISO_8859_1), 0, data, at, 20);

      DicomObject dicom = readBytes(data);

      assertEquals("1.2.840.10008.1.2.99", dicom.getElement("0002,0010").getValue());
      assertEquals(65535, dicom.getByteOrder());
      assertEquals("Doe^John", dicom.getPatientName());
   }

   @Test(timeout = 5000)
   public void skipPastTheEndReturnsTheBytesThereWere() throws Exception
   {
      CachingInputStream input = new CachingInputStream(new ByteArrayInputStream(new byte[10]));

      assertEquals(4, input.skip(4));
      assertEquals(6, input.skip(25));
   }

   /** 3 frames of 1x5 8-bit pixels in a 16-byte OB value: one padding byte after the last frame. */
   @Test
   public void paddedMultiFramePixelDataGivesItsFrames() throws Exception
   {
      byte[] data = Files.readAllBytes(resource("multiframe-seq.dcm").toPath());
      String text = new String(data, StandardCharsets.ISO_8859_1);
      data[text.indexOf("(\0\u0010\0US") + 8] = 1;   // rows
      data[text.indexOf("(\0\u0011\0US") + 8] = 5;   // columns
      int pixels = text.indexOf("\u00e0\u007f\u0010\0OB") + 12;
      data = Arrays.copyOf(data, pixels + 16);
      data[pixels - 4] = 16;
      for (int i = 0; i < 15; i++)
         data[pixels + i] = (byte)(0x10 * (i / 5) + i % 5);
      File file = folder.newFile("padded.dcm");
      Files.write(file.toPath(), data);

      DicomObject dicom = read(file, 4);

      assertEquals(3, dicom.getFrameCount());
      for (int i = 0; i < 3; i++)
      {
         Raster raster = ((DicomFrame)dicom.getOverlays().elementAt(i)).obtainImage(false).getData();
         assertEquals(0x10 * i, raster.getSample(0, 0, 0));
         assertEquals(0x10 * i + 4, raster.getSample(4, 0, 0));
      }
   }

   /**
    * (0008,1190) UR has 2 reserved bytes and a 4-byte length, like OB. Read as lost alignment, the
    * parser resyncs on the next dictionary tag and drops the private element in between.
    */
   @Test
   public void elementsAfterAUrElementAreRead() throws Exception
   {
      byte[] data = Files.readAllBytes(resource("ct-explicit-le.dcm").toPath());
      String text = new String(data, StandardCharsets.ISO_8859_1);
      int at = text.indexOf("\u0010\0\u0010\0PN");
      byte[] added = ("\u0008\0\u0090\u0011UR\0\0\n\0\0\0http://x/y"
                      + "\u0009\0\u0010\0LO\u0004\0ACME").getBytes(StandardCharsets.ISO_8859_1);
      byte[] patched = new byte[data.length + added.length];
      System.arraycopy(data, 0, patched, 0, at);
      System.arraycopy(added, 0, patched, at, added.length);
      System.arraycopy(data, at, patched, at + added.length, data.length - at);

      DicomObject dicom = readBytes(patched);

      assertEquals("ACME", dicom.getElement("0009,0010").getValue());
      assertEquals("Doe^John", dicom.getPatientName());
   }
}
