package imageviewer;

import static imageviewer.ViewerFixture.*;
import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;
import imageviewer.ui.MagnifierComponent;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Zoom, pan, magnifier and density on the 48x48 CT of display-ct.dcm (6x6 blocks of HU -160 + 5*(x + 8*y),
 * a 240 HU spot at block (5,2)).
 */
public class ZoomPanTest
{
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

   // Where point (x, y) of the frame (pixel n spans n to n + 1) shows in the tile.
   private int tileX(double x)
   {
      return tile.getOffsetX() + (int)(x * tile.getZoom());
   }

   private int tileY(double y)
   {
      return tile.getOffsetY() + (int)(y * tile.getZoom());
   }

   @Test
   public void zoomButtonsShowActualSizeStepAndFit() throws Exception
   {
      float fit = tile.getZoom();
      assertTrue(fit > 1);

      press(button(viewer, viewer.sidePanel, "operation.zoom.resetCaption"));
      assertEquals(1, tile.getZoom(), 0.001);
      assertEquals(48, tile.getRenderedImage().getWidth());

      press(button(viewer, viewer.sidePanel, "operation.zoom.zoomInCaption"));
      assertEquals(1.25, tile.getZoom(), 0.001);
      assertEquals(60, tile.getRenderedImage().getWidth());

      press(button(viewer, viewer.sidePanel, "operation.zoom.toFitCaption"));
      assertEquals(fit, tile.getZoom(), 0.001);
      assertEquals((int)(48 * fit), tile.getRenderedImage().getWidth(), 1);
   }

   @Test
   public void wheelZoomsWithTheZoomInOutTool() throws Exception
   {
      press(item(viewer.sidePanel, "zoomInOutItem"));
      final float fit = tile.getZoom();
      SwingUtilities.invokeAndWait(() -> tile.dispatchEvent(new MouseWheelEvent(tile, MouseEvent.MOUSE_WHEEL,
         System.currentTimeMillis(), 0, 400, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1)));
      idle();
      assertEquals(fit * 1.25, tile.getZoom(), 0.001);
      assertEquals((int)(48 * fit * 1.25), tile.getRenderedImage().getWidth(), 1);
   }

   @Test
   public void panToolDragMovesTheView() throws Exception
   {
      press(item(viewer.sidePanel, "leftPanItem"));
      press(button(viewer, viewer.sidePanel, "operation.zoom.zoomInCaption"));
      press(button(viewer, viewer.sidePanel, "operation.zoom.zoomInCaption"));
      assertTrue(tile.getRenderedImage().getHeight() > tile.getViewHeight() + 60);
      double before = tile.getViewPositionY();

      mouse(tile, MouseEvent.MOUSE_PRESSED, 1, 400, 200);
      mouse(tile, MouseEvent.MOUSE_DRAGGED, 1, 400, 170);
      mouse(tile, MouseEvent.MOUSE_RELEASED, 1, 400, 170);

      assertEquals(before + 30, tile.getViewPositionY(), 0.5);
      // The corner texts stand once, not copied along.
      assertScreenShows(tile);
   }

   @Test
   public void magnifierShowsTheSpotUnderTheCursorEnlarged() throws Exception
   {
      // At actual size the magnifier's zoom (3) is its whole scale.
      press(button(viewer, viewer.sidePanel, "operation.zoom.resetCaption"));
      press(item(viewer.sidePanel, "leftMagnifierItem"));
      BufferedImage before = onEdt(() -> tile.captureImage());
      int spot = before.getRGB(tileX(33), tileY(15)) & 0xff;
      assertTrue(Math.abs(spot - (before.getRGB(tileX(38), tileY(13)) & 0xff)) > 20);

      // On the spot, one pixel in from its top left corner.
      mouse(tile, MouseEvent.MOUSE_PRESSED, 1, tileX(31), tileY(13));
      final MagnifierComponent magnifier = find(tile, MagnifierComponent.class);
      assertNotNull(magnifier);
      final BufferedImage seen = onEdt(() -> {
         BufferedImage image = new BufferedImage(magnifier.getWidth(), magnifier.getHeight(), BufferedImage.TYPE_INT_RGB);
         magnifier.paint(image.getGraphics());
         return image;
      });
      int c = magnifier.getWidth() / 2;
      assertEquals(spot, seen.getRGB(c, c) & 0xff);
      // 7 pixels right of the cursor: still the spot in the magnifier, its neighbour in the tile.
      assertEquals(spot, seen.getRGB(c + 7, c) & 0xff);

      mouse(tile, MouseEvent.MOUSE_RELEASED, 1, tileX(31), tileY(13));
      assertNull(find(tile, MagnifierComponent.class));
   }

   @Test
   public void densityToolShowsTheHounsfieldValueUnderTheCursor() throws Exception
   {
      press(item(viewer.sidePanel, "leftMeasDensityItem"));
      mouse(tile, MouseEvent.MOUSE_PRESSED, 1, tileX(15.5), tileY(21.5));

      imageviewer.toolbar.DensityToolPanel panel = find(viewer.toolPanel, imageviewer.toolbar.DensityToolPanel.class);
      assertEquals("-30 HU", ((JLabel)item(panel, "valueLabel")).getText());
   }
}
