package imageviewer;

import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import renlador.DicomObject;
import renlador.DicomParseTest;
import renlador.images.DicomFrame;

/** Key images: a key object in the loaded set marks its image, and the key images button shows the marked ones. */
public class KeyImageTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** The series descriptions of the frames the grid shows. */
   static List<String> shownSeries(ImageViewer viewer)
   {
      List<String> result = new ArrayList<String>();
      // getAllImages is a raw Vector of tiles. Tiles with no frame are skipped, so the list holds
      // only filled tiles.
      Vector tiles = viewer.imagePanel.getAllImages();
      for (int i = 0; i < tiles.size(); i++) {
         DicomFrame frame = ((ImagePanel)tiles.elementAt(i)).getImageData();
         if (frame != null)
            result.add(frame.getDicomObject().getSeriesDescription());
      }
      return result;
   }

   @Test
   public void keyImagesButtonShowsTheImagesTheKeyObjectNames() throws Exception
   {
      File dir = ViewerFixture.folderWith("imageviewer/axial.dcm", "imageviewer/sagittal.dcm");
      // a key object note ("Of Interest") naming the axial image
      DicomObject axial = DicomParseTest.read(new File(dir, "axial.dcm"), 4);
      // Written before the viewer starts, so the folder scan loads the key object together with
      // both images.
      ViewerFixture.keyObjectNote((DicomFrame)axial.getOverlays().elementAt(0), new File(dir, "key.dcm"));

      final ImageViewer v = viewer = MeasureTest.startIn(dir);
      ViewerFixture.waitFor(() -> v.appConfig.getSeriesCount() == 2 && v.imagePanel.getCurrentFrame() != null);
      // Both series are shown first, so the final check proves the key filter removed the sagittal
      // one.
      SwingUtilities.invokeAndWait(() -> v.imagePanel.setSeriesTiling(1, 2));
      ViewerFixture.waitFor(() -> shownSeries(v).size() == 2);

      // what the key images button does
      SwingUtilities.invokeAndWait(() -> v.imagePanel.showKeyImages(true));
      // The tiles are rebuilt after the switch; idle lets that finish before they are read.
      ViewerFixture.idle();

      assertEquals(java.util.Arrays.asList("Axial"), shownSeries(viewer));
   }
}
