/*
 * Checks two kinds of tiling. Series tiling shows one series per cell of the image panel, and
 * image tiling shows one frame per tile inside a cell. Each is set from the side panel or overlay
 * panel menus, from the custom tiling dialog, or by a hanging protocol read from Settings.xml at
 * start. Series are built in temporary folders through NavigationTest's helpers. Results are read
 * with shownInCell for cells and with tile() for tiles within a cell. The viewer field is closed
 * after each test.
 */
package imageviewer;

import static imageviewer.LoadTest.shownInCell;
import static imageviewer.ViewerFixture.shownUid;
import static imageviewer.ViewerFixture.uid;
import static org.junit.Assert.*;

import imageviewer.dialogs.CustomDisplayModeDialog;
import imageviewer.display.PreviewPanel;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Series and image tiling from the menus and the custom tiling dialog, and a hanging protocol from Settings.xml. */
public class TilingTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /**
    * Presses the menu item or button stored under the field name item on owner.
    */
   private void choose(Object owner, String item) throws Exception
   {
      ViewerFixture.press(ViewerFixture.<AbstractButton>item(owner, item));
   }

   /**
    * UID shown in tile i of the cell, null when that tile holds nothing.
    */
   private static String tile(PreviewPanel cell, int i)
   {
      return shownUid(cell.getTile(i));
   }

   @Test
   public void seriesTilingMenuShowsConsecutiveSeriesInTheCells() throws Exception
   {
      File dir = ViewerFixture.folderWith();
      for (int s = 1; s <= 3; s++)
         NavigationTest.series("P1", 1, s, 1, dir);
      viewer = NavigationTest.openStudy(dir);
      choose(viewer.sidePanel, "mode1x1Item");
      choose(viewer.sidePanel, "mode2x2Item");
      assertEquals(2, viewer.imagePanel.getTilingColumns());
      assertEquals(2, viewer.imagePanel.getTilingRows());
      assertEquals(uid("P1", 1, 1, 1), shownInCell(viewer, 0));
      assertEquals(uid("P1", 1, 2, 1), shownInCell(viewer, 1));
      assertEquals(uid("P1", 1, 3, 1), shownInCell(viewer, 2));
      // Three one-image series in a 2x2 grid fill cells 0 to 2 in order and leave cell 3 empty.
      assertNull(shownInCell(viewer, 3));
   }

   @Test
   public void imageTilingMenuShowsConsecutiveFramesInTheTiles() throws Exception
   {
      viewer = ViewerFixture.start("scanFolderPath=" + NavigationTest.series("P1", 1, 1, 3, ViewerFixture.folderWith()));
      ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null
         && viewer.appConfig.activeLoaders == 0);
      choose(viewer.overlayPanel, "tiling2x2Item");
      PreviewPanel cell = viewer.imagePanel.getCell(0);
      assertEquals(4, cell.getTiles().size());
      assertEquals(uid("P1", 1, 1, 1), tile(cell, 0));
      // Three frames in a 2x2 image tiling put frame 3 in tile 2 and leave tile 3 empty.
      assertEquals(uid("P1", 1, 1, 3), tile(cell, 2));
      assertNull(tile(cell, 3));
   }

   /** Opens the custom tiling dialog as its menu item does, types columns and rows, presses OK. */
   private void customTiling(Runnable open, String columns, String rows) throws Exception
   {
      // The fixture runs open and returns the modal dialog of the given class once it appears.
      final CustomDisplayModeDialog dialog = ViewerFixture.modal(open, CustomDisplayModeDialog.class);
      final JTextField columnsField = (JTextField)ViewerFixture.item(dialog, "columnsField");
      final JTextField rowsField = (JTextField)ViewerFixture.item(dialog, "rowsField");
      final JButton ok = (JButton)ViewerFixture.item(dialog, "okButton");
      // Typing and the OK click run together on the event thread.
      ViewerFixture.edt(() -> { columnsField.setText(columns); rowsField.setText(rows); ok.doClick(); });
      // The dialog is expected to be closed once OK accepts the values.
      assertFalse(dialog.isShowing());
   }

   @Test
   public void customSeriesAndImageTilingFromTheDialog() throws Exception
   {
      File dir = ViewerFixture.folderWith();
      NavigationTest.series("P1", 1, 1, 3, dir);
      NavigationTest.series("P1", 1, 2, 1, dir);
      viewer = NavigationTest.openStudy(dir);
      choose(viewer.sidePanel, "mode1x1Item");
      customTiling(() -> viewer.sidePanel.showCustomTilingDialog(), "1", "2");
      assertEquals(1, viewer.imagePanel.getTilingColumns());
      assertEquals(2, viewer.imagePanel.getTilingRows());
      // One column and two rows of series tiling put series 2, the second series, in cell 1.
      assertEquals(uid("P1", 1, 2, 1), shownInCell(viewer, 1));
      choose(viewer.sidePanel, "mode1x1Item");
      customTiling(() -> viewer.sidePanel.showCustomImageTilingDialog(), "3", "1");
      PreviewPanel cell = viewer.imagePanel.getCell(0);
      assertEquals(3, cell.getColumns());
      assertEquals(1, cell.getRows());
      // Three columns and one row of image tiling in cell 0 show series 1's three frames, with
      // frame 3 in tile 2.
      assertEquals(uid("P1", 1, 1, 3), tile(cell, 2));
   }

   @Test
   public void hangingProtocolFromSettingsXmlArrangesTheStudyOnLoad() throws Exception
   {
      File dir = ViewerFixture.folderWith();
      // Study 77 gets series 1 with one image and series 2 with two, so the protocol's image
      // tiling has two frames to lay out.
      NavigationTest.series("P1", 77, 1, 1, dir);
      NavigationTest.series("P1", 77, 2, 2, dir);
      // Settings.xml is read from the base folder (the working directory here), only at start.
      File settings = new File("Settings.xml");
      // The protocol asks for a 2x1 series tiling. Panel 1 takes the series described as Series 2,
      // with a 1x2 image tiling, and panel 2 takes Series 1.
      Files.write(settings.toPath(), ("<UserSettings><HangingProtocols>"
         + "<HangingProtocolPolicyOnLoad>askIfMany</HangingProtocolPolicyOnLoad>"
         + "<HangingProtocol><ProtName>Second first</ProtName><StudyDescr>Study 77</StudyDescr>"
         + "<StudyDescrMatchType>2</StudyDescrMatchType><SeriesCols>2</SeriesCols><SeriesRows>1</SeriesRows>"
         + "<PanelHangingRules>"
         + "<PanelHangingRule><PanelNumber>1</PanelNumber><SeriesDescr>Series 2</SeriesDescr>"
         + "<SeriesDescrMatchType>2</SeriesDescrMatchType><ImageCols>1</ImageCols><ImageRows>2</ImageRows></PanelHangingRule>"
         + "<PanelHangingRule><PanelNumber>2</PanelNumber><SeriesDescr>Series 1</SeriesDescr>"
         + "<SeriesDescrMatchType>2</SeriesDescrMatchType></PanelHangingRule>"
         + "</PanelHangingRules></HangingProtocol></HangingProtocols></UserSettings>").getBytes("UTF-8"));
      try {
         viewer = ViewerFixture.start();
      }
      finally {
         // Deleted whether or not the start succeeded, so no later test starts with this protocol.
         settings.delete();
      }
      LoadTest.loadLocal(viewer, dir);
      ViewerFixture.openFirstStudy(viewer);
      // Waits until cell 1 and the second tile of cell 0 both show an image, because both only
      // fill once the protocol is applied.
      ViewerFixture.waitFor(() -> shownInCell(viewer, 1) != null && tile(viewer.imagePanel.getCell(0), 1) != null
         && viewer.appConfig.activeLoaders == 0);
      assertEquals(2, viewer.imagePanel.getTilingColumns());
      assertEquals(1, viewer.imagePanel.getTilingRows());
      PreviewPanel first = viewer.imagePanel.getCell(0);
      assertEquals(2, first.getRows());
      // The protocol placed series 2 first, so cell 0's two tiles show its instances 1 and 2, and
      // cell 1 shows series 1.
      assertEquals(uid("P1", 77, 2, 1), tile(first, 0));
      assertEquals(uid("P1", 77, 2, 2), tile(first, 1));
      assertEquals(uid("P1", 77, 1, 1), shownInCell(viewer, 1));
   }
}
