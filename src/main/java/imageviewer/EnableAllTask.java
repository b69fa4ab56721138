/*
 * Re-enables the left panel's controls and toolbar and the controls of the find and open-studies
 * frames, and calls enableAll on the side, right and overlay panels.
 */
package imageviewer;

class EnableAllTask implements Runnable
{
	final ViewerActions	owner;

	EnableAllTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		if (owner.viewer.leftPanel != null)
		{
			owner.viewer.leftPanel.setControlsEnabled(true);
			owner.viewer.leftPanel.setToolbarEnabled(true);
		}
		if (owner.viewer.findFrame != null) owner.viewer.findFrame.setControlsEnabled(true);
		if (owner.viewer.openStudiesFrame != null) owner.viewer.openStudiesFrame.setControlsEnabled(true);
		// The three panels have their own enableAll entry point, while the frames take a plain
		// boolean.
		if (owner.viewer.sidePanel != null) owner.viewer.sidePanel.enableAll();
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.enableAll();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.enableAll();
	}
}
