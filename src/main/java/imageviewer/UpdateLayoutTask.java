/*
 * Has the results dialog, right panel and overlay panel each update their layout, in that order,
 * skipping any that is null.
 */
package imageviewer;

class UpdateLayoutTask implements Runnable
{
	final ViewerActions	owner;

	UpdateLayoutTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		if (owner.viewer.resultsDialog != null) owner.viewer.resultsDialog.updateLayout();
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.updateLayout();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.updateLayout();
	}
}
