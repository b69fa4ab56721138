/*
 * Forwards each action event unchanged to the owning print dialog's onHeaderFontChoose, so a
 * listener object can reach it.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderFontChooseRelay implements ActionListener {
    final PrintDialog owner;

    HeaderFontChooseRelay(PrintDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        owner.onHeaderFontChoose(event);
    }
}
