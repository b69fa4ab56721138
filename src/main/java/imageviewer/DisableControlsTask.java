/*
 * Disables the left panel and the two frames the same way as the full-disable task, but calls
 * disableControls rather than disableAll on the side, right and overlay panels.
 */
package imageviewer;

class DisableControlsTask implements Runnable
{
	final ViewerActions	owner;

	DisableControlsTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		// Components that are null are skipped, so only panels and frames that exist are touched.
		if (owner.viewer.leftPanel != null)
		{
			owner.viewer.leftPanel.setControlsEnabled(false);
			owner.viewer.leftPanel.setToolbarEnabled(false);
		}
		if (owner.viewer.findFrame != null) owner.viewer.findFrame.setControlsEnabled(false);
		if (owner.viewer.openStudiesFrame != null) owner.viewer.openStudiesFrame.setControlsEnabled(false);
		if (owner.viewer.sidePanel != null) owner.viewer.sidePanel.disableControls();
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.disableControls();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.disableControls();
	}
}
