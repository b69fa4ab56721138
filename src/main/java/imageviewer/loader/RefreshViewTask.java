package imageviewer.loader;

/**
 * Start-of-load update of the image area: a hanging protocol lays out its grid, clearing the
 * cells.
 */
class RefreshViewTask implements Runnable
{
    final FilesetLoader loader;

    RefreshViewTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        // Without a hanging protocol the grid is left as it is.
        if (loader.listener != null)
            loader.viewer.imagePanel.applyProtocol(loader.listener, true);
    }
}
