/*
 * Forwards each action event to the HangingProtocolEditor given at construction by calling its
 * selectNextPanelC with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextPanelCListener implements ActionListener
{
    final HangingProtocolEditor viewer;

    NextPanelCListener(HangingProtocolEditor viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.selectNextPanelC(e);
    }
}
