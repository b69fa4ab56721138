package imageviewer.loader;

import imageviewer.display.PreviewPanel;

import java.awt.image.BufferedImage;

/**
 * Captures all tiles of the given grid cell as they are shown into image[0].
 */
class GetHolderImageTask implements Runnable
{
    /**
     * Not read by run; only the panel is used.
     */
    final ImageExporter exporter;
    /**
     * A one-slot array the caller reads after the task has run; until then it holds null.
     */
    final BufferedImage[] image;
    final PreviewPanel panel;

    GetHolderImageTask(ImageExporter exporter, BufferedImage[] image, PreviewPanel panel)
    {
        this.exporter = exporter;
        this.image = image;
        this.panel = panel;
    }

    public void run()
    {
        image[0] = panel.captureSeries();
    }
}
