/*
 * Captures the shown image of one tile as a task, so the exporter can run it and then read the
 * result back.
 */
package imageviewer.loader;

import imageviewer.display.ImagePanel;

import java.awt.image.BufferedImage;

/**
 * Captures the given tile as it is shown into image[0].
 */
class GetDecodedImageTask implements Runnable
{
    final ImageExporter exporter;
    /**
     * A one-element array, so whoever built the task can read the captured image from slot 0 after
     * run returns.
     */
    final BufferedImage[] image;
    final ImagePanel holder;

    GetDecodedImageTask(ImageExporter exporter, BufferedImage[] image, ImagePanel holder)
    {
        this.exporter = exporter;
        this.image = image;
        this.holder = holder;
    }

    public void run()
    {
        image[0] = holder.captureImage();
    }
}
