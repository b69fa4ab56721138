package imageviewer.dialogs;

/**
 * Runs on the event thread and disables ExportDialog2's export and cancel buttons while work is in
 * progress.
 */
class DisableControlsTask2 implements Runnable {

    final ExportDialog2 owner;

    DisableControlsTask2(ExportDialog2 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.exportButton.setEnabled(false);
        owner.cancelButton.setEnabled(false);
    }
}
