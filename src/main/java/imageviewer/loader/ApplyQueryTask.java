package imageviewer.loader;

/**
 * Applies the hanging protocol again to the series loaded so far, while it is not ready.
 */
class ApplyQueryTask implements Runnable
{
    final FilesetLoader loader;

    ApplyQueryTask(FilesetLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        // The loader's viewer and listener are read when this runs, not when it is created.
        loader.viewer.imagePanel.loadHangingProtocol(loader.listener, false);
    }
}
