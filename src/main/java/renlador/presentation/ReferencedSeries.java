package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.report.ReferencedInstance;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;
import renlador.value.UidValue;

import java.util.Vector;

/**
 * The references held by a presentation state. It refers either to images (0008,1140) or to series
 * instances (0008,1199), never both when saved.
 */
public class ReferencedSeries
{
	// The presentation object containing this presentation state
	private PresentationState owner = null;

	// The series instance UID of the images being rendered using this object,
	// i.e. the series which are being annotated, etc. (0020,000E)
	private String seriesInstanceUid = "";

	// A vector of ReferencedImage objects supplied with this presentation state (0008,1140)
	private Vector referencedImages = new Vector();

	// A vector of ReferencedInstance objects supplied with this presentation state (0008,1199)
	private Vector referencedSeries = new Vector();

	// If TRUE, the referenced objects are images; otherwise they're other
	// series (i.e. raw data)
	private boolean referencesImages = true;

	/**
	 * Creates a new presentation state object and link to the owner (which
	 * contains the annotation groups)
	 */
	public ReferencedSeries(PresentationState owner)
	{
		// Each ReferencedImage created by load receives this owner.
		this.owner = owner;
	}

	/**
	 * Determines whether the data referenced by this presentation state
	 * refers to (raw) images or just series. By default, images are
	 * referenced.
	 */
	public void setReferencesImages(boolean referencesImages)
	{
		// This flag decides which sequence save writes. The other list is kept in memory but not
		// written.
		this.referencesImages = referencesImages;
	}

	/** Loads this item from a DICOM data item */
	public void load(SequenceItem presentationState)
	{
		DicomElement de;

		// Get the series instance UID (0020,000E) being annotated
		de = presentationState.findChild("0020,000E");
		if (de != null)
			seriesInstanceUid = de.getValue();

		// Get the (optional) list of referenced images (only used if the series
		// includes image data)
		SequenceValue sequence = (SequenceValue)presentationState.findChild("0008,1140");
		if (sequence != null)
		{
			// Presence of the image sequence sets image mode. The series sequence is read after
			// it, so if both are present, series mode wins and save drops the images.
			referencesImages = true;

			// Create each new referenced image object from this data item
			Vector items = sequence.getItems();
			// Loaded items are appended without going through addReferencedImage. Loading twice,
			// or a file with repeated UIDs, leaves duplicate entries.
			for (int c=0; c<items.size(); c++)
			{
				SequenceItem referencedImageItem = (SequenceItem)items.elementAt(c);
				if (referencedImageItem != null)
				{
					ReferencedImage referencedImage = new ReferencedImage(owner);
					referencedImage.load(referencedImageItem);
					referencedImages.addElement(referencedImage);
				}
			}
		}

		// Get the (optional) list of referenced series instances
		sequence = (SequenceValue)presentationState.findChild("0008,1199");
		if (sequence != null)
		{
			// Series mode makes save write only (0008,1199) and ignore referencedImages.
			referencesImages = false;

			// Create each new referenced instance object from this data item
			Vector items = sequence.getItems();
			for (int c=0; c<items.size(); c++)
			{
				SequenceItem referencedSeriesDataItem = (SequenceItem)items.elementAt(c);
				if (referencedSeriesDataItem != null)
				{
					ReferencedInstance referencedSeriesItem = new ReferencedInstance();
					referencedSeriesItem.loadFromItem(referencedSeriesDataItem);
					referencedSeries.addElement(referencedSeriesItem);
				}
			}
		}
	}

