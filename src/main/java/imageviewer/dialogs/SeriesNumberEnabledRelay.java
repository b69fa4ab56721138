/*
 * Forwards each action event unchanged to updateSeriesNumberEnabled on the hanging protocol
 * editor, acting as a separate listener object for it.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SeriesNumberEnabledRelay implements ActionListener {
    final HangingProtocolEditor editor;

    SeriesNumberEnabledRelay(HangingProtocolEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.updateSeriesNumberEnabled(event);
    }
}
