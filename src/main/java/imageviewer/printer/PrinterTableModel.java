/*
 * Swing table model listing PrinterConfig entries in a Vector, one row per printer and three
 * columns: name, AE title and host name. Column headers come from the viewer's message bundle.
 * addPrinter and clearPrinters fire a table data change so an attached table redraws.
 */
package imageviewer.printer;

import imageviewer.ImageViewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class PrinterTableModel extends AbstractTableModel {

	private ImageViewer viewer = null;

	private Vector printers = new Vector();

	public PrinterTableModel(ImageViewer viewer) {
		this.viewer = viewer;
	}

	public void addPrinter(PrinterConfig printer) {
		printers.addElement(printer);
		fireTableDataChanged();
	}

	public int getPrinterCount() {
		return printers.size();
	}

	public void clearPrinters() {
		printers.removeAllElements();
		fireTableDataChanged();
	}

	public int getColumnCount() {
		return 3;
	}

	public int getRowCount() {
		return getPrinterCount();
	}

	public String getColumnName(int column) {
		// Columns outside 0 to 2 get an empty header.
		if (column == 0) {
			return viewer.appConfig.messages.getString("dicomPrinter.nameLabel");
		} else if (column == 1) {
			return viewer.appConfig.messages.getString("dicomPrinter.aeTitleLabel");
		} else if (column == 2) {
			return viewer.appConfig.messages.getString("dicomPrinter.hostNameLabel");
		}
		return "";
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// elementAt throws for a row outside the list; a null entry yields null for every column,
		// as does a column outside 0 to 2.
		PrinterConfig printer = (PrinterConfig) printers.elementAt(rowIndex);
		if (printer == null) {
			return null;
		}
		if (columnIndex == 0) {
			return printer.getDeviceName();
		} else if (columnIndex == 1) {
			return printer.getAeTitle();
		} else if (columnIndex == 2) {
			return printer.getHostName();
		}
		return null;
	}
}
