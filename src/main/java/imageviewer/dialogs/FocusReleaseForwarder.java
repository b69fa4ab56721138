package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the Cancel button's action to HangingProtocolEditor.cancelDialog, which closes the editor
 * without saving.
 */
class FocusReleaseForwarder implements ActionListener {

    final HangingProtocolEditor owner;

    FocusReleaseForwarder(HangingProtocolEditor owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.cancelDialog(evt);
    }
}
