package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button or menu actions to PrintPrefsDialog.confirmAndClose, passing the original event
 * unchanged.
 */
class ViewerActionRelay implements ActionListener {
    final PrintPrefsDialog actions;

    ViewerActionRelay(PrintPrefsDialog actions) {
        this.actions = actions;
    }

    public void actionPerformed(ActionEvent event) {
        actions.confirmAndClose(event);
    }
}
