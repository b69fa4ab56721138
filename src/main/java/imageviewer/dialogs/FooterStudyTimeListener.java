/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * insertFooterStudyTime method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterStudyTimeListener implements ActionListener {
    
    final PrintDialog owner;
    
    FooterStudyTimeListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.insertFooterStudyTime(ev);
    }
    
}
