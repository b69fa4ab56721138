/*
 * Copies a ProgressDialog's shared state into its widgets: a non-null message replaces the label
 * text, while null keeps the old one.
 */
package imageviewer.dialogs;

class ProgressUpdateRunnable implements Runnable {

    final String message;
    final ProgressDialog dialog;

    ProgressUpdateRunnable(ProgressDialog dialog, String message) {
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void run() {
        if (message != null) {
            dialog.messageLabel.setText(message);
        }

        // An indeterminate bar ignores currentCount and the remaining time, which are applied only
        // to a determinate bar.
        if (!dialog.progressBar.isIndeterminate()) {
            dialog.timeValueLabel.setText(dialog.timeRemaining);
            dialog.progressBar.setValue(dialog.currentCount);
        }
    }

}
