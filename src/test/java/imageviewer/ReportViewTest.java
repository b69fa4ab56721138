/*
 * Starts the viewer on test DICOM files through MeasureTest.startOn and checks the image
 * information dialog, the structured report viewer, the chooser that appears when a folder holds
 * two reports, report hyperlinks that move the tile to a linked image, and printing a report with
 * the print preferences' header and footer. The helpers textsOf and button walk a Swing component
 * tree depth-first, in component order, to read text and find buttons. Each test stores its viewer
 * in the shared field so that the @After method closes it, even when an assertion fails.
 */
package imageviewer;

import static org.junit.Assert.*;

import imageviewer.dialogs.ChooseSrDialog;
import imageviewer.dialogs.PrintPrefsDialog;
import imageviewer.dialogs.SRViewerDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/** The image information dialog and the structured report viewer. */
public class ReportViewTest
{
   /**
    * Set by each test when it starts the viewer, and read by close() after the test.
    */
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      // Stays null when startOn throws, or when the print test's assumption skips the test before
      // a viewer is started.
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** The plain texts of the text components under a container. */
   static List<String> textsOf(Container c) throws Exception
   {
      List<String> result = new ArrayList<String>();
      for (Component child : c.getComponents()) {
         if (child instanceof JTextComponent) {
            JTextComponent text = (JTextComponent)child;
            result.add(text.getDocument().getText(0, text.getDocument().getLength()));
         }
         // This is not an else branch: a text component is itself a Container, so its own children
         // are searched as well.
         if (child instanceof Container)
            result.addAll(textsOf((Container)child));
      }
      return result;
   }

   /**
    * Depth-first search for the first button whose text equals the given text exactly; it returns
    * null when no button under the container matches.
    */
   static AbstractButton button(Container c, String text)
   {
      for (Component child : c.getComponents()) {
         if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
            return (AbstractButton)child;
         if (child instanceof Container) {
            AbstractButton b = button((Container)child, text);
            if (b != null)
               return b;
         }
      }
      return null;
   }

   @Test
   public void imageInfoShowsTheCurrentImagesValues() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm");

      // what the image info button does
      SwingUtilities.invokeAndWait(() -> viewer.controlPanel.setVisible(true));
      ViewerFixture.idle();

