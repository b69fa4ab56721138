package imageviewer.toolbar;

import imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * This toolbar hosts a single content panel whose preferred size follows the toolbar's
 * orientation, so it can be docked either horizontally or vertically.
 */
public class ViewerToolBar2 extends JToolBar implements PropertyChangeListener
{

	private ImageViewer viewer = null;
	public JPanel contentPanel = new JPanel();

	public ViewerToolBar2(ImageViewer parent)
	{
		viewer = parent;
		initLayout();
	}

	private void initLayout()
	{
		contentPanel.setLayout(new BorderLayout());
		// The initial orientation is read once here. Later changes arrive through the
		// "orientation" property event, handled in propertyChange.
		if (getOrientation() == JToolBar.HORIZONTAL)
		{
			contentPanel.setPreferredSize(new Dimension(1000, 85));
		}
		else if (getOrientation() == JToolBar.VERTICAL)
		{
			contentPanel.setPreferredSize(new Dimension(155, 600));
		}
		add(contentPanel);
		addPropertyChangeListener(this);
		revalidate();
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		if (e.getPropertyName().equals("orientation"))
		{
			// The old orientation is read but not used. Only the new value selects the size.
			int newOrientation = (Integer)e.getNewValue();
			int oldOrientation = (Integer)e.getOldValue();
			if (newOrientation == JToolBar.HORIZONTAL)
			{
				contentPanel.setPreferredSize(new Dimension(1000, 85));
			}
			else if (newOrientation == JToolBar.VERTICAL)
			{
				contentPanel.setPreferredSize(new Dimension(155, 600));
			}
			// updateUI re-applies the look and feel so the toolbar is laid out again with the new
			// preferred size.
			updateUI();
		}
	}

	/**
	 * The styles are tested in a fixed order and the first applicable one wins. This order must
	 * match getStyleMinimum and getStyleMaximum so that all three describe the same style.
	 */
	public int getStyleId()
	{
		if (viewer.layout.styleOne().isApplicable(this))
		{
			// Style one is applicable
			return 1;
		}
		else if (viewer.layout.styleTwo().isApplicable(this))
		{
			// Style two is applicable
			return 5;
		}
		else if (viewer.layout.styleThree().isApplicable(this))
		{
			// Style three is applicable
			return 3;
		}
		else if (viewer.layout.styleFour().isApplicable(this))
		{
			// Style four is applicable
			return 7;
		}
		else
		{
			// Fallback style two
			return 5;
		}
	}

	public int getStyleMinimum()
	{
		if (viewer.layout.styleOne().isApplicable(this))
		{
			// Style one is applicable => get style minimum
			return viewer.layout.styleOne().getMinimum(this);
		}
		else if (viewer.layout.styleTwo().isApplicable(this))
		{
			// Style two is applicable => get style minimum
			return viewer.layout.styleTwo().getMinimum(this);
		}
		else if (viewer.layout.styleThree().isApplicable(this))
		{
			// Style three is applicable => get style minimum
			return viewer.layout.styleThree().getMinimum(this);
		}
		else if (viewer.layout.styleFour().isApplicable(this))
		{
			// Style four is applicable => get style minimum
			return viewer.layout.styleFour().getMinimum(this);
		}
		else
		{
			// No style applicable
			return 0;
		}
	}

	public int getStyleMaximum()
	{
		if (viewer.layout.styleOne().isApplicable(this))
		{
			// Style one is applicable => get style maximum
			return viewer.layout.styleOne().getMaximum(this);
		}
		else if (viewer.layout.styleTwo().isApplicable(this))
		{
			// Style two is applicable => get style maximum
			return viewer.layout.styleTwo().getMaximum(this);
		}
		else if (viewer.layout.styleThree().isApplicable(this))
		{
			// Style three is applicable => get style maximum
			return viewer.layout.styleThree().getMaximum(this);
		}
		else if (viewer.layout.styleFour().isApplicable(this))
		{
			// Style four is applicable => get style maximum
			return viewer.layout.styleFour().getMaximum(this);
		}
		else
		{
			// No style applicable
			return 0;
		}
	}

}
