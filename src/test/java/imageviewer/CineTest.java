/*
 * Plays a three-frame multi-frame image through the cine buttons and watches the frame number and
 * the status line of the cine options dialog. Setup opens that dialog, since status() reads the
 * labels it shows, and teardown stops playback before closing the viewer. Buttons are clicked by
 * their message keys, and status() compares showing labels with the localized text of a key, so
 * the checks hold in any language.
 */
package imageviewer;

import static org.junit.Assert.*;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Cine: the navigation toolbar's play/pause and stop buttons and the cine options dialog, on a multi-frame image. */
public class CineTest
{
   private ImageViewer viewer;

   @Before
   public void open() throws Exception
   {
      viewer = ViewerFixture.startScanning("renlador/multiframe-seq.dcm");
      // The first frame must be shown before the dialog is opened and frames are read.
      ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null);
      ViewerFixture.click(viewer, "operation.cineMovie.settingsCaption");
      ViewerFixture.waitFor(() -> viewer.resultsDialog.isShowing());
   }

   @After
   public void close() throws Exception
   {
      // Stopping first keeps playback from running on while the viewer closes.
      viewer.stopPlayback();
      ViewerFixture.close(viewer);
   }

   /** The status the cine options dialog shows. */
   private boolean status(String key) throws Exception
   {
      String text = viewer.appConfig.messages.getString(key);
      for (JLabel label : ViewerFixture.showing(JLabel.class))
         if (text.equals(label.getText()))
            return true;
      return false;
   }

   private int frame() throws Exception
   {
      // Read through onEdt so the value is taken on the event thread.
      return ViewerFixture.onEdt(() -> viewer.imagePanel.getCurrentFrame().getFrameNumber());
   }

   @Test
   public void playAdvancesTheFramesPauseHoldsAndStopEnds() throws Exception
   {
      int first = frame();
      ViewerFixture.click(viewer, "operation.cineMovie.playCaption");
      // Both must hold at once: the frame has moved off the first one and the dialog shows the
      // playing status.
      ViewerFixture.waitFor(() -> frame() != first && status("operation.cineMovie.playingStatusLabel"));

      ViewerFixture.click(viewer, "operation.cineMovie.pauseCaption");
      ViewerFixture.waitFor(() -> status("operation.cineMovie.pausedStatusLabel"));
      int paused = frame();
      // Half a second with no frame change shows the pause holds.
      Thread.sleep(500);
      assertEquals(paused, frame());

      ViewerFixture.click(viewer, "operation.cineMovie.stopCaption");
      ViewerFixture.waitFor(() -> status("operation.cineMovie.idleStatusLabel"));
   }

   @Test
   public void withNoLoopPlaybackEndsOnTheLastFrame() throws Exception
   {
      ViewerFixture.click(viewer, "operation.cineMovie.noLoopCaption");
      ViewerFixture.click(viewer, "operation.cineMovie.playCaption");
      ViewerFixture.waitFor(() -> status("operation.cineMovie.playingStatusLabel"));
      ViewerFixture.waitFor(() -> status("operation.cineMovie.idleStatusLabel"));
      // cineLoopMode 0 is the value the no-loop choice stores.
      assertEquals(0, viewer.settings.cineLoopMode);
      // Frame numbers count from 0, so frame 2 is the last of three, which the label shows as 3 /
      // 3.
      assertEquals(2, frame());
      ViewerFixture.assertScreenShows(viewer.imagePanel.getActivePanel());
      assertEquals("3 / 3", currentFrameLabel(viewer));
      // Play plays again from the start.
      ViewerFixture.click(viewer, "operation.cineMovie.playCaption");
      // First wait for the frame to leave 2, showing playback restarted, then for it to reach 2
      // again with the idle status.
      ViewerFixture.waitFor(() -> frame() != 2);
      ViewerFixture.waitFor(() -> frame() == 2 && status("operation.cineMovie.idleStatusLabel"));
   }

   /** The "Current frame" the stack tool's options show. */
   static String currentFrameLabel(ImageViewer viewer) throws Exception
   {
      imageviewer.toolbar.StackToolPanel panel = ViewerFixture.find(viewer.toolPanel, imageviewer.toolbar.StackToolPanel.class);
      return ViewerFixture.<JLabel>item(panel, "curFrameValueLabel").getText();
   }
}
