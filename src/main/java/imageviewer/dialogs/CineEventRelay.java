package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes cine control actions through the static CineControls.handleEvent with the owner passed
 * explicitly.
 */
class CineEventRelay implements ActionListener {
    final CineControls owner;

    CineEventRelay(CineControls owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        CineControls.handleEvent(owner, event);
    }
}
