package imageviewer;

import static imageviewer.ViewerFixture.*;
import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;

import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * Window/level jobs on a 48x48 CT (display-ct.dcm: 6x6 blocks of HU -160 + 5*(x + 8*y), a 240 HU
 * spot at block (5,2);
 * the file's window is W 2000 / L 0, so HU -160 shows as 107 and HU -40 as 122).
 */
public class WindowLevelTest
{
   private ImageViewer viewer;
   private ImagePanel tile;

   private void open(String... keys) throws Exception
   {
      viewer = startScanning("imageviewer/display-ct.dcm", keys);
      tile = shownTile(viewer);
      assertEquals(107, block(tile, 0, 0)[0], 1);
   }

   @After
   public void closeViewer() throws Exception
   {
      if (viewer != null)
         close(viewer);
   }

   @Test
   public void presetFromStartupKeysIsOfferedAndApplied() throws Exception
   {
      open("windowLevelPreset_CT_0=80,20", "windowLevelPreset_CT_0_descr=Narrow");
      press(item(viewer.sidePanel, "leftWindowLevelItem"));
      imageviewer.toolbar.WindowLevelPanel panel = find(viewer.toolPanel, imageviewer.toolbar.WindowLevelPanel.class);
      final JComboBox presets = item(panel, "presetComboBox");
      assertEquals("Narrow", presets.getItemAt(1).toString());

      onEdt(() -> { presets.setSelectedIndex(1); return null; });
      idle();

      // Window -20..60 HU: -40 HU is black, 70 HU white.
      assertEquals(0, block(tile, 0, 3)[0]);
      assertEquals(255, block(tile, 6, 5)[0]);
      assertEquals("80 HU", ((JTextField)item(panel, "winWidthField")).getText());
      assertEquals("20 HU", ((JTextField)item(panel, "winLevelField")).getText());
   }

   @Test
   public void windowTypedInTheFieldsIsAppliedOnEnter() throws Exception
   {
      open();
      press(item(viewer.sidePanel, "leftWindowLevelItem"));
      imageviewer.toolbar.WindowLevelPanel panel = find(viewer.toolPanel, imageviewer.toolbar.WindowLevelPanel.class);
      final JTextField width = item(panel, "winWidthField");
      final JTextField level = item(panel, "winLevelField");
      onEdt(() -> {
         width.setText("400");
         level.setText("40 HU");
         level.dispatchEvent(new java.awt.event.KeyEvent(level, java.awt.event.KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
         return null;
      });
      idle();

      // W 400 / L 40: -160 HU is black, 20 HU at 180/400 of the grey range.
      assertEquals(0, block(tile, 0, 0)[0]);
      assertEquals(115, block(tile, 4, 4)[0], 1);

      // Copy to clipboard composes the image as the export does (enlarged to 512, its font sized
      // to the image) and names the window applied, not the file's.
      java.awt.image.BufferedImage copy = onEdt(() -> tile.renderImage(false));
      assertEquals(512, copy.getWidth());
      java.awt.image.BufferedImage expected = new java.awt.image.BufferedImage(512, 512, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = expected.createGraphics();
      g.setFont(imageviewer.util.SwingUtils.defaultFont.deriveFont(java.awt.Font.BOLD, 512 / 40f));
      java.awt.FontMetrics fm = g.getFontMetrics();
      String text = "W: 400  L: 40";
      int margin = fm.charWidth('M') / 2;
      g.drawString(text, 512 - margin - fm.stringWidth(text), 512 - margin - fm.getHeight() - fm.getDescent());
      for (int y = 0; y < 512; y++)
         for (int x = 0; x < 512; x++)
            if (expected.getRGB(x, y) != 0xFF000000)
               assertEquals(x + "," + y, viewer.settings.overlayTextColor.getRGB(), copy.getRGB(x, y));
   }

   @Test
   public void rightDragWidensAndRaisesTheWindow() throws Exception
   {
      open();
      // The right button holds the window/level tool; each 50 pixels right and down add 2000/200 * 50
      // to width and level, the second step adding to the first.
      mouse(tile, MouseEvent.MOUSE_PRESSED, 3, 400, 100);
      mouse(tile, MouseEvent.MOUSE_DRAGGED, 3, 450, 150);
      mouse(tile, MouseEvent.MOUSE_DRAGGED, 3, 500, 200);
      mouse(tile, MouseEvent.MOUSE_RELEASED, 3, 500, 200);

      imageviewer.toolbar.WindowLevelPanel panel = find(viewer.toolPanel, imageviewer.toolbar.WindowLevelPanel.class);
      assertEquals("3000 HU", ((JTextField)item(panel, "winWidthField")).getText());
      assertEquals("1000 HU", ((JTextField)item(panel, "winLevelField")).getText());
      // W 3000 / L 1000: -160 HU is (-160 + 500) / 3000 of the grey range.
      assertEquals(29, block(tile, 0, 0)[0], 1);
   }

   @Test
   public void autoWindowSpansTheImageAndResetRestoresTheFileWindow() throws Exception
   {
      open();
      press(item(viewer.sidePanel, "leftWindowLevelItem"));
      press(button(viewer, viewer.sidePanel, "operation.contrast.autoWinCaption"));
      assertEquals(0, block(tile, 0, 0)[0]);
      assertEquals(255, block(tile, 5, 2)[0]);

      // The window/level panel's reset button (the toolbar's is off unless Settings.xml enables it).
      press(item(find(viewer.toolPanel, imageviewer.toolbar.WindowLevelPanel.class), "resetWinButton"));
      assertEquals(107, block(tile, 0, 0)[0], 1);
   }

   @Test
   public void invertShowsTheNegative() throws Exception
   {
      open();
      int before = block(tile, 0, 0)[0];
      press(button(viewer, viewer.sidePanel, "operation.invert.invertCaption"));
      assertEquals(255 - before, block(tile, 0, 0)[0], 1);
   }

   @Test
   public void redPseudoColourShowsTheGreysInRed() throws Exception
   {
      open();
      int grey = block(tile, 0, 0)[0];
      press(item(viewer.sidePanel, "redLutItem"));
      int[] rgb = block(tile, 0, 0);
      assertEquals(3, rgb.length);
      assertEquals(grey, rgb[0], 1);
      assertEquals(0, rgb[1]);
      assertEquals(0, rgb[2]);
   }
}
