package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button or menu actions to ViewerMenuActions.confirmAndClose, passing the original event
 * unchanged.
 */
class ViewerActionRelay implements ActionListener {
    final ViewerMenuActions actions;

    ViewerActionRelay(ViewerMenuActions actions) {
        this.actions = actions;
    }

    public void actionPerformed(ActionEvent event) {
        actions.confirmAndClose(event);
    }
}
