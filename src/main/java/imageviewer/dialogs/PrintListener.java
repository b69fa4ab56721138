/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's onPrint method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrintListener implements ActionListener {
    
    final PrintDialog owner;
    
    PrintListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.onPrint(ev);
    }
    
}
