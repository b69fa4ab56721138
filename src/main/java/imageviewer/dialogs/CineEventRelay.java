package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes cine control actions through the static PrintDialog.handleEvent with the owner passed
 * explicitly.
 */
class CineEventRelay implements ActionListener {
    final PrintDialog owner;

    CineEventRelay(PrintDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        PrintDialog.handleEvent(owner, event);
    }
}
