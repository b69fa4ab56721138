package imageviewer.ui;

import imageviewer.ImageViewer;
import imageviewer.dialogs.HangingProtocolEditor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The hanging protocol editor's picture of the screen: a grid of columns x rows panels, each
 * divided into its own image tiling. Panel indices run row by row from 0 at the top left. A click
 * on a panel (only while the panel is enabled, that is in custom hanging mode) saves the rule
 * shown in the editor's form, selects the clicked panel and shows its rule.
 */
@SuppressWarnings("serial")
public class TilingPanel extends JPanel
{
	private HangingProtocolEditor editor = null;
	private int columns = 1;
	private int rows = 1;
	private int selectedPanel = -1;
	// Image tiling of each panel: {columns, rows}.
	private int [][] tilings = {{1, 1}};

	public TilingPanel(ImageViewer viewer)
	{
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled())
					return;
				int index = panelAt(e.getX(), e.getY());
				// A click on the already selected panel does nothing, so its rule is neither saved
				// again nor re-shown.
				if ((index < 0) || (index == selectedPanel))
					return;
				if ((editor != null) && (selectedPanel != -1))
					editor.savePanelRule(editor.getPanelRule(selectedPanel + 1));
				selectPanel(index);
				if (editor != null)
					editor.showPanelRule(editor.getPanelRule(index + 1));
			}
		});
	}

	public void setEditor(HangingProtocolEditor editor)
	{ this.editor = editor; }

	/**
	 * A new grid starts with every panel at a 1x1 image tiling and no panel selected.
	 */
	public void setGrid(int columns, int rows)
	{
		// Values below 1 become 1, so panelAt and paintComponent never divide by zero.
		this.columns = Math.max(columns, 1);
		this.rows = Math.max(rows, 1);
		tilings = new int[this.columns * this.rows][];
		for (int i=0; i<tilings.length; i++)
			tilings[i] = new int[] {1, 1};
		selectedPanel = -1;
		repaint();
	}

	public void selectPanel(int index)
	{
		// An out-of-range index clears the selection instead of failing.
		selectedPanel = ((index >= 0) && (index < tilings.length)) ? index : -1;
		repaint();
	}

	// -1 when no panel is selected.
	public int getSelectedPanel()
	{ return selectedPanel; }

	public void setPanelTiling(int index, int columns, int rows)
	{
		if ((index < 0) || (index >= tilings.length))
			return;
		// Tile counts below 1 become 1, which draws no inner lines.
		tilings[index] = new int[] {Math.max(columns, 1), Math.max(rows, 1)};
		repaint();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		repaint();
	}

	private int panelAt(int x, int y)
	{
		// Example: width 300, 3 columns, x 150 gives column 1. Before layout, the width is taken
		// as 1.
		int column = x * columns / Math.max(getWidth(), 1);
		int row = y * rows / Math.max(getHeight(), 1);
		if ((column < 0) || (column >= columns) || (row < 0) || (row >= rows))
			return -1;
		return row * columns + column;
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int w = getWidth();
		int h = getHeight();
		for (int i=0; i<tilings.length; i++)
		{
			// Edges are computed from the panel index, so neighbouring panels share borders
			// without gaps. Example: width 100 and 3 columns give edges 0, 33, 66, 100.
			int x0 = (i % columns) * w / columns;
			int y0 = (i / columns) * h / rows;
			int x1 = ((i % columns) + 1) * w / columns;
			int y1 = ((i / columns) + 1) * h / rows;
			g.setColor(i == selectedPanel ? new Color(0, 99, 168) : Color.black);
			// The 2-pixel inset on each side leaves a 4-pixel gap between panels.
			g.fillRect(x0 + 2, y0 + 2, x1 - x0 - 4, y1 - y0 - 4);
			// The panel's image tiles, drawn as a lighter grid inside it.
			g.setColor(isEnabled() ? Color.lightGray : Color.gray);
			for (int c=1; c<tilings[i][0]; c++)
			{
				int x = x0 + 2 + c * (x1 - x0 - 4) / tilings[i][0];
				g.drawLine(x, y0 + 2, x, y1 - 3);
			}
			for (int r=1; r<tilings[i][1]; r++)
			{
				int y = y0 + 2 + r * (y1 - y0 - 4) / tilings[i][1];
				g.drawLine(x0 + 2, y, x1 - 3, y);
			}
			// The width is reduced by 5 because drawRect covers width + 1 pixels. The outline then
			// ends at x1 - 3, as the tile lines do.
			g.drawRect(x0 + 2, y0 + 2, x1 - x0 - 5, y1 - y0 - 5);
			g.drawString("" + (i + 1), x0 + 5, y0 + 15);
		}
	}
}
