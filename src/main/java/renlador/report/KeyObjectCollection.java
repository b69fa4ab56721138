package renlador.report;

import renlador.images.DicomFrame;

import java.util.List;
import java.util.Vector;

/**
 * An unordered set of key object documents, searched by linear scan.
 */
public class KeyObjectCollection
{
	private Vector documents = new Vector();

	public void add(KeyObjectDocument rd)
	{
		documents.addElement(rd);
	}
	/**
	 * Query the report collection for the latest report that references the specified image.
	 * Returns the latest report that could be found, or <b>NULL</b> if no report could be found.
	 */
	public KeyObjectDocument findLatestDocument(DicomFrame df)
	{
		KeyObjectDocument rd, retVal = null;
		for (int x = 0; x < documents.size(); x++)
		{
			rd = (KeyObjectDocument)documents.elementAt(x);
			if (rd.containsImage(df))
			{
				if (retVal == null)
				{
					retVal = rd;
				}
				else if (rd.compareTo(retVal) > 0)
				{
					retVal = rd;
				}
			}
		}
		return retVal;
	}
	/**
	 * Updates all frames in the list with the concept code and title modifier of the
	 * latest key object selection document that references them.
	 */
	public void applyLatestValues(List aFrames)
	{
		if (aFrames == null || documents == null)
		{
			return;
		}
		if (documents.size() == 0)
		{
			return;
		}
		for (int x = 0; x < aFrames.size(); x++)
		{
			DicomFrame df = (DicomFrame)aFrames.get(x);
			// Find the latest key object document that references the DICOM image
			// from which the frame was created.
			KeyObjectDocument latestDocument = findLatestDocument(df);
			if (latestDocument != null)
			{
				df.setKeyConceptCode(latestDocument.getConceptCode());
				df.setKeyTitleModifier(latestDocument.getTitleModifier());
			}
		}
	}
}
