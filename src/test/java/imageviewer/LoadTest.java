/*
 * Loads studies through the left panel's load-local menu item and its file chooser, then checks
 * the open-studies tree, the find window, the image cells and the thumbnail bar. Test data are CT
 * files made by ViewerFixture.ct in temporary folders, numbered by patient, study, series and
 * image, so uid with the same numbers names the expected image. loadLocal answers the chooser.
 * shownInCell, studyRows and thumbnails read the cells, the visible tree rows and the thumbnails
 * with images. These helpers are static so other tests can reuse them. Several tests wait on
 * appConfig counters, since loading runs apart from the test thread.
 */
package imageviewer;

import static imageviewer.ViewerFixture.shownUid;
import static imageviewer.ViewerFixture.uid;
import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;
import imageviewer.display.ThumbnailPanel;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import renlador.model.StudyNode;

/** Loading from the toolbar's "load from local" chooser, the open-studies tree and the thumbnail bar. */
public class LoadTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** Picks the files in the chooser the load menu item opens (null: Cancel). */
   static void loadLocal(final ImageViewer viewer, final File... files) throws Exception
   {
      // The item is found by its component name in the left panel.
      final JMenuItem item = (JMenuItem)ViewerFixture.item(viewer.leftPanel, "loadLocalItem");
      // The click opens a modal dialog, so it runs through ViewerFixture.modal, which returns the
      // JDialog shown.
      JDialog dialog = ViewerFixture.modal(new Runnable() { public void run() { item.doClick(); } }, JDialog.class);
      final JFileChooser chooser = ViewerFixture.find(dialog, JFileChooser.class);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // Null here means an explicit (File[]) null argument; calling with no files gives an
            // empty array, which would approve an empty selection instead of cancelling.
            if (files == null)
               chooser.cancelSelection();
            else {
               chooser.setSelectedFiles(files);
               chooser.approveSelection();
            }
         }
      });
   }

   static String shownInCell(ImageViewer viewer, int cell)
   {
      // Null when the cell does not exist; otherwise the UID in the cell's first tile.
      return viewer.imagePanel.getCell(cell) == null ? null : shownUid(viewer.imagePanel.getCell(cell).getTile(0));
   }

   @Test
   public void findWindowListsTheLocalStudiesAndOpensOneOnDoubleClick() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      // Two studies of one patient, one image each; loading more than one study shows the
      // open-studies frame instead of an image.
      ViewerFixture.ct(dir, "P1", 1, 1, 1);
      ViewerFixture.ct(dir, "P1", 2, 1, 1);
      viewer = ViewerFixture.start();
      loadLocal(viewer, dir);
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible());
      final AbstractButton find = (AbstractButton)ViewerFixture.item(viewer.leftPanel, "patientStudiesButton");
      ViewerFixture.edt(() -> find.doClick());
      assertTrue(viewer.findFrame.isVisible());
      // The study is picked from the find window's tree by its label and must then appear in the
      // image area.
      ViewerFixture.openStudy(viewer.findFrame.patientTree, "Study 2");
      ViewerFixture.waitForImage(viewer, uid("P1", 2, 1, 1));
   }

   @Test
   public void folderWithTwoSeriesListsThemAndOpensTheStudyFromTheTree() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      // Study 1 gets two series of three images each.
      for (int i = 1; i <= 3; i++) {
         ViewerFixture.ct(dir, "P1", 1, 1, i);
         ViewerFixture.ct(dir, "P1", 1, 2, i);
      }
      viewer = ViewerFixture.start();
      loadLocal(viewer, dir);
      ViewerFixture.openFirstStudy(viewer);
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesCount() == 2 && shownInCell(viewer, 0) != null);
      // The first cell shows the first image of series 1.
      assertEquals(uid("P1", 1, 1, 1), shownInCell(viewer, 0));
   }

   @Test
   public void zipArchiveIsUnpackedAndShown() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      File f = ViewerFixture.ct(dir, "P1", 1, 1, 2);
      File zip = new File(dir, "study.zip");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         // The image is stored under a subfolder of the archive, and the loose copy is deleted
         // below, so only the zip can supply it.
         out.putNextEntry(new ZipEntry("IMG/one.dcm"));
         out.write(Files.readAllBytes(f.toPath()));
         out.closeEntry();
      }
      f.delete();
      viewer = ViewerFixture.start();
      loadLocal(viewer, zip);
      ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null);
      assertEquals(uid("P1", 1, 1, 2), shownUid(viewer.imagePanel.getActivePanel()));
   }

   @Test
   public void dicomdirListsItsPatientsInTheOpenStudiesTree() throws Exception
   {
      File dir = ViewerFixture.dicomdirFolder(Files.createTempDirectory("dicomdir").toFile());
      viewer = ViewerFixture.start();
      loadLocal(viewer, new File(dir, "DICOMDIR"));
      // The tree must reach two study rows, one per patient in the DICOMDIR, before the names are
      // read.
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible() && studyRows(viewer).size() == 2);
      String patients = "";
      for (StudyNode study : studyRows(viewer))
         patients += ((renlador.model.PatientNode)study.getParent()).getPatientName() + " ";
      assertTrue(patients, patients.contains("Doe") && patients.contains("Roe"));
      ViewerFixture.openFirstStudy(viewer);
      ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null);
   }

   static java.util.List<StudyNode> studyRows(ImageViewer viewer)
   {
      java.util.List<StudyNode> rows = new java.util.ArrayList<StudyNode>();
      JTree tree = viewer.openStudiesFrame.patientTree;
      // getRowCount counts only rows the tree currently displays, so only study nodes under
      // expanded patients are found.
      for (int r = 0; r < tree.getRowCount(); r++)
         if (tree.getPathForRow(r).getLastPathComponent() instanceof StudyNode)
            rows.add((StudyNode)tree.getPathForRow(r).getLastPathComponent());
      return rows;
   }

   @Test
   public void thumbnailOfALoadedSeriesDroppedOnATileShowsIt() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      ViewerFixture.ct(dir, "P1", 1, 1, 1);
      ViewerFixture.ct(dir, "P1", 1, 2, 1);
      viewer = ViewerFixture.start();
      loadLocal(viewer, dir);
      ViewerFixture.openFirstStudy(viewer);
      // Both thumbnails need images and loading must be over before the drag, so the second series
      // is ready to show.
      ViewerFixture.waitFor(() -> thumbnails(viewer).size() == 2 && shownInCell(viewer, 0) != null
         && viewer.appConfig.activeLoaders == 0);
      // With 1 by 1 series tiling, cell 0's first tile is the single drop target.
      ViewerFixture.edt(() -> viewer.imagePanel.setSeriesTiling(1, 1));
      final ThumbnailPanel second = thumbnails(viewer).get(1);
      final ImagePanel tile = viewer.imagePanel.getCell(0).getTile(0);
      assertEquals(uid("P1", 1, 1, 1), shownUid(tile));
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // Pressing the second thumbnail selects it before the drop; the drop carries only an
            // empty string.
            second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            tile.getDropTarget().drop(new DropTargetDropEvent(tile.getDropTarget().getDropTargetContext(), new Point(1, 1),
                  DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
               public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.stringFlavor); }
               public Transferable getTransferable() { return new StringSelection(""); }
               public void acceptDrop(int action) { }
               public void rejectDrop() { }
               public void dropComplete(boolean ok) { }
            });
         }
      });
      assertTrue(second.isSelected());
      // The tile now shows series 2, the series of the pressed thumbnail.
      assertEquals(uid("P1", 1, 2, 1), shownUid(tile));
   }

   static java.util.List<ThumbnailPanel> thumbnails(ImageViewer viewer)
   {
      java.util.List<ThumbnailPanel> all = new java.util.ArrayList<ThumbnailPanel>();
      // The bar is searched recursively, and only ThumbnailPanels that hold an image are counted.
      collect(viewer.thumbnailPanel, all);
      return all;
   }

   private static void collect(java.awt.Container c, java.util.List<ThumbnailPanel> all)
   {
      for (java.awt.Component k : c.getComponents()) {
         if (k instanceof ThumbnailPanel && ((ThumbnailPanel)k).getImage2() != null)
            all.add((ThumbnailPanel)k);
         else if (k instanceof java.awt.Container)
            collect((java.awt.Container)k, all);
      }
   }

   @Test
   public void fileThatIsNotDicomLoadsNothing() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      File f = new File(dir, "notes.dcm");
      // The .dcm name alone does not make the text file load.
      Files.write(f.toPath(), "not a DICOM file".getBytes("US-ASCII"));
      viewer = ViewerFixture.start();
      loadLocal(viewer, f);
      // Nothing appears to wait for, so a fixed pause and an idle wait give the loader time to
      // fail before checking that no frame and no series exist.
      Thread.sleep(1000);
      ViewerFixture.idle();
      assertNull(viewer.imagePanel.getCurrentFrame());
      assertEquals(0, viewer.appConfig.getSeriesCount());
   }

   @Test
   public void emptyFolderOrCancelledChooserLoadsNothing() throws Exception
   {
      File dir = Files.createTempDirectory("empty").toFile();
      viewer = ViewerFixture.start();
      loadLocal(viewer, dir);
      // The second call cancels the chooser; neither it nor the empty folder shows a frame or the
      // open-studies list.
      loadLocal(viewer, (File[])null);
      Thread.sleep(500);
      ViewerFixture.idle();
      assertNull(viewer.imagePanel.getCurrentFrame());
      assertFalse(viewer.openStudiesFrame.isVisible());
   }

   @Test
   public void missingFileIsReportedAndTheOthersStillLoad() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      File missing = new File(dir, "gone.dcm");
      viewer = ViewerFixture.start();
      // The missing file is given before an existing one; the message names its absolute path, and
      // after OK the other file still loads.
      loadLocal(viewer, missing, ViewerFixture.ct(dir, "P1", 1, 1, 1));
      assertTrue(ViewerFixture.message().contains(missing.getAbsolutePath()));
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      ViewerFixture.waitForImage(viewer, uid("P1", 1, 1, 1));
   }

   @Test
   public void moreThanThreeLoadsStillWorkInThisEdition() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      viewer = ViewerFixture.start();
      for (int i = 1; i <= 4; i++) {
         loadLocal(viewer, ViewerFixture.ct(dir, "P1", 1, 1, i));
         // Only the first load is checked against the active panel; each later load must bring its
         // own image into view.
         if (i == 1) {
            // the file selected in the chooser is the one shown first
            ViewerFixture.waitFor(() -> shownUid(viewer.imagePanel.getActivePanel()) != null);
            assertEquals(uid("P1", 1, 1, 1), shownUid(viewer.imagePanel.getActivePanel()));
         }
         else
            ViewerFixture.waitForImage(viewer, uid("P1", 1, 1, i));
      }
   }
}
