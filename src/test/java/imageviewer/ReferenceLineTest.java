package imageviewer;

import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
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

   /** Starts on the folder's axial and sagittal images side by side, selects the sagittal tile and returns the tiles (axial first). */
   private ImagePanel[] selectSagittal(File dir) throws Exception
   {
      viewer = MeasureTest.startIn(dir);
      // Both series must be loaded before tiling, or a tile could stay empty.
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesCount() == 2);
      // series tiling 1x2 from the display mode menu
      SwingUtilities.invokeAndWait(() -> viewer.imagePanel.setSeriesTiling(1, 2));
      final ImagePanel[] tiles = new ImagePanel[2];
      // The order of getAllImages is not assumed. Sorting tiles by series description puts the
      // axial tile at index 0.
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
      // Waits until the selection has been handled and the other tiles repainted with the
      // reference line.
      ViewerFixture.idle();
      return tiles;
   }

   @Test
   public void selectedSagittalSliceIsDrawnAcrossTheAxialImage() throws Exception
   {
      ImagePanel[] tiles = selectSagittal(ViewerFixture.folderWith("imageviewer/axial.dcm", "imageviewer/sagittal.dcm"));

      // the sagittal plane x = 10 mm is column 24 of the axial image (origin -2 mm, 0.5 mm pixels)
      Rectangle line = MeasureTest.bounds(MeasureTest.capture(tiles[0]), Color.ORANGE);
      assertNotNull("no reference line on the axial tile", line);
      Point top = MeasureTest.onScreen(tiles[0], 24, 0);
      Point bottom = MeasureTest.onScreen(tiles[0], 24, 48);
      // A tolerance of 1.5 allows for rounding the column to a screen pixel. A width of at most 2
      // keeps it a thin vertical line, not a band.
      assertEquals(top.x, line.x, 1.5);
      assertTrue(line.toString(), line.width <= 2);
      // dashed (5 on, 5 off) from top to bottom of the image
      assertEquals(top.y, line.y, 10);
      assertEquals(bottom.y, line.y + line.height, 10);
      // the sagittal tile itself gets none
      assertNull(MeasureTest.bounds(MeasureTest.capture(tiles[1]), Color.ORANGE));
   }

   @Test
   public void lineOnImagesWithNonSquarePixelsEndsWhereTheSelectedSliceEnds() throws Exception
   {
      // both images with 1 mm between rows and 0.5 mm between columns (Pixel Spacing "1.0\0.5")
      File dir = ViewerFixture.folderWith("imageviewer/axial.dcm", "imageviewer/sagittal.dcm");
      // Reading and writing as ISO-8859-1 leaves every other byte unchanged. "1.0\0.5" has the
      // same length as "0.5\0.5", so the DICOM value length stays correct.
      for (File f : dir.listFiles())
         Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1")
            .replace("0.5\\0.5", "1.0\\0.5").getBytes("ISO-8859-1"));
      ImagePanel[] tiles = selectSagittal(dir);

      // x = 10 mm is still column 24 of the axial image; the sagittal image spans y = -2 to 22 mm
      // (48 columns of 0.5 mm), which are rows 0 to 24 of the axial image (1 mm rows)
      Rectangle line = MeasureTest.bounds(MeasureTest.capture(tiles[0]), Color.ORANGE);
      assertNotNull("no reference line on the axial tile", line);
      Point top = MeasureTest.onScreen(tiles[0], 24, 0);
      // The line ends at row 24, not at the image's last row 48, because the sagittal image covers
      // only half the axial height.
      Point end = MeasureTest.onScreen(tiles[0], 24, 24);
      assertEquals(top.x, line.x, 1.5);
      assertTrue(line.toString(), line.width <= 2);
      assertEquals(top.y, line.y, 10);
      assertEquals(end.y, line.y + line.height, 10);
   }
}
