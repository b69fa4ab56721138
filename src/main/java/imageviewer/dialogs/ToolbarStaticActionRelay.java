package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the OK button's event to the editor's saveRule.
 */
class ToolbarStaticActionRelay implements ActionListener {
    final HangingProtocolEditor editor;

    ToolbarStaticActionRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.saveRule(event);
    }
}
