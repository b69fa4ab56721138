package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the footer image browse action on to the print preferences dialog, which does the real
 * work.
 */
class FooterImageBrowseForwarder implements ActionListener {

    final PrintPrefsDialog controller;

    FooterImageBrowseForwarder(PrintPrefsDialog controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.browseFooterImage(e);
    }

}
