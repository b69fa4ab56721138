/*
 * Renders cine frames ahead in a producer-consumer pipeline: enqueue adds source frames, the
 * worker started by start scales and draws each into a BufferedImage, and takeFrame returns the
 * finished pairs in order. The three vectors are guarded by the object's monitor, while rendering
 * runs outside it. setRunning(false) ends the worker; takeFrame still drains any ready pairs
 * before returning null.
 */
package imageviewer.display;

import renlador.images.DicomFrame;
import renlador.images.filter.ImageTransforms;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.jai.PlanarImage;

/**
 * Renders the frames queued for a cine loop ahead, on its own thread, at the cine zoom. takeFrame
 * hands them out in queue order; recycle gives a shown frame's BufferedImage back for reuse.
 */
public class ImageBufferer implements Runnable {

  private float zoom = 1;
  // Frames rendered ahead at most, and BufferedImages kept for reuse at most.
  private int maxBuffered = 1;
  private int cacheSize = 1;
  private boolean running = true;
  private Vector queue = new Vector ();
  private Vector ready = new Vector ();
  private Vector recycled = new Vector ();

  public ImageBufferer (float cineZoom, int buffering) {
    zoom = cineZoom;
    // Buffering is at least one frame, and the reuse cache is one larger; for example, buffering 3
    // gives cacheSize 4.
    maxBuffered = Math.max (1, buffering);
    cacheSize = maxBuffered + 1;
  }

  public void start () {
    Thread thread = new Thread (this, "Cine buffering");
    thread.setDaemon (true);
    thread.start ();
  }

  public synchronized void enqueue (DicomFrame frame) {
    queue.addElement (frame);
    notifyAll ();
  }

  /**
   * Waits for the next frame; null once the bufferer is stopped.
   */
  public synchronized ImagePair takeFrame () throws InterruptedException {
    // Waits in 100 ms slices, so a stop is seen even if no notify arrives.
    while (running && ready.isEmpty ())
      wait (100);

    if (ready.isEmpty ())
      return null;

    ImagePair pair = (ImagePair)ready.remove (0);
    // Wakes the worker, which may be paused because ready had reached maxBuffered.
    notifyAll ();
    return pair;
  }

  public synchronized void recycle (ImagePair pair) {
    // Images beyond cacheSize are not kept.
    if (pair != null && pair.getBufferedImage () != null && recycled.size () < cacheSize)
      recycled.addElement (pair.getBufferedImage ());
  }

  public synchronized void setMaxBuffered (int count) {
    maxBuffered = Math.max (1, count);
  }

  public synchronized void setCacheSize (int count) {
    cacheSize = count;
    // Shrinking drops recycled images from the end of the list.
    while (recycled.size () > cacheSize)
      recycled.removeElementAt (recycled.size () - 1);
  }

  public synchronized void setRunning (boolean run) {
    running = run;
    notifyAll ();
  }

  public void run () {
    while (true) {
      DicomFrame frame = null;
      BufferedImage target = null;

      synchronized (this) {
        // Pauses while there is nothing to render or the ready list is full; with maxBuffered 2
        // and two pairs waiting, rendering waits until takeFrame removes one.
        while (running && (queue.isEmpty () || ready.size () >= maxBuffered))
          try {
            wait (100);
          } catch (InterruptedException e) {
            return;
          }

        if (!running)
          return;

        frame = (DicomFrame)queue.remove (0);
        // A recycled image is reused if there is one; render replaces it when its size differs
        // from the scaled frame.
        if (!recycled.isEmpty ())
          target = (BufferedImage)recycled.remove (0);
      }

      ImagePair pair = render (frame, target);

      synchronized (this) {
        ready.addElement (pair);
        notifyAll ();
      }
    }
  }

  private ImagePair render (DicomFrame frame, BufferedImage target) {
    PlanarImage scaled = ImageTransforms.scaleImage (frame.getRenderedImage (), zoom, frame.getInterpolation (), false);

    if (target == null || target.getWidth () != scaled.getWidth () || target.getHeight () != scaled.getHeight ())
      target = new BufferedImage (scaled.getWidth (), scaled.getHeight (), BufferedImage.TYPE_INT_RGB);

    Graphics2D g2 = target.createGraphics ();
    g2.drawRenderedImage (scaled, new AffineTransform ());
    g2.dispose ();

    return new ImagePair (scaled, target);
  }
}
