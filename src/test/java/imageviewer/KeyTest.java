/*
 * Checks the keyboard shortcuts by sending key presses through ViewerFixture.pressKey and
 * asserting on what the tiles show, the cine controls, the window and the clipboard. start loads
 * one generated series of four images and waits until the active panel shows an image and no
 * loaders are left, so navigation runs on the complete series. shownFirst reads the UID shown in
 * the preview panel's first tile. The boolean pressKey returns is asserted as it stands in several
 * tests. The annotation test instead starts on a single image and draws two distance lines with
 * MeasureTest.
 */
package imageviewer;

import static imageviewer.ViewerFixture.shownUid;
import static imageviewer.ViewerFixture.uid;
import static org.junit.Assert.*;

import renlador.images.graphics.ImageGraphic;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The keyboard shortcuts the viewer's key dispatcher handles, on one loaded series of four images. */
public class KeyTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /**
    * Without the loader check, a key could arrive while images are still being added to the
    * series.
    */
   private void start() throws Exception
   {
      viewer = ViewerFixture.start("scanFolderPath=" + NavigationTest.series("P1", 1, 1, 4, ViewerFixture.folderWith()));
      ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null
         && viewer.appConfig.activeLoaders == 0);
   }

   private String shownFirst()
   {
      return shownUid(viewer.imagePanel.getPreviewPanel().getTile(0));
   }

   @Test
   public void downAndUpStepThroughTheSeries() throws Exception
   {
      start();
      // Two Down presses from image 1 reach image 3.
      ViewerFixture.pressKey(viewer, KeyEvent.VK_DOWN, 0);
      ViewerFixture.pressKey(viewer, KeyEvent.VK_DOWN, 0);
      assertEquals(uid("P1", 1, 1, 3), shownFirst());
      // The stack tool's options show the frame the selected tile shows.
      assertEquals("3 / 4", CineTest.currentFrameLabel(viewer));
      ViewerFixture.pressKey(viewer, KeyEvent.VK_UP, 0);
      assertEquals(uid("P1", 1, 1, 2), shownFirst());
   }

   @Test
   public void pageDownAndUpTurnAWholeTilingPage() throws Exception
   {
      start();
      // A 2 by 1 grid shows two images a page, so Page Down moves from images 1–2 to 3–4, and Page
      // Up returns to 1.
      ViewerFixture.edt(() -> viewer.imagePanel.getPreviewPanel().setGrid(2, 1));
      ViewerFixture.pressKey(viewer, KeyEvent.VK_PAGE_DOWN, 0);
      assertEquals(uid("P1", 1, 1, 3), shownFirst());
      assertEquals(uid("P1", 1, 1, 4), shownUid(viewer.imagePanel.getPreviewPanel().getTile(1)));
      ViewerFixture.pressKey(viewer, KeyEvent.VK_PAGE_UP, 0);
      assertEquals(uid("P1", 1, 1, 1), shownFirst());
   }

   @Test
   public void ctrlCCopiesTheImagesToTheClipboard() throws Exception
   {
      start();
      // Plain text on the clipboard makes the image-flavor check below depend on the Ctrl+C copy
      // alone.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("x"), null);
      assertFalse(ViewerFixture.pressKey(viewer, KeyEvent.VK_C, 0));
      assertTrue(ViewerFixture.pressKey(viewer, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
      assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
   }

   @Test
   public void ctrlPPlaysAndCtrlSStopsTheCine() throws Exception
   {
      start();
      ViewerFixture.pressKey(viewer, KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK);
      // Playback state changes after the key is handled, so each state is waited for.
      ViewerFixture.waitFor(() -> viewer.rightPanel.canPausePlayback());
      ViewerFixture.pressKey(viewer, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
      ViewerFixture.waitFor(() -> viewer.rightPanel.canStartPlayback());
      // Stopping the cine still leaves a frame displayed.
      assertNotNull(viewer.imagePanel.getCurrentFrame());
   }

   @Test
   public void deleteDisablesTheImageArea() throws Exception
   {
      start();
      assertTrue(ViewerFixture.pressKey(viewer, KeyEvent.VK_DELETE, 0));
      assertFalse(viewer.imagePanel.isEnabled());
   }

   @Test
   public void escapeLeavesFullScreenInTheSameWindow() throws Exception
   {
      start();
      // The window is kept before going full screen, so the test can check that Escape restores
      // the same JFrame instead of making a new one.
      final JFrame frame = viewer.frame;
      // Before full screen, pressKey reports false for Escape.
      assertFalse(ViewerFixture.pressKey(viewer, KeyEvent.VK_ESCAPE, 0));
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { viewer.sidePanel.toggleFullScreen(); } });
      ViewerFixture.idle();
      // In this test, an undecorated window is the sign of full screen.
      assertTrue(frame.isUndecorated());
      assertTrue(ViewerFixture.pressKey(viewer, KeyEvent.VK_ESCAPE, 0));
      assertSame(frame, viewer.frame);
      assertFalse(frame.isUndecorated());
      assertTrue(frame.isVisible());
      // After Escape, the find window stays hidden and the first tile still shows image 1.
      assertFalse(viewer.findFrame.isVisible());
      assertEquals(uid("P1", 1, 1, 1), shownFirst());
   }

   @Test
   public void plusAndMinusMoveTheShownAnnotationToTheNextAndBack() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");
      imageviewer.display.ImagePanel tile = ViewerFixture.shownTile(viewer);
      // Without graphics the keys do nothing.
      assertTrue(ViewerFixture.pressKey(viewer, KeyEvent.VK_ADD, 0));
      assertTrue(ViewerFixture.pressKey(viewer, KeyEvent.VK_MINUS, 0));
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.distanceTool);
      MeasureTest.drag(tile, 4, 4, 20, 4);
      MeasureTest.drag(tile, 4, 30, 20, 30);
      java.util.Vector overlays = viewer.imagePanel.getCurrentFrame().getOverlays();
      assertEquals(2, overlays.size());
      // Plus shows only the second line and minus only the first, so each key hides the other
      // line.
      ViewerFixture.pressKey(viewer, KeyEvent.VK_ADD, 0);
      assertEquals("false true", visible(overlays));
      ViewerFixture.pressKey(viewer, KeyEvent.VK_MINUS, 0);
      assertEquals("true false", visible(overlays));
   }

   private static String visible(java.util.Vector overlays)
   {
      // The two lines' visibility is joined into one string, so a single assertion checks both.
      return ((ImageGraphic)overlays.elementAt(0)).isVisible() + " " + ((ImageGraphic)overlays.elementAt(1)).isVisible();
   }
}
