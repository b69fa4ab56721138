/*
 * Forwards an action event unchanged to PrintPrefsDialog.updateFooterTextControls, so that dialog
 * method can be attached as its own listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterTextControlsForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterTextControlsForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.updateFooterTextControls(e);
    }

}
