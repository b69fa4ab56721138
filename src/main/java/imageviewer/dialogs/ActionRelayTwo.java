package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayTwo implements ActionListener
{

    final ViewerMenuActions menuActions;

    /**
     * Forwards each event to actionTwo of the given menu actions.
     */
    ActionRelayTwo(ViewerMenuActions actions)
    {
        menuActions = actions;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        menuActions.actionTwo(actionevent);
    }
}
