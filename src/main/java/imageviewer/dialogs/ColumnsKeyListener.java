/*
 * Forwards each key release to the HangingProtocolEditor given at construction by calling its
 * onColumnsKeyReleased with the event.
 */
package imageviewer.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ColumnsKeyListener extends KeyAdapter
{
    final HangingProtocolEditor viewer;

    ColumnsKeyListener(HangingProtocolEditor viewer)
    {
        super();

        this.viewer = viewer;
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        viewer.onColumnsKeyReleased(e);
    }
}
