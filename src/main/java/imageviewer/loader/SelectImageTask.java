package imageviewer.loader;

/**
 * Sets the image grid to fit the given number of loaded series.
 */
class SelectImageTask implements Runnable
{
    final FilesetLoader loader;
    final int count;

    SelectImageTask(FilesetLoader loader, int count)
    {
        this.loader = loader;
        // Fixed when the task is created, not when it runs.
        this.count = count;
    }

    public void run()
    {
        loader.viewer.imagePanel.setLayoutForCount(count, false);
    }
}
