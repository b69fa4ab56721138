package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class is used to forward action events to its parent dialog.
 */
class ActionForwarderF implements ActionListener {
	//ATTRIBUTES
	final PrintDialog parent;

	//CONSTRUCTORS
	ActionForwarderF(PrintDialog parent) {
		// The dialog this forwarder calls back into; it is fixed for the forwarder's lifetime.
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent e) {
		// Sends every action event, whatever its source, to the patient id header insertion.
		parent.insertHeaderPatientId(e);
	}
}
