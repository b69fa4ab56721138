/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * insertHeaderModality method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderModalityListener implements ActionListener {
    
    final PrintDialog owner;
    
    HeaderModalityListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.insertHeaderModality(ev);
    }
    
}
