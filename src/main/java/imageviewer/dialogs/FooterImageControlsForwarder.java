/*
 * Forwards an action event unchanged to PrintPrefsDialog.updateFooterImageControls, so that dialog
 * method can be attached as its own listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterImageControlsForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterImageControlsForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.updateFooterImageControls(e);
    }

}
