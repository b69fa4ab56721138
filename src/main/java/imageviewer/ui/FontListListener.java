package imageviewer.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Rebuilds the font chooser preview when a font name or size is picked from its lists.
 */
class FontListListener implements ListSelectionListener
{
	final FontChooserDialog	owner;

	FontListListener(FontChooserDialog owner)
	{
		this.owner = owner;
	}

	public void valueChanged(ListSelectionEvent event)
	{
		// Every selection event rebuilds the preview, including events fired while a selection is
		// still adjusting.
		owner.updatePreview();
	}
}
