/*
 * Sets up a ProgressDialog's bar and then shows it. A known totalCount gives a determinate bar
 * running from 0 to that count, with the remaining-time text shown; the unknown marker gives an
 * indeterminate bar without a painted string.
 */
package imageviewer.dialogs;

class ProgressStartRunnable implements Runnable {

    final ProgressDialog dialog;

    ProgressStartRunnable(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // 999999999 marks an unknown total, shown as an indeterminate bar
        if (dialog.totalCount != 999999999) {
            dialog.timeValueLabel.setText(dialog.timeRemaining);
            dialog.progressBar.setStringPainted(true);
            dialog.progressBar.setIndeterminate(false);
            dialog.progressBar.setMinimum(0);
            dialog.progressBar.setMaximum(dialog.totalCount);
            dialog.progressBar.setValue(0);
        } else {
            dialog.progressBar.setStringPainted(false);
            dialog.progressBar.setIndeterminate(true);
        }

        dialog.showDialog();

        // setVisible is called only when an owner exists and is showing; otherwise the dialog is
        // left as showDialog made it.
        if (dialog.getOwner() != null && dialog.getOwner().isVisible()) {
            dialog.setVisible(true);
            return;
        }
    }

}
