/*
 * Forwards each action event to the PrintDialog given at construction by calling its
 * onFooterTextToggled with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterTextToggleListener implements ActionListener
{
    final PrintDialog viewer;

    FooterTextToggleListener(PrintDialog viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.onFooterTextToggled(e);
    }
}
