/*
 * Opens the viewer dialog for one structured report taken from the loader's progress list, on the
 * screen chosen for report windows and owned by the main frame when there is one.
 */
package imageviewer.loader;

import renlador.report.StructuredReport;

import imageviewer.ImageViewer;
import imageviewer.dialogs.SRViewerDialog;
import imageviewer.util.SwingUtils;

import java.awt.GraphicsConfiguration;

/**
 * Opens the viewer window for the single structured report that was loaded.
 */
class OpenSeriesWindowTask implements Runnable
{
    final FilesetLoader loader;

    OpenSeriesWindowTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        ImageViewer viewer = loader.viewer;
        // Only record 0 is opened, so this task suits a load that yielded a single report.
        StructuredReport sr = loader.progress.getRecord(0);
        // The screen index comes from the settings and is the same one the report chooser uses.
        GraphicsConfiguration gc = SwingUtils.getScreenConfiguration(viewer.settings.repWinScreen);
        SRViewerDialog srViewer = null;
        // Without a main frame, the dialog is built with no owner window.
        if (viewer.frame != null)
            srViewer = new SRViewerDialog(viewer, viewer.frame, sr, gc);
        else
            srViewer = new SRViewerDialog(viewer, sr, gc);
        viewer.addViewListener(srViewer);
        srViewer.setVisible(true);
        srViewer.centerDialog();
    }
}
