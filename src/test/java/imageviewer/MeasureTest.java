package imageviewer;

import static org.junit.Assert.*;

import imageviewer.dialogs.CalibrateDistanceDialog;
import imageviewer.display.ImagePanel;
import imageviewer.tool.Tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Distance, calibration, rectangle, ellipse and angle measurements drawn with the mouse on a tile, and moved with the select tool. */
public class MeasureTest
{
   private ImageViewer viewer;

   /**
    * Starts the viewer on test resources and opens their study. imageviewer/axial.dcm and sagittal.dcm
    * (made with dcmtk's dump2dcm) are 48x48 CT slices of one study and frame of reference, 0.5 mm
    * pixels, pixel value 1024 + column with rescale intercept -1024 (so HU = column); the axial one
    * at (-2, -2, -10.5) mm, the sagittal one at x = 10 mm.
    */
   static ImageViewer startOn(String... resources) throws Exception
   {
      return startIn(ViewerFixture.folderWith(resources));
   }

   /** Starts the viewer on a folder and opens its study. */
   static ImageViewer startIn(File dir) throws Exception
   {
      final ImageViewer viewer = ViewerFixture.start("scanFolderPath=" + dir.getPath());
      // with more than one image the study list opens first: the user opens the study
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible() || viewer.imagePanel.getCurrentFrame() != null);
      if (viewer.imagePanel.getCurrentFrame() == null)
         ViewerFixture.openFirstStudy(viewer);
      ViewerFixture.waitFor(() -> viewer.imagePanel.getActivePanel() != null
         && viewer.imagePanel.getActivePanel().getImageData() != null);
      return viewer;
   }

   /** What the tool's button does: the tool goes on the left button and becomes the current one. */
   static void selectLeftTool(final ImageViewer viewer, final Tool tool) throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         viewer.appConfig.setLeftMouseTool(tool);
         viewer.appConfig.activateTool(tool);
      });
   }

   /** A left-button drag on the tile between two image points, as the user makes it. */
   static void drag(ImagePanel tile, double... points) throws Exception
   {
      int n = points.length / 2;
      for (int i = 0; i < n; i++) {
         int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
         mouse(tile, id, points[2 * i], points[2 * i + 1], InputEvent.BUTTON1_DOWN_MASK, 1);
      }
      mouse(tile, MouseEvent.MOUSE_RELEASED, points[2 * n - 2], points[2 * n - 1], 0, 1);
   }

   /** Where the mouse is, on the tile, over an image point. */
   static Point at(ImagePanel tile, double imageX, double imageY)
   {
      return new Point(tile.getOffsetX() + (int)Math.round(imageX * tile.getZoom()),
         tile.getOffsetY() + (int)Math.round(imageY * tile.getZoom()));
   }

   /** One mouse event on the tile at an image point. */
   static void mouse(final ImagePanel tile, int id, double imageX, double imageY, int modifiers, int clicks) throws Exception
   {
      Point at = at(tile, imageX, imageY);
      int button = id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
      final MouseEvent e = new MouseEvent(tile, id, System.currentTimeMillis(), modifiers, at.x, at.y, clicks, false, button);
      SwingUtilities.invokeAndWait(() -> tile.dispatchEvent(e));
   }

   /** The texts of the labels in a container (the tool options bar), in order. */
   static List<String> texts(Container c)
   {
      List<String> result = new ArrayList<String>();
      for (Component child : c.getComponents()) {
         if (child instanceof JLabel && child.isShowing())
            result.add(((JLabel)child).getText());
         if (child instanceof Container)
            result.addAll(texts((Container)child));
      }
      return result;
   }

   /** The tile as it is shown on screen. */
   static BufferedImage capture(final ImagePanel tile) throws Exception
   {
      final BufferedImage[] image = new BufferedImage[1];
      SwingUtilities.invokeAndWait(() -> image[0] = tile.captureImage());
      return image[0];
   }

   /** The bounds of the pixels of one colour in a picture (null if none), in its coordinates. */
   static Rectangle bounds(BufferedImage image, Color color)
   {
      Rectangle result = null;
      for (int y = 0; y < image.getHeight(); y++)
         for (int x = 0; x < image.getWidth(); x++)
            if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) {
               if (result == null)
                  result = new Rectangle(x, y, 1, 1);
               else
                  result.add(new Rectangle(x, y, 1, 1));
            }
      return result;
   }

   /** The bounds of the pixels of one colour over the image (at its own size), in image pixels. */
   static Rectangle drawnIn(ImagePanel tile, Color color) throws Exception
   {
      Point origin = onScreen(tile, 0, 0);
      return bounds(capture(tile).getSubimage(origin.x, origin.y, 48, 48), color);
   }

   /** Where an image point is drawn in a captured tile. */
   static Point onScreen(ImagePanel tile, double imageX, double imageY)
   {
      return new Point(tile.getOffsetX() + (int)Math.round(imageX * tile.getZoom()) - (int)tile.getViewPositionX(),
         tile.getOffsetY() + (int)Math.round(imageY * tile.getZoom()) - (int)tile.getViewPositionY());
   }

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** Clicks (press and release) at image points, one after the other. */
   static void clicks(ImagePanel tile, double... points) throws Exception
   {
      for (int i = 0; i < points.length; i += 2) {
         mouse(tile, MouseEvent.MOUSE_PRESSED, points[i], points[i + 1], InputEvent.BUTTON1_DOWN_MASK, 1);
         mouse(tile, MouseEvent.MOUSE_RELEASED, points[i], points[i + 1], 0, 1);
      }
   }

   /** The zoom reset button: the image at its own size, so that a mouse pixel is an image pixel. */
   static ImagePanel actualSize(final ImageViewer viewer) throws Exception
   {
      SwingUtilities.invokeAndWait(() -> viewer.imagePanel.resetZoom(0));
      ViewerFixture.idle();
      return viewer.imagePanel.getActivePanel();
   }

   @Test
   public void distanceShowsTheLengthAndStaysOnTheImage() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.distanceTool);

      // 24 x 32 pixels: 40 px, at 0.5 mm 20 mm (the unit of the settings is cm)
      drag(tile, 4, 4, 16, 20, 28, 36);
      ViewerFixture.idle();

      assertEquals(Arrays.asList("Active tool:", "Distance", "Measurement unit:", "40.0", "px", "2.00", "cm"),
         texts(viewer.toolPanel.optionsContainer));
      // the line stays drawn from end to end, with a handle (7 x 7) on each end
      assertEquals(new Rectangle(4 - 3, 4 - 3, 24 + 7, 32 + 7), drawnIn(tile, Color.YELLOW));
   }

   @Test
   public void distanceOnAnUltrasoundRegionTakesEachAxisItsOwnDelta() throws Exception
   {
      // us-region.dcm: axial.dcm as US, without pixel spacing, one region of 0.05 cm (X) by 0.1 cm (Y) pixels
      viewer = startOn("imageviewer/us-region.dcm");
      ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.distanceTool);

      drag(tile, 10, 4, 10, 24);
      ViewerFixture.idle();
      assertEquals(Arrays.asList("Active tool:", "Distance", "Measurement unit:", "20.0", "px", "2.00", "cm"),
         texts(viewer.toolPanel.optionsContainer));
   }

   @Test
   public void calibrationSetsThePixelSizeOfLaterMeasurements() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      final ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.calibrateTool);

      mouse(tile, MouseEvent.MOUSE_PRESSED, 4, 4, InputEvent.BUTTON1_DOWN_MASK, 1);
      mouse(tile, MouseEvent.MOUSE_DRAGGED, 44, 4, InputEvent.BUTTON1_DOWN_MASK, 1);
      // the release opens the (modal) calibration dialog
      final Point end = at(tile, 44, 4);
      SwingUtilities.invokeLater(() -> tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_RELEASED,
         System.currentTimeMillis(), 0, end.x, end.y, 1, false, MouseEvent.BUTTON1)));
      final CalibrateDistanceDialog dialog = ViewerFixture.waitForShowing(CalibrateDistanceDialog.class);
      assertEquals(Arrays.asList("40.0", "0"), ReportViewTest.textsOf(dialog.getContentPane()));
      final JTextField length = (JTextField)ViewerFixture.onEdt(() -> {
         for (Component c : dialog.getContentPane().getComponents())
            if (c instanceof JTextField && ((JTextField)c).getText().equals("0"))
               return c;
         return null;
      });
      // a length that is no number is refused and the dialog stays
      SwingUtilities.invokeAndWait(() -> length.setText("one"));
      ViewerFixture.click(viewer, "frame.generic.okCaption");
      assertEquals(viewer.appConfig.messages.getString("calibrateDistFrame.invalidMmDistError.msg"), ViewerFixture.message());
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      assertTrue(dialog.isShowing());
      // 40 px are 1 cm
      SwingUtilities.invokeAndWait(() -> length.setText("1"));
      ViewerFixture.click(viewer, "frame.generic.okCaption");
      ViewerFixture.waitFor(() -> !dialog.isShowing());
      // the calibration line is not kept
      assertNull(tile.getImageData().getOverlays());

      selectLeftTool(viewer, viewer.sidePanel.distanceTool);
      drag(tile, 4, 10, 24, 10);
      ViewerFixture.idle();
      assertEquals(Arrays.asList("Active tool:", "Distance", "Measurement unit:", "20.0", "px", "0.50", "cm"),
         texts(viewer.toolPanel.optionsContainer));
   }

   @Test
   public void calibrationOfAZeroLengthLineIsRefusedAndKeepsThePixelSize() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      final ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.calibrateTool);

      // a click without a drag: the release opens the (modal) calibration dialog on a 0 px line
      mouse(tile, MouseEvent.MOUSE_PRESSED, 10, 10, InputEvent.BUTTON1_DOWN_MASK, 1);
      final Point end = at(tile, 10, 10);
      SwingUtilities.invokeLater(() -> tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_RELEASED,
         System.currentTimeMillis(), 0, end.x, end.y, 1, false, MouseEvent.BUTTON1)));
      final CalibrateDistanceDialog dialog = ViewerFixture.waitForShowing(CalibrateDistanceDialog.class);
      final JTextField length = ViewerFixture.item(dialog, "mmField");
      SwingUtilities.invokeAndWait(() -> length.setText("1"));
      ViewerFixture.click(viewer, "frame.generic.okCaption");
      assertEquals(viewer.appConfig.messages.getString("calibrateDistFrame.invalidMmDistError.msg"), ViewerFixture.message());
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      assertTrue(dialog.isShowing());
      ViewerFixture.click(viewer, "frame.generic.cancelCaption");
      ViewerFixture.waitFor(() -> !dialog.isShowing());

      // the frame keeps its 0.5 mm pixels
      assertFalse(tile.getImageData().hasPresetSize());
      assertEquals(0.5, tile.getImageData().getPixelSpacingX(0, 0), 1e-9);
      assertEquals(0.5, tile.getImageData().getPixelSpacingY(0, 0), 1e-9);
   }

   @Test
   public void rectangleShowsAreaPerimeterAndPixelStatistics() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.rectAreaTool);

      // 10 x 20 pixels over columns 10..19, whose value is the column in HU
      drag(tile, 10, 10, 15, 20, 20, 30);
      ViewerFixture.idle();

      List<String> shown = texts(viewer.toolPanel.optionsContainer);
      assertTrue(shown.toString(), shown.containsAll(Arrays.asList("200.0", "0.50", "3.00", "10 HU", "15 HU", "19 HU")));
   }

   @Test
   public void ellipseShowsItsArea() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.ellipseAreaTool);

      // a circle of 10 pixels (5 mm) radius: 314.2 px, 0.79 cm2, 3.14 cm round
      drag(tile, 10, 10, 20, 20, 30, 30);
      ViewerFixture.idle();

      List<String> shown = texts(viewer.toolPanel.optionsContainer);
      assertTrue(shown.toString(), shown.containsAll(Arrays.asList("314.2", "0.79", "3.14", "10 HU", "29 HU")));
   }

   @Test
   public void angleOfTwoJoinedLinesAndOfTwoSeparateLines() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      ImagePanel tile = actualSize(viewer);

      // three clicks: start, corner, end; a right angle, and the rest of the full turn
      selectLeftTool(viewer, viewer.sidePanel.angleATool);
      clicks(tile, 10, 30, 10, 10, 30, 10);
      ViewerFixture.idle();
      assertEquals(Arrays.asList("Active tool:", "Angle", "A =", "B =", "270.0\u00b0", "90.0\u00b0"),
         texts(viewer.toolPanel.optionsContainer));

      // two lines drawn apart: 45 degrees, and its supplement
      selectLeftTool(viewer, viewer.sidePanel.angleBTool);
      drag(tile, 5, 40, 25, 20);
      drag(tile, 30, 10, 40, 10);
      ViewerFixture.idle();
      assertEquals(Arrays.asList("Active tool:", "Angle Between Two Lines", "A =", "B =", "45.0\u00b0", "135.0\u00b0"),
         texts(viewer.toolPanel.optionsContainer));
      assertEquals(2, tile.getImageData().getOverlays().size());
   }

   @Test
   public void selectToolMovesTheDraggedGraphicAndShowsItsValues() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.distanceTool);
      drag(tile, 4, 4, 24, 4);

      // the select tool grabs the line in its middle and drags it 10 right, 16 down
      selectLeftTool(viewer, viewer.sidePanel.selAnnotTool);
      drag(tile, 14, 4, 20, 10, 24, 20);
      ViewerFixture.idle();

      assertEquals(1, tile.getImageData().getOverlays().size());
      assertEquals(new Rectangle(14 - 3, 20 - 3, 20 + 7, 7), drawnIn(tile, Color.YELLOW));
      // the option bar shows the line's values
      List<String> shown = texts(viewer.toolPanel.optionsContainer);
      assertTrue(shown.toString(), shown.containsAll(Arrays.asList("20.0", "px", "1.00", "cm")));
   }

   @Test
   public void minusKeyShowsTheValuesOfThePreviousMeasure() throws Exception
   {
      viewer = startOn("imageviewer/axial.dcm");
      ImagePanel tile = actualSize(viewer);
      selectLeftTool(viewer, viewer.sidePanel.distanceTool);
      drag(tile, 4, 4, 20, 4);
      drag(tile, 4, 30, 28, 30);

      // the minus key picks the line drawn before the last one
      ViewerFixture.pressKey(viewer, KeyEvent.VK_MINUS, 0);
      assertEquals(Arrays.asList("Active tool:", "Distance", "Measurement unit:", "16.0", "px", "0.80", "cm"),
         texts(viewer.toolPanel.optionsContainer));
   }
}
