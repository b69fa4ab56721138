package imageviewer.net;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import imageviewer.ImageViewer;
import imageviewer.ViewerFixture;
import imageviewer.dialogs.LoadFromUrlDialog;
import localeye.server.WebServerStandIn;
import renlador.DicomObject;

/** The viewer's network jobs against the stand-in web server, started here on a free port. */
public class NetworkTest
{
   private File folder;
   private Map<String, String> serverSettings = new HashMap<String, String>();
   private HttpServer server;
   private String base;
   private ImageViewer viewer;

   @Before
   public void startServer() throws Exception
   {
      folder = Files.createTempDirectory("server").toFile();
      server = new WebServerStandIn(folder, serverSettings).start(0);
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @After
   public void stop() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
      server.stop(0);
   }

   private String shownSopInstanceUid()
   {
      return viewer.imagePanel.getCurrentFrame().getDicomObject().getSopInstanceUid();
   }

   private void waitForImage(final String sopInstanceUid) throws Exception
   {
      ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null
            && sopInstanceUid.equals(shownSopInstanceUid()));
   }

   private static String uid(File file) throws Exception
   {
      DicomObject dicom = new DicomObject(file.getPath(), false);
      dicom.open();
      dicom.readFile(true, 1);
      dicom.close();
      return dicom.getSopInstanceUid();
   }

   @Test
   public void remoteFilesetIsLoaded() throws Exception
   {
      File ct = ViewerFixture.ct(folder, "P1", 1, 1, 1);
      viewer = ViewerFixture.start("filesetDescr_0=Remote", "fileURL_0_0=" + base + "/" + ct.getName());
      waitForImage(uid(ct));
   }

   @Test
   public void missingInstancesOfAFilesetAreRetrievedAsAZip() throws Exception
   {
      File one = ViewerFixture.ct(folder, "P2", 1, 1, 1);
      File two = ViewerFixture.ct(folder, "P2", 1, 1, 2);
      viewer = ViewerFixture.start("filesetDescr_0=Remote", "fileURL_0_0=" + base + "/elsewhere.dcm",
            "sopInstUID_0_0=" + uid(one) + "," + uid(two), "retrieveInstArchiveURL=" + base + "/retrieve", "scanZipFilesOnStartup=true");
      waitForImage(uid(one));
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesImages(0).size() == 2);
   }

   @Test
   public void dicomDirFromTheServerListsItsStudiesAndLoadsOne() throws Exception
   {
      new File(folder, "IMG").mkdir();
      Files.copy(new File("src/test/resources/renlador/DICOMDIR").toPath(), new File(folder, "DICOMDIR").toPath());
      Files.copy(new File("src/test/resources/renlador/ct-explicit-le.dcm").toPath(), new File(folder, "IMG/CT1").toPath());
      Files.copy(new File("src/test/resources/renlador/multiframe-seq.dcm").toPath(), new File(folder, "IMG/MF1").toPath());
      viewer = ViewerFixture.start("dicomDirURL_0=" + base + "/DICOMDIR");
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isShowing());
      final JTree tree = viewer.openStudiesFrame.patientTree;
      // a header row, then one row a study
      assertEquals(3, rows(tree).size());
      assertTrue(rows(tree).toString(), rows(tree).get(2).contains("Head study"));
      doubleClickRow(tree, 2);
      waitForImage("1.2.3.4.100.1");
   }

   private static List<String> rows(final JTree tree) throws Exception
   {
      return ViewerFixture.onEdt(() -> {
         List<String> rows = new ArrayList<String>();
         for (int i = 0; i < tree.getRowCount(); i++)
            rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
         return rows;
      });
   }

   /** Load > From URL..., the address typed and OK. */
   private void loadFromUrl(final String url) throws Exception
   {
      viewer = ViewerFixture.start();
      ViewerFixture.click(viewer, "mainToolbar.loadCaption");
      ViewerFixture.click(viewer, "mainToolbar.load.fromURLCaption");
      final LoadFromUrlDialog dialog = ViewerFixture.waitForShowing(LoadFromUrlDialog.class);
      ViewerFixture.onEdt(() -> { ViewerFixture.find(dialog, JTextField.class).setText(url); return null; });
      ViewerFixture.click(viewer, "frame.generic.okCaption");
   }

   @Test
   public void loadByUrlOverHttp() throws Exception
   {
      File ct = ViewerFixture.ct(folder, "P3", 1, 1, 1);
      loadFromUrl(base + "/" + ct.getName());
      waitForImage(uid(ct));
   }

   @Test
   public void loadByUrlOverFtp() throws Exception
   {
      FtpServerFactory factory = new FtpServerFactory();
      ListenerFactory listener = new ListenerFactory();
      listener.setPort(0);
      factory.addListener("default", listener.createListener());
      UserManager users = new PropertiesUserManagerFactory().createUserManager();
      BaseUser user = new BaseUser();
      user.setName("viewer");
      user.setPassword("secret");
      user.setHomeDirectory(folder.getPath());
      users.save(user);
      factory.setUserManager(users);
      FtpServer ftp = factory.createServer();
      ftp.start();
      try {
         File ct = ViewerFixture.ct(folder, "P4", 1, 1, 1);
         loadFromUrl("ftp://viewer:secret@127.0.0.1:" + factory.getListener("default").getPort() + "/" + ct.getName());
         waitForImage(uid(ct));
      }
      finally {
         ftp.stop();
      }
   }

   @Test
   public void findWindowListsTheServersAeTitles() throws Exception
   {
      serverSettings.put("callingAETitles", "VIEWER1,VIEWER2");
      serverSettings.put("calledAETitles", "PACS");
      viewer = ViewerFixture.start("integrationModel=query", "queryCallingAETitlesURL=" + base + "/callingAETitles",
            "queryCalledAETitlesURL=" + base + "/calledAETitles");
      List<String> lists = new ArrayList<String>();
      for (JComboBox combo : combos(viewer.findFrame)) {
         List<String> items = new ArrayList<String>();
         for (int i = 0; i < combo.getItemCount(); i++)
            items.add(String.valueOf(combo.getItemAt(i)));
         lists.add(items.toString());
      }
      assertTrue(lists.toString(), lists.contains("[VIEWER1, VIEWER2]"));
      assertTrue(lists.toString(), lists.contains("[PACS]"));
   }

   private static List<JComboBox> combos(java.awt.Container c)
   {
      List<JComboBox> found = new ArrayList<JComboBox>();
      for (java.awt.Component k : c.getComponents()) {
         if (k instanceof JComboBox)
            found.add((JComboBox)k);
         else if (k instanceof java.awt.Container)
            found.addAll(combos((java.awt.Container)k));
      }
      return found;
   }

   @Test
   public void queryListsTheMatchingStudiesAndLoadsOne() throws Exception
   {
      ViewerFixture.ct(folder, "ALPHA", 1, 1, 1);
      File ct = ViewerFixture.ct(folder, "BETA", 1, 1, 1);
      viewer = ViewerFixture.start("integrationModel=query", "queryStudiesURL=" + base + "/query");
      viewer.showFindFrame();
      final JTextField name = ViewerFixture.<JTextField>item(viewer.findFrame, "patientNameField");
      ViewerFixture.onEdt(() -> { name.setText("BE"); return null; });
      ViewerFixture.click(viewer, "findFrame.filterCaption");
      final JTree tree = viewer.findFrame.patientTree;
      ViewerFixture.waitFor(() -> rows(tree).size() == 2);
      assertTrue(rows(tree).toString(), rows(tree).get(1).contains("Study 1"));
      doubleClickRow(tree, 1);
      waitForImage(uid(ct));
   }

   private static void doubleClickRow(final JTree tree, final int row) throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         java.awt.Rectangle r = tree.getRowBounds(row);
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
               r.x + 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
      });
   }

   /** Export > DICOM files to the server > Export; returns the message shown at the end. */
   private String exportToServer() throws Exception
   {
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.dcmFilesToServerCaption");
      ViewerFixture.click(viewer, "export.selectAllSeriesCaption");
      ViewerFixture.click(viewer, "export.exportCaption");
      return ViewerFixture.message();
   }

   @Test
   public void exportSendsTheImageToTheServer() throws Exception
   {
      File local = ViewerFixture.folderWith("renlador/ct-explicit-le.dcm");
      viewer = ViewerFixture.start("scanFolderPath=" + local.getPath(), "storeSOPInstanceURL=" + base + "/upload");
      waitForImage("1.2.3.4.100.1");
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), exportToServer());
      File stored = new File(folder, "1.2.3.4.100.1.dcm");
      assertArrayEquals(Files.readAllBytes(new File(local, "ct-explicit-le.dcm").toPath()), Files.readAllBytes(stored.toPath()));
   }

   /** The SOP Class UIDs of the instances the server holds, sorted. */
   private List<String> storedClasses() throws Exception
   {
      List<String> classes = new ArrayList<String>();
      for (File f : folder.listFiles()) {
         DicomObject dicom = new DicomObject(f.getPath(), false);
         dicom.open();
         dicom.readFile(true, 1);
         dicom.close();
         classes.add(dicom.getSopClassUid());
      }
      java.util.Collections.sort(classes);
      return classes;
   }

   @Test
   public void exportSendsAPresentationStateOfTheChangedImage() throws Exception
   {
      File local = ViewerFixture.folderWith("renlador/ct-explicit-le.dcm");
      viewer = ViewerFixture.start("scanFolderPath=" + local.getPath(), "storeSOPInstanceURL=" + base + "/upload");
      waitForImage("1.2.3.4.100.1");
      // the image's display changed, as a window/level change marks it
      viewer.imagePanel.getCurrentFrame().setSelected(true);
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.dcmFilesToServerCaption");
      ViewerFixture.click(viewer, "export.expPSCaption");
      ViewerFixture.click(viewer, "export.exportCaption");
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), ViewerFixture.message());
      assertEquals("[1.2.840.10008.5.1.4.1.1.11.1]", storedClasses().toString());
   }

   @Test
   public void exportSendsAKeyImageNoteOfTheKeyImages() throws Exception
   {
      // a key image note (Of Interest) on the image, loaded with it
      File local = ViewerFixture.folderWith("renlador/images/mono8.dcm");
      renlador.images.DicomFrame frame = renlador.images.PixelDecodeTest.read("mono8.dcm");
      renlador.report.KeyObjectDocument note = new renlador.report.KeyObjectDocument();
      note.loadIdentifiers(frame.getDicomObject());
      note.setSopInstanceUid(renlador.value.UidValue.generateUid());
      note.setSeriesInstanceUid(renlador.value.UidValue.generateUid());
      note.setConceptCode(113000);
      note.addImage(frame);
      note.buildDataset(1).saveToFile(new File(local, "key.ki").getPath());
      viewer = ViewerFixture.start("scanFolderPath=" + local.getPath(), "storeSOPInstanceURL=" + base + "/upload");
      // an image and a note: the open-studies window lists the study, opened from there
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isShowing());
      doubleClickRow(viewer.openStudiesFrame.patientTree, 1);
      waitForImage(frame.getDicomObject().getSopInstanceUid());
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.dcmFilesToServerCaption");
      ViewerFixture.click(viewer, "export.expKICaption");
      ViewerFixture.click(viewer, "export.exportCaption");
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), ViewerFixture.message());
      assertEquals("[1.2.840.10008.5.1.4.1.1.88.59]", storedClasses().toString());
   }

   @Test
   public void uploadRefusedByTheServerIsShownToTheUser() throws Exception
   {
      // the server cannot store the instance: a folder holding a file stands where it would go
      new File(folder, "1.2.3.4.100.1.dcm/x").mkdirs();
      File local = ViewerFixture.folderWith("renlador/ct-explicit-le.dcm");
      viewer = ViewerFixture.start("scanFolderPath=" + local.getPath(), "storeSOPInstanceURL=" + base + "/upload");
      waitForImage("1.2.3.4.100.1");
      assertEquals(viewer.appConfig.messages.getString("err.dlg.unableToUploadFileExc.msg"), exportToServer());
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      assertEquals(viewer.appConfig.messages.getString("export.exportError.msg"), ViewerFixture.message());
   }
}
