/*
 * Resets the owning font chooser dialog's selectedIndex to 0, then disposes of the dialog when its
 * action fires.
 */
package imageviewer.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseDialogListener implements ActionListener
{
	final FontChooserDialog	owner;

	CloseDialogListener(FontChooserDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.selectedIndex = 0;
		owner.dispose();
	}
}
