/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's onCancel method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
    
    final PrintDialog owner;
    
    CancelListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.onCancel(ev);
    }
    
}
