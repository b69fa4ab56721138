package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the event through the editor's static handleEvent, passing the editor explicitly as the
 * target.
 */
class ToolbarStaticActionRelay implements ActionListener {
    final HangingProtocolEditor editor;

    ToolbarStaticActionRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        HangingProtocolEditor.handleEvent(editor, event);
    }
}
