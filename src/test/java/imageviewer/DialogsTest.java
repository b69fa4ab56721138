/*
 * Opens the About box and the hanging protocol dialogs on a scanned CT study, pressing buttons by
 * their message keys and waiting on what becomes visible. addProtocol creates one protocol with
 * the editor's defaults and leaves the list dialog open, so callers close it themselves. The last
 * test makes loading a study ask for a protocol and checks that confirming the choice changes the
 * image panel's tiling.
 */
package imageviewer;

import static org.junit.Assert.*;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import imageviewer.dialogs.HangingProtocolDialog;
import imageviewer.dialogs.HangingProtocolsDialog;
import imageviewer.util.AppInfo;
import renlador.model.StudyNode;

/** The About box and the hanging protocol dialogs (list, editor, choice on loading a study). */
public class DialogsTest
{
   private ImageViewer viewer;

   @Before
   public void open() throws Exception
   {
      viewer = ViewerFixture.startScanning("renlador/ct-explicit-le.dcm");
      // Each test starts only once the first frame is shown.
      ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null);
   }

   @After
   public void close() throws Exception
   {
      ViewerFixture.close(viewer);
   }

   @Test
   public void aboutShowsTheVersion() throws Exception
   {
      ViewerFixture.click(viewer, "mainToolbar.aboutCaption");
      // Waits until some showing label contains the word version followed by AppInfo.version.
      ViewerFixture.waitFor(() -> {
         for (JLabel label : ViewerFixture.showing(JLabel.class))
            if (label.getText() != null && label.getText().contains("version " + AppInfo.version))
               return true;
         return false;
      });
   }

   /** Settings > Hanging protocols. */
   private void openProtocols() throws Exception
   {
      ViewerFixture.click(viewer, "mainToolbar.settingsCaption");
      ViewerFixture.click(viewer, "mainToolbar.settings.hangingProtocolsCaption");
      ViewerFixture.waitForShowing(HangingProtocolsDialog.class);
   }

   /** Hanging protocols > Add > OK in the editor; the list dialog stays open. */
   private void addProtocol() throws Exception
   {
      openProtocols();
      ViewerFixture.click(viewer, "hangingProtocolsFrame.addCaption");
      ViewerFixture.click(viewer, "frame.generic.okCaption");
      // A size of exactly 1 shows that OK stored the editor's result as the only protocol.
      ViewerFixture.waitFor(() -> viewer.settings.protocols.size() == 1);
   }

   @Test
   public void anAddedProtocolIsKeptInTheSettingsAndListed() throws Exception
   {
      addProtocol();
      // The editor's default name for the first protocol is kept as is.
      assertEquals("Hanging Protocol 1", viewer.settings.protocols.get(0).getName());
      ViewerFixture.click(viewer, "hangingProtocolsFrame.closeCaption");
      // The list dialog must be gone before reopening, so the table read next comes from a freshly
      // opened dialog.
      ViewerFixture.waitFor(() -> ViewerFixture.showing(HangingProtocolsDialog.class).isEmpty());

      openProtocols();
      JTable table = ViewerFixture.waitForShowing(JTable.class);
      assertEquals(1, table.getRowCount());
      // Column 0 of the table holds the protocol name.
      assertEquals("Hanging Protocol 1", table.getValueAt(0, 0));
   }

   @Test
   public void settingsFromTheOverflowMenuOfANarrowWindowOpensItsMenu() throws Exception
   {
      // A 300 px wide frame is too narrow for the main toolbar, so the settings button leaves the
      // bar, as the wait below confirms.
      ViewerFixture.edt(() -> viewer.frame.setSize(300, 600));
      final AbstractButton settings = ViewerFixture.item(viewer.leftPanel, "settingsButton");
      ViewerFixture.waitFor(() -> !settings.isShowing());
      // The main toolbar's overflow arrow (clickText would open the image toolbar's too)
      for (java.awt.Component c : viewer.leftPanel.getComponents())
         if (c.getClass().getSimpleName().equals("BackgroundButton"))
            ViewerFixture.press((AbstractButton)c);
      // Reaching the hanging protocols dialog shows that the settings menu opened from the
      // overflow menu.
      openProtocols();
   }

   @Test
   public void openingAStudyAsksForTheProtocolAndHangsItsTiling() throws Exception
   {
      addProtocol();
      ViewerFixture.click(viewer, "hangingProtocolsFrame.closeCaption");
      // alwaysAsk makes the next study load show the protocol choice dialog.
      viewer.settings.protocolSelection = "alwaysAsk";
      final StudyNode study = viewer.appConfig.getLocalTree().findStudy("1.2.3.4.100");
      // The node is opened with invokeLater so this thread stays free to wait for the dialog it
      // shows and to press OK.
      SwingUtilities.invokeLater(() -> viewer.findFrame.openNode(study, false, false, "LoadFromFindTree"));
      ViewerFixture.waitForShowing(HangingProtocolDialog.class);
      ViewerFixture.click(viewer, "hangProtSelectionFrame.okCaption");
      // Two columns by one row is the tiling expected once the study is hung with the chosen
      // protocol.
      ViewerFixture.waitFor(() -> viewer.imagePanel.getTilingColumns() == 2 && viewer.imagePanel.getTilingRows() == 1);
   }
}
