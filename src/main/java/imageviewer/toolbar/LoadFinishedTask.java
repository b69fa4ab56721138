package imageviewer.toolbar;

/**
 * Runnable that hides the progress panel of a thumbnail bar.
 **/

class LoadFinishedTask implements Runnable
{
  /**
   * Runs hideProgressPanel on the given thumbnail bar when executed.
   */
  final ThumbnailBar thumbnailBar;
  
  /**
   * A null bar makes run throw NullPointerException.
   */
  LoadFinishedTask(ThumbnailBar thumbnailBar)
  {
    this.thumbnailBar = thumbnailBar;
  }
  
  public void run() 
  {
     thumbnailBar.hideProgressPanel(); 
  }
}
