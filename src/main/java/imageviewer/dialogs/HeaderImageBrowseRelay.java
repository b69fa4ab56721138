/*
 * Passes each action event, unchanged, to onHeaderImageBrowse on the owning print dialog, acting
 * as that button's listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderImageBrowseRelay implements ActionListener {
    final PrintDialog owner;

    HeaderImageBrowseRelay(PrintDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        owner.onHeaderImageBrowse(event);
    }
}
