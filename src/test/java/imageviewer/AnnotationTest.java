/*
 * Drives the annotation tools and the shutter through synthetic mouse events on the image tile
 * shown at actual size, then checks the overlay count and where pixels were drawn in a screen
 * capture. Detection relies on the image being grey: any pixel whose red, green and blue differ is
 * taken as annotation ink. The first two tests put each graphic in its own 24x24 quarter of the
 * image's top-left area, so drawn() finds one graphic's bounds at a time. A viewer is started in
 * each test and closed afterwards.
 */
package imageviewer;

import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;
import imageviewer.util.SwingUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Annotations drawn with the mouse, and the shutter. */
public class AnnotationTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      // viewer stays null when starting failed, and closing is skipped then.
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** The bounds, in image pixels, of the coloured (not grey) pixels drawn over an image area. */
   static Rectangle drawn(ImagePanel tile, int x, int y, int width, int height) throws Exception
   {
      BufferedImage shown = MeasureTest.capture(tile);
      // Image coordinates are added to this origin unscaled, which holds because the tile shows
      // the image at actual size.
      Point origin = MeasureTest.onScreen(tile, 0, 0);
      Rectangle result = null;
      for (int j = y; j < y + height; j++)
         for (int i = x; i < x + width; i++) {
            int rgb = shown.getRGB(origin.x + i, origin.y + j);
            int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
            // A pixel counts as drawn when its channels differ, that is, when it is not a shade of
            // grey.
            if (r != g || g != b) {
               // Rectangle.add grows the box to cover each new 1x1 pixel; result stays null when
               // nothing coloured is found, which assertDrawnOver rejects.
               if (result == null)
                  result = new Rectangle(i, j, 1, 1);
               else
                  result.add(new Rectangle(i, j, 1, 1));
            }
         }
      return result;
   }

   /** A click as the user makes it: the mouse moves there, then press, release, click (clickCount 1 or 2). */
   static void click(ImagePanel tile, double x, double y, int count) throws Exception
   {
      MeasureTest.mouse(tile, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
      // Only the press carries BUTTON1_DOWN_MASK; the release and the click carry no modifiers.
      MeasureTest.mouse(tile, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, count);
      MeasureTest.mouse(tile, MouseEvent.MOUSE_RELEASED, x, y, 0, count);
      MeasureTest.mouse(tile, MouseEvent.MOUSE_CLICKED, x, y, 0, count);
   }

   /** The graphic drawn in a quarter of the image covers the points' box, handles (3 px) aside. */
   static void assertDrawnOver(ImagePanel tile, int quarterX, int quarterY, int x1, int y1, int x2, int y2) throws Exception
   {
      // Each quarter is 24x24 image pixels starting at (quarterX, quarterY).
      Rectangle drawn = drawn(tile, quarterX, quarterY, 24, 24);
      // The box includes both end points, hence the + 1: points from x 4 to x 18 give a width of
      // 15.
      Rectangle box = new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
      Rectangle withHandles = new Rectangle(box);
      // The drawn area must contain the box and stay within 3 px of it on each side, the room left
      // for the handles.
      withHandles.grow(3, 3);
      assertNotNull(drawn);
      assertTrue(drawn + " " + box, drawn.contains(box) && withHandles.contains(drawn));
   }

   @Test
   public void draggedAnnotationsAreDrawnWhereTheMouseWent() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");
      ImagePanel tile = MeasureTest.actualSize(viewer);

      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotLineTool);
      // The coordinates are pairs in image pixels, from (4, 4) to (18, 12), and the first and last
      // pair are the box that assertDrawnOver checks below.
      MeasureTest.drag(tile, 4, 4, 10, 10, 18, 12);
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotRectTool);
      MeasureTest.drag(tile, 30, 4, 36, 10, 42, 16);
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotEllipseTool);
      MeasureTest.drag(tile, 4, 30, 10, 36, 16, 44);
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotFreeHandTool);
      MeasureTest.drag(tile, 30, 30, 40, 32, 42, 42, 32, 40);
      ViewerFixture.idle();

      // One overlay per drag, four in all.
      assertEquals(4, tile.getImageData().getOverlays().size());
      assertDrawnOver(tile, 0, 0, 4, 4, 18, 12);
      assertDrawnOver(tile, 24, 0, 30, 4, 42, 16);
      assertDrawnOver(tile, 0, 24, 4, 30, 16, 44);
      assertDrawnOver(tile, 24, 24, 30, 30, 42, 42);
   }

   @Test
   public void clickedAnnotationsEndWithADoubleClick() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");
      final ImagePanel tile = MeasureTest.actualSize(viewer);

      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotPolylineTool);
      click(tile, 4, 4, 1);
      click(tile, 18, 6, 1);
      // The last point is clicked once and then again with a click count of 2; the double click
      // ends the polyline, so it yields a single overlay.
      click(tile, 10, 16, 1);
      click(tile, 10, 16, 2);
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotInterpTool);
      click(tile, 30, 4, 1);
      click(tile, 42, 10, 1);
      click(tile, 34, 18, 1);
      click(tile, 34, 18, 2);
      ViewerFixture.idle();

      assertEquals(2, tile.getImageData().getOverlays().size());
      // The box spans all three clicked points: x from 4 to 18, y from 4 to 16.
      assertDrawnOver(tile, 0, 0, 4, 4, 18, 16);
      assertDrawnOver(tile, 24, 0, 30, 4, 42, 18);
   }

   @Test
   public void textAnnotationAsksForItsTextAndPointsAnArrowAtThePress() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");
      final ImagePanel tile = MeasureTest.actualSize(viewer);
      // Turned on before drawing so the arrow from the pressed point appears in the capture.
      viewer.settings.textAnchorShown = true;

      // the text tool asks for the text when pressed; the box goes where the mouse is released
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.annotTextTool);
      final Point press = MeasureTest.at(tile, 6, 6);
      // The press goes through invokeLater, not invokeAndWait, because it shows a JOptionPane that
      // would block the call until the dialog closes.
      SwingUtilities.invokeLater(() -> tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_PRESSED,
         System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, press.x, press.y, 1, false, MouseEvent.BUTTON1)));
      final JOptionPane pane = ViewerFixture.waitForShowing(JOptionPane.class);
      SwingUtilities.invokeAndWait(() -> {
         // Setting the input value and then the value acts as typing Lesion and pressing OK, both
         // on the event thread.
         pane.setInputValue("Lesion");
         pane.setValue(JOptionPane.OK_OPTION);
      });
      // The release is sent only after the dialog has closed, so the press has been fully handled
      // first.
      ViewerFixture.waitFor(() -> !pane.isShowing());
      MeasureTest.mouse(tile, MouseEvent.MOUSE_RELEASED, 24, 36, 0, 1);
      ViewerFixture.idle();

      Vector overlays = tile.getImageData().getOverlays();
      assertEquals(1, overlays.size());
      // the arrow from the pressed point to the box, the typed text in the box
      Rectangle drawn = drawn(tile, 0, 0, 48, 48);
      // The coloured area must reach from the press point (6, 6) to the release point (24, 36).
      assertTrue(drawn.toString(), drawn.contains(6, 6) && drawn.contains(24, 36));
      // The text is found as the cyan pixels of the capture, and its width must match the width of
      // Lesion in the bold default font within 3 px.
      Rectangle text = MeasureTest.bounds(MeasureTest.capture(tile), Color.CYAN);
      int width = tile.getFontMetrics(SwingUtils.defaultFont.deriveFont(Font.BOLD)).stringWidth("Lesion");
      assertEquals(width, text.width, 3);
   }

   @Test
   public void shutterBlanksTheImageOutsideTheDraggedRectangle() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");
      ImagePanel tile = MeasureTest.actualSize(viewer);
      MeasureTest.selectLeftTool(viewer, viewer.sidePanel.shutterTool);
      MeasureTest.drag(tile, 10, 10, 20, 20, 30, 30);
      ViewerFixture.idle();
      // black outside the rectangle (10, 10)-(30, 30), the image inside it
      BufferedImage shown = MeasureTest.capture(tile);
      Point origin = MeasureTest.onScreen(tile, 0, 0);
      // Points on every side of the rectangle, including (9, 20) and (31, 20), one pixel outside
      // its left and right edges.
      int[][] outside = {{2, 2}, {40, 20}, {20, 40}, {9, 20}, {31, 20}};
      // Masking with 0xffffff drops the alpha byte, so pure black compares as 0.
      for (int[] p : outside)
         assertEquals(p[0] + "," + p[1], 0, shown.getRGB(origin.x + p[0], origin.y + p[1]) & 0xffffff);
      int[][] inside = {{15, 15}, {25, 25}};
      // Inside the rectangle the image shows through, so neither point may be pure black.
      for (int[] p : inside)
         assertNotEquals(p[0] + "," + p[1], 0, shown.getRGB(origin.x + p[0], origin.y + p[1]) & 0xffffff);
   }
}
