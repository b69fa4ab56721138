package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the header image checkbox changes on to the print dialog (the one handler of PrintDialog
 * that has no listener class of its own).
 */
class CineEventRelay implements ActionListener {
    final PrintDialog owner;

    CineEventRelay(PrintDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        owner.headerEnableChanged(event);
    }
}
