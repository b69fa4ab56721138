package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the action to HangingProtocolEditor.releaseKeyboardFocus so the frame gives up keyboard
 * focus.
 */
class FocusReleaseForwarder implements ActionListener {

    final HangingProtocolEditor owner;

    FocusReleaseForwarder(HangingProtocolEditor owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.releaseKeyboardFocus(evt);
    }
}
