/*
 * Drives a running viewer through its navigation controls and checks which image UID ends up shown
 * in a cell or in the active tile. Each test builds a temporary folder of synthetic CT files with
 * series(). It then starts the viewer either scanning that folder or through openStudy, which
 * loads, opens the first study and waits until idle. Finally it presses toolbar buttons or
 * dispatches a wheel event and compares the shown UID with uid(patient, study, series, instance).
 * The viewer field is set by each test and shut down by close() after it.
 */
package imageviewer;

import static imageviewer.LoadTest.shownInCell;
import static imageviewer.ViewerFixture.folderWith;
import static imageviewer.ViewerFixture.shownUid;
import static imageviewer.ViewerFixture.uid;
import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Frame, series, study and patient navigation from the navigation toolbar, stack and sync scroll. */
public class NavigationTest
{
   /**
    * Set by each test once the viewer starts, so close() can shut it down afterwards.
    */
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      // Null when a test failed before a viewer was started, so there is nothing to close.
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** Starts the viewer, loads the folder from the chooser and opens its first study. */
   static ImageViewer openStudy(File dir, String... args) throws Exception
   {
      final ImageViewer viewer = ViewerFixture.start(args);
      LoadTest.loadLocal(viewer, dir);
      ViewerFixture.openFirstStudy(viewer);
      // Waiting for activeLoaders to reach 0, not just for a shown image, keeps the later
      // assertions from racing with loading that is still in progress.
      ViewerFixture.waitFor(() -> shownInCell(viewer, 0) != null && viewer.imagePanel.getActivePanel() != null
         && viewer.appConfig.activeLoaders == 0);
      return viewer;
   }

   /** Clicks a navigation toolbar button (by field: most are only on the toolbar when Settings.xml enables them). */
   static void click(ImageViewer viewer, String button) throws Exception
   {
      // Finds the button by its field name on the right panel and presses it through the fixture.
      ViewerFixture.press(ViewerFixture.<javax.swing.AbstractButton>item(viewer.rightPanel, button));
   }

   /**
    * Writes count CT files, instances 1 to count, for one patient, study and series into dir, and
    * returns dir so calls can be nested; e.g. series("P1", 1, 2, 1, series("P1", 1, 1, 1,
    * folderWith())) gives one folder with two one-image series.
    */
   static File series(String patient, int study, int series, int count, File dir) throws Exception
   {
      for (int i = 1; i <= count; i++)
         ViewerFixture.ct(dir, patient, study, series, i);
      return dir;
   }

