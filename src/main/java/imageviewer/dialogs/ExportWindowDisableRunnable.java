package imageviewer.dialogs;

/**
 * Disables export and cancel on PngExportDialog while its export task runs.
 */
class ExportWindowDisableRunnable implements Runnable {
    
    final PngExportDialog window;
    
    ExportWindowDisableRunnable(PngExportDialog w) {
        window = w;
    }
    
    public void run() {
        window.exportButton.setEnabled(false);
        window.cancelButton.setEnabled(false);
    }
    
}
