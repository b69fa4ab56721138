/*
 * Forwards an action event unchanged to PrintPrefsDialog.insertHeaderSeriesDescr, letting that
 * dialog method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderSeriesDescrForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    HeaderSeriesDescrForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.insertHeaderSeriesDescr(e);
    }

}
