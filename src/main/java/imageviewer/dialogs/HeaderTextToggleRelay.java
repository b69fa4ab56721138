/*
 * Forwards each action event unchanged to onHeaderTextToggled on the owning print dialog, acting
 * as its separate listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderTextToggleRelay implements ActionListener {
    final PrintDialog owner;

    HeaderTextToggleRelay(PrintDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        owner.onHeaderTextToggled(event);
    }
}
