/*
 * Forwards an action event unchanged to PrintPrefsDialog.insertHeaderModality, letting that dialog
 * method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderModalityForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    HeaderModalityForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.insertHeaderModality(e);
    }

}
