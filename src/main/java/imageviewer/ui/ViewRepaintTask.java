/*
 * Runnable that repaints the viewer's entire image panel at once with paintImmediately.
 */
package imageviewer.ui;

class ViewRepaintTask implements Runnable
{
	final CinePlayer owner;

	ViewRepaintTask(CinePlayer owner){ this.owner = owner; }

	public void run()
	{
		owner.viewer.imagePanel.paintImmediately(0, 0,
					owner.viewer.imagePanel.getWidth(),
					owner.viewer.imagePanel.getHeight());
	}
}
