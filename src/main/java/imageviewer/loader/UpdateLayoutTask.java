package imageviewer.loader;

/**
 * End-of-load update: the hanging protocol gets its final series, a first image is selected if
 * none is, and the panels refresh for the current frame.
 */
class UpdateLayoutTask implements Runnable
{
    final FilesetLoader loader;

    UpdateLayoutTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        // Protocol first, so that a first image selected below falls on a filled tile.
        if (loader.listener != null)
            loader.viewer.imagePanel.loadHangingProtocol(loader.listener, false);
        if (loader.viewer.imagePanel.getActivePanel() == null)
            loader.viewer.imagePanel.selectFirstImage();
        // Last, so the panels redraw with the final layout and selection.
        loader.viewer.playbackControl.refreshViews();
    }
}
