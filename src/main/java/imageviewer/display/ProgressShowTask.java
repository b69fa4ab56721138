package imageviewer.display;

import java.awt.BorderLayout;

/**
 * Shows the grid's progress bar at the start of a job; meant to run on the event thread.
 */
class ProgressShowTask implements Runnable {

  final ImageGridPanel owner;

  ProgressShowTask (ImageGridPanel owner) {
    this.owner = owner;
  }

  public void run () {
    owner.statusLabel.setText (owner.statusText);
    owner.timeRemainingLabel.setText (owner.timeRemainingText);
    owner.progressBar.setMinimum (0);
    // The owner must set progressMax before this runs; the bar takes it as it is.
    owner.progressBar.setMaximum (owner.progressMax);
    owner.progressBar.setValue (0);
    // In a BorderLayout, adding to SOUTH replaces whatever component held that slot before.
    owner.add (owner.statusPanel, BorderLayout.SOUTH);
    owner.revalidate ();
    owner.repaint ();
  }
}
