package imageviewer.loader;

/**
 * Shows the loaded series in the grid cells again, so newly loaded visible slices appear: by the
 * hanging protocol if there is one, otherwise in order from the first series.
 */
class ResetDisplayTask implements Runnable
{
    final FilesetLoader loader;

    ResetDisplayTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        // Without a protocol, loadHangingProtocol places the series in order from the first one.
        loader.viewer.imagePanel.loadHangingProtocol(loader.listener, false);
        // Only when no tile is active, so a selection the user made survives the reset.
        if (loader.viewer.imagePanel.getActivePanel() == null)
            loader.viewer.imagePanel.selectFirstImage();
    }
}
