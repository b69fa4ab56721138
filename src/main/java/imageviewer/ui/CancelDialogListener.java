package imageviewer.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the font chooser with selectedIndex set to 1, so the caller keeps its previous style.
 */
class CancelDialogListener implements ActionListener
{
	final FontChooserDialog	owner;

	CancelDialogListener(FontChooserDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		// The index is set before dispose, so it is already in place once the dialog is gone.
		owner.selectedIndex = 1;
		owner.dispose();
	}
}
