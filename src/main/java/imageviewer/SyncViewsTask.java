/*
 * Calls syncViews on the results dialog, right panel and overlay panel in that order, skipping any
 * that is null.
 */
package imageviewer;

class SyncViewsTask implements Runnable
{
	final ViewerActions	owner;

	SyncViewsTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		if (owner.viewer.resultsDialog != null) owner.viewer.resultsDialog.syncViews();
		if (owner.viewer.rightPanel != null) owner.viewer.rightPanel.syncViews();
		if (owner.viewer.overlayPanel != null) owner.viewer.overlayPanel.syncViews();
	}
}
