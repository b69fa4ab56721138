package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;
import renlador.value.UidValue;

import java.util.StringTokenizer;

/**
 * This class represents an image or images referenced by a Presentation State
 * object.
 */
public class  ReferencedImage
{
	// The presentation object containing this referenced image
	private PresentationState owner = null;

	// Referenced image SOPClassUID (0008,1150)
	private String sopClassUid = "";

	// Referenced image SOPInstanceUID (0008,1155)
	private String instanceUid = "";

	// Referenced frames (0008,1160)
	private int[] frames = null;

	/**
	 * Creates a new blank referenced image.
	 */
	public ReferencedImage(PresentationState owner)
	{
		this.owner = owner;
	}

	/** Makes an identical (deep) copy of this referenced image */
	@Override
	public Object clone()
	{
		// The owner and both UID strings are shared with the copy. Only the frames array is
		// duplicated, so later addFrame calls on one copy do not touch the other.
		ReferencedImage that = new ReferencedImage(owner);
		that.sopClassUid = sopClassUid;
		that.instanceUid = instanceUid;
		// A null frames array means the whole object is referenced, not that it has zero frames,
		// so null is kept as null.
		that.frames = (frames == null) ? null : (int[])frames.clone();
		return that;
	}


	/** Loads this item from a DICOM data item */
	public void load(SequenceItem refImageItem)
	{
		DicomElement de;

		// Get the referenced image SOPClassUID (0008,1150)
		de = refImageItem.findChild("0008,1150");
		if (de != null)
			sopClassUid = de.getValue();

		// Get the referenced image SOPInstanceUID (0008,1155)
		de = refImageItem.findChild("0008,1155");
		if (de != null)
			instanceUid = de.getValue();

		// Get the referenced frame numbers (0008,1160)
		IntegerStringValue iv = (IntegerStringValue)refImageItem.findChild("0008,1160");
		if (iv != null)
		{
			String temp = iv.getValue();

			// Parse the list of image numbers
			StringTokenizer st = new StringTokenizer(temp, "\\");
			// Frame numbers are backslash-separated, for example "1\3\7" becomes {1,3,7}. An empty
			// value gives an empty array rather than null. A non-numeric token throws
			// NumberFormatException.
			frames = new int[st.countTokens()];
			for (int c=0; c<frames.length; c++)
				frames[c] = Integer.parseInt(st.nextToken());
		}
	}

	/** Saves this referenced image to a DICOM data item */
	public void save(SequenceItem refImageItem, int vr, DicomObject dobj)
	{
		// Write the referenced image SOPClassUID (0008,1150)
		UidValue uid = new UidValue();
		uid.setTag("0008,1150");
		uid.setByteOrder(vr);
		uid.setValue(sopClassUid);
		refImageItem.addChild(uid);

		// Write the referenced image SOPInstanceUID (0008,1155)
		uid = new UidValue();
		uid.setTag("0008,1155");
		uid.setByteOrder(vr);
		uid.setValue(instanceUid);
		refImageItem.addChild(uid);

		// If a set of frames is referenced, write the referenced image numbers
		if (frames != null)
		{
			String temp = "";
			for (int c=0; c<frames.length; c++)
			{
				temp += frames[c];
				// No separator is added after the last frame, so {1,3,7} is written as "1\3\7".
				if (c != (frames.length-1))
					temp += "\\";
			}

			IntegerStringValue iv = new IntegerStringValue();
			iv.setTag("0008,1160");
			iv.setByteOrder(vr);
			iv.parseValue(temp);
			refImageItem.addChild(iv);
		}
	}

	// Accessor functions
	public int[] getFrames() { return frames; }
	public String getSopClassUid() { return sopClassUid; }
	public String getInstanceUid() { return instanceUid; }

	public void setSopClassUid(String sopClassUid) { this.sopClassUid = sopClassUid; }
	public void setInstanceUid(String instanceUid) { this.instanceUid = instanceUid; }
	/**
	 * The array is stored as given, not copied. Passing null makes this a reference to the whole
	 * object.
	 */
	public void setFrames(int[] frames) { this.frames = frames; }

	/** Adds a frame to the referenced frame list, if not already there */
	public void addFrame(int refFrame)
	{
		// If this is the first frame we've added, do it
		if (frames == null)
		{
			// The list stays sorted only if it was sorted before the insert. Arrays from load or
			// setFrames are kept in their given order.
			frames = new int[1];
			frames[0] = refFrame;
		}
		else
		{
			// If this frame is already in the list, there's nothing to do
			for (int c=0; c<frames.length; c++)
				if (frames[c] == refFrame)
					return;

			// Insert the new frame number into the sorted list
			int[] temp = new int[frames.length+1];
			int index = 0;
			boolean newFrameAdded = false;
			for (int c=0; c<frames.length; c++)
			{
				// The new frame goes in before the first larger element, and only once. For
				// example, inserting 5 into {1,3,7} gives {1,3,5,7}.
				if ((refFrame < frames[c]) && (!newFrameAdded))
				{
					temp[index++] = refFrame;
					newFrameAdded = true;
				}
				temp[index++] = frames[c];
			}
			// If no element was larger, the new frame goes in the last slot, for example 9 into
			// {1,3,7} gives {1,3,7,9}.
			if (!newFrameAdded)
				temp[frames.length] = refFrame;

			frames = temp;
		}
	}
}
