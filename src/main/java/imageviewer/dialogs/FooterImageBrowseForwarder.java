/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's browseFooterImage
 * method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterImageBrowseForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    FooterImageBrowseForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.browseFooterImage(evt);
    }
}
