/*
 * Forwards a press of the progress panel's stop button to its ImageGridPanel through requestStop,
 * keeping no other state.
 */
package imageviewer.display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The progress panel's stop button.
 */
class ProgressCancelListener implements ActionListener {

  final ImageGridPanel owner;

  ProgressCancelListener (ImageGridPanel owner) {
    this.owner = owner;
  }

  public void actionPerformed (ActionEvent e) {
    owner.requestStop ();
  }
}
