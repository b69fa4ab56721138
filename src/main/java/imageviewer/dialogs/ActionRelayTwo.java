package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayTwo implements ActionListener
{

    final PrintPrefsDialog menuActions;

    /**
     * Forwards each event to insertFooterModality of the given dialog.
     */
    ActionRelayTwo(PrintPrefsDialog actions)
    {
        menuActions = actions;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        menuActions.insertFooterModality(actionevent);
    }
}
