/*
 * Forwards each action event to the PrintDialog given at construction by calling its
 * onFooterImageBrowse with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterImageBrowseListener implements ActionListener
{
    final PrintDialog viewer;

    FooterImageBrowseListener(PrintDialog viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.onFooterImageBrowse(e);
    }
}
