/*
 * Forwards an action event unchanged to PrintPrefsDialog.insertFooterStudyDate, letting that
 * dialog method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterStudyDateForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterStudyDateForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.insertFooterStudyDate(e);
    }

}
