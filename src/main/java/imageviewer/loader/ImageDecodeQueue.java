package imageviewer.loader;

import renlador.images.DicomFrame;

import imageviewer.ImageViewer;
import imageviewer.util.ConsoleLog;

import java.util.Vector;

/**
 * Late decoding in the background: the loader passes every placed frame here, and a low-priority
 * thread decodes them one by one, so their images are ready when they are shown.
 */
public class ImageDecodeQueue implements Runnable
{
    private ImageViewer viewer = null;
    private Vector frames = new Vector();
    private Thread decoderThread = null;

    //Constructor
    public ImageDecodeQueue(ImageViewer viewer)
    {
        this.viewer = viewer;
    }

    /**
     * Starts the decoder thread; it lives as long as the application
     */
    public void startDecoderThread()
    {
        // Started once; calling this again starts a second thread on the same queue.
        decoderThread = new Thread(this, "Late decoder");
        decoderThread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon the thread never keeps the application from exiting.
        decoderThread.setDaemon(true);
        decoderThread.start();
    }

    /**
     * Queues a loaded frame for decoding
     */
    public synchronized void onImageLoaded(DicomFrame frame)
    {
        // Wakes the decoder thread if it is waiting on an empty queue.
        frames.addElement(frame);
        notifyAll();
    }

    /**
     * Drops the frames not decoded yet; the thread waits for the next ones
     */
    public synchronized void cancel()
    {
        // A frame already taken by the thread is still decoded; only queued ones are dropped.
        frames.removeAllElements();
    }

    public void run()
    {
        ConsoleLog.log(viewer, "Late decoder thread started...");
        while (true)
        {
            DicomFrame frame = null;
            synchronized (this)
            {
                // Waits in a loop, so a wakeup with nothing queued just waits again.
                while (frames.size() == 0)
                {
                    // An interrupt ends the thread for good.
                    try { wait(); }
                    catch (InterruptedException ex) { return; }
                }
                frame = (DicomFrame) frames.remove(0);
            }

            // Decoding runs outside the lock, so queuing and cancelling never wait on a slow
            // frame.
            try
            {
                // The frame's cached image decodes on the first read of its data and keeps the
                // result for display.
                frame.obtainImage(false).getData();
            }
            catch (Exception ex)
            {
                // A frame that fails is skipped; the thread goes on with the next one.
                ex.printStackTrace();
            }
        }
    }
}
