package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// forwarding listener for footer properties changes
class FooterStudyTimeForwarder implements ActionListener {
    
    /**
     * Footer study-time insert actions are sent to this preferences dialog.
     */
    final PrintPrefsDialog owner;
    
    /**
     * The owner must be non-null, because every action is handed to owner.insertFooterStudyTime
     * without a check.
     */
    FooterStudyTimeForwarder(PrintPrefsDialog owner) {
        this.owner = owner;
    }
    
    /**
     * Handle an action event. This method forwards the action to the configured listener.
     *
     * @param e The event data
     */
    public void actionPerformed(ActionEvent e) {
        // The event is passed through unchanged.
        owner.insertFooterStudyTime(e);
    }

}
