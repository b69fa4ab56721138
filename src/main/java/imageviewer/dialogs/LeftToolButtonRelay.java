/*
 * Forwards each action event unchanged to the hanging protocol editor's onLeftToolButtonClick,
 * acting as that button's separate listener.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LeftToolButtonRelay implements ActionListener {
    final HangingProtocolEditor editor;

    LeftToolButtonRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.onLeftToolButtonClick(event);
    }
}
