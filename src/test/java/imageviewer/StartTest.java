/*
 * Checks the viewer's start-up arguments. scanFolderPath should load a file into the grid. The
 * filesetDescr_N and fileURL_N_M keys should load a file set at start and list it in the load menu
 * for reloading. A dicomDirURL_N key should open the open-studies window. Each test keeps the
 * viewer in a local variable and closes it in finally.
 */
package imageviewer;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class StartTest
{
   @Test
   public void scanFolderLoadsItsImagesIntoTheGrid() throws Exception
   {
      final ImageViewer viewer = ViewerFixture.startScanning("renlador/images/mono8.dcm");
      try {
         assertTrue(viewer.frame.isVisible());
         ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null);
      }
      finally {
         ViewerFixture.close(viewer);
      }
   }

   @Test
   public void filesetKeysLoadAtStartAndAgainFromTheLoadMenu() throws Exception
   {
      File dir = ViewerFixture.folderWith();
      File first = ViewerFixture.ct(dir, "P1", 1, 1, 1);
      File second = ViewerFixture.ct(dir, "P1", 1, 1, 2);
      // Both URLs belong to file set 0, and the assertions expect them to form one series of two
      // instances.
      final ImageViewer viewer = ViewerFixture.start("filesetDescr_0=CT set", "fileURL_0_0=" + first.toURI().toURL(),
         "fileURL_0_1=" + second.toURI().toURL());
      try {
         ViewerFixture.waitFor(() -> ViewerFixture.shownUid(viewer.imagePanel.getActivePanel()) != null);
         assertEquals(ViewerFixture.uid("P1", 1, 1, 1), ViewerFixture.shownUid(viewer.imagePanel.getActivePanel()));
         assertEquals(2, viewer.imagePanel.getCurrentFrame().getSeries().getInstances().size());
         // Loading another patient changes what is shown, so that a later click on the menu item
         // can be seen to bring the file set back.
         LoadTest.loadLocal(viewer, ViewerFixture.ct(ViewerFixture.folderWith(), "P2", 1, 1, 1));
         ViewerFixture.waitForImage(viewer, ViewerFixture.uid("P2", 1, 1, 1));
         // The fixture returns the dynamic file set items as an array; item 0 should carry the
         // set's description.
         final javax.swing.JMenuItem[] items = (javax.swing.JMenuItem[])ViewerFixture.item(viewer.leftPanel, "dynamicFileSetItems");
         assertEquals("CT set", items[0].getText());
         ViewerFixture.edt(() -> items[0].doClick());
         ViewerFixture.waitForImage(viewer, ViewerFixture.uid("P1", 1, 1, 1));
      }
      finally {
         ViewerFixture.close(viewer);
      }
   }

   @Test
   public void dicomDirUrlKeyListsItsStudiesInTheOpenStudiesWindow() throws Exception
   {
      File dir = ViewerFixture.dicomdirFolder(ViewerFixture.folderWith());
      final ImageViewer viewer = ViewerFixture.start("dicomDirURL_0=" + new File(dir, "DICOMDIR").toURI().toURL());
      try {
         // The fixture's DICOMDIR folder is expected to list two studies once the window shows.
         ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible() && LoadTest.studyRows(viewer).size() == 2);
      }
      finally {
         ViewerFixture.close(viewer);
      }
   }
}
