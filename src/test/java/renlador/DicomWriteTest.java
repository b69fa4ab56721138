package renlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DicomWriteTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void savedFileEqualsTheFileRead() throws Exception
   {
      String[] names = {"ct-explicit-le.dcm", "ct-implicit-le.dcm", "ct-explicit-be.dcm",
                        "multiframe-seq.dcm"};

      for (String name : names)
      {
         File in = DicomParseTest.resource(name);
         File out = new File(folder.getRoot(), "sub/" + name);

         long written = DicomParseTest.read(in, 2).saveToFile(out.getPath());

         assertEquals(name, in.length(), written);
         assertArrayEquals(name, Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
      }
   }

   @Test
   public void imageLoadedWithItsFramesIsSavedWithItsPixelData() throws Exception
   {
      // OW (16-bit, one frame) and OB (8-bit, three frames) pixel data
      for (String name : new String[] {"ct-explicit-le.dcm", "multiframe-seq.dcm"})
      {
         File in = DicomParseTest.resource(name);
         File out = new File(folder.getRoot(), name);

         DicomParseTest.read(in, 4).saveToFile(out.getPath());

         assertArrayEquals(name, Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
      }
   }
}
