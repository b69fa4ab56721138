/*
 * Opens the viewer on a 48x48 CT and checks settings that change what the tile draws, reading its
 * pixels through captureImage. lit() counts non-black pixels in an area, so a switch is judged by
 * whether text, markers, annotations or a ruler disappear or appear there. The dialog tests answer
 * message boxes through message() and answer(), and the settings test writes a Settings.xml in the
 * working directory first and deletes it in a finally block. Each test calls open() itself,
 * optionally with startup keys, and the viewer is closed after each.
 */
package imageviewer;

import static imageviewer.ViewerFixture.*;
import static org.junit.Assert.*;

import imageviewer.dialogs.DisplaySettingsDialog;
import imageviewer.display.ImagePanel;
import imageviewer.printer.ViewerSettings;
import imageviewer.util.SwingUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Display settings, custom toolbar buttons, full screen and the overlay switches, on the 48x48 CT
 * of display-ct.dcm (window W 2000 / L 0, orientation 1\0\0\0\1\0, 20 mm pixels).
 */
public class DisplaySettingsTest
{
   private ImageViewer viewer;
   private ImagePanel tile;

   private void open(String... keys) throws Exception
   {
      viewer = startScanning("imageviewer/display-ct.dcm", keys);
      // shownTile gives the tile that lit() and the pixel checks read.
      tile = shownTile(viewer);
   }

   @After
   public void closeViewer() throws Exception
   {
      // Closing is skipped when open() was never reached or failed before assigning the viewer.
      if (viewer != null)
         close(viewer);
   }

   // How many pixels of the area are not black in the tile as shown.
   private int lit(int x, int y, int width, int height) throws Exception
   {
      // captureImage is called on the event thread; the pixels are then counted on this thread
      // from the returned image.
      BufferedImage seen = onEdt(() -> tile.captureImage());
      int count = 0;
      // Alpha is masked off, so only pure black counts as unlit.
      for (int j = y; j < y + height; j++)
         for (int i = x; i < x + width; i++)
            if ((seen.getRGB(i, j) & 0xffffff) != 0)
               count++;
      return count;
   }

   @Test
   public void displaySettingsOkStoresTheChoicesAndTellsOfTheRestart() throws Exception
   {
      open();
      AbstractButton settings = item(viewer.leftPanel, "settingsButton");
      // At the default window width the settings button is on the toolbar, unlike in the narrow
      // window of DialogsTest.
      assertTrue(settings.isShowing());
      press(settings);
      click(viewer, "mainToolbar.settings.displayConfCaption");
      final DisplaySettingsDialog dialog = waitForShowing(DisplaySettingsDialog.class);
      final AbstractButton largeFont = item(dialog, "guiFontLargeRadio");
      final AbstractButton largeIcons = item(dialog, "iconsSizeLargeRadio");
      final AbstractButton ok = item(dialog, "okButton");
      // Both radio buttons are clicked on the event thread before OK is pressed.
      onEdt(() -> { largeFont.doClick(); largeIcons.doClick(); return null; });
      // Settings.xml is read from the base folder (the working directory here); its other content stays.
      File file = new File("Settings.xml");
      // RulersEnabled is written as true first, so reading it back after OK shows the save kept
      // content the dialog did not set.
      Files.write(file.toPath(), "<UserSettings><DisplaySettings><RulersEnabled>true</RulersEnabled></DisplaySettings></UserSettings>".getBytes("UTF-8"));
      try {
         // OK is clicked later on the event thread because it shows a message box that would
         // otherwise block this thread.
         SwingUtilities.invokeLater(() -> ok.doClick());

         assertEquals(viewer.appConfig.messages.getString("msg.dlg.settingsWillApplyAfterRestart.msg"), message());
         answer(JOptionPane.OK_OPTION);
         // Once the message is acknowledged, the dialog has closed.
         assertFalse(dialog.isShowing());
         // what the next start reads
         ViewerSettings read = new ViewerSettings(viewer);
         // A fresh ViewerSettings reads the file back as the next start would.
         assertTrue(read.load(file));
         assertEquals("large", read.guiFontSize);
         // The large icon choice is stored as a scale of 2.
         assertEquals(2f, read.iconScale, 0);
         assertTrue(read.showRulers);
      }
      finally {
         file.delete();
      }
   }

