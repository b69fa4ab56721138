/*
 * Event-thread task queued by ViewerActions.refreshPanel that refreshes the side panel and then
 * the overlay panel, each only if present.
 */
package imageviewer;

class RefreshPanelTask implements Runnable
{
    final ViewerActions viewer;

    RefreshPanelTask(ViewerActions viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        if (viewer.viewer.sidePanel != null)
            viewer.viewer.sidePanel.refreshPanel();
        if (viewer.viewer.overlayPanel != null)
            viewer.viewer.overlayPanel.refreshPanel();
    }
}
