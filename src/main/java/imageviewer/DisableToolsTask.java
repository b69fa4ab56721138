/*
 * Event-thread task queued by ViewerActions.beginLoad that turns off user input across the viewer:
 * the left panel's controls and toolbar, the controls of the find and open-studies frames, and the
 * tools of the side, right and overlay panels.
 */
package imageviewer;

class DisableToolsTask implements Runnable
{
    final ViewerActions viewer;

    DisableToolsTask(ViewerActions viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        // Each part is null-checked, so absent panels or frames are skipped instead of raising a
        // NullPointerException.
        if (viewer.viewer.leftPanel != null)
        {
            viewer.viewer.leftPanel.setControlsEnabled(false);
            viewer.viewer.leftPanel.setToolbarEnabled(false);
        }

        if (viewer.viewer.findFrame != null)
            viewer.viewer.findFrame.setControlsEnabled(false);
        if (viewer.viewer.openStudiesFrame != null)
            viewer.viewer.openStudiesFrame.setControlsEnabled(false);

        if (viewer.viewer.sidePanel != null)
            viewer.viewer.sidePanel.disableTools();
        if (viewer.viewer.rightPanel != null)
            viewer.viewer.rightPanel.disableTools();
        if (viewer.viewer.overlayPanel != null)
            viewer.viewer.overlayPanel.disableTools();
    }
}
