package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class is used to forward action events to its parent dialog.
 */
class ActionForwarderG implements ActionListener {
	//ATTRIBUTES
	final PrintDialog parent;

	//CONSTRUCTORS
	ActionForwarderG(PrintDialog parent) {
		// The dialog this forwarder calls back into; it is fixed for the forwarder's lifetime.
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent e) {
		// Sends every action event, whatever its source, to the study description header
		// insertion.
		parent.insertHeaderStudyDescr(e);
	}
}
