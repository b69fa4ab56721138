package imageviewer.hangingprotocol;

import imageviewer.ImageViewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import renlador.model.StudyNode;

/**
 * The ordered list of hanging protocols kept in the settings, and the table model of the
 * protocols dialog: the protocol name, then the studies it applies to and its series grid.
 */
public class HangingProtocolTableModel extends AbstractTableModel {

	private ImageViewer viewer = null;

	private Vector protocols = new Vector();

	public HangingProtocolTableModel(ImageViewer viewer) {
		this.viewer = viewer;
	}

	public void addProtocol(HangingProtocol protocol) {
		protocols.addElement(protocol);
		fireTableDataChanged();
	}

	public void clear() {
		protocols.removeAllElements();
		fireTableDataChanged();
	}

	public int size() {
		return protocols.size();
	}

	/**
	 * An index out of range throws, as Vector.elementAt does.
	 */
	public HangingProtocol get(int index) {
		return (HangingProtocol) protocols.elementAt(index);
	}

	public void remove(int index) {
		protocols.removeElementAt(index);
		fireTableDataChanged();
	}

	public void setAt(HangingProtocol protocol, int index) {
		protocols.setElementAt(protocol, index);
		// The row count does not change, so only that row is updated.
		fireTableRowsUpdated(index, index);
	}

	/**
	 * The protocol with this name, ignoring case, or null.
	 */
	public HangingProtocol getProtocolByName(String name) {
		// If two names match, the first wins; a null name finds nothing.
		for (int i = 0; i < protocols.size(); i++) {
			HangingProtocol protocol = get(i);
			if (protocol.getName().equalsIgnoreCase(name))
				return protocol;
		}
		return null;
	}

	/**
	 * Makes every protocol refer to this study, with no prior found yet.
	 */
	public void setCurrentStudy(String studyUid) {
		// The priors are cleared so a protocol never keeps those of the previous study; they must
		// be set again for the new one.
		for (int i = 0; i < protocols.size(); i++) {
			HangingProtocol protocol = get(i);
			protocol.setStudyUid(studyUid);
			protocol.setPrior1StudyUid("");
			protocol.setPrior2StudyUid("");
		}
	}

	/**
	 * The protocols that apply to the study, in list order.
	 */
	public Vector findMatching(StudyNode study) {
		Vector res = new Vector();
		// List order is kept, so earlier protocols come first in the result.
		for (int i = 0; i < protocols.size(); i++) {
			if (get(i).matchesPrior(study))
				res.addElement(get(i));
		}
		return res;
	}

	// table model methods
	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return size();
	}

	public String getColumnName(int column) {
		if (column == 0)
			return viewer.appConfig.messages.getString("hangingProtocolFrame.ruleNameLabel");
		else if (column == 1)
			return viewer.appConfig.messages.getString("hangingProtocolFrame.modalityLabel") + " / "
				+ viewer.appConfig.messages.getString("hangingProtocolFrame.studyDescrLabel") + " / "
				+ viewer.appConfig.messages.getString("hangingProtocolFrame.seriesTiling.frameTitle");
		return "";
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		HangingProtocol protocol = get(rowIndex);
		if (columnIndex == 0)
			return protocol.getName();
		else if (columnIndex == 1)
			return describe(protocol.getSeriesMatchType(), protocol.getSeriesDescription()) + " / "
				+ describe(protocol.getStudyMatchType(), protocol.getStudyDescription()) + " / "
				+ protocol.getThirdMatchType() + "x" + protocol.getFourthMatchType();
		return null;
	}

	// For example "Contains CHEST", with the labels of the editor's match type combos.
	private String describe(int matchType, String value) {
		if (matchType == 0)
			return viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel");
		else if (matchType == 1)
			return viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.containsLabel") + " " + value;
		// Any type other than 0 or 1 shows as equals, as matches treats it.
		return viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.equalsLabel") + " " + value;
	}
}
