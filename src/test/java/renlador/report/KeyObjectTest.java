/*
 * Each test builds a key image note from the identifiers of the mono8.dcm frame, gives it fresh
 * instance and series UIDs, writes it with buildDataset(1) and saveToFile, reads the file with
 * DicomParseTest.read and parses it into a new KeyObjectDocument. The first test checks the header
 * values and that KeyObjectCollection marks only the frame the note references. The second builds
 * a tree of content items by hand and checks that values, children and their order survive the
 * round trip. The third checks that the accession number and the study ID come back as separate
 * values.
 */
package renlador.report;

import static org.junit.Assert.assertArrayEquals;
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
      doc.loadIdentifiers(frame.getDicomObject());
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
      // Both frames are passed, but only the referenced one gets the note's codes; the other stays
      // a non-key image.
      collection.applyLatestValues(Arrays.asList(frame, other));
      assertEquals(113004, frame.getKeyConceptCode());
      assertEquals(113015, frame.getKeyTitleModifier());
      assertFalse(other.isKeyImage());
   }

   /** Content items of a read document, as parse loads them, are saved again with their values and children. */
   @Test
   public void loadedContentItemsAreSavedWithTheirValuesAndChildren() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      KeyObjectDocument doc = new KeyObjectDocument();
      doc.loadIdentifiers(frame.getDicomObject());
      doc.setSopInstanceUid(UidValue.generateUid());
      doc.setSeriesInstanceUid(UidValue.generateUid());
      doc.setConceptCode(113004);
      // Each item has the CONTAINS relationship from the helper below; only the value fields
      // differ.
      ContentItem text = item("TEXT"), date = item("DATE"), time = item("TIME"), dateTime = item("DATETIME");
      ContentItem composite = item("COMPOSITE"), waveform = item("WAVEFORM");
      text.textValue = "Note";
      date.dateValue = "20240102";
      time.timeValue = "101500";
      dateTime.dateTimeValue = "20240102101500";
      text.children.add(date);
      text.children.add(time);
      text.children.add(dateTime);
      composite.referencedSopClassUid = "1.2.840.10008.5.1.4.1.1.88.11";
      composite.referencedSopInstanceUid = "1.2.3.4";
      waveform.referencedSopClassUid = "1.2.840.10008.5.1.4.1.1.9.1.1";
      waveform.referencedSopInstanceUid = "1.2.3.5";
      waveform.waveformChannels = new int[] {1, 2};
      doc.contentItems.addAll(Arrays.asList(text, composite, waveform));
      File file = new File(tmp.getRoot(), "key.ki");
      doc.buildDataset(1).saveToFile(file.getPath());

      KeyObjectDocument back = new KeyObjectDocument(DicomParseTest.read(file, 4));
      back.parse();
      // The top-level items come back in the order they were added: text, composite, waveform.
      ContentItem textBack = (ContentItem) back.contentItems.get(0);
      assertEquals("Note", textBack.getTextValue());
      assertEquals(3, textBack.children.size());
      assertEquals("20240102", ((ContentItem) textBack.children.get(0)).dateValue);
      assertEquals("101500", ((ContentItem) textBack.children.get(1)).timeValue);
      assertEquals("20240102101500", ((ContentItem) textBack.children.get(2)).dateTimeValue);
      ContentItem compositeBack = (ContentItem) back.contentItems.get(1), waveformBack = (ContentItem) back.contentItems.get(2);
      assertEquals("1.2.840.10008.5.1.4.1.1.88.11", compositeBack.referencedSopClassUid);
      assertEquals("1.2.3.4", compositeBack.getReferencedSopInstanceUid());
      assertEquals("1.2.3.5", waveformBack.getReferencedSopInstanceUid());
      // assertArrayEquals compares the channel numbers element by element.
      assertArrayEquals(new int[] {1, 2}, waveformBack.waveformChannels);
   }

   /**
    * A new content item with the CONTAINS relationship and the given value type; the caller sets
    * its value fields.
    */
   private static ContentItem item(String valueType) {
      ContentItem item = new ContentItem();
      item.relationshipType = "CONTAINS";
      item.valueType = valueType;
      return item;
   }

   @Test
   public void accessionNumberIsReadBackApartFromTheStudyId() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      String[][] identifiers = {{"0008,0050", "ACC7"}, {"0020,0010", "STUDY1"}};
      for (String[] tagValue : identifiers) {
         ShortStringValue element = new ShortStringValue();
         element.setTag(tagValue[0]);
         element.setValue(tagValue[1]);
         // The elements must be added to the frame's object before loadIdentifiers copies from it.
         frame.getDicomObject().addElement(element);
      }
      KeyObjectDocument doc = new KeyObjectDocument();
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
