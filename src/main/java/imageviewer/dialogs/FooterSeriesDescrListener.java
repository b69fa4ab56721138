/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * insertFooterSeriesDescr method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FooterSeriesDescrListener implements ActionListener {
    
    final PrintDialog owner;
    
    FooterSeriesDescrListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.insertFooterSeriesDescr(ev);
    }
    
}
