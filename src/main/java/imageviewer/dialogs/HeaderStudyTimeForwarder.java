/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's
 * insertHeaderStudyTime method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderStudyTimeForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderStudyTimeForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.insertHeaderStudyTime(evt);
    }
}
