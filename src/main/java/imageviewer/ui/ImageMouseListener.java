/*
 * On a mouse press, once the image panel allows editing, moves the owning panel's marker to the
 * click point for the left button, or otherwise updates the panel from the image.
 */
package imageviewer.ui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ImageMouseListener extends MouseAdapter
{
	final WindowLevelPanel	owner;

	ImageMouseListener(WindowLevelPanel owner)
	{
		this.owner = owner;
	}

	public void mousePressed(MouseEvent e)
	{
		boolean left = ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) ? true : false;
		boolean right = ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) ? true : false;
		Point p = e.getPoint();
		// A press is ignored when the image panel is not editable; beginInteraction runs before
		// any change is made.
		if (!owner.viewer.imagePanel.checkEditable(true)) return;
		owner.viewer.imagePanel.beginInteraction();
		if (left)
		{
			owner.moveMarkerTo(p.x, p.y);
		}
		else
		{
			owner.updateFromImage();
		}
	}

	public void mouseReleased(MouseEvent e)
	{
	}
}
