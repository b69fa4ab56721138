/*
 * Shows an error message box whose title and text come from the localized messages, saying that
 * the instances for an export could not be downloaded.
 */
package imageviewer.loader;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

/**
 * Tells the user that the instances to export could not be downloaded.
 */
class ShowDownloadErrorTask implements Runnable
{
    final ImageExporter exporter;

    ShowDownloadErrorTask(ImageExporter exporter)
    {
        this.exporter = exporter;
    }

    public void run()
    {
        ImageViewer viewer = exporter.viewer;
        // Owned by the viewer's parent component and drawn in the dialog style from the
        // application configuration.
        SwingUtils.showMessageDialog(viewer.getParentComponent(),
                viewer.appConfig.messages.getString("err.dlg.unableToDownloadFileExc.msg"),
                viewer.appConfig.messages.getString("err.dlg.unableToDownloadFileExc.title"),
                JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
    }
}
