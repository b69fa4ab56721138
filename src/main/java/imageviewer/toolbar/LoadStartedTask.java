package imageviewer.toolbar;

/**
 * Runnable that shows the progress panel of a thumbnail bar.
 **/

class LoadStartedTask implements Runnable
{
  /**
   * Runs showProgressPanel on the given thumbnail bar when executed.
   */
  final ThumbnailBar thumbnailBar;
  
  /**
   * A null bar makes run throw NullPointerException.
   */
  LoadStartedTask(ThumbnailBar thumbnailBar)
  {
    this.thumbnailBar = thumbnailBar;
  }
  
  public void run() 
  {
     thumbnailBar.showProgressPanel(); 
  }
}
