package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the action to HangingProtocolFrame.releaseKeyboardFocus so the frame gives up keyboard
 * focus.
 */
class FocusReleaseForwarder implements ActionListener {

    final HangingProtocolFrame owner;

    FocusReleaseForwarder(HangingProtocolFrame owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.releaseKeyboardFocus(evt);
    }
}
