/*
 * Relays every action event unchanged to the hanging protocol editor's onRightToolButtonClick,
 * giving that handler its own listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RightToolButtonRelay implements ActionListener {
    final HangingProtocolEditor editor;

    RightToolButtonRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.onRightToolButtonClick(event);
    }
}
