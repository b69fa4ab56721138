/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * insertFooterPatientName method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterPatientNameListener implements ActionListener {
    
    final PrintDialog owner;
    
    FooterPatientNameListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.insertFooterPatientName(ev);
    }
    
}
