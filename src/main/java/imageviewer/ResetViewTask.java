/*
 * Event-thread task queued by ViewerActions.resetView that resets the side panel's view and then
 * the overlay panel's, skipping absent ones.
 */
package imageviewer;

class ResetViewTask implements Runnable
{
    final ViewerActions viewer;

    ResetViewTask(ViewerActions viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        if (viewer.viewer.sidePanel != null)
            viewer.viewer.sidePanel.resetView();
        if (viewer.viewer.overlayPanel != null)
            viewer.viewer.overlayPanel.resetView();
    }
}
