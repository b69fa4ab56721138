/*
 * Forwards every action event it receives to the target dialog's onOkClicked, passing the event
 * unchanged.
 */
package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {

   final DecodingErrorsDialog target;

   ActionForwarder(DecodingErrorsDialog target) {
      this.target = target;
   }


   public void actionPerformed(ActionEvent e) {
      target.onOkClicked(e);
   }
}
