package imageviewer.util;

import renlador.report.StructuredReport;
import renlador.value.DateValue;
import renlador.value.TimeValue;

import imageviewer.ImageViewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table of structured reports kept in ascending order of content date and time.
 */
public class SrTableModel extends AbstractTableModel
{
	private ImageViewer viewer = null;
	private Vector records = new Vector();

	public SrTableModel(ImageViewer viewer)
	{
		this.viewer = viewer;
	}

	/**
	 * Adds record to the list.
	 * Records are ordered by content date and time.
	 * @param report SR instance to add.
	 */
	public void addRecord(StructuredReport report)
	{
		//Find index place to insert SR
		int index = -1;
		// Date and time are joined into one string and compared as text. For example,
		// "20200101"+"0930" sorts before "20200101"+"1000".
		String refDate = report.getContentDate() + report.getContentTime();
		for(int i=0; i<records.size(); i++)
		{
			//Get current report
			StructuredReport test = (StructuredReport)records.elementAt(i);
			String testDate = test.getContentDate() + test.getContentTime();

			//See if record should be inserted at this point
			if(refDate.compareTo(testDate) < 0){ index = i; break; }			
		}
		if(index >= 0)
		{
			records.insertElementAt(report, index);
		}
		else{ records.addElement(report); }
	}
	
	/**
	 * Returns SR instance for specified row index.
	 * @param row Index of the record to return.
	 * @return Record for the specified row, or null
	 * if row index is out of limits.
	 */
	public StructuredReport getRecord(int row)
	{
		// Negative row values are not checked and make elementAt throw.
		if(row < records.size())
			return((StructuredReport)records.elementAt(row));
		else
			return(null);
	}
	
	/**
	 * Returns the number of SR records in the list.
	 * @return Number of SR records in the list.
	 */
	public int getRecordCount()
	{
		return(records.size());
	}
	
	/**
	 * Returns column count of the table model.
	 * Implements abstract method AbstractTableModel.getColumnCount.
	 * @return Column count of the table model.
	 */
	public int getColumnCount()
	{
		// The five columns must match the cases in getColumnName and getValueAt.
		return(5);
	}
	
	/**
	 * Returns row count of the table model.
	 * Implements abstract method AbstractTableModel.getRowCount.
	 * @return Row count of the table model.
	 */
	public int getRowCount()
	{
		return(records.size());
	}

	/**
	 * Returns name of the specified table grid column.
	 * Overrides method AbstractTableModel.getColumnName.
	 * @param columnIndex Index of a column.
	 * @return Name of the specified table grid column.
	 */
	@Override
	public String getColumnName(int columnIndex)
	{
		String value = null;

		switch(columnIndex)
		{
			case 0: value = viewer.appConfig.messages.getString("sr.instNumLabel"); break;
			case 1: value = viewer.appConfig.messages.getString("sr.docTitleLabel"); break;
			case 2: value = viewer.appConfig.messages.getString("sr.contentDateTimeLabel"); break;
			case 3: value = viewer.appConfig.messages.getString("sr.completionFlagLabel"); break;
			case 4: value = viewer.appConfig.messages.getString("sr.verificationFlagLabel"); break;
			default: value = "";
		}

		return(value);
	}

	/**
	 * Returns specified data for a specified row and column index.
	 * Implements abstract method AbstractTableModel.getValueAt.
	 * @param rowIndex Index of a row.
	 * @param columnIndex Index of a column.
	 * @return Specified data for a specified row and column index.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object value = "";

		//Retrieve SR record
		StructuredReport report = (StructuredReport)records.elementAt(rowIndex);
		if(report == null){ return(value); }

		//Retrieve value
		switch(columnIndex)
		{
			case 0: value = report.getInstanceNumber(); break;
			case 1: value = report.getRootItem().getCodeMeaning(); break;
			case 2: value = DateValue.formatDate(report.getContentDate()) + " " + TimeValue.normalizeTime(report.getContentTime()); break;
			case 3: value = report.getCompletionFlag(); break;
			case 4: value = report.getVerificationFlag(); break;
			default: value = "";
		}

		//Return value
		return(value);
	}
}
