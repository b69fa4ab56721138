/*
 * Forwards each action event to the HangingProtocolEditor given at construction by calling its
 * selectNextPanelD with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextPanelDListener implements ActionListener
{
    final HangingProtocolEditor viewer;

    NextPanelDListener(HangingProtocolEditor viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.selectNextPanelD(e);
    }
}
