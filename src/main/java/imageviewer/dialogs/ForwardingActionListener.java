package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the hanging protocol editor's selectNextPanelA handler.
 */
class ForwardingActionListener implements ActionListener {
      final HangingProtocolEditor target;

      ForwardingActionListener(HangingProtocolEditor frame) {
            target = frame;
      }

      public void actionPerformed(ActionEvent event) {
            target.selectNextPanelA(event);
      }
}
