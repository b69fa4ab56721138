/*
 * Forwards an action event unchanged to PrintPrefsDialog.editFooterFont, letting that dialog
 * method be registered as a separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterFontForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterFontForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.editFooterFont(e);
    }

}
