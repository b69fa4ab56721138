/*
 * Modal font picker with lists for family and size, bold and italic check boxes, a colour combo, a
 * preview label and OK and Cancel buttons. setAttributes copies a caller's attribute set, loads
 * its family, size, style and foreground into the controls and refreshes the preview.
 * getAttributes writes the controls back into that copy, so setAttributes must be called first.
 * One listener is shared by both lists and another by the check boxes and colour combo, and both
 * are attached only after the layout is packed.
 */
package imageviewer.ui;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

@SuppressWarnings({"unused", "serial"})
public class FontChooserDialog extends JDialog
{
	private ImageViewer viewer = null;
	protected int selectedIndex = -1;
	protected LabeledList fontFamilyList;
	protected LabeledList fontSizeList;
	protected MutableAttributeSet attributes;
	protected JCheckBox boldCheckBox;
	protected JCheckBox italicCheckBox;
	protected ColorComboBox colorComboBox;
	protected PreviewLabel previewLabel;
	// Read once at class load from the local graphics environment and shared by every dialog.
	public static String [] fontFamilies =
		GraphicsEnvironment.getLocalGraphicsEnvironment().
			getAvailableFontFamilyNames();
	public static String [] fontSizes =
		{"8", "9", "10", "11", "12",
		"14", "16", "18", "20", "22",
		"24", "26", "28", "36", "48", "72"};

	public FontChooserDialog (JDialog parentDialog, ImageViewer viewer)
	{
		// The dialog is modal and owned by parentDialog, so showing it blocks the caller until it
		// closes.
		super (parentDialog, "Font Chooser", true);

		fontFamilyList = new LabeledList(fontFamilies, "Name:");
		fontSizeList = new LabeledList(fontSizes, "Size:");
		boldCheckBox = new JCheckBox("Bold");
		italicCheckBox = new JCheckBox("Italic");

		// The panels below stack top to bottom in the order they are added.
		getContentPane().setLayout(new BoxLayout(getContentPane(),
			BoxLayout.Y_AXIS));
		this.viewer = viewer;

		JPanel top = new JPanel(new GridLayout(1, 2, 10, 2));
		top.setBorder(new TitledBorder(new EtchedBorder(), "Font"));
		top.add(fontFamilyList);
		top.add(fontSizeList);
		getContentPane().add(top);

		JPanel effects = new JPanel(new GridLayout(1, 2, 10, 5));
		effects.setBorder(new TitledBorder(new EtchedBorder(), "Effects"));
		effects.add(boldCheckBox);
		effects.add(italicCheckBox);
		getContentPane().add(effects);
		getContentPane().add(Box.createVerticalStrut(5));

		JPanel bottom1 = new JPanel();
		bottom1.setLayout(new BoxLayout(bottom1, BoxLayout.X_AXIS));
		bottom1.add(Box.createHorizontalStrut(10));
		JLabel colorLabel = new JLabel("Color:");
		bottom1.add(colorLabel);
		bottom1.add(Box.createHorizontalStrut(20));
		colorComboBox = new ColorComboBox();
		// Links the label to the combo so accessibility tools announce the label for it.
		colorLabel.setLabelFor(colorComboBox);
		colorComboBox.setToolTipText("Font color");
		ToolTipManager.sharedInstance().registerComponent(colorComboBox);
		bottom1.add(colorComboBox);
		bottom1.add(Box.createHorizontalStrut(10));
		getContentPane().add(bottom1);

		JPanel preview = new JPanel(new BorderLayout());
		preview.setBorder(new TitledBorder(new EtchedBorder(), "Preview"));
		previewLabel = new PreviewLabel("Preview Font");
		preview.add(previewLabel, BorderLayout.CENTER);
		getContentPane().add(preview);

		JPanel bottom = new JPanel(new FlowLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 2));
		JButton button = new JButton("OK");
		button.setToolTipText("Save and exit");
		// Pressing Enter anywhere in the dialog activates OK.
		getRootPane().setDefaultButton(button);
		button.addActionListener(new CloseDialogListener(this));
		buttonPanel.add(button);
		button = new JButton("Cancel");
		button.setToolTipText("Exit without save");
		button.addActionListener(new CancelDialogListener (this));
		buttonPanel.add(button);
		bottom.add(buttonPanel);
		getContentPane().add(bottom);

		// pack sizes the dialog to its preferred layout, and setResizable(false) then fixes that
		// size.
		pack();
		setResizable(false);

		FontListListener listener = new FontListListener(this);
		fontFamilyList.addSelectionListener(listener);
		fontSizeList.addSelectionListener(listener);

		ReloadListener sl = new ReloadListener(this);
		boldCheckBox.addActionListener(sl);
		italicCheckBox.addActionListener(sl);
		colorComboBox.addActionListener(sl);
		// viewer must be non-null, since its configuration supplies the dialog style used for
		// positioning.
		SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
	}

	public void setPreviewText(String prvText)
	{ this.previewLabel.setText(prvText); }

	public void setAttributes(AttributeSet a)
	{
		// The copy keeps the caller's set unchanged when getAttributes later edits this one.
		attributes = new SimpleAttributeSet(a);
		String name = StyleConstants.getFontFamily(a);
		fontFamilyList.setSelected(name);
		int size = StyleConstants.getFontSize(a);
		fontSizeList.setSelectedInt(size);
		boldCheckBox.setSelected(StyleConstants.isBold(a));
		italicCheckBox.setSelected(StyleConstants.isItalic(a));
		// A non-editable combo keeps its current choice when the colour is not one of its 64
		// items, e.g. (100,0,0) leaves the selection as it was, while (255,0,0) is selected.
		colorComboBox.setSelectedItem(StyleConstants.getForeground(a));
		updatePreview();
	}

	public AttributeSet getAttributes()
	{
		// Before any setAttributes call there is no set to fill, so null is returned.
		if(attributes == null) return null;
		StyleConstants.setFontFamily(attributes, fontFamilyList.getSelected());
		StyleConstants.setFontSize(attributes, fontSizeList.getSelectedInt());
		StyleConstants.setBold(attributes, boldCheckBox.isSelected());
		StyleConstants.setItalic(attributes, italicCheckBox.isSelected());
		StyleConstants.setForeground(attributes,
			(Color) colorComboBox.getSelectedItem());
		// Returns the same stored object on each call, and attributes other than these five keep
		// the values copied in setAttributes.
		return attributes;
	}

	public int getSelectedIndex()
	{ return selectedIndex; }

	protected void updatePreview()
	{
		String name = fontFamilyList.getSelected();
		int size = fontSizeList.getSelectedInt();

		// No font is built while the size list yields zero or less, so the preview keeps its last
		// font.
		if(size <= 0) return;

		// Bold and italic together give Font.BOLD | Font.ITALIC, which is 1 | 2 = 3.
		int style = (boldCheckBox.isSelected() ? Font.BOLD : 0) |
					(italicCheckBox.isSelected() ? Font.ITALIC : 0);

		Font oldFont = new Font(name, style, size);
		previewLabel.setFont(oldFont);
		Color color = (Color) colorComboBox.getSelectedItem();
		previewLabel.setForeground(color);
		previewLabel.repaint();
	}

}
