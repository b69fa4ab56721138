/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's browseHeaderImage
 * method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderImageBrowseForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderImageBrowseForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.browseHeaderImage(evt);
    }
}
