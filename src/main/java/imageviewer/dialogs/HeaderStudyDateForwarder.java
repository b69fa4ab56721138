/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's
 * insertHeaderStudyDate method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderStudyDateForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderStudyDateForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.insertHeaderStudyDate(evt);
    }
}
