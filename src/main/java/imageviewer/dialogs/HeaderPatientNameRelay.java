/*
 * Relays every action event unchanged to the owning print dialog's insertHeaderPatientName,
 * serving as a standalone listener for it.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderPatientNameRelay implements ActionListener {
    final PrintDialog owner;

    HeaderPatientNameRelay(PrintDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        owner.insertHeaderPatientName(event);
    }
}
