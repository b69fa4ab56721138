/*
 * Forwards each action event to the PrintDialog given at construction by calling its
 * onFooterFontChoose with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterFontChooseListener implements ActionListener
{
    final PrintDialog viewer;

    FooterFontChooseListener(PrintDialog viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.onFooterFontChoose(e);
    }
}
