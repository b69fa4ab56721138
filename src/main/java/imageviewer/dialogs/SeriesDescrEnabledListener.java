/*
 * Forwards each action event, unchanged, to the HangingProtocolEditor given at construction by
 * calling its updateSeriesDescrEnabled with the event.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SeriesDescrEnabledListener implements ActionListener
{
    final HangingProtocolEditor viewer;

    SeriesDescrEnabledListener(HangingProtocolEditor viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        viewer.updateSeriesDescrEnabled(e);
    }
}
