/*
 * One panel is reused for every cell: getListCellRendererComponent stores the cell's Color, and
 * paint fills the background with it before normal painting.
 */
package imageviewer.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

/**
 * Paints a list cell as a swatch of the color it holds.
 */
class SwatchCellRenderer extends JPanel implements ListCellRenderer {
  
  final ColorComboBox owner;

	protected Color swatchColor = Color.black;
	
	public SwatchCellRenderer(ColorComboBox owner) {
    super();
    this.owner = owner;
		setBorder(new CompoundBorder(new MatteBorder(2, 10, 2, 10, Color.white), new LineBorder(Color.black)));
  }
  
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// A non-Color value keeps the previous swatch color, so that cell shows whatever was
		// rendered last.
		if (value instanceof Color) swatchColor = (Color)value;
		return this;
  }
  
  @Override
	public void paint(Graphics g) {
    // Setting the background just before super.paint makes the shared panel draw this cell's
    // color.
    setBackground(swatchColor);
    super.paint(g);
  }
}
