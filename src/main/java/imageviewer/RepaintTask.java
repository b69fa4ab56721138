/*
 * Repaints the right and overlay panels' views, skipping either one that has not been created.
 */
package imageviewer;

class RepaintTask implements Runnable
{
	final ViewerActions	owner;

	RepaintTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.repaintView();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.repaintView();
	}
}
