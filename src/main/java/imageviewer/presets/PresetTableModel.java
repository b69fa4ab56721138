/*
 * Keeps a list of window width and center presets without duplicates and shows it in a Swing table
 * with four columns: description, modality, width and center. Presets can also be filtered by
 * modality, where an empty modality marks a global preset. Column headers and the label for an
 * empty modality come from the viewer's message bundle.
 */
package imageviewer.presets;

import imageviewer.ImageViewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class PresetTableModel extends AbstractTableModel {

	private ImageViewer viewer = null;

	private Vector presets = new Vector();

	public PresetTableModel(ImageViewer viewer) {
		super();
		this.viewer = viewer;
	}

	public void addPreset(Preset p) {
		// Duplicates are found with Preset.equals, which compares modality, description, width and
		// center. A repeated preset is ignored and fires no event.
		if (!presets.contains(p)) {
			presets.addElement(p);
			fireTableDataChanged();
		}
	}

	public int getPresetCount() {
		return presets.size();
	}

	public Vector getGlobalPresets() {
		Vector res = new Vector();
		for (int i = 0; i < presets.size(); i++) {
			Preset p = (Preset) presets.elementAt(i);
			if (p.getModality().length() == 0)
				res.addElement(p);
		}
		return res;
	}

	/**
	 * Matching ignores case; an empty label returns the global presets.
	 */
	public Vector getPresetsForModality(String modLabel) {
		Vector res = new Vector();
		for (int i = 0; i < presets.size(); i++) {
			Preset p = (Preset) presets.elementAt(i);
			if (p.getModality().equalsIgnoreCase(modLabel))
				res.addElement(p);
		}
		return res;
	}

	public void clear() {
		presets.removeAllElements();
		fireTableDataChanged();
	}

	// table model methods
	public int getColumnCount() {
		return 4;
	}

	public int getRowCount() {
		return getPresetCount();
	}

	public String getColumnName(int column) {
		if (column == 0)
			return viewer.appConfig.messages.getString("winLevelPresetsFrame.presetDescr");
		else if (column == 1)
			return viewer.appConfig.messages.getString("winLevelPresetsFrame.presetModality");
		else if (column == 2)
			return viewer.appConfig.messages.getString("winLevelPresetsFrame.presetWinWidth");
		else if (column == 3)
			return viewer.appConfig.messages.getString("winLevelPresetsFrame.presetWinCenter");
		else
			return "";
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Preset p = (Preset) presets.elementAt(rowIndex);
		if (p == null)
			return null;
		// Width and center are returned as strings, not numbers.
		if (columnIndex == 0)
			return p.getDescription();
		else if (columnIndex == 1) {
			String modality = p.getModality();
			// An empty modality is shown as the localized "any modality" text.
			if (modality.length() == 0) {
				modality = viewer.appConfig.messages.getString("winLevelPresetsFrame.presetAnyModality");
			}
			return modality;
		} else if (columnIndex == 2)
			return "" + p.getWinWidth();
		else if (columnIndex == 3)
			return "" + p.getWinCenter();

		return null;
	}

}
