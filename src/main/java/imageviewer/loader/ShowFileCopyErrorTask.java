package imageviewer.loader;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Tells the user that the instance at the given URL could not be copied to the export folder.
 */
class ShowFileCopyErrorTask implements Runnable
{
    final ImageExporter exporter;
    final URL url;

    ShowFileCopyErrorTask(ImageExporter exporter, URL url)
    {
        this.exporter = exporter;
        this.url = url;
    }

    public void run()
    {
        ImageViewer viewer = exporter.viewer;
        // Reuses the download error texts, with the URL in front to say which instance failed.
        SwingUtils.showMessageDialog(viewer.getParentComponent(),
                url + ": " + viewer.appConfig.messages.getString("err.dlg.unableToDownloadFileExc.msg"),
                viewer.appConfig.messages.getString("err.dlg.unableToDownloadFileExc.title"),
                JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
    }
}
