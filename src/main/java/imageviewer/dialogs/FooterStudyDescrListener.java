/*
 * Forwards each action event to the PrintDialog given at construction by calling its
 * insertFooterStudyDescr with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterStudyDescrListener implements ActionListener
{
    final PrintDialog viewer;

    FooterStudyDescrListener(PrintDialog viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.insertFooterStudyDescr(e);
    }
}
