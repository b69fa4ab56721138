/*
 * Takes the frame from mono8.dcm, rotates it by 90 degrees, gives it a window, and copies its
 * display settings into a PresentationState through loadFrom and then render. It writes the state
 * with toDataset(1), reads the file back and parses it to check the reference, rotation, window
 * and patient data. It then opens the image again with the parsed state passed to
 * readFileWithOptions, and checks that rendering the reopened frame gives the state's window.
 */
package renlador.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlador.DicomObject;
import renlador.DicomParseTest;
import renlador.images.DicomFrame;
import renlador.images.PixelDecodeTest;
import renlador.images.filter.ImageTransforms;

/** Saves a frame's display settings as a GSPS (as the exporter does) and reads the file back. */
public class PresentationStateTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void savedStateReadsBackWithRotationWindowAndReference() throws Exception {
      DicomFrame frame = PixelDecodeTest.read("mono8.dcm");
      new ImageTransforms(frame).rotate90();
      frame.setPresetWindow(100, 50 + frame.getPixelOffset()); // the user's window, as WindowLevelPanel sets it
      PresentationState state = new PresentationState();
      state.loadFrom(frame.getDicomObject());
      state.setContentLabel("PS SETTINGS");
      // This call must come after loadFrom and before toDataset: it fills the state from the
      // frame's rotation and window.
      frame.render(state);
      File file = new File(tmp.getRoot(), "settings.pre");
      state.toDataset(1).saveToFile(file.getPath());

      DicomObject read = DicomParseTest.read(file, 4);
      assertTrue(read.isPresentationState());
      assertEquals("PS SETTINGS", read.getContentLabel());
      PresentationState back = new PresentationState(read);
      back.parse();
      String uid = frame.getDicomObject().getSopInstanceUid();
      assertTrue(back.referencesFrame(uid, 1));
      assertEquals(90, back.getRotation());
      VoiLutItem voi = back.findVoiLutItem(uid, 1);
      assertEquals(100, voi.getWindowWidth(), 0);
      assertEquals(50, voi.getWindowCenter(), 0);
      assertEquals("Test^Pixel", back.getPatientName());

      // opened again with this state, the image keeps the state's window (not the file's) as the one it saves
      ObjectList states = new ObjectList();
      states.add(back);
      DicomObject image = new DicomObject(new File(PixelDecodeTest.class.getResource("/renlador/images/mono8.dcm").toURI()).getPath(), false);
      image.open();
      image.readFileWithOptions(true, 4, "", states, null, false);
      // The decoded frame is element 0 of the reopened object's overlays.
      DicomFrame reopened = (DicomFrame) image.getOverlays().elementAt(0);
      PresentationState again = new PresentationState();
      again.loadFrom(image);
      reopened.render(again);
      assertEquals(100, again.findVoiLutItem(uid, 1).getWindowWidth(), 0);
      assertEquals(50, again.findVoiLutItem(uid, 1).getWindowCenter(), 0);
   }
}
