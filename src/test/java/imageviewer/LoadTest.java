package imageviewer;

import static org.junit.Assert.*;

import imageviewer.display.ImagePanel;
import imageviewer.display.ThumbnailPanel;

import java.awt.Point;
import java.awt.Rectangle;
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
      final JMenuItem item = (JMenuItem)ViewerFixture.item(viewer.leftPanel, "loadLocalItem");
      JDialog dialog = ViewerFixture.modal(new Runnable() { public void run() { item.doClick(); } }, JDialog.class);
      final JFileChooser chooser = ViewerFixture.find(dialog, JFileChooser.class);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            if (files == null)
               chooser.cancelSelection();
            else {
               chooser.setSelectedFiles(files);
               chooser.approveSelection();
            }
         }
      });
   }

   /** The SOP instance UID of the frame the tile shows, or null. */
   static String shown(ImagePanel tile)
   {
      return tile == null || tile.getImageData() == null ? null : tile.getImageData().getDicomObject().getSopInstanceUid();
   }

   static String shownInCell(ImageViewer viewer, int cell)
   {
      return viewer.imagePanel.getCell(cell) == null ? null : shown(viewer.imagePanel.getCell(cell).getTile(0));
   }

   /** Double-clicks the first row of the open-studies tree that holds a study. */
   static void openFirstStudy(final ImageViewer viewer) throws Exception
   {
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible() && viewer.openStudiesFrame.patientTree.getRowCount() > 0);
      openStudy(viewer.openStudiesFrame.patientTree, null);
   }

   /** Double-clicks the tree's first study row (with that description, if not null). */
   static void openStudy(final JTree tree, final String description) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            for (int r = 0; r < tree.getRowCount(); r++) {
               Object node = tree.getPathForRow(r).getLastPathComponent();
               if (node instanceof StudyNode && (description == null || description.equals(((StudyNode)node).getStudyDescription()))) {
                  Rectangle b = tree.getRowBounds(r);
                  tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                     b.x + 5, b.y + b.height / 2, 2, false, MouseEvent.BUTTON1));
                  return;
               }
               tree.expandRow(r);
            }
            fail("no study row");
         }
      });
   }

   @Test
   public void findWindowListsTheLocalStudiesAndOpensOneOnDoubleClick() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      ViewerFixture.ct(dir, "P1", 1, 1, 1);
      ViewerFixture.ct(dir, "P1", 2, 1, 1);
      viewer = ViewerFixture.start();
      loadLocal(viewer, dir);
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible());
      final AbstractButton find = (AbstractButton)ViewerFixture.item(viewer.leftPanel, "patientStudiesButton");
      ViewerFixture.edt(() -> find.doClick());
      assertTrue(viewer.findFrame.isVisible());
      openStudy(viewer.findFrame.patientTree, "Study 2");
      ViewerFixture.waitFor(() -> uid("P1", 2, 1, 1).equals(shown(viewer.imagePanel.getActivePanel())));
   }

   @Test
   public void localFileSelectedInTheChooserIsShown() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      File f = ViewerFixture.ct(dir, "P1", 1, 1, 1);
      viewer = ViewerFixture.start();
      loadLocal(viewer, f);
      ViewerFixture.waitFor(() -> shown(viewer.imagePanel.getActivePanel()) != null);
      assertEquals(uid("P1", 1, 1, 1), shown(viewer.imagePanel.getActivePanel()));
   }

   static String uid(String patient, int study, int series, int instance)
   {
      return "1.2.9." + Math.abs(patient.hashCode() % 1000) + "." + study + "." + series + "." + instance;
   }

   @Test
   public void folderWithTwoSeriesListsThemAndOpensTheStudyFromTheTree() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      for (int i = 1; i <= 3; i++) {
         ViewerFixture.ct(dir, "P1", 1, 1, i);
         ViewerFixture.ct(dir, "P1", 1, 2, i);
      }
      viewer = ViewerFixture.start();
      loadLocal(viewer, dir);
      openFirstStudy(viewer);
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesCount() == 2 && shownInCell(viewer, 0) != null);
      assertEquals(uid("P1", 1, 1, 1), shownInCell(viewer, 0));
   }

   @Test
   public void zipArchiveIsUnpackedAndShown() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      File f = ViewerFixture.ct(dir, "P1", 1, 1, 2);
      File zip = new File(dir, "study.zip");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("IMG/one.dcm"));
         out.write(Files.readAllBytes(f.toPath()));
         out.closeEntry();
      }
      f.delete();
      viewer = ViewerFixture.start();
      loadLocal(viewer, zip);
      ViewerFixture.waitFor(() -> shown(viewer.imagePanel.getActivePanel()) != null);
      assertEquals(uid("P1", 1, 1, 2), shown(viewer.imagePanel.getActivePanel()));
   }

   /** A folder holding the renlador DICOMDIR and the two files it names (two patients). */
   static File dicomdirFolder() throws Exception
   {
      File dir = Files.createTempDirectory("dicomdir").toFile();
      new File(dir, "IMG").mkdirs();
      Files.copy(new File("src/test/resources/renlador/DICOMDIR").toPath(), new File(dir, "DICOMDIR").toPath());
      Files.copy(new File("src/test/resources/renlador/ct-explicit-le.dcm").toPath(), new File(dir, "IMG/CT1").toPath());
      Files.copy(new File("src/test/resources/renlador/multiframe-seq.dcm").toPath(), new File(dir, "IMG/MF1").toPath());
      return dir;
   }

   @Test
   public void dicomdirListsItsPatientsInTheOpenStudiesTree() throws Exception
   {
      File dir = dicomdirFolder();
      viewer = ViewerFixture.start();
      loadLocal(viewer, new File(dir, "DICOMDIR"));
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isVisible() && studyRows(viewer).size() == 2);
      String patients = "";
      for (StudyNode study : studyRows(viewer))
         patients += ((renlador.model.PatientNode)study.getParent()).getPatientName() + " ";
      assertTrue(patients, patients.contains("Doe") && patients.contains("Roe"));
      openFirstStudy(viewer);
      ViewerFixture.waitFor(() -> shown(viewer.imagePanel.getActivePanel()) != null);
   }

   static java.util.List<StudyNode> studyRows(ImageViewer viewer)
   {
      java.util.List<StudyNode> rows = new java.util.ArrayList<StudyNode>();
      JTree tree = viewer.openStudiesFrame.patientTree;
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
      openFirstStudy(viewer);
      ViewerFixture.waitFor(() -> thumbnails(viewer).size() == 2 && shownInCell(viewer, 0) != null
         && viewer.appConfig.activeLoaders == 0);
      ViewerFixture.edt(() -> viewer.imagePanel.setSeriesTiling(1, 1));
      final ThumbnailPanel second = thumbnails(viewer).get(1);
      final ImagePanel tile = viewer.imagePanel.getCell(0).getTile(0);
      assertEquals(uid("P1", 1, 1, 1), shown(tile));
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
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
      assertEquals(uid("P1", 1, 2, 1), shown(tile));
   }

   static java.util.List<ThumbnailPanel> thumbnails(ImageViewer viewer)
   {
      java.util.List<ThumbnailPanel> all = new java.util.ArrayList<ThumbnailPanel>();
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
      Files.write(f.toPath(), "not a DICOM file".getBytes("US-ASCII"));
      viewer = ViewerFixture.start();
      loadLocal(viewer, f);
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
      loadLocal(viewer, missing, ViewerFixture.ct(dir, "P1", 1, 1, 1));
      assertTrue(ViewerFixture.message().contains(missing.getAbsolutePath()));
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      ViewerFixture.waitFor(() -> uid("P1", 1, 1, 1).equals(shown(viewer.imagePanel.getActivePanel())));
   }

   @Test
   public void moreThanThreeLoadsStillWorkInThisEdition() throws Exception
   {
      File dir = Files.createTempDirectory("load").toFile();
      viewer = ViewerFixture.start();
      for (int i = 1; i <= 4; i++) {
         final String expected = uid("P1", 1, 1, i);
         loadLocal(viewer, ViewerFixture.ct(dir, "P1", 1, 1, i));
         ViewerFixture.waitFor(() -> expected.equals(shown(viewer.imagePanel.getActivePanel())));
      }
   }
}
