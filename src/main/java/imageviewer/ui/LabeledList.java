package imageviewer.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A labelled text field over a list of choices, as the font chooser shows for the font name and
 * size. Picking a list entry puts it into the field; typing in the field and pressing Enter
 * selects the first entry that starts with the typed text. The field holds the selected value.
 */
@SuppressWarnings({"serial"})
class LabeledList extends JPanel implements ListSelectionListener, ActionListener
{
	protected JLabel label;
	protected ProxyTextField textField;
	protected AccessibleList list;

	public LabeledList(String [] data, String title)
	{
		super(new BorderLayout(0, 2));
		label = new JLabel(title, JLabel.LEFT);
		textField = new ProxyTextField(this);
		textField.addActionListener(this);
		label.setLabelFor(textField);
		list = new AccessibleList(this, data);
		// Four entries are visible before the list scrolls.
		list.setVisibleRowCount(4);
		list.addListSelectionListener(this);

		JPanel top = new JPanel(new BorderLayout());
		top.add(label, BorderLayout.NORTH);
		top.add(textField, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public void setSelected(String value)
	{
		list.setSelectedValue(value, true);
		// The field is set last, so it holds value even when value is not in the list and the
		// selection stays unchanged.
		textField.setText(value);
	}

	public String getSelected()
	{ return textField.getText(); }

	public void setSelectedInt(int value)
	{ setSelected(Integer.toString(value)); }

	// -1 when the field holds no number.
	public int getSelectedInt()
	{
		try
		{ return Integer.parseInt(getSelected().trim()); }
		catch (NumberFormatException ex)
		{ return -1; }
	}

	// Swing notifies the listener added last first: this list is added again after the new one, so
	// the field already holds the picked value when the new listener runs.
	public void addSelectionListener(ListSelectionListener listener)
	{
		list.removeListSelectionListener(this);
		list.addListSelectionListener(listener);
		list.addListSelectionListener(this);
	}

	public void valueChanged(ListSelectionEvent e)
	{
		Object value = list.getSelectedValue();
		// When the selection is cleared, the field keeps its last text.
		if (value != null)
			textField.setText(value.toString());
	}

	public void actionPerformed(ActionEvent e)
	{
		ListModel model = list.getModel();
		String key = textField.getText().toLowerCase();
		// Entries are tested in model order and the first prefix match wins, ignoring case. Empty
		// text matches the first entry. With no match, the typed text and the selection stay as
		// they were.
		for (int i=0; i<model.getSize(); i++)
		{
			String value = model.getElementAt(i).toString();
			if (value.toLowerCase().startsWith(key))
			{
				// Selecting fires valueChanged, which replaces the typed prefix with the full
				// entry.
				list.setSelectedValue(value, true);
				break;
			}
		}
	}
}
