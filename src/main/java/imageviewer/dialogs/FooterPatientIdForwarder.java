/*
 * Forwards an action event unchanged to PrintPrefsDialog.insertFooterPatientId, letting that
 * dialog method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterPatientIdForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterPatientIdForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.insertFooterPatientId(e);
    }

}
