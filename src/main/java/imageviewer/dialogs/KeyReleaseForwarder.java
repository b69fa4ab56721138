/*
 * Forwards each key release to the hanging protocol editor's onColumnsKeyReleased handler; other
 * key events do nothing.
 */
package imageviewer.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyReleaseForwarder extends KeyAdapter {
      final HangingProtocolEditor target;

      KeyReleaseForwarder(HangingProtocolEditor frame) {
            target = frame;
      }

      @Override
      public void keyReleased(KeyEvent event) {
            target.onColumnsKeyReleased(event);
      }
}
