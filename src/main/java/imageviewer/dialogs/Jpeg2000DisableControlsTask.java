package imageviewer.dialogs;

/**
 * Runs on the event thread and disables Jpeg2000ExportDialog's export and cancel buttons while work is in
 * progress.
 */
class Jpeg2000DisableControlsTask implements Runnable {

    final Jpeg2000ExportDialog owner;

    Jpeg2000DisableControlsTask(Jpeg2000ExportDialog owner) {
        this.owner = owner;
    }

    /**
     * This task only disables the two buttons; re-enabling them is left to other code.
     */
    public void run() {
        owner.exportButton.setEnabled(false);
        owner.cancelButton.setEnabled(false);
    }
}
