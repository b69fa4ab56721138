/*
 * Forwards each action event to the PrintDialog given at construction by calling its
 * insertFooterStudyDate with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterStudyDateListener implements ActionListener
{
    final PrintDialog viewer;

    FooterStudyDateListener(PrintDialog viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.insertFooterStudyDate(e);
    }
}
