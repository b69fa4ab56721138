package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayOne implements ActionListener
{

    final ViewerMenuActions menuActions;

    /**
     * Forwards each event to actionOne of the given menu actions.
     */
    ActionRelayOne(ViewerMenuActions actions)
    {
        menuActions = actions;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        menuActions.actionOne(actionevent);
    }
}
