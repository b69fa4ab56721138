/*
 * Two end-to-end checks drive a real viewer through the ViewerFixture and MeasureTest helpers. The
 * first draws a distance line, exports the study with its presentation state to a temporary
 * folder, closes that viewer, starts a new one on the folder and looks for the line's yellow
 * pixels and a cyan label. The second opens an image with an RT structure set and compares the
 * on-screen bounds of the contour colour with the mapped contour corners.
 */
package imageviewer;

import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** Graphics kept in presentation states and RT structure contours, as the viewer shows them. */
public class ViewerPresentationStateTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      // Null when a test fails before starting a viewer.
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   @Test
   public void measurementSavedInAPresentationStateIsShownWhenLoadedAgain() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");
      ImagePanel tile = MeasureTest.actualSize(viewer);
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.distanceTool);
      MeasureTest.drag(tile, 4, 4, 28, 36);
      ViewerFixture.idle();

      // export the study to a local folder with its presentation state
      File dir = Files.createTempDirectory("gsps").toFile();
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.dcmFilesToLocalCaption");
      final String ps = viewer.appConfig.messages.getString("export.expPSCaption");
      final JCheckBox[] box = new JCheckBox[1];
      ViewerFixture.waitFor(() -> {
         for (JCheckBox b : ViewerFixture.showing(JCheckBox.class))
            if (ps.equals(b.getText()))
               box[0] = b;
         return box[0] != null;
      });
      // Pressing toggles the box, so it is pressed only when clear.
      if (!box[0].isSelected())
         ViewerFixture.press(box[0]);
      ViewerFixture.click(viewer, "export.selectAllSeriesCaption");
      ViewerFixture.click(viewer, "export.exportCaption");
      ViewerFixture.choose(new File(dir, "study.dcm"));
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), ViewerFixture.message());
      ViewerFixture.answer(JOptionPane.OK_OPTION);
      // close disposes every window, so the later clicks and waits can only find the new viewer's
      // components.
      ViewerFixture.close(viewer);

      viewer = MeasureTest.startIn(dir);
      tile = MeasureTest.actualSize(viewer);
      // the line again from (4, 4) to (28, 36) (not selected: no handles), with its length label
      assertEquals(new Rectangle(4, 4, 25, 33), MeasureTest.drawnIn(tile, Color.YELLOW));
      assertNotNull(MeasureTest.drawnIn(tile, Color.CYAN));
   }

   @Test
   public void structureSetContourIsDrawnOnTheImageOfItsPlane() throws Exception
   {
      // rt.dcm: a closed contour (0,0)-(20,15.25) mm at z = -10.5, in the ROI colour 255\0\128
      viewer = MeasureTest.startOn("imageviewer/axial.dcm", "renlador/rtstruct/rt.dcm");
      final ImagePanel tile = viewer.imagePanel.getActivePanel();
      // Capturing before the structure set is attached would find no contour colour.
      ViewerFixture.waitFor(() -> tile.getImageData().getExtraItems() != null);
      ViewerFixture.idle();

      Rectangle contour = MeasureTest.bounds(MeasureTest.capture(tile), new Color(255, 0, 128));
      assertNotNull("no contour drawn", contour);
      // the image starts at (-2, -2) mm with 0.5 mm pixels: pixels (4, 4) to (44, 34.5)
      Point from = MeasureTest.onScreen(tile, 4, 4);
      // 20 mm / 0.5 + 4 = 44 and 15.25 mm / 0.5 + 4 = 34.5.
      Point to = MeasureTest.onScreen(tile, 44, 34.5);
      // The 2-pixel tolerance absorbs rounding of the stroke's edges.
      assertEquals(from.x, contour.x, 2);
      assertEquals(from.y, contour.y, 2);
      assertEquals(to.x, contour.x + contour.width, 2);
      assertEquals(to.y, contour.y + contour.height, 2);
   }
}
