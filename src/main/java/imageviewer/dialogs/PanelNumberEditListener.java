/*
 * Forwards each action event, unchanged, to the HangingProtocolEditor given at construction by
 * calling its onPanelNumberEdited with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelNumberEditListener implements ActionListener
{
    final HangingProtocolEditor viewer;

    PanelNumberEditListener(HangingProtocolEditor viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.onPanelNumberEdited(e);
    }
}
