/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's
 * updateHeaderTextControls method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderTextControlsForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderTextControlsForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.updateHeaderTextControls(evt);
    }
}