	/** Saves this object to a DICOM data item */
	public void save(SequenceItem presentationState, int vr, DicomObject dobj)
	{
		// Was this state object loaded from a reference to an image sequence?
		if (referencesImages)
		{
			// Write the list of of objects this one annotates
			SequenceValue sequence = new SequenceValue();
			// The sequence is added even when the list is empty, so an empty (0008,1140) is still
			// written.
			sequence.setTag("0008,1140");
			sequence.setByteOrder(vr);
			presentationState.addChild(sequence);

			// Add each annotated image to the list of annotated objects
			for (int c=0; c<referencedImages.size(); c++)
			{
				// Write a new item for this image reference object
				ReferencedImage referenceObject = (ReferencedImage)referencedImages.elementAt(c);
				if (referenceObject != null)
				{
					SequenceItem refImageItem = new SequenceItem(dobj);
					referenceObject.save(refImageItem, vr, dobj);
					sequence.addItem(refImageItem);
				}
			}
		}
		else
		{
			// Write the list of of objects this one annotates
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0008,1199");
			sequence.setByteOrder(vr);
			presentationState.addChild(sequence);

			// Add each annotated series to the list of annotated objects
			for (int c=0; c<referencedSeries.size(); c++)
			{
				// Write a new item for this image reference object
				ReferencedInstance referencedInstance = (ReferencedInstance)referencedSeries.elementAt(c);
				if (referencedInstance != null)
				{
					SequenceItem referencedSeriesDataItem = new SequenceItem(dobj);
					referencedInstance.writeToItem(referencedSeriesDataItem, vr, dobj);
					sequence.addItem(referencedSeriesDataItem);
				}
			}
		}

		// Write the series instance UID
		UidValue uid = new UidValue();
		uid.setTag("0020,000E");
		uid.setByteOrder(vr);
		uid.setValue(seriesInstanceUid);
		presentationState.addChild(uid);
	}

	// Accessor functions
	public String getSeriesInstanceUid() { return seriesInstanceUid; }
	/**
	 * These getters return the stored vectors themselves, so a caller's changes to them alter what
	 * save writes.
	 */
	public Vector getReferencedImages() { return referencedImages; }
	public Vector getReferencedSeries() { return referencedSeries; }

	public void setSeriesInstanceUid(String referencedSeriesInstanceUid)
	{ this.seriesInstanceUid = referencedSeriesInstanceUid; }

	/** Adds a referenced image; merges two identical SOP class/instance UID's together */
	public ReferencedImage addReferencedImage(ReferencedImage referencedImage)
	{
		// If this image already exists merge its found frames into the existing
		// image instead of adding it.
		for (int c=0; c<referencedImages.size(); c++)
		{
			ReferencedImage ref2 = (ReferencedImage)referencedImages.elementAt(c);

			// If the SOPClassUID and the SOPInstanceUID match
			if (referencedImage.getSopClassUid().equalsIgnoreCase(ref2.getSopClassUid()))
			{
				if (referencedImage.getInstanceUid().equalsIgnoreCase(ref2.getInstanceUid()))
				{
					// If the one we've found references the entire object
					if (ref2.getFrames() == null)
						return ref2;

					// if the one we're merging with references the entire object
					if (referencedImage.getFrames() == null)
					{
						ref2.setFrames(null);
						return ref2;
					}

					// Otherwise add both of their frames
					int[] newFrames = referencedImage.getFrames();
					for (int d=0; d<newFrames.length; d++)
						ref2.addFrame(newFrames[d]);
					// The argument is discarded on a match. Callers must keep using the returned
					// object.
					return ref2;
				}
			}
		}

		// We didn't find one, so add it to the list of annotated images.
		referencedImages.addElement(referencedImage);

		// Return the referenced image object we added
		return referencedImage;
	}

	/**
	 * Adds a referenced series instance; merges two identical series instance
	 * UID's together.
	 */
	public ReferencedInstance addReferencedSeries(ReferencedInstance referencedSeriesInstance)
	{
		// Series references are matched on SOP class and SOP instance UID, ignoring case. A match
		// returns the existing entry unchanged, with no merging of contents.
		for (int c=0; c<referencedSeries.size(); c++)
		{
			ReferencedInstance ref2 = (ReferencedInstance)referencedSeries.elementAt(c);
			if (referencedSeriesInstance.getReferencedSopClassUid().equalsIgnoreCase(
				ref2.getReferencedSopClassUid()))
			{
				if (referencedSeriesInstance.getReferencedSopInstanceUid().equalsIgnoreCase(
					ref2.getReferencedSopInstanceUid()))
				{
					// We have a match; return the existing one
					return ref2;
				}
			}
		}

		// Adding a series reference does not switch on series mode. setReferencesImages(false) is
		// needed before save will write it.
		referencedSeries.addElement(referencedSeriesInstance);
		return referencedSeriesInstance;
	}
}
