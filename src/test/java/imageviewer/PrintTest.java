/*
 * Follows printing with no print service installed, from the toolbar's Print button through the
 * print options dialog and the JDK print dialog. The page is expected to land in a PostScript file
 * whose path is reported in a message. The file is then checked for PostScript content. The test
 * is skipped through Assume wherever a printer is found.
 */
package imageviewer;

import static org.junit.Assert.*;

import java.io.File;

import javax.print.PrintServiceLookup;

import org.junit.After;
import org.junit.Test;

/** Print: the toolbar's Print button, the print options dialog and the system print dialog. */
public class PrintTest
{
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   @Test
   public void withoutAPrinterThePageGoesToAPostScriptFile() throws Exception
   {
      // Only runs when the platform reports no print services, since otherwise the page would go
      // to a real printer.
      org.junit.Assume.assumeTrue(PrintServiceLookup.lookupPrintServices(null, null).length == 0);
      viewer = ViewerFixture.startScanning("renlador/images/mono8.dcm");
      ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null);
      ViewerFixture.click(viewer, "mainToolbar.printCaption");
      ViewerFixture.click(viewer, "printFrame.printCaption");
      // The JDK's own print dialog class is loaded by name and waited for until it shows.
      ViewerFixture.waitForShowing(Class.forName("sun.print.ServiceDialog"));
      ViewerFixture.clickText("Print");
      String message = ViewerFixture.message();
      assertTrue(message, message.startsWith(viewer.appConfig.messages.getString("msg.dlg.printedToFile.msg")));
      // The file path is taken as the message text after its first line break.
      File ps = new File(message.substring(message.indexOf('\n') + 1));
      assertTrue(ps.getPath(), ps.getName().endsWith(".ps"));
      // ISO-8859-1 maps each byte to one char, so the file's bytes can be searched as text.
      String text = new String(java.nio.file.Files.readAllBytes(ps.toPath()), "ISO-8859-1");
      assertTrue(text.startsWith("%!PS"));
      assertTrue(text.contains("showpage"));
      ps.delete();
   }
}
