/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's
 * insertHeaderPatientId method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderPatientIdForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderPatientIdForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.insertHeaderPatientId(evt);
    }
}
