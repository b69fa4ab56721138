/*
 * Combo box of 64 colours, one for every mix of the levels 0, 128, 192 and 255 per channel, with
 * red varying slowest, drawn by a swatch renderer.
 */
package imageviewer.ui;

import java.awt.Color;

import javax.swing.JComboBox;

@SuppressWarnings({"unused", "serial"})
class ColorComboBox extends JComboBox
{
	public ColorComboBox()
	{
		int [] d = {0, 128, 192, 255};
		for (int i=0; i<d.length; i++)
			for (int j=0; j<d.length; j++)
				for (int k=0; k<d.length; k++)
					addItem(new Color(d[i], d[j], d[k]));
		setRenderer(new SwatchCellRenderer(this));
	}
}
