package imageviewer.display;

/**
 * Fills the bar and takes the progress panel away when the job is done.
 */
class ProgressCloseTask implements Runnable {

  final ImageGridPanel owner;

  ProgressCloseTask (ImageGridPanel owner) {
    this.owner = owner;
  }

  public void run () {
    owner.statusLabel.setText (owner.statusText);
    owner.timeRemainingLabel.setText (owner.timeRemainingText);
    owner.progressBar.setValue (owner.progressBar.getMaximum ());
    owner.remove (owner.statusPanel);
    // Removing the panel changes the layout, so without revalidate and repaint the old strip stays
    // on screen.
    owner.revalidate ();
    owner.repaint ();
  }
}
