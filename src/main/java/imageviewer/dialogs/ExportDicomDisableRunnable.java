/*
 * Disables an ExportDicomDialog's export and cancel buttons; the dialog's acceptValue posts it to
 * the Swing event thread.
 */
package imageviewer.dialogs;

class ExportDicomDisableRunnable implements Runnable {
    
    final ExportDicomDialog dialog;
    
    ExportDicomDisableRunnable(ExportDicomDialog d) {
        dialog = d;
    }
    
    public void run() {
        dialog.exportButton.setEnabled(false);
        dialog.cancelButton.setEnabled(false);
    }
    
}
