package imageviewer.loader;

import java.awt.image.BufferedImage;

/**
 * Captures the whole image area as it is shown into image[0].
 */
class CaptureImageTask implements Runnable
{
    final ImageExporter exporter;
    /**
     * A one-element array, so the caller can read the captured image once the task has run.
     */
    final BufferedImage[] image;

    CaptureImageTask(ImageExporter exporter, BufferedImage[] image)
    {
        this.exporter = exporter;
        this.image = image;
    }

    public void run()
    {
        image[0] = exporter.viewer.imagePanel.captureScreen();
    }
}
