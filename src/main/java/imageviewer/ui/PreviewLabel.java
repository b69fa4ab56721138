package imageviewer.ui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.border.LineBorder;

/**
 * The font chooser's sample text, drawn centred on white in the chosen font and color.
 */
@SuppressWarnings({"serial"})
class PreviewLabel extends JLabel
{
	PreviewLabel(String text)
	{
		super(text, JLabel.CENTER);
		setBackground(Color.white);
		setForeground(Color.black);
		// Without opacity the white background is not painted, because a JLabel is transparent by
		// default.
		setOpaque(true);
		setBorder(new LineBorder(Color.black));
		setPreferredSize(new Dimension(120, 40));
	}
}
