/*
 * Runnable that sets up the owning panel's progress bar for a new load: a known total switches it
 * to a determinate 0-to-maximum range, and the sentinel total switches it to indeterminate mode.
 */
package imageviewer.toolbar;

class ProgressRangeUpdater
    implements Runnable
{
    final ThumbnailLoadingPanel owner;
    final int maximum;

    ProgressRangeUpdater(ThumbnailLoadingPanel owner, int max) {
        this.owner = owner;
        this.maximum = max;
    }

    public void run() {
        // 999999999 marks an unknown total, shown as an indeterminate bar
        if (maximum != 999999999) {
            owner.progressBar.setIndeterminate(false);
            owner.progressBar.setMinimum(0);
            owner.progressBar.setMaximum(maximum);
            // Restarting at 0 keeps the bar from showing progress left over from the previous
            // range.
            owner.progressBar.setValue(0);
        } else {
            owner.progressBar.setIndeterminate(true);
        }
    }
}
