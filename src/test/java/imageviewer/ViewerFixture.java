package imageviewer;

import imageviewer.util.PropertiesLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/** Builds the viewer the way LocalEye.start does, from key=value arguments, and waits for it. */
public class ViewerFixture
{
   /** Starts the viewer with the given arguments (the JRE version question is answered by a key). */
   public static ImageViewer start(String... args) throws Exception
   {
      List<String> all = new ArrayList<String>(Arrays.asList(args));
      all.add("checkJREVersion=false");
      LocalEye localEye = new LocalEye();
      localEye.parseArguments(all.toArray(new String[0]));
      PropertiesLoader stringTable = new PropertiesLoader(localEye, localEye.getBaseDirectory() + "GUILabels.properties");
      ImageViewer viewer = new ImageViewer(localEye);
      viewer.appConfig = new ViewerState(viewer);
      viewer.appConfig.messages = stringTable;
      viewer.startViewer(stringTable);
      idle();
      return viewer;
   }

   /** Lets queued events run, twice, so that tasks posted by tasks run too. */
   public static void idle() throws Exception
   {
      for (int i = 0; i < 2; i++)
         SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
   }

   /** Waits (at most 20 s) until the condition holds, letting the event queue run. */
   public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
   {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out");
         Thread.sleep(50);
         idle();
      }
      idle();
   }

   /** Copies test resources (paths under src/test/resources) into a new temporary folder. */
   public static File folderWith(String... resources) throws IOException
   {
      File dir = Files.createTempDirectory("viewer").toFile();
      for (String r : resources) {
         File src = new File("src/test/resources/" + r);
         Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return dir;
   }

   /** Closes the viewer's windows without exiting the test JVM. */
   public static void close(final ImageViewer viewer) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            for (java.awt.Window w : java.awt.Window.getWindows())
               w.dispose();
         }
      });
   }
}
