/*
 * Disables the left panel's controls and toolbar, the controls of the find and open-studies
 * frames, and calls disableAll on the side, right and overlay panels.
 */
package imageviewer;

class DisableAllTask implements Runnable
{
	final ViewerActions	owner;

	DisableAllTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		// Each component is checked for null, so the task can run before every panel or frame has
		// been created.
		if (owner.viewer.leftPanel != null)
		{
			owner.viewer.leftPanel.setControlsEnabled(false);
			owner.viewer.leftPanel.setToolbarEnabled(false);
		}
		if (owner.viewer.findFrame != null) owner.viewer.findFrame.setControlsEnabled(false);
		if (owner.viewer.openStudiesFrame != null) owner.viewer.openStudiesFrame.setControlsEnabled(false);
		if (owner.viewer.sidePanel != null) owner.viewer.sidePanel.disableAll();
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.disableAll();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.disableAll();
	}
}
