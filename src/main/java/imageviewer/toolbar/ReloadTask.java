package imageviewer.toolbar;

/**
 * Runnable that hides the progress panel of a thumbnail bar.
 **/

class ReloadTask implements Runnable
{
  /**
   * Runs hideProgressPanel on the given thumbnail bar when executed.
   */
  final ThumbnailBar thumbnailBar;
  
  ReloadTask(ThumbnailBar thumbnailBar)
  {
    this.thumbnailBar = thumbnailBar;
  }
  
  public void run() 
  {
     thumbnailBar.hideProgressPanel(); 
  }
}
