/*
 * Runnable that repaints the owner's whole series component at once with paintImmediately.
 */
package imageviewer.ui;

class ImageRepaintTask implements Runnable
{
	final CinePlayer owner;

	ImageRepaintTask(CinePlayer owner){ this.owner = owner; }

	public void run()
	{
		owner.series.paintImmediately(0, 0, owner.series.getWidth(),
			owner.series.getHeight());
	}
}
