/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's editHeaderFont
 * method, letting a control invoke it.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderFontForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderFontForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.editHeaderFont(evt);
    }
}
