package imageviewer;

import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Reference lines: where the selected tile's slice cuts the images of the other tiles. */
public class ReferenceLineTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   @Test
   public void selectedSagittalSliceIsDrawnAcrossTheAxialImage() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm", "imageviewer/sagittal.dcm");
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesCount() == 2);
      // series tiling 1x2 from the display mode menu
      SwingUtilities.invokeAndWait(() -> viewer.imagePanel.setSeriesTiling(1, 2));
      final ImagePanel[] tiles = new ImagePanel[2];
      ViewerFixture.waitFor(() -> {
         Vector all = viewer.imagePanel.getAllImages();
         for (int i = 0; i < all.size(); i++) {
            ImagePanel tile = (ImagePanel)all.elementAt(i);
            if (tile.getImageData() != null)
               tiles["Axial".equals(tile.getImageData().getDicomObject().getSeriesDescription()) ? 0 : 1] = tile;
         }
         return tiles[0] != null && tiles[1] != null;
      });

      // a click on the sagittal tile selects it
      MeasureTest.mouse(tiles[1], java.awt.event.MouseEvent.MOUSE_PRESSED, 10, 10, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 1);
      MeasureTest.mouse(tiles[1], java.awt.event.MouseEvent.MOUSE_RELEASED, 10, 10, 0, 1);
      ViewerFixture.idle();

      // the sagittal plane x = 10 mm is column 24 of the axial image (origin -2 mm, 0.5 mm pixels)
      Rectangle line = MeasureTest.bounds(MeasureTest.capture(tiles[0]), Color.ORANGE);
      assertNotNull("no reference line on the axial tile", line);
      Point top = MeasureTest.onScreen(tiles[0], 24, 0);
      Point bottom = MeasureTest.onScreen(tiles[0], 24, 48);
      assertEquals(top.x, line.x, 1.5);
      assertTrue(line.toString(), line.width <= 2);
      // dashed (5 on, 5 off) from top to bottom of the image
      assertEquals(top.y, line.y, 10);
      assertEquals(bottom.y, line.y + line.height, 10);
      // the sagittal tile itself gets none
      assertNull(MeasureTest.bounds(MeasureTest.capture(tiles[1]), Color.ORANGE));
   }
}
