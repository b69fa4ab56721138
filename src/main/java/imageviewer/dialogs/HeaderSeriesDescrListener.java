/*
 * Forwards each action event it receives, unchanged, to the owning PrintDialog's
 * insertHeaderSeriesDescr method.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HeaderSeriesDescrListener implements ActionListener {
    
    final PrintDialog owner;
    
    HeaderSeriesDescrListener(PrintDialog dialog) {
        owner = dialog;
    }
    
    public void actionPerformed(ActionEvent ev) {
        owner.insertHeaderSeriesDescr(ev);
    }
    
}
