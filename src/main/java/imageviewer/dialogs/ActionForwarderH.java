package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class is used to forward action events to its parent dialog.
 */
class ActionForwarderH implements ActionListener {
	//ATTRIBUTES
	final PrintDialog parent;

	//CONSTRUCTORS
	ActionForwarderH(PrintDialog parent) {
		// The dialog this forwarder calls back into; it is fixed for the forwarder's lifetime.
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent e) {
		// Sends every action event, whatever its source, to the study date header insertion.
		parent.insertHeaderStudyDate(e);
	}
}
