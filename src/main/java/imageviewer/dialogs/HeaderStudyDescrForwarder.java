/*
 * Hands every action event it receives straight to the owning PrintPrefsDialog's
 * insertHeaderStudyDescr method, so a control can be wired to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderStudyDescrForwarder implements ActionListener {

    final PrintPrefsDialog owner;

    HeaderStudyDescrForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.insertHeaderStudyDescr(evt);
    }
}