   @Test
   public void displaySettingsWithoutAMainScreenAreRefused() throws Exception
   {
      open();
      final AbstractButton menuItem = item(viewer.leftPanel, "displayConfItem");
      final DisplaySettingsDialog dialog = modal(() -> menuItem.doClick(), DisplaySettingsDialog.class);
      final AbstractButton screen1 = item(dialog, "mainScreen1Check");
      final AbstractButton largeFont = item(dialog, "guiFontLargeRadio");
      final AbstractButton ok = item(dialog, "okButton");
      String font = viewer.settings.guiFontSize;
      assertTrue(screen1.isSelected());
      // Clearing mainScreen1Check leaves no main screen selected here, which OK must refuse even
      // though the font also changed.
      onEdt(() -> { screen1.doClick(); largeFont.doClick(); return null; });
      SwingUtilities.invokeLater(() -> ok.doClick());

      assertEquals(viewer.appConfig.messages.getString("dispSettingsFrame.noMainWinScreenSelectedError.msg"), message());
      answer(JOptionPane.OK_OPTION);
      // The dialog stays open and the font choice is not applied, so the stored size still equals
      // the one read before.
      assertTrue(dialog.isShowing());
      assertEquals(font, viewer.settings.guiFontSize);
   }

   @Test
   public void customButtonFromStartupKeysRebindsTheLeftMouseButton() throws Exception
   {
      // Startup keys define custom button 0: its label, and a viewer URL that links the left mouse
      // button to pan.
      open("customButtonLabel_0=Pan it", "customButtonURL_0=viewer://AssocLeftMouseButtonWithPan");
      // customButtons is read as an array of buttons, and index 0 matches the _0 keys.
      AbstractButton custom = ((AbstractButton[])item(viewer.leftPanel, "customButtons"))[0];
      assertTrue(custom.isShowing());
      assertEquals("Pan it", custom.getText());

      press(custom);
      // Pressing it makes pan both the left mouse setting and the current tool.
      assertSame(viewer.sidePanel.panTool, viewer.appConfig.getLeftMouseSetting());
      assertSame(viewer.sidePanel.panTool, viewer.appConfig.getCurrentTool());
   }

   @Test
   public void fullScreenDropsTheWindowFrameAndComesBack() throws Exception
   {
      open();
      // Full screen is checked through the frame's decoration: undecorated after the first press,
      // decorated again after the second, and showing in both states.
      assertFalse(viewer.frame.isUndecorated());
      press(item(viewer.sidePanel, "fullScreenItem"));
      assertTrue(viewer.frame.isUndecorated());
      assertTrue(viewer.frame.isShowing());
      press(item(viewer.sidePanel, "fullScreenItem"));
      assertFalse(viewer.frame.isUndecorated());
      assertTrue(viewer.frame.isShowing());
   }

   @Test
   public void textOverlayButtonHidesTheCornerTexts() throws Exception
   {
      open();
      // Patient name and id in the top left corner, left of the image.
      assertTrue(lit(0, 0, tile.getOffsetX(), 40) > 0);
      press(button(viewer, viewer.sidePanel, "display.enableOverlaysCaption"));
      // The same strip, from x 0 to the image's left offset and 40 px tall, must be fully black
      // once the overlays are off.
      assertEquals(0, lit(0, 0, tile.getOffsetX(), 40));
   }

