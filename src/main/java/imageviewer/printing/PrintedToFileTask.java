package imageviewer.printing;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JOptionPane;

/**
 * Runs on the Swing event thread after a job printed to a PostScript file: closes the file and
 * tells the user where it is.
 */
class PrintedToFileTask implements Runnable {
    final File file;
    final OutputStream out;
    /**
     * Assign this before run executes, because run reads the parent component and the messages
     * from it.
     */
    ImageViewer viewer = null;

    PrintedToFileTask(File file, OutputStream out) {
        this.file = file;
        this.out = out;
    }

    public void run() {
        try {
            // The stream is closed before the dialog shows, so the file is complete when its path
            // is reported. A failed close is only printed, and the dialog still appears.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SwingUtils.showMessageDialog(viewer.getParentComponent(),
                viewer.appConfig.messages.getString("msg.dlg.printedToFile.msg") + "\n" + file.getPath(),
                viewer.appConfig.messages.getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE,
                viewer.appConfig.dialogStyle);
    }
}
