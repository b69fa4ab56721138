/*
 * Event-thread task queued by ViewerActions.endLoad that re-enables the left panel's controls and
 * toolbar and the find and open-studies frames. It then calls enableLayout, not enableTools, on
 * the side, right and overlay panels, skipping any that are null.
 */
package imageviewer;

class EnableLayoutTask implements Runnable
{
    final ViewerActions viewer;

    EnableLayoutTask(ViewerActions viewer)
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
					viewer.viewer.sidePanel.enableLayout();
			if (viewer.viewer.rightPanel != null)
					viewer.viewer.rightPanel.enableLayout();
			if (viewer.viewer.overlayPanel != null)
				viewer.viewer.overlayPanel.enableLayout();
    }
}
