package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the study description type changes to the editor's updateStudyDescrEnabled, keeping the
 * editor's handler out of its public listener interface.
 */
class ViewerAccessActionListener implements ActionListener
{
    final HangingProtocolEditor viewer;

    ViewerAccessActionListener(HangingProtocolEditor viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.updateStudyDescrEnabled(e);
    }
}
