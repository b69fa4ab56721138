package renlador.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlador.DicomObject;
import renlador.DicomParseTest;
import renlador.images.DicomFrame;
import renlador.images.PixelDecodeTest;
import renlador.value.ShortStringValue;
import renlador.value.UidValue;

/** A key image note built as the exporter does, written, read back and applied to frames. */
public class KeyObjectTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void keyObjectIsWrittenReadAndMarksItsFrame() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      KeyObjectDocument doc = new KeyObjectDocument();
      // The identifiers come from the image, which is why its patient name "Test^Pixel" is read
      // back.
      doc.loadIdentifiers(frame.getDicomObject());
      // Fresh UIDs keep the note from sharing the image's instance and series UIDs.
      doc.setSopInstanceUid(UidValue.generateUid());
      doc.setSeriesInstanceUid(UidValue.generateUid());
      doc.setSeriesNumber(99);
      doc.setConceptCode(113004); // For Teaching
      doc.setTitleModifier(113015); // Series
      doc.addImage(frame);
      File file = new File(tmp.getRoot(), "key.ki");
      doc.buildDataset(1).saveToFile(file.getPath());

      DicomObject read = DicomParseTest.read(file, 4);
      assertTrue(read.isKeyObjectSelection());
      KeyObjectDocument back = new KeyObjectDocument(read);
      back.parse();
      assertEquals("Test^Pixel", back.getPatientName());
      assertEquals(99, back.getSeriesNumber());
      assertEquals(113004, back.getConceptCode());
      assertEquals(113015, back.getTitleModifier());
      assertTrue(back.containsImage(frame));

      DicomFrame other = PixelDecodeTest.read("mono16.dcm");
      KeyObjectCollection collection = new KeyObjectCollection();
      collection.add(back);
      // Only frames the note references are marked, so the mono16 frame stays an ordinary image.
      collection.applyLatestValues(Arrays.asList(frame, other));
      assertEquals(113004, frame.getKeyConceptCode());
      assertEquals(113015, frame.getKeyTitleModifier());
      assertFalse(other.isKeyImage());
   }

   @Test
   public void accessionNumberIsReadBackApartFromTheStudyId() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      // The accession number and the study id get different values, so reading one as the other
      // fails the test.
      String[][] identifiers = {{"0008,0050", "ACC7"}, {"0020,0010", "STUDY1"}};
      for (String[] tagValue : identifiers) {
         ShortStringValue element = new ShortStringValue();
         element.setTag(tagValue[0]);
         element.setValue(tagValue[1]);
         frame.getDicomObject().addElement(element);
      }
      KeyObjectDocument doc = new KeyObjectDocument();
      // The identifiers must be loaded after the two elements are added, or the note would not
      // carry them.
      doc.loadIdentifiers(frame.getDicomObject());
      doc.setSopInstanceUid(UidValue.generateUid());
      doc.setSeriesInstanceUid(UidValue.generateUid());
      doc.setConceptCode(113004);
      doc.addImage(frame);
      File file = new File(tmp.getRoot(), "key.ki");
      doc.buildDataset(1).saveToFile(file.getPath());

      KeyObjectDocument back = new KeyObjectDocument(DicomParseTest.read(file, 4));
      back.parse();
      assertEquals("ACC7", back.getAccessionNumber());
      assertEquals("STUDY1", back.getStudyId());
   }
}
