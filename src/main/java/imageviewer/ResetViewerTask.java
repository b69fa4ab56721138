/*
 * Disables the left panel's controls and toolbar and the record actions of the find and
 * open-studies frames, while the other panels keep their state.
 */
package imageviewer;

import renlador.model.DicomRecord;

class ResetViewerTask implements Runnable
{
	final ViewerActions	owner;

	ResetViewerTask(ViewerActions owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		if (owner.viewer.leftPanel != null)
		{
			owner.viewer.leftPanel.setControlsEnabled(false);
			owner.viewer.leftPanel.setToolbarEnabled(false);
		}
		// The cast gives the null argument the DicomRecord type that the call is resolved against.
		if (owner.viewer.findFrame != null) owner.viewer.findFrame.disableRecordActions((DicomRecord) null);
		if (owner.viewer.openStudiesFrame != null) owner.viewer.openStudiesFrame.disableRecordActions((DicomRecord) null);
	}
}