   @Test
   public void textOverlayShowsTheWindowInHounsfieldUnits() throws Exception
   {
      open();
      // The bottom right corner's first line, drawn as the tile draws it.
      String text = "W: 2000  L: 0";
      BufferedImage seen = onEdt(() -> tile.captureImage());
      BufferedImage expected = new BufferedImage(seen.getWidth(), seen.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = expected.createGraphics();
      g.setFont(SwingUtils.defaultFont.deriveFont(Font.BOLD));
      g.setColor(viewer.settings.overlayTextColor);
      FontMetrics fm = g.getFontMetrics();
      // The text is right aligned 4 px from the right edge, and its baseline sits one line height
      // plus 4 px above the bottom, leaving room for a line below it.
      int x = seen.getWidth() - 4 - fm.stringWidth(text);
      int y = seen.getHeight() - 4 - fm.getHeight();
      g.drawString(text, x, y);
      // The area covers the text's ascent and descent and reaches 20 px further left, where the
      // expected image is black, so extra characters before the text also fail.
      Rectangle area = new Rectangle(x - 20, y - fm.getAscent(), fm.stringWidth(text) + 20, fm.getAscent() + fm.getDescent());
      // Every pixel must match exactly, so font, colour and position must all equal what the tile
      // draws.
      for (int j = area.y; j < area.y + area.height; j++)
         for (int i = area.x; i < area.x + area.width; i++)
            assertEquals(i + "," + j, expected.getRGB(i, j), seen.getRGB(i, j));
   }

   @Test
   public void annotationsItemHidesTheAnnotations() throws Exception
   {
      open();
      // A line annotation dragged over the image's top left block.
      press(item(viewer.sidePanel, "leftAnnotLineItem"));
      // Positions add the tile's image offsets, so the line runs in image space from (5, 5) to
      // (30, 30).
      int x = tile.getOffsetX(), y = tile.getOffsetY();
      mouse(tile, java.awt.event.MouseEvent.MOUSE_PRESSED, 1, x + 5, y + 5);
      mouse(tile, java.awt.event.MouseEvent.MOUSE_DRAGGED, 1, x + 15, y + 15);
      mouse(tile, java.awt.event.MouseEvent.MOUSE_DRAGGED, 1, x + 30, y + 30);
      mouse(tile, java.awt.event.MouseEvent.MOUSE_RELEASED, 1, x + 30, y + 30);
      assertEquals(1, tile.getImageData().getOverlays().size());
      BufferedImage with = onEdt(() -> tile.captureImage());
      // (x + 30, y + 5) lies off the diagonal and gives the block's own grey; (x + 20, y + 20)
      // lies on the line and must differ from it.
      int grey = with.getRGB(x + 30, y + 5);
      assertNotEquals(grey, with.getRGB(x + 20, y + 20));

      press(item(viewer.sidePanel, "annotationsItem"));
      BufferedImage without = onEdt(() -> tile.captureImage());
      // With annotations hidden, the pixel on the line shows the same grey as the untouched one.
      assertEquals(grey, without.getRGB(x + 20, y + 20));
   }

   @Test
   public void orientationMarkersItemHidesTheSideLetters() throws Exception
   {
      open();
      // "R" on the left edge, half way down.
      int h = (int)tile.getViewHeight();
      // The strip is 30 px wide from the left edge and runs from 20 px above to 5 px below the
      // middle of the view height.
      assertTrue(lit(0, h / 2 - 20, 30, 25) > 0);
      press(item(viewer.sidePanel, "orientMarkersItem"));
      assertEquals(0, lit(0, h / 2 - 20, 30, 25));
   }

   @Test
   public void rulersItemDrawsTheCentimetreScale() throws Exception
   {
      open();
      int w = (int)tile.getViewWidth();
      int h = (int)tile.getViewHeight();
      // Before the switch, the strip from 26 to 18 px left of the right edge, over the middle half
      // of the height, is all black.
      assertEquals(0, lit(w - 26, h / 4, 8, h / 2));
      press(item(viewer.sidePanel, "rulersItem"));
      // Afterwards more than h / 2 of its pixels must be lit; with h = 400 the strip holds 8 * 200
      // = 1600 pixels, and more than 200 of them must be scale.
      assertTrue(lit(w - 26, h / 4, 8, h / 2) > h / 2);
   }
}
