/*
 * Updates the owning cine dialog's idle status label with its current status text, colouring it
 * red while the status equals the localized buffering message and black otherwise.
 */
package imageviewer.dialogs;

import java.awt.Color;

class BufferingStatusUpdater implements Runnable {
    final CineOptionsDialog owner;

    BufferingStatusUpdater(CineOptionsDialog owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.status.equals(
                owner.viewer.appConfig.messages.getString("operation.cineMovie.bufferingStatusLabel")))
            owner.idleStatusLabel.setForeground(Color.RED);
        else owner.idleStatusLabel.setForeground(Color.BLACK);
        owner.idleStatusLabel.setText(owner.status);
    }
}
