/*
 * Re-enables the left panel's controls and toolbar and the record actions of the find and
 * open-studies frames, leaving the side, right and overlay panels untouched.
 */
package imageviewer;

import renlador.model.DicomRecord;

class EnableControlsTask implements Runnable
{
	final ViewerActions	owner;

	EnableControlsTask(ViewerActions owner)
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
		// The cast gives the null argument the DicomRecord type that the call is resolved against.
		if (owner.viewer.findFrame != null) owner.viewer.findFrame.enableRecordActions((DicomRecord) null);
		if (owner.viewer.openStudiesFrame != null) owner.viewer.openStudiesFrame.enableRecordActions((DicomRecord) null);
	}
}
