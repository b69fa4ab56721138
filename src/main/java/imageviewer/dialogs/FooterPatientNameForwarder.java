/*
 * Forwards an action event unchanged to PrintPrefsDialog.insertFooterPatientName, letting that
 * dialog method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterPatientNameForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterPatientNameForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.insertFooterPatientName(e);
    }

}
