/*
 * Event-thread task queued by ViewerActions.resumePlayback that reverses DisableToolsTask step for
 * step. It re-enables the left panel's controls and toolbar, the find and open-studies frames, and
 * the tools of the side, right and overlay panels, skipping any that are null.
 */
package imageviewer;

class EnableToolsTask implements Runnable
{
    final ViewerActions viewer;

    EnableToolsTask(ViewerActions viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        if (viewer.viewer.leftPanel != null)
        {
            viewer.viewer.leftPanel.setControlsEnabled(true);
            viewer.viewer.leftPanel.setToolbarEnabled(true);
        }

        if (viewer.viewer.findFrame != null)
            viewer.viewer.findFrame.setControlsEnabled(true);
        if (viewer.viewer.openStudiesFrame != null)
            viewer.viewer.openStudiesFrame.setControlsEnabled(true);

        if (viewer.viewer.sidePanel != null)
            viewer.viewer.sidePanel.enableTools();
        if (viewer.viewer.rightPanel != null)
            viewer.viewer.rightPanel.enableTools();
        if (viewer.viewer.overlayPanel != null)
            viewer.viewer.overlayPanel.enableTools();
    }
}
