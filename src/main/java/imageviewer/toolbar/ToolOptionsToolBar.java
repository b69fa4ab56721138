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
public class ToolOptionsToolBar extends JToolBar implements PropertyChangeListener
{

	private ImageViewer viewer = null;
	public JPanel optionsContainer = new JPanel();

	public ToolOptionsToolBar(ImageViewer parent)
	{
		viewer = parent;
		initLayout();
	}

	private void initLayout()
	{
		optionsContainer.setLayout(new BorderLayout());
		// The initial orientation is read once here. Later changes arrive through the
		// "orientation" property event, handled in propertyChange.
		if (getOrientation() == JToolBar.HORIZONTAL)
		{
			// Horizontal docking is wide and short. Both sizes must match the ones set in
			// propertyChange.
			optionsContainer.setPreferredSize(new Dimension(1000, 85));
		}
		else if (getOrientation() == JToolBar.VERTICAL)
		{
			optionsContainer.setPreferredSize(new Dimension(155, 600));
		}
		add(optionsContainer);
		// The listener is added after the initial size is set, so it only reacts to later
		// orientation changes.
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
				optionsContainer.setPreferredSize(new Dimension(1000, 85));
			}
			else if (newOrientation == JToolBar.VERTICAL)
			{
				optionsContainer.setPreferredSize(new Dimension(155, 600));
			}
			// updateUI re-applies the look and feel so the toolbar is laid out again with the new
			// preferred size.
			updateUI();
		}
	}

	/**
	 * The styles are tested in a fixed order and the first applicable one wins. This order must
	 * match getDockRow and getDockIndex so that all three describe the same style.
	 */
	public int getDockEdge()
	{
		// Codes returned: north 1, south 5, east 3, west 7. A toolbar in no area is reported as
		// south.
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1)
		{
			// Style one is applicable
			return 1;
		}
		else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1)
		{
			// Style two is applicable
			return 5;
		}
		else if (viewer.layout.getEastArea().rowIndexOf(this) != -1)
		{
			// Style three is applicable
			return 3;
		}
		else if (viewer.layout.getWestArea().rowIndexOf(this) != -1)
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

	/**
	 * When the toolbar is in no area this returns 0, which cannot be told apart from the first row
	 * of an area.
	 */
	public int getDockRow()
	{
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1)
		{
			// Style one is applicable => get style minimum
			return viewer.layout.getNorthArea().rowIndexOf(this);
		}
		else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1)
		{
			// Style two is applicable => get style minimum
			return viewer.layout.getSouthArea().rowIndexOf(this);
		}
		else if (viewer.layout.getEastArea().rowIndexOf(this) != -1)
		{
			// Style three is applicable => get style minimum
			return viewer.layout.getEastArea().rowIndexOf(this);
		}
		else if (viewer.layout.getWestArea().rowIndexOf(this) != -1)
		{
			// Style four is applicable => get style minimum
			return viewer.layout.getWestArea().rowIndexOf(this);
		}
		else
		{
			// No style applicable
			return 0;
		}
	}

	/**
	 * Position within the row comes from indexOf on the area found. As with getDockRow, 0 is also
	 * returned when the toolbar is in no area.
	 */
	public int getDockIndex()
	{
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1)
		{
			// Style one is applicable => get style maximum
			return viewer.layout.getNorthArea().indexOf(this);
		}
		else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1)
		{
			// Style two is applicable => get style maximum
			return viewer.layout.getSouthArea().indexOf(this);
		}
		else if (viewer.layout.getEastArea().rowIndexOf(this) != -1)
		{
			// Style three is applicable => get style maximum
			return viewer.layout.getEastArea().indexOf(this);
		}
		else if (viewer.layout.getWestArea().rowIndexOf(this) != -1)
		{
			// Style four is applicable => get style maximum
			return viewer.layout.getWestArea().indexOf(this);
		}
		else
		{
			// No style applicable
			return 0;
		}
	}

}
