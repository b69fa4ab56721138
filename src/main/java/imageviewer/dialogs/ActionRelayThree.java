package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayThree implements ActionListener
{

    final ViewerMenuActions menuActions;

    /**
     * Forwards each event to actionThree of the given menu actions.
     */
    ActionRelayThree(ViewerMenuActions actions)
    {
        menuActions = actions;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        menuActions.actionThree(actionevent);
    }
}
