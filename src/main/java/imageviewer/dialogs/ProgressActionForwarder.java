package imageviewer.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the cancel button click to the progress dialog's cancel handler.
 */
class ProgressActionForwarder implements ActionListener {

    final ProgressDialog dialog;

    ProgressActionForwarder(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.onCancelClicked(e);
    }

}
