package imageviewer.net;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import imageviewer.ImageViewer;
import imageviewer.ViewerFixture;
import imageviewer.dialogs.LoadFromUrlDialog;
import localeye.server.WebServerStandIn;
import renlador.DicomParseTest;
import renlador.ftp.FtpClientTest;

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

   @Test
   public void remoteFilesetIsLoaded() throws Exception
   {
      File ct = ViewerFixture.ct(folder, "P1", 1, 1, 1);
      viewer = ViewerFixture.start("filesetDescr_0=Remote", "fileURL_0_0=" + base + "/" + ct.getName());
      ViewerFixture.waitForImage(viewer, ViewerFixture.uid("P1", 1, 1, 1));
   }

   @Test
   public void missingInstancesOfAFilesetAreRetrievedAsAZip() throws Exception
   {
      ViewerFixture.ct(folder, "P2", 1, 1, 1);
      ViewerFixture.ct(folder, "P2", 1, 1, 2);
      String one = ViewerFixture.uid("P2", 1, 1, 1);
      viewer = ViewerFixture.start("filesetDescr_0=Remote", "fileURL_0_0=" + base + "/elsewhere.dcm",
            "sopInstUID_0_0=" + one + "," + ViewerFixture.uid("P2", 1, 1, 2), "retrieveInstArchiveURL=" + base + "/retrieve", "scanZipFilesOnStartup=true");
      ViewerFixture.waitForImage(viewer, one);
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesImages(0).size() == 2);
   }

   @Test
   public void dicomDirFromTheServerListsItsStudiesAndLoadsOne() throws Exception
   {
      ViewerFixture.dicomdirFolder(folder);
      viewer = ViewerFixture.start("dicomDirURL_0=" + base + "/DICOMDIR");
      ViewerFixture.waitFor(() -> viewer.openStudiesFrame.isShowing());
      final JTree tree = viewer.openStudiesFrame.patientTree;
      // a header row, then one row a study
      assertEquals(3, rows(tree).size());
      assertTrue(rows(tree).toString(), rows(tree).get(2).contains("Head study"));
      ViewerFixture.openStudy(tree, "Head study");
      ViewerFixture.waitForImage(viewer, "1.2.3.4.100.1");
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
      ViewerFixture.waitForImage(viewer, ViewerFixture.uid("P3", 1, 1, 1));
   }

   @Test
   public void loadByUrlOverFtp() throws Exception
   {
      FtpServer ftp = FtpClientTest.startFtpServer(folder);
      try {
         File ct = ViewerFixture.ct(folder, "P4", 1, 1, 1);
         loadFromUrl("ftp://viewer:secret@127.0.0.1:" + FtpClientTest.port(ftp) + "/" + ct.getName());
         ViewerFixture.waitForImage(viewer, ViewerFixture.uid("P4", 1, 1, 1));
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
      ViewerFixture.ct(folder, "BETA", 1, 1, 1);
      viewer = ViewerFixture.start("integrationModel=query", "queryStudiesURL=" + base + "/query");
      viewer.showFindFrame();
      final JTextField name = ViewerFixture.<JTextField>item(viewer.findFrame, "patientNameField");
      ViewerFixture.onEdt(() -> { name.setText("BE"); return null; });
      ViewerFixture.click(viewer, "findFrame.filterCaption");
      final JTree tree = viewer.findFrame.patientTree;
      ViewerFixture.waitFor(() -> rows(tree).size() == 2);
      assertTrue(rows(tree).toString(), rows(tree).get(1).contains("Study 1"));
      ViewerFixture.openStudy(tree, "Study 1");
      ViewerFixture.waitForImage(viewer, ViewerFixture.uid("BETA", 1, 1, 1));
   }

   /** Starts the viewer on a scan folder holding ct-explicit-le.dcm, storing to the server, and waits for its image. */
   private void startOnCt() throws Exception
   {
      viewer = ViewerFixture.startScanning("renlador/ct-explicit-le.dcm", "storeSOPInstanceURL=" + base + "/upload");
      ViewerFixture.waitForImage(viewer, "1.2.3.4.100.1");
   }

   /** Export > DICOM files to the server > the option > Export; returns the message shown at the end. */
   private String exportToServer(String optionKey) throws Exception
   {
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.dcmFilesToServerCaption");
      ViewerFixture.click(viewer, optionKey);
      ViewerFixture.click(viewer, "export.exportCaption");
      return ViewerFixture.message();
   }

   @Test
   public void exportSendsTheImageToTheServer() throws Exception
   {
      startOnCt();
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), exportToServer("export.selectAllSeriesCaption"));
      File stored = new File(folder, "1.2.3.4.100.1.dcm");
      assertArrayEquals(Files.readAllBytes(new File("src/test/resources/renlador/ct-explicit-le.dcm").toPath()), Files.readAllBytes(stored.toPath()));
   }

   /** The SOP Class UIDs of the instances the server holds, sorted. */
   private List<String> storedClasses() throws Exception
   {
      List<String> classes = new ArrayList<String>();
      for (File f : folder.listFiles())
         classes.add(DicomParseTest.read(f, 1).getSopClassUid());
      java.util.Collections.sort(classes);
      return classes;
   }

   @Test
   public void exportSendsAPresentationStateOfTheChangedImage() throws Exception
   {
      startOnCt();
      // the image's display changed, as a window/level change marks it
      viewer.imagePanel.getCurrentFrame().setSelected(true);
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), exportToServer("export.expPSCaption"));
      assertEquals("[1.2.840.10008.5.1.4.1.1.11.1]", storedClasses().toString());
   }

   @Test
   public void exportSendsAKeyImageNoteOfTheKeyImages() throws Exception
   {
      // a key image note (Of Interest) on the image, loaded with it
      File local = ViewerFixture.folderWith("renlador/images/mono8.dcm");
      renlador.images.DicomFrame frame = renlador.images.PixelDecodeTest.read("mono8.dcm");
      ViewerFixture.keyObjectNote(frame, new File(local, "key.ki"));
      viewer = ViewerFixture.start("scanFolderPath=" + local.getPath(), "storeSOPInstanceURL=" + base + "/upload");
      // an image and a note: the open-studies window lists the study, opened from there
      ViewerFixture.openFirstStudy(viewer);
      ViewerFixture.waitForImage(viewer, frame.getDicomObject().getSopInstanceUid());
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), exportToServer("export.expKICaption"));
      assertEquals("[1.2.840.10008.5.1.4.1.1.88.59]", storedClasses().toString());
   }

   @Test
   public void uploadRefusedByTheServerIsShownToTheUser() throws Exception
   {
      // the server cannot store the instance: a folder holding a file stands where it would go
      new File(folder, "1.2.3.4.100.1.dcm/x").mkdirs();
      startOnCt();
      assertEquals(viewer.appConfig.messages.getString("err.dlg.unableToUploadFileExc.msg"), exportToServer("export.selectAllSeriesCaption"));
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      assertEquals(viewer.appConfig.messages.getString("export.exportError.msg"), ViewerFixture.message());
   }
}
