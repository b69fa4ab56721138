/*
 * Holds the SOP class UID and SOP instance UID of one referenced instance and moves them between
 * these fields and a sequence item's (0008,1150) and (0008,1155) children.
 * KeyObjectDocument.addImage creates one per distinct image and finds existing ones by the
 * instance UID.
 */
package renlador.report;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.UidValue;

public class ReferencedInstance
{
	private String referencedSopClassUid = "";
	private String referencedSopInstanceUid = "";

	@Override
	public Object clone()
	{
		ReferencedInstance retVal = new ReferencedInstance();
		retVal.referencedSopClassUid = referencedSopClassUid;
		retVal.referencedSopInstanceUid = referencedSopInstanceUid;
		return retVal;
	}

	/**
	 * A missing child leaves its field at the previous value, which is empty for a new object.
	 */
	public void loadFromItem(SequenceItem item)
	{
		DicomElement element;
		element = item.findChild("0008,1150");
		if (element != null)
		{
			referencedSopClassUid = element.getValue();
		}
		element = item.findChild("0008,1155");
		if (element != null)
		{
			referencedSopInstanceUid = element.getValue();
		}
	}

	/**
	 * Both UIDs are always written, even when empty; dst is not used.
	 */
	public void writeToItem(SequenceItem item, int bo, DicomObject dst)
	{
		UidValue uv = new UidValue();
		uv.setTag("0008,1150");
		uv.setByteOrder(bo);
		uv.setValue(referencedSopClassUid);
		item.addChild(uv);

		uv = new UidValue();
		uv.setTag("0008,1155");
		uv.setByteOrder(bo);
		uv.setValue(referencedSopInstanceUid);
		item.addChild(uv);
	}

	public String getReferencedSopClassUid()
	{
		return referencedSopClassUid;
	}

	public String getReferencedSopInstanceUid()
	{
		return referencedSopInstanceUid;
	}

	public void setReferencedSopClassUid(String aUid)
	{
		referencedSopClassUid = aUid;
	}

	public void setReferencedSopInstanceUid(String aUid)
	{
		referencedSopInstanceUid = aUid;
	}
}
