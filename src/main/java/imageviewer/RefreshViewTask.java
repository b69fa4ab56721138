/*
 * Asks the results dialog, right panel and overlay panel to refresh their views, in that order,
 * skipping any that is null.
 */
package imageviewer;

class RefreshViewTask implements Runnable
{
	final ViewerActions	owner;

	RefreshViewTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		if (owner.viewer.resultsDialog != null) owner.viewer.resultsDialog.refreshView();
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.refreshView();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.refreshView();
	}
}
