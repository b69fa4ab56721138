/*
 * Finishes a ProgressDialog: shows its last remaining-time text, switches the bar to determinate
 * and fills it to the maximum, then disposes the dialog.
 */
package imageviewer.dialogs;

class ProgressCompleteRunnable implements Runnable {
    
    final ProgressDialog dialog;
    
    ProgressCompleteRunnable( ProgressDialog dialog ){
        this.dialog=dialog;
    }

    @Override
    public void run() {
        dialog.timeValueLabel.setText(dialog.timeRemaining);
        dialog.progressBar.setIndeterminate(false);
        dialog.progressBar.setValue(dialog.progressBar.getMaximum());
        dialog.dispose();
    }
    
}
