package imageviewer.toolbar;

/**
 * Runnable that shows the progress panel of a thumbnail bar.
 **/

class RefreshTask implements Runnable
{
  /**
   * Runs showProgressPanel on the given thumbnail bar when executed.
   */
  final ThumbnailBar thumbnailBar;
  
  RefreshTask(ThumbnailBar thumbnailBar)
  {
    this.thumbnailBar = thumbnailBar;
  }
  
  public void run() 
  {
     thumbnailBar.showProgressPanel(); 
  }
}
