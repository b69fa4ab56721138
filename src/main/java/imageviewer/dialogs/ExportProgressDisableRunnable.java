package imageviewer.dialogs;

/**
 * Disables export and cancel on ExportDialog4 while the export runs.
 */
class ExportProgressDisableRunnable implements Runnable {
    
    final ExportDialog4 dialog;
    
    ExportProgressDisableRunnable(ExportDialog4 d) {
        dialog = d;
    }
    
    public void run() {
        dialog.exportButton.setEnabled(false);
        dialog.cancelButton.setEnabled(false);
    }
    
}