      // Every field is joined into one string, so each check below can find its value in any
      // field, and a failing assertion prints everything that was shown.
      String all = String.join("\n", textsOf(viewer.controlPanel.getContentPane()));
      assertTrue(all, all.contains("Test^Rt"));
      assertTrue(all, all.contains("Measure study"));
      assertTrue(all, all.contains("Axial"));
      // 0.5 is the pixel spacing in mm of axial.dcm.
      assertTrue(all, all.contains("0.5"));
   }

   @Test
   public void loadedReportIsShownInTheReportViewer() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm", "renlador/report/sr.dcm");

      // With a single report in the folder, no chooser appears and the report viewer opens by
      // itself.
      SRViewerDialog dialog = ViewerFixture.waitForShowing(SRViewerDialog.class);
      String html = String.join("\n", textsOf(dialog.getContentPane()));
      assertTrue(html, html.contains("Chest <CT> Report"));
      assertTrue(html, html.contains("Mass < 2 cm & \"stable\""));
   }

   @Test
   public void twoReportsAreListedAndTheChosenOneIsShown() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm", "renlador/report/sr.dcm", "imageviewer/sr2.dcm");

      final ChooseSrDialog chooser = ViewerFixture.waitForShowing(ChooseSrDialog.class);
      final JTable table = ViewerFixture.find(chooser.getContentPane(), JTable.class);
      assertEquals(2, table.getRowCount());
      // The chooser's row order is not fixed, so the row is found by its column 1 text.
      int row = "Second Report".equals(table.getValueAt(0, 1)) ? 0 : 1;
      assertEquals("Second Report", table.getValueAt(row, 1));
      assertEquals("1", table.getValueAt(row, 0));
      final int chosen = row;
      SwingUtilities.invokeAndWait(() -> {
         table.setRowSelectionInterval(chosen, chosen);
         button(chooser.getContentPane(), viewer.appConfig.messages.getString("chooseSRFrame.okCaption")).doClick();
      });

      assertFalse(chooser.isShowing());
      SRViewerDialog dialog = ViewerFixture.waitForShowing(SRViewerDialog.class);
      String html = String.join("\n", textsOf(dialog.getContentPane()));
      assertTrue(html, html.contains("Second reading"));
      assertFalse(html, html.contains("stable"));
   }

   @Test
   public void imageLinkWithoutFrameNumberShowsTheLinkedImage() throws Exception
   {
      viewer = MeasureTest.startOn("imageviewer/axial.dcm", "imageviewer/sagittal.dcm", "renlador/report/sr.dcm");
      SRViewerDialog dialog = ViewerFixture.waitForShowing(SRViewerDialog.class);
      // The loop below reads series 0 and 1, so it has to wait until both are loaded.
      ViewerFixture.waitFor(() -> viewer.appConfig.getSeriesCount() == 2);
      // the image the tile does not show yet
      final String shown = ViewerFixture.shownUid(viewer.imagePanel.getActivePanel());
      String other = null;
      for (int i = 0; i < 2; i++)
         if (!viewer.appConfig.getSeries(i).getInstance(0).getDicomObject().getSopInstanceUid().equals(shown))
            other = viewer.appConfig.getSeries(i).getInstance(0).getDicomObject().getSopInstanceUid();
      assertNotNull(other);

      // the link an IMAGE item with empty referenced frame numbers gets, activated in the report
      final javax.swing.JTextPane pane = ViewerFixture.item(dialog, "textPane");
      final java.net.URL link = new java.net.URL("file://ImgSOPInstUID-" + other + "-");
      ViewerFixture.edt(() -> pane.fireHyperlinkUpdate(new javax.swing.event.HyperlinkEvent(pane,
         javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, link)));
      ViewerFixture.waitForImage(viewer, other);
   }

   @Test
   public void printedReportHasTheHeaderAndFooterOfThePrintPreferences() throws Exception
   {
      // The test runs only when no print service is found; it then expects Print in the JDK print
      // dialog to produce a file whose path the following message gives.
      org.junit.Assume.assumeTrue(PrintServiceLookup.lookupPrintServices(null, null).length == 0);
      viewer = MeasureTest.startOn("imageviewer/axial.dcm", "renlador/report/sr.dcm");
      SRViewerDialog dialog = ViewerFixture.waitForShowing(SRViewerDialog.class);
      final AbstractButton prefsButton = ViewerFixture.item(dialog, "printPrefsButton");
      // Clicks the button and waits for the modal preferences dialog that the click opens.
      PrintPrefsDialog prefs = ViewerFixture.modal(() -> prefsButton.doClick(), PrintPrefsDialog.class);
      final JTextField header = ViewerFixture.item(prefs, "headerTextField");
      final JTextField footer = ViewerFixture.item(prefs, "footerTextField");
      final AbstractButton ok = ViewerFixture.item(prefs, "okButton");
      ViewerFixture.edt(() -> { header.setText("Top line"); footer.setText("Bottom line"); ok.doClick(); });

      ViewerFixture.click(viewer, "viewSRFrame.printCaption");
      ViewerFixture.waitForShowing(Class.forName("sun.print.ServiceDialog"));
      ViewerFixture.clickText("Print");
      String message = ViewerFixture.message();
      // The file path is the text after the message's first line break.
      File ps = new File(message.substring(message.indexOf('\n') + 1));
      // ISO-8859-1 maps each byte to one char, so the file's bytes survive as text for the
      // contains checks.
      String text = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
      ps.delete();
      // The page's strings are in hex: "Top line" and "Bottom line".
      assertTrue(text.contains("<546f70206c696e65>"));
      assertTrue(text.contains("<426f74746f6d206c696e65>"));
   }
}
