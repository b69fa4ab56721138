package imageviewer.toolbar;

import imageviewer.ImageViewer;

import imageviewer.tool.Tool;

import javax.swing.JPanel;

/**
 * Provides attributes and behaviors that are common to all controls on the
 * tool bar.
 *
 */
public class ToolPanel
	extends JPanel
{
	protected ImageViewer viewer = null;
	protected Tool dataSource = null;

	/**
	 * Instantiates a new ToolPanel.
	 *
	 * @param viewer the image viewer
	 * @param dataSource the tool for which to draw the panel
	 */
	public ToolPanel(ImageViewer viewer, Tool dataSource)
	{
		this.viewer = viewer;
		this.dataSource = dataSource;
	}

	/**
	 * Resets the component and initializes it so that it can be used.
	 */
	public void reset()
	{
	}
}
