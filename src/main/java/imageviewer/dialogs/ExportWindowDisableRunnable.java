package imageviewer.dialogs;

/**
 * Disables export and cancel on ExportDialog3 while its export task runs.
 */
class ExportWindowDisableRunnable implements Runnable {
    
    final ExportDialog3 window;
    
    ExportWindowDisableRunnable(ExportDialog3 w) {
        window = w;
    }
    
    public void run() {
        window.exportButton.setEnabled(false);
        window.cancelButton.setEnabled(false);
    }
    
}
