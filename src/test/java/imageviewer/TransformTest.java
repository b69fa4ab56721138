package imageviewer;

import static imageviewer.ViewerFixture.*;
import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rotate/flip and the enhance filters on the 48x48 CT of display-ct.dcm (6x6 blocks of HU
 * -160 + 5*(x + 8*y), a 240 HU spot at block (5,2)).
 */
public class TransformTest
{
   /**
    * Set fresh by open() before each test; the tile is the one shownTile waited on, already at its
    * fit zoom.
    */
   private ImageViewer viewer;
   private ImagePanel tile;

   @Before
   public void open() throws Exception
   {
      viewer = startScanning("imageviewer/display-ct.dcm");
      tile = shownTile(viewer);
   }

   @After
   public void closeViewer() throws Exception
   {
      close(viewer);
   }

   // The 6x6 block the tile shows brightest, as "x,y".
   private String spot()
   {
      // Strict > keeps the first brightest block in row order (y, then x) when two blocks tie.
      String at = "";
      int best = -1;
      for (int y = 0; y < 8; y++)
         for (int x = 0; x < 8; x++)
            if (block(tile, x, y)[0] > best) {
               best = block(tile, x, y)[0];
               at = x + "," + y;
            }
      return at;
   }

   @Test
   public void rotateAndFlipButtonsTurnTheImageAndResetRestoresIt() throws Exception
   {
      // On the 8x8 block grid a clockwise turn maps (x, y) to (7 - y, x), so (5,2) goes to (5,5);
      // a horizontal flip maps x to 7 - x, giving (2,2); a vertical flip maps y to 7 - y, giving
      // (2,5).
      assertEquals("5,2", spot());
      press(button(viewer, viewer.sidePanel, "operation.rotate.clockwiseCaption"));
      assertEquals("5,5", spot());
      press(button(viewer, viewer.sidePanel, "operation.rotate.counterClockwiseCaption"));
      assertEquals("5,2", spot());
      press(button(viewer, viewer.sidePanel, "operation.flip.horizCaption"));
      assertEquals("2,2", spot());
      press(button(viewer, viewer.sidePanel, "operation.flip.vertCaption"));
      assertEquals("2,5", spot());
      press(item(viewer.overlayPanel, "resetImageItem"));
      assertEquals("5,2", spot());
   }

   @Test
   public void sharpenStrengthensTheSpotsEdgeAndResetRestoresIt() throws Exception
   {
      // The spot's left edge column (30) and its neighbour's right edge column (29). (Soften and
      // unsharp mask size their kernel at 1% of the image side: on so small an image they keep it.)
      int edge = shown(tile, 30, 15)[0];
      int outside = shown(tile, 29, 15)[0];

      // The image popup's enhance menu (shown when Settings.xml enables it).
      press(item(viewer.overlayPanel, "sharpenItem"));
      // Sharpening overshoots on both sides of the step: the spot's edge gets brighter and its
      // neighbour darker, each by more than 20.
      assertTrue(shown(tile, 30, 15)[0] > edge + 20);
      assertTrue(shown(tile, 29, 15)[0] < outside - 20);

      press(item(viewer.overlayPanel, "resetImageItem"));
      // Reset must give back the exact values read before sharpening.
      assertEquals(edge, shown(tile, 30, 15)[0]);
      assertEquals(outside, shown(tile, 29, 15)[0]);
   }
}
