package imageviewer.dialogs;

/**
 * Disables export and cancel on AviExportDialog while the export runs.
 */
class ExportProgressDisableRunnable implements Runnable {
    
    final AviExportDialog dialog;
    
    ExportProgressDisableRunnable(AviExportDialog d) {
        dialog = d;
    }
    
    public void run() {
        dialog.exportButton.setEnabled(false);
        dialog.cancelButton.setEnabled(false);
    }
    
}