   @Test
   public void frameButtonsStepThroughTheSeries() throws Exception
   {
      // Starts by scanning the folder instead of through openStudy; the single series has three
      // images.
      viewer = ViewerFixture.start("scanFolderPath=" + series("P1", 1, 1, 3, folderWith()));
      ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null
         && viewer.appConfig.activeLoaders == 0);
      // Two steps forward from instance 1 reach instance 3, and one step back then gives instance
      // 2.
      click(viewer, "nextFrameButton");
      click(viewer, "nextFrameButton");
      assertEquals(uid("P1", 1, 1, 3), shownUid(viewer.imagePanel.getActivePanel()));
      click(viewer, "prevFrameButton");
      assertEquals(uid("P1", 1, 1, 2), shownUid(viewer.imagePanel.getActivePanel()));
   }

   @Test
   public void seriesButtonsShowTheNextSeriesInTheCell() throws Exception
   {
      File dir = series("P1", 1, 2, 1, series("P1", 1, 1, 1, folderWith()));
      viewer = openStudy(dir);
      // A 1x1 series tiling leaves cell 0 as the only cell, so the series buttons must replace its
      // content.
      ViewerFixture.edt(() -> viewer.imagePanel.setSeriesTiling(1, 1));
      assertEquals(uid("P1", 1, 1, 1), shownInCell(viewer, 0));
      click(viewer, "nextSeriesButton");
      assertEquals(uid("P1", 1, 2, 1), shownInCell(viewer, 0));
      click(viewer, "prevSeriesButton");
      assertEquals(uid("P1", 1, 1, 1), shownInCell(viewer, 0));
   }

   @Test
   public void studyButtonsOpenTheNeighbouringStudy() throws Exception
   {
      File dir = series("P1", 2, 1, 1, series("P1", 1, 1, 1, folderWith()));
      viewer = openStudy(dir);
      final String first = shownInCell(viewer, 0);
      // Which study opens first is not assumed; other is whichever of the two is not shown at the
      // start.
      final String other = first.equals(uid("P1", 1, 1, 1)) ? uid("P1", 2, 1, 1) : uid("P1", 1, 1, 1);
      click(viewer, "nextStudyButton");
      click(viewer, "prevStudyButton");
      // Waits instead of asserting at once, because a study opened from the buttons loads
      // asynchronously.
      ViewerFixture.waitFor(() -> other.equals(shownInCell(viewer, 0)));
   }

   @Test
   public void patientButtonsOpenTheNeighbouringPatientInPatientRoot() throws Exception
   {
      File dir = series("P2", 1, 1, 1, series("P1", 1, 1, 1, folderWith()));
      // Patient navigation is checked with the PatientRoot tree view, passed as a start argument.
      viewer = openStudy(dir, "findTreeViewType=PatientRoot");
      final String first = shownInCell(viewer, 0);
      final String other = first.equals(uid("P1", 1, 1, 1)) ? uid("P2", 1, 1, 1) : uid("P1", 1, 1, 1);
      click(viewer, "nextPatientButton");
      click(viewer, "prevPatientButton");
      ViewerFixture.waitFor(() -> other.equals(shownInCell(viewer, 0)));
   }

   @Test
   public void mouseWheelScrollsTheStack() throws Exception
   {
      viewer = ViewerFixture.start("scanFolderPath=" + series("P1", 1, 1, 3, folderWith()));
      ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null
         && viewer.appConfig.activeLoaders == 0);
      final ImagePanel tile = viewer.imagePanel.getActivePanel();
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // One unit-scroll wheel event with scroll amount 1 and wheel rotation 1, dispatched on
            // the event thread, is expected to move the stack from instance 1 to instance 2.
            tile.dispatchEvent(new MouseWheelEvent(tile, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 1, 1, 0, false,
               MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
         }
      });
      // Lets the event's effects finish before the shown UID is read.
      ViewerFixture.idle();
      assertEquals(uid("P1", 1, 1, 2), shownUid(viewer.imagePanel.getActivePanel()));
   }

   /** Two series of one study side by side (same frame of reference, slices at z = 5, 10, 15). */
   private void twoSeries() throws Exception
   {
      viewer = openStudy(series("P1", 1, 2, 3, series("P1", 1, 1, 3, folderWith())));
      // A 2x1 series tiling puts series 1 in cell 0 and series 2 in cell 1.
      ViewerFixture.edt(() -> viewer.imagePanel.setSeriesTiling(2, 1));
      ViewerFixture.waitFor(() -> shownInCell(viewer, 1) != null
         && viewer.appConfig.activeLoaders == 0);
      // Selecting the tile in cell 0 makes the toolbar frame buttons act on series 1.
      ViewerFixture.edt(() -> viewer.imagePanel.selectView(viewer.imagePanel.getCell(0).getTile(0)));
   }

   @Test
   public void autoSyncScrollMovesTheOtherSeriesToTheNearestSlice() throws Exception
   {
      twoSeries();
      click(viewer, "autoSyncButton");
      click(viewer, "nextFrameButton");
      click(viewer, "nextFrameButton");
      // After two steps, series 1 is on instance 3, and auto sync has moved series 2 to its slice
      // nearest that position, also instance 3.
      assertEquals(uid("P1", 1, 1, 3), shownInCell(viewer, 0));
      assertEquals(uid("P1", 1, 2, 3), shownInCell(viewer, 1));
   }

   @Test
   public void manualSyncScrollKeepsTheOffsetBetweenSeries() throws Exception
   {
      twoSeries();
      ViewerFixture.edt(() -> viewer.imagePanel.selectView(viewer.imagePanel.getCell(1).getTile(0)));
      // With cell 1 selected, only series 2 advances (to instance 2), so series 1 stays on
      // instance 1 and the two are one slice apart.
      click(viewer, "nextFrameButton");
      assertEquals(uid("P1", 1, 1, 1), shownInCell(viewer, 0));
      click(viewer, "manualSyncButton");
      ViewerFixture.edt(() -> viewer.imagePanel.selectView(viewer.imagePanel.getCell(0).getTile(0)));
      click(viewer, "nextFrameButton");
      // Manual sync keeps that one-slice offset: series 1 moving to instance 2 takes series 2 to
      // instance 3.
      assertEquals(uid("P1", 1, 1, 2), shownInCell(viewer, 0));
      assertEquals(uid("P1", 1, 2, 3), shownInCell(viewer, 1));
   }
}
