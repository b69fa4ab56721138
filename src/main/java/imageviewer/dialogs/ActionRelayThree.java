package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayThree implements ActionListener
{

    final PrintPrefsDialog menuActions;

    /**
     * Forwards each event to close of the given dialog.
     */
    ActionRelayThree(PrintPrefsDialog actions)
    {
        menuActions = actions;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        menuActions.close(actionevent);
    }
}
