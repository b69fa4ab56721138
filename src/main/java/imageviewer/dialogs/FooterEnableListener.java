/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * footerEnableChanged method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterEnableListener implements ActionListener {
    
    final PrintDialog owner;
    
    FooterEnableListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.footerEnableChanged(ev);
    }
    
}
