/*
 * Other code changes the viewer's panels and frames through these methods. refreshViews and
 * refreshTools act at once on the calling thread. Every other action method only wraps itself in a
 * small task object and queues it with SwingUtilities.invokeLater, so the Swing changes happen
 * later on the event thread, in the order the calls were made. The tasks reach the ImageViewer
 * through the viewer field and read its panels when they run, not when they are queued. The
 * synchronized modifier orders the callers, but the lock is no longer held when a queued task
 * runs.
 */
package imageviewer;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**Actions on the viewer's panels and frames.  Most of
   them are scheduled on the Swing event thread.*/
public class ViewerActions
{
    /**
     * Shared with every queued task, which reaches the ImageViewer's panels through it; the
     * constructor sets it.
     */
    ImageViewer viewer = null;

    public ViewerActions(ImageViewer topObject)
    {
        viewer = topObject;
    }

    /**Called when the panel needs to be updated.*/
    public synchronized void refreshViews()
    {
        // Update the panel to show the values associated with the current tool.
        if (viewer.appConfig.getCurrentTool() != null)
            viewer.appConfig.getCurrentTool().refreshPanel();

        // The results dialog and the control panel are refreshed only while visible, so hidden
        // ones are not redrawn.
        if (viewer.resultsDialog != null && viewer.resultsDialog.isVisible())
            viewer.resultsDialog.refresh();

        if (viewer.controlPanel != null && viewer.controlPanel.isVisible())
            viewer.controlPanel.refresh();
        if (viewer.sidePanel != null) {
                    viewer.sidePanel.refreshViews();
        }
        DicomFrame currentFrame = null;
        if (viewer.imagePanel != null)
            currentFrame = viewer.imagePanel.getCurrentFrame();

        Vector frames = null;
        ImageSeries image = null;

        // Refresh the thumbnail panel for the current frame
        if (currentFrame != null)
        {
            // A series' index is its position in ViewerState's collection, kept current by
            // addImage, so this lookup finds that series' frames; a null result skips the
            // thumbnail sync.
            image = currentFrame.getSeries();
            if (image != null)
                frames = viewer.appConfig.getSeriesImages(image.getSeriesIndex());
            if (frames != null && image != null && currentFrame != null)
            {
                // The thumbnail panel follows the main image only when the settings ask for it.
                if (viewer.settings.syncThumbSelWithImgSel && viewer.thumbnailPanel != null)
                    viewer.thumbnailPanel.showFrame(currentFrame, true);
            }
        }

        // Refresh whatever image is currently displayed in the main viewer.
        if ((viewer.settings.refreshImageOnUpdate || viewer.settings.refreshOverlayOnUpdate || viewer.settings.refreshAnnotationsOnUpdate) && viewer.imagePanel != null)
            viewer.imagePanel.refresh(false);
    }

    public synchronized void refreshTools()
    {
        if (viewer.findFrame != null)
            viewer.findFrame.refreshTools();
        if (viewer.openStudiesFrame != null)
            viewer.openStudiesFrame.refreshTools();
        if (viewer.leftPanel != null)
            viewer.leftPanel.refreshTools();
    }

    /**Runs on the Swing event thread.*/
    public synchronized void onLayoutChanged()
    {
        SwingUtilities.invokeLater(new ClearPanelTask(this));
    }

    public synchronized void refreshPanel()
    {
        SwingUtilities.invokeLater(new RefreshPanelTask(this));
    }

    public synchronized void resetView()
    {
        SwingUtilities.invokeLater(new ResetViewTask(this));
    }

    /**
     * Queues DisableToolsTask. The EnableLayoutTask queued by endLoad re-enables the left panel
     * and frames that this disables, but calls enableLayout rather than enableTools on the other
     * panels.
     */
    public synchronized void beginLoad()
    {
         SwingUtilities.invokeLater(new DisableToolsTask(this));
    }

    public synchronized void endLoad()
    {
        SwingUtilities.invokeLater(new EnableLayoutTask(this));
    }

   public synchronized void pausePlayback()
   {
        SwingUtilities.invokeLater(new DisableControlsTask(this));
   }

   public synchronized void resumePlayback()
   {
        SwingUtilities.invokeLater(new EnableToolsTask(this));
   }

   public synchronized void beforeThumbnailLoad()
   {
        SwingUtilities.invokeLater(new DisableAllTask(this));
   }

   public synchronized void afterThumbnailLoad()
   {
        SwingUtilities.invokeLater(new EnableAllTask(this));
   }

   public synchronized void reset()
   {
        SwingUtilities.invokeLater(new ResetViewerTask(this));
   }

   public synchronized void finish()
   {
      SwingUtilities.invokeLater(new EnableControlsTask(this));
   }

   public synchronized void updateTreeRootState()
   {
       SwingUtilities.invokeLater(new RepaintTask(this));
   }

   public synchronized void resetLayout()
   {
       SwingUtilities.invokeLater(new RefreshViewTask(this));
   }

   public synchronized void updateScreen()
   {
       SwingUtilities.invokeLater(new UpdateLayoutTask(this));
   }

   public synchronized void updateStatus()
   {
       SwingUtilities.invokeLater(new SyncViewsTask(this));
   }

}
