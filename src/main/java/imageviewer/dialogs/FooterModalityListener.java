/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * insertFooterModality method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterModalityListener implements ActionListener {
    
    final PrintDialog owner;
    
    FooterModalityListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.insertFooterModality(ev);
    }
    
}
