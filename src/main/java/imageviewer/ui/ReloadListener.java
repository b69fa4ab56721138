/*
 * Rebuilds the owning font chooser dialog's preview whenever the action it is attached to fires.
 */
package imageviewer.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadListener implements ActionListener
{
	final FontChooserDialog	owner;

	ReloadListener(FontChooserDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.updatePreview();
	}
}
