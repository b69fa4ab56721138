package imageviewer.util;

import imageviewer.ImageViewer;

/**
 * Simple class for logging informational messages or errors on the system
 * console. Messages are being logged sequentially, having a '>' character
 * prepended to them. You can easily disable logging, by setting field
 * enableLogOnConsole to false in the viewer settings.
 */

public class ConsoleLog {

/**
 * Writes a line in system console, if enableLogOnConsole was set to true in
 * application settings. Uses synchronized, to prevent executing logs from
 * more than one thread simultaneously.
 */
  public static synchronized void log(ImageViewer viewer, String line) {
    // A null viewer silently drops the message, so this can be called before a viewer exists
    // without a null check at the call site.
    if ((viewer != null) && viewer.settings.enableLogOnConsole) {
      System.out.println("> " + line);
    }
  }

}
