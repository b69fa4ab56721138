package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the header image checkbox changes on to the print preferences dialog for updating.
 */
class AccessActionForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    AccessActionForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event is passed on whole, so the dialog can read which control fired it.
        controller.updateHeaderImageControls(e);
    }

}
