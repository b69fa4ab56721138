/*
 * Passes every action event it receives, unchanged, to the owning AboutDialog's closeDialog
 * method, so one control can trigger it.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutCloseForwarder implements ActionListener {

    final AboutDialog owner;

    AboutCloseForwarder(AboutDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.closeDialog(evt);
    }
}
