/*
 * Runnable that, when run, sets the owning panel's progress bar to the value captured at
 * construction.
 */
package imageviewer.toolbar;

class ProgressValueUpdater
    implements Runnable
{
    final int value;
    final ThumbnailLoadingPanel owner;

    ProgressValueUpdater(ThumbnailLoadingPanel owner, int value) {
        this.owner = owner;
        this.value = value;
    }

    public void run() {
        owner.progressBar.setValue(value);
    }
}
