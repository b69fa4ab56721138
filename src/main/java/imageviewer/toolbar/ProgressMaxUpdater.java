/*
 * Runnable that, when run, fills the owning panel's progress bar by setting its value to its
 * current maximum.
 */
package imageviewer.toolbar;

class ProgressMaxUpdater
    implements Runnable
{
    final ThumbnailLoadingPanel owner;

    ProgressMaxUpdater(ThumbnailLoadingPanel owner) {
        this.owner = owner;
    }

    public void run() {
        owner.progressBar.setValue(owner.progressBar.getMaximum());
    }
}
