package imageviewer.display;

/**
 * Shows the current progress value, text and remaining time.
 */
class ProgressUpdateTask implements Runnable {

  final ImageGridPanel owner;

  ProgressUpdateTask (ImageGridPanel owner) {
    this.owner = owner;
  }

  public void run () {
    // A null text keeps the label as it was.
    if (owner.statusText != null)
      owner.statusLabel.setText (owner.statusText);
    // A null remaining time clears its label, unlike a null status text.
    owner.timeRemainingLabel.setText (owner.timeRemainingText);
    owner.progressBar.setValue (owner.progressValue);
  }
}
