/*
 * Event-thread task that clears the viewer's side panel, skipping it when the panel is absent.
 */
package imageviewer;

class ClearPanelTask implements Runnable
{
    final ViewerActions viewer;

    ClearPanelTask(ViewerActions viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        if (viewer.viewer.sidePanel != null)
            viewer.viewer.sidePanel.clearPanel();
    }
}
