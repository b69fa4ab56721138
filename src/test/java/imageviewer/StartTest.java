package imageviewer;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class StartTest
{
   @Test
   public void scanFolderLoadsItsImagesIntoTheGrid() throws Exception
   {
      File dir = ViewerFixture.folderWith("renlador/images/mono8.dcm");
      final ImageViewer viewer = ViewerFixture.start("scanFolderPath=" + dir.getPath());
      try {
         assertTrue(viewer.frame.isVisible());
         ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null);
      }
      finally {
         ViewerFixture.close(viewer);
      }
   }
}
