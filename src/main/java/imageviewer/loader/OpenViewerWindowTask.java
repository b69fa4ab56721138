/*
 * Opens the chooser that lists the structured reports in the loader's progress list, on the screen
 * set for report windows and owned by the main frame when one exists.
 */
package imageviewer.loader;

import imageviewer.ImageViewer;
import imageviewer.dialogs.ChooseSrDialog;
import imageviewer.util.SwingUtils;

import java.awt.GraphicsConfiguration;

/**
 * Opens the list of the structured reports that were loaded, to choose one to view.
 */
class OpenViewerWindowTask implements Runnable
{
    final FilesetLoader loader;

    OpenViewerWindowTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        ImageViewer viewer = loader.viewer;
        // Same screen lookup as the single-report viewer, so both report windows open on one
        // screen.
        GraphicsConfiguration gc = SwingUtils.getScreenConfiguration(viewer.settings.repWinScreen);
        ChooseSrDialog chooser = null;
        // With no main frame, the chooser is built without an owner.
        if (viewer.frame != null)
            chooser = new ChooseSrDialog(viewer, viewer.frame, false, loader.progress, gc);
        else
            chooser = new ChooseSrDialog(viewer, false, loader.progress, gc);
        chooser.setVisible(true);
    }
}
