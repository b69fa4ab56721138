/*
 * Adapts the dialog's insertFooterSeriesDescr handler to an ActionListener: the constructor stores
 * the dialog, and actionPerformed passes each event straight to that method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayOne implements ActionListener
{

    final PrintPrefsDialog menuActions;

    /**
     * Forwards each event to insertFooterSeriesDescr of the given dialog.
     */
    ActionRelayOne(PrintPrefsDialog actions)
    {
        menuActions = actions;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        menuActions.insertFooterSeriesDescr(actionevent);
    }
}
