/*
 * Plays a cine movie on a background thread: either the series of one panel or the series of every
 * panel at once, chosen by the viewer's cine series mode. run enlarges the JAI tile cache, plays
 * until running is cleared, then clears each panel's cached image and restores the configured
 * cache size. Each play loop takes pre-rendered frames from ImageBufferer queues, shows them,
 * repaints on the Swing event thread, prefetches according to the loop mode and sleeps to hold the
 * configured frame rate. stop, pause and resume are called from other threads and coordinate with
 * the loop through the running and paused flags and the lock monitor.
 */
package imageviewer.ui;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import imageviewer.ImageViewer;

import imageviewer.display.ImageBufferer;
import imageviewer.display.ImagePair;
import imageviewer.display.ImagePanel;

import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.TileCache;
import javax.swing.SwingUtilities;

public class CinePlayer implements Runnable
{
	// Fields
	// ----------------------------------------------------------------------------
	private Vector			frames	= null;
	/**
	 * Series being played; in all-series mode it holds whichever panel's series was handled last.
	 */
	ImagePanel				series	= null;
	ImageViewer				viewer	= null;
	/**
	 * Cleared only by stop and never set back, so each instance plays at most once; both play
	 * loops exit at their next check.
	 */
	private boolean			running	= true;
	/**
	 * While true, the play loops wait on lock in one-second steps instead of showing frames.
	 */
	private boolean			paused	= false;
	/**
	 * True only while run is executing.
	 */
	private boolean			playing	= false;
	private double			frameDelay = 0.0;
	/**
	 * Frames shown since the playback timer was last reset, used to schedule each frame against
	 * start.
	 */
	private long			frameCount = 0;
	/**
	 * Frame rate the timer was last reset with; when the configured rate differs from it, the
	 * timer is reset.
	 */
	private double			speed = 10.0;
	/**
	 * One bufferer per played panel; in all-series mode, entries stay null for panels without a
	 * series.
	 */
	private ImageBufferer[]	renderers = null;
	/**
	 * Monitor that the paused loops wait on; resume and stop notify it to end the wait early.
	 */
	private Object			lock = new Object();
	// Constructors
	// ----------------------------------------------------------------------------
	/**
	 * Creates a cine movie player to play the specified series.
	 *
	 * @param viewer The image viewer that owns the player.
	 * @param series The panel showing the series to play.
	 */
	public CinePlayer(ImageViewer viewer, ImagePanel series)
	{
		this.viewer = viewer;
		this.series = series;
	}
	// Public Methods
	// ----------------------------------------------------------------------------
	public void run()
	{
		playing = true;
		TileCache cache = JAI.getDefaultInstance().getTileCache();
		cache.setMemoryCapacity(67108864); // 64MB
		cache.flush();
		// Tile recycling is switched on for playback and switched back off at the end of run.
		JAI.getDefaultInstance().setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, Boolean.TRUE);
		System.gc();
		System.gc();
		// Mode 10 plays the single panel's series and 11 plays all panels; any other value plays
		// nothing but still restores the cache below.
		if (viewer.settings.cineSeriesMode == 10)
		{
			playSeries();
		}
		else if (viewer.settings.cineSeriesMode == 11)
		{
			playAllSeries();
		}
		// Drops the image each panel cached during playback so its memory can be reclaimed.
		Vector panels = viewer.imagePanel.getAllImages();
		for (int ii = 0; ii < panels.size(); ii++)
		{
			((ImagePanel) panels.elementAt(ii)).setCachedImage(null);
		}
		// Restores the configured cache size; for example, 128 megabytes becomes 134217728 bytes.
		cache.setMemoryCapacity(viewer.settings.tileCacheSizeMegabytes * 1024 * 1024);
		cache.flush();
		JAI.getDefaultInstance().setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, Boolean.FALSE);
		System.gc();
		System.gc();
		viewer.resultsDialog.setStatusText(viewer.appConfig.messages.getString("operation.cineMovie.idleStatusLabel"));
		playing = false;
	}

	/**
	 * Plays the series of the panel this player was created with, returning at once when the panel
	 * has no image or the image has no series.
	 */
	private final void playSeries()
	{
		int index = 0;
		boolean forward = true;
		DicomFrame frame = series.getImageData();
		if (frame == null) return;
		ImageSeries thisSeries = frame.getSeries();
		if (thisSeries == null) return;
		frames = thisSeries.getInstances();
		float thisZoom = 1.0F;
		// Zoom mode 0 fits the image, 2 keeps the current zoom, and any other value plays at 1.0.
		if (viewer.settings.cineZoomMode == 0)
		{
			thisZoom = series.getFitZoom();
		}
		else if (viewer.settings.cineZoomMode == 2)
		{
			thisZoom = series.getZoom();
		}
		series.setZoom(thisZoom);
		if (viewer.appConfig.getCurrentTool().getName().equals("Zoom") || viewer.appConfig.getCurrentTool().getName().equals("SelectStack"))
		{
			viewer.appConfig.getCurrentTool().refreshPanel();
		}
		/*
		Initialize series "renderers":
		__________________________________________
		*/
		renderers = new ImageBufferer[1];
		// A single bufferer receives every frame in series order and starts rendering them ahead
		// of display.
		renderers[0] = new ImageBufferer(thisZoom, viewer.settings.cineBuffering);
		for (int ii = 0; ii < frames.size(); ii++)
		{
			DicomFrame thisFrame = (DicomFrame) frames.elementAt(ii);
			renderers[0].enqueue(thisFrame);
		}
		renderers[0].start();
		long start = 0;
		long expectedEnd = 0;
		long actualEnd = 0;
		frameCount = 0;
		speed = viewer.appConfig.cineFrameRate;
		DicomFrame nextFrame = null;
		ImagePair currentImage = null;
		ImagePair previousImage = null;
		while (running)
		{
			try
			{
				previousImage = currentImage;
				currentImage = null;
				// Resetting start while paused makes the timer restart on resume, so the frames
				// missed during the pause are not rushed through.
				while (paused)
				{
					viewer.resultsDialog.setStatusText(viewer.appConfig.messages.getString("operation.cineMovie.pausedStatusLabel"));
					synchronized (lock)
					{
						lock.wait(1000);
						start = 0;
					}
				}
				// stop clears paused as well, so this check ends the loop right after a pause.
				if (!running) break;
				// Handle any multi-threaded timing considerations here:
				if (speed != viewer.appConfig.cineFrameRate || start == 0)
				{
					// Reset the playback timer:
					frameCount = 0;
					speed = viewer.appConfig.cineFrameRate;
					// For example, 25 frames per second gives a 40 ms delay.
					frameDelay = 1000 / speed;
					start = System.currentTimeMillis();
				}
				// Fetch the pre-loaded image to play, and start
				// to load the next image to be played:
				nextFrame = (DicomFrame) frames.elementAt(index);
				// The image shown comes from the bufferer and is paired with the frame at index,
				// so the two must advance together.
				currentImage = renderers[0].takeFrame();
				series.setImageWithCache(nextFrame, currentImage.getRenderedImage(), currentImage.getBufferedImage(), false);
				// Only the selected panel refreshes the current tool, and in this loop only for
				// the SelectStack tool.
				if (viewer.imagePanel.isSelected(series))
				{
					if (viewer.appConfig.getCurrentTool().getName().equals("SelectStack"))
					{
						viewer.appConfig.getCurrentTool().refreshPanel();
					}
				}
				// Update the series index for the next pass:
				if (forward)
				{
					index++;
				}
				else
				{
					index--;
				}
				// In bounce mode the index walks back to -1 after frame 0; it then restarts at 1
				// going forward, so frame 0 is not shown twice in a row.
				if (index == -1)
				{
					// Must be started over again ...
					index = 1;
					forward = true;
				}
				// Update the series index based on playback loop mode:
				if (index == frames.size())
				{
					// With 5 frames, mode 1 wraps 5 to 0; mode 2 sets the index to 3 and reverses,
					// so frame 4 is not repeated; mode 0 asks the viewer to stop playback; any
					// other mode leaves the loop at once.
					if (viewer.settings.cineLoopMode == 0) viewer.stopPlayback();
					else if (viewer.settings.cineLoopMode == 1) index = 0;
					else if (viewer.settings.cineLoopMode == 2)
					{
						index -= 2;
						forward = false;
					}
					else break;
				}
				// This will get the next image started on the way to loading:
				if (viewer.settings.cineLoopMode == 1)
				{
					// Loop mode 1 hands the frame just shown back to the bufferer so that it is
					// rendered again for the next pass.
					renderers[0].enqueue(nextFrame);
				}
				else if (viewer.settings.cineLoopMode == 2)
				{
					// Mode 2 enqueues the frame at the mirrored position size - index - 1; for
					// example, 5 frames and index 3 give frame 1.
					int targetIndex = frames.size() - index - 1;
					DicomFrame otherFrame = (DicomFrame) frames.elementAt(targetIndex);
					renderers[0].enqueue(otherFrame);
				}
				// Blocks until the repaint task has run on the event thread, so the previous pair
				// is recycled only after that.
				SwingUtilities.invokeAndWait(new ImageRepaintTask(this));
				if (previousImage != null)
				{
					renderers[0].recycle(previousImage);
				}
				viewer.resultsDialog.setStatusText(viewer.appConfig.messages.getString("operation.cineMovie.playingStatusLabel"));
				// Wait the specified length of time between frames:
				actualEnd = System.currentTimeMillis();
				frameCount++;
				// Sleeps until start + frameDelay * frameCount, rounded by the 0.5. For example,
				// with a 100 ms delay and the third frame done 250 ms after start, the sleep is
				// 300 - 250 = 50 ms; a late frame gives a non-positive value and no sleep.
				expectedEnd = (long) ((frameDelay * frameCount) + start - actualEnd + 0.5);
				if (expectedEnd > 0)
				{
					Thread.sleep(expectedEnd);
				}
			}
			catch (OutOfMemoryError error)
			{
				// After an OutOfMemoryError, buffering is shrunk and the loop continues; any other
				// exception is ignored and the loop goes on.
				recoverMemory();
			}
			catch (Exception e)
			{
				// Do nothing ...
			}
		}
	}

	/**
	 * Plays every panel's series together, each panel with its own index, direction, zoom and
	 * bufferer, all on one shared timer.
	 */
	private final void playAllSeries()
	{
		Vector panels = viewer.imagePanel.getAllImages();
		int[] indices = new int[panels.size()];
		for (int ii = 0; ii < indices.length; ii++) indices[ii] = 0;
		boolean[] forward = new boolean[panels.size()];
		for (int ii = 0; ii < forward.length; ii++) forward[ii] = true;
		float[] thisZoom = new float[panels.size()];
		for (int ii = 0; ii < thisZoom.length; ii++)
		{
			ImagePanel series = (ImagePanel) panels.elementAt(ii);
			if (viewer.settings.cineZoomMode == 0)
			{
				thisZoom[ii] = series.getFitZoom();
			}
			else if (viewer.settings.cineZoomMode == 2)
			{
				thisZoom[ii] = series.getZoom();
			}
			else
			{
				thisZoom[ii] = 1.0F;
			}
		}
		/*
		Initialize series "renderers":
		__________________________________________
		*/
		renderers = new ImageBufferer[panels.size()];
		// Panels without an image or series get no bufferer, and the play loop skips them.
		for (int ii = 0; ii < renderers.length; ii++)
		{
			DicomFrame frame = ((ImagePanel) panels.elementAt(ii)).getImageData();
			ImageSeries thisSeries = null;
			if (frame != null) thisSeries = frame.getSeries();
			if (thisSeries != null)
			{
				frames = thisSeries.getInstances();
				renderers[ii] = new ImageBufferer(thisZoom[ii], viewer.settings.cineBuffering);
				for (int jj = 0; jj < frames.size(); jj++)
				{
					DicomFrame thisFrame = (DicomFrame) frames.elementAt(jj);
					renderers[ii].enqueue(thisFrame);
				}
				renderers[ii].start();
			}
		}
		// Pairs shown for each panel in this pass and in the last one; the older pair is recycled
		// after the repaint.
		ImagePair[] currentImage = new ImagePair[panels.size()];
		ImagePair[] previousImage = new ImagePair[panels.size()];
		long start = 0;
		long expectedEnd = 0;
		long actualEnd = 0;
		frameCount = 0;
		speed = viewer.appConfig.cineFrameRate;
		DicomFrame nextFrame = null;
		while (running)
		{
			try
			{
				for (int ii = 0; ii < panels.size(); ii++)
				{
					previousImage[ii] = currentImage[ii];
					currentImage[ii] = null;
				}
				while (paused)
				{
					viewer.resultsDialog.setStatusText(viewer.appConfig.messages.getString("operation.cineMovie.pausedStatusLabel"));
					synchronized (lock)
					{
						lock.wait(1000);
						start = 0;
					}
				}
				if (!running) break;
				// Handle any multi-threaded timing considerations here:
				if (speed != viewer.appConfig.cineFrameRate || start == 0)
				{
					// Reset the playback timer:
					frameCount = 0;
					speed = viewer.appConfig.cineFrameRate;
					frameDelay = 1000 / speed;
					start = System.currentTimeMillis();
				}
				// Stays false once every series has played its last frame in loop mode 0.
				boolean more = false;
				for (int ii = 0; ii < panels.size(); ii++)
				{
					ImagePanel series = (ImagePanel) panels.elementAt(ii);
					DicomFrame frame = series.getImageData();
					ImageSeries thisSeries = null;
					if (frame != null) thisSeries = frame.getSeries();
					// A panel plays only while its index is below its series length.
					if (thisSeries != null && indices[ii] < thisSeries.getInstances().size())
					{
						more = true;
						// Fetch the pre-loaded image to play, and start
						// to load the next image to be played:
						frames = thisSeries.getInstances();
						nextFrame = (DicomFrame) frames.elementAt(indices[ii]);
						currentImage[ii] = renderers[ii].takeFrame();
						series.setImageWithCache(nextFrame, currentImage[ii].getRenderedImage(), currentImage[ii].getBufferedImage(), false);
						if (viewer.imagePanel.isSelected(series))
						{
							// Unlike single-series mode, both the Zoom and SelectStack tools are
							// refreshed for the selected panel.
							if (viewer.appConfig.getCurrentTool().getName().equals("Zoom") || viewer.appConfig.getCurrentTool().getName().equals("SelectStack"))
							{
								viewer.appConfig.getCurrentTool().refreshPanel();
							}
						}
						// Update the series index for the next pass:
						if (forward[ii])
						{
							indices[ii]++;
						}
						else
						{
							indices[ii]--;
						}
						if (indices[ii] == -1)
						{
							// Must be started over again ...
							indices[ii] = 1;
							forward[ii] = true;
						}
						// Update the series index based on playback loop mode:
						if (indices[ii] == frames.size())
						{
							// The index stays at the size, so the panel keeps its last frame while
							// the others play on.
							if (viewer.settings.cineLoopMode == 0) continue;
							else if (viewer.settings.cineLoopMode == 1) indices[ii] = 0;
							else if (viewer.settings.cineLoopMode == 2)
							{
								indices[ii] -= 2;
								forward[ii] = false;
							}
							else break;
						}
						// This will get the next image started on the way to loading:
						if (viewer.settings.cineLoopMode == 1)
						{
							renderers[ii].enqueue(nextFrame);
						}
						else if (viewer.settings.cineLoopMode == 2)
						{
							int targetIndex = frames.size() - indices[ii] - 1;
							DicomFrame otherFrame = (DicomFrame) frames.elementAt(targetIndex);
							renderers[ii].enqueue(otherFrame);
						}
					}
				}
				// Stopping is requested from the viewer once no panel had a frame left in this
				// pass.
				if (!more) viewer.stopPlayback();
				SwingUtilities.invokeAndWait(new ViewRepaintTask(this));
				for (int ii = 0; ii < panels.size(); ii++)
				{
					// Recycles a panel's previous pair only when a frame with a buffered image was
					// shown for that panel in this pass.
					if (renderers[ii] != null && currentImage[ii] != null)
					{
						if (currentImage[ii].getBufferedImage() != null)
						{
							renderers[ii].recycle(previousImage[ii]);
						}
					}
				}
				viewer.resultsDialog.setStatusText(viewer.appConfig.messages.getString("operation.cineMovie.playingStatusLabel"));
				// Wait the specified length of time between frames:
				actualEnd = System.currentTimeMillis();
				frameCount++;
				expectedEnd = (long) ((frameDelay * frameCount) + start - actualEnd + 0.5);
				if (expectedEnd > 0)
				{
					Thread.sleep(expectedEnd);
				}
			}
			catch (OutOfMemoryError error)
			{
				recoverMemory();
			}
			catch (Exception e)
			{
				// Do nothing ...
			}
		}
	}

	/**
	 * Frees memory after an OutOfMemoryError. It clears the panel caches, limits each bufferer to
	 * one buffered frame and a cache of one, and collects garbage. It then runs the memory-warning
	 * task on the event thread and waits for it, ignoring any failure, and collects again.
	 */
	private final void recoverMemory()
	{
		Vector panels = viewer.imagePanel.getAllImages();
		for (int ii = 0; ii < panels.size(); ii++)
		{
			((ImagePanel) panels.elementAt(ii)).setCachedImage(null);
		}
		if (renderers != null)
		{
			for (int ii = 0; ii < renderers.length; ii++)
			{
				if (renderers[ii] != null)
				{
					renderers[ii].setMaxBuffered(1);
					renderers[ii].setCacheSize(1);
				}
			}
		}
		System.gc();
		try
		{
			SwingUtilities.invokeAndWait(new MemoryWarningTask(this));
		}
		catch (Exception e)
		{
		}
		System.gc();
	}

	/**
	 * Stops playback of the movie. This takes effect before the next
	 * frame can be played back.
	 */
	public synchronized void stop()
	{
		// Clearing paused as well releases a loop that is waiting in its pause loop.
		running = false;
		paused = false;
		synchronized (lock)
		{
			// Wakes a waiting pause loop at once instead of after its one-second timeout.
			lock.notifyAll();
		}
		if (renderers != null)
		{
			for (int ii = 0; ii < renderers.length; ii++)
			{
				// Each existing bufferer is told to stop too.
				if (renderers[ii] != null) renderers[ii].setRunning(false);
			}
		}
	}

	/**
	 * Pauses playback of the movie.
	 */
	public synchronized void pause()
	{
		// The play loop sees this at its next frame and then waits in one-second steps.
		paused = true;
	}

	/**
	 * Resumes playback of the movie.
	 */
	public synchronized void resume()
	{
		// Notifying lock ends the current wait; the loop then restarts its timer, because start
		// was zeroed while paused.
		paused = false;
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}
}
