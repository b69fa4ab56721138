package imageviewer.loader;

import imageviewer.dialogs.DecodingErrorsDialog;

/**
 * Shows the errors collected while loading.
 */
class OpenInfoWindowTask implements Runnable
{
    final FilesetLoader loader;

    OpenInfoWindowTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        DecodingErrorsDialog dialog = null;
        // The dialog is owned by the viewer's frame when there is one, otherwise it has no owner.
        if (loader.viewer.frame != null)
            dialog = new DecodingErrorsDialog(loader.viewer, loader.viewer.frame, loader.errorLog);
        else
            dialog = new DecodingErrorsDialog(loader.viewer, loader.errorLog);
        // The dialog is modal, so it is released once closed.
        dialog.setVisible(true);
        dialog.dispose();
    }
}
