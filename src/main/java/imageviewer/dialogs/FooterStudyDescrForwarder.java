/*
 * Forwards an action event unchanged to PrintPrefsDialog.insertFooterStudyDescr, letting that
 * dialog method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterStudyDescrForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterStudyDescrForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.insertFooterStudyDescr(e);
    }

}
