/*
 * Passes each action event, unchanged, to the hanging protocol editor's onWheelToolButtonClick,
 * serving as that button's own listener object.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WheelToolButtonRelay implements ActionListener {
    final HangingProtocolEditor editor;

    WheelToolButtonRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.onWheelToolButtonClick(event);
    }
}
