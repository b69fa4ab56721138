/*
 * Forwards each action event to the HangingProtocolEditor given at construction by calling its
 * selectNextPanelB with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextPanelBListener implements ActionListener
{
    final HangingProtocolEditor viewer;

    NextPanelBListener(HangingProtocolEditor viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.selectNextPanelB(e);
    }
}
