/*
 * Shows an error dialog saying the exported object was not stored, reading the parent component,
 * localized texts and dialog style from the exporter's viewer.
 */
package imageviewer.loader;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

/**
 * Tells the user that the server did not store an exported object.
 */
class ShowSaveErrorTask implements Runnable
{
    final ImageExporter exporter;

    ShowSaveErrorTask(ImageExporter exporter)
    {
        this.exporter = exporter;
    }

    public void run()
    {
        // The viewer is read when the task runs, so the dialog uses whatever parent and
        // configuration the viewer has at that moment.
        ImageViewer viewer = exporter.viewer;
        SwingUtils.showMessageDialog(viewer.getParentComponent(),
                viewer.appConfig.messages.getString("err.dlg.unableToUploadFileExc.msg"),
                viewer.appConfig.messages.getString("err.dlg.unableToUploadFileExc.title"),
                JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
    }
}
