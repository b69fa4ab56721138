/*
 * Forwards each action event to the PrintDialog given at construction by calling its
 * insertFooterPatientId with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterPatientIdListener implements ActionListener
{
    final PrintDialog viewer;

    FooterPatientIdListener(PrintDialog viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.insertFooterPatientId(e);
    }
}
