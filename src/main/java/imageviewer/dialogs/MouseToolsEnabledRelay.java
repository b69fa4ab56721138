/*
 * Passes each action event, unchanged, to onMouseToolsEnabledChanged on the hanging protocol
 * editor, serving as a standalone listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MouseToolsEnabledRelay implements ActionListener {
    final HangingProtocolEditor editor;

    MouseToolsEnabledRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.onMouseToolsEnabledChanged(event);
    }
}
