package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;

import java.util.Vector;

/**
 * This class represents a group of text and graphic annotations in one
 * layer of a Presentation State object.
 */
public class  AnnotationGroup
{
	// The presentation object containing this annotation group
	private PresentationState owner = null;

	// Objects being annotated, including SOP class, instance, and optional frames (0008,1140)
	private Vector referencedImages = new Vector();

	// Layer in which these annotations are contained (0070,0002)
	private String layerName = "";

	// Text objects (0070,0008)
	private Vector textObjects = new Vector();

	// Graphic objects (0070,0009)
	private Vector graphicObjects = new Vector();

	/**
	 * Creates a new, empty annotation group object
	 */
	public AnnotationGroup(PresentationState owner)
	{
		this.owner = owner;
	}

	/** Loads this item from a DICOM data item */
	public void load(SequenceItem annotationItem)
	{
		DicomElement de;

		// Get the list of of objects this one annotates
		SequenceValue sequence = (SequenceValue)annotationItem.findChild("0008,1140");
		if (sequence != null)
		{
			// Add each item in the sequence
			Vector items = sequence.getItems();
			for (int c=0; c<items.size(); c++)
			{
				SequenceItem refImageItem = (SequenceItem)items.elementAt(c);
				// Null items in the sequence are skipped rather than turned into blank references.
				if (refImageItem != null)
				{
					ReferencedImage referenceObject = new ReferencedImage(owner);
					referenceObject.load(refImageItem);
					referencedImages.addElement(referenceObject);
				}
			}
		}

		// Get the graphic layer name
		de = annotationItem.findChild("0070,0002");
		if (de != null)
			layerName = de.getValue();

		// Get the list of text objects (0070,0008)
		sequence = (SequenceValue)annotationItem.findChild("0070,0008");
		if (sequence != null)
		{
			// Create each new text object from this data item
			Vector items = sequence.getItems();
			for (int c=0; c<items.size(); c++)
			{
				SequenceItem annotationItem2 = (SequenceItem)items.elementAt(c);
				if (annotationItem2 != null)
				{
					TextAnnotation annotation = new TextAnnotation(owner);
					annotation.load(annotationItem2);
					textObjects.addElement(annotation);
				}
			}
		}

		// Get the list of graphic objects (0070,0009)
		sequence = (SequenceValue)annotationItem.findChild("0070,0009");
		if (sequence != null)
		{
			// Create each new graphic object from this data item
			Vector items = sequence.getItems();
			for (int c=0; c<items.size(); c++)
			{
				SequenceItem gfx1 = (SequenceItem)items.elementAt(c);
				if (gfx1 != null)
				{
					// Graphic objects use read and write instead of load and save.
					GraphicObject gfx = new GraphicObject(owner);
					gfx.read(gfx1);
					graphicObjects.addElement(gfx);
				}
			}
		}
	}

	/** Saves this annotation group to a DICOM data item */
	public void save(SequenceItem annotationItem, int vr, DicomObject dobj)
	{
		// Write the list of of objects this one annotates
		SequenceValue sequence = new SequenceValue();
		// The reference sequence, text sequence and graphic sequence are always added, even when
		// their lists are empty. Each is attached before its items are filled in.
		sequence.setTag("0008,1140");
		sequence.setByteOrder(vr);
		annotationItem.addChild(sequence);

		for (int c=0; c<referencedImages.size(); c++)
		{
			// Write a new item for this image reference object
			ReferencedImage referenceObject = (ReferencedImage)referencedImages.elementAt(c);
			if (referenceObject != null)
			{
				// Each child item is created against dobj, the same parent object passed down to
				// every child save.
				SequenceItem refImageItem = new SequenceItem(dobj);
				referenceObject.save(refImageItem, vr, dobj);
				sequence.addItem(refImageItem);
			}
		}

		// Write the graphic layer name
		CodeStringElement cs = new CodeStringElement();
		cs.setTag("0070,0002");
		cs.setValue(layerName);
		cs.setByteOrder(vr);
		annotationItem.addChild(cs);

		// Write the list of text objects; we start by writing the sequence
		// object (0070,0008) and then add a SequenceItem to it for each text object
		sequence = new SequenceValue();
		sequence.setTag("0070,0008");
		sequence.setByteOrder(vr);
		annotationItem.addChild(sequence);
		for (int c=0; c<textObjects.size(); c++)
		{
			TextAnnotation annotation = (TextAnnotation)textObjects.elementAt(c);
			if (annotation != null)
			{
				SequenceItem annotationItem2 = new SequenceItem(dobj);
				annotation.save(annotationItem2, vr, dobj);
				sequence.addItem(annotationItem2);
			}
		}

		// Write the list of graphics objects; we start by writing the sequence
		// object (0070,0009) and then add a SequenceItem to it for each graphical object
		sequence = new SequenceValue();
		sequence.setTag("0070,0009");
		sequence.setByteOrder(vr);
		annotationItem.addChild(sequence);
		for (int c=0; c<graphicObjects.size(); c++)
		{
			GraphicObject object = (GraphicObject)graphicObjects.elementAt(c);
			if (object != null)
			{
				SequenceItem gfx1 = new SequenceItem(dobj);
				object.write(gfx1, vr, dobj);
				sequence.addItem(gfx1);
			}
		}
	}

	// Accessor functions
	public Vector getTextObjects() { return textObjects; }

	public void setLayerName(String layerName)
	{ this.layerName = layerName; }

	/**
	 * Adds a referenced image, merging it into an existing one with the same
	 * SOP class and instance UIDs
	 */
	public ReferencedImage mergeReferencedImage(ReferencedImage referencedImage)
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
						// Merging a whole-object reference widens the existing entry to the whole
						// object and drops its frame list.
						ref2.setFrames(null);
						return ref2;
					}

					// Otherwise add both of their frames
					int[] newFrames = referencedImage.getFrames();
					// Frames are added one at a time through addFrame, so duplicates are skipped.
					for (int d=0; d<newFrames.length; d++)
						ref2.addFrame(newFrames[d]);
					return ref2;
				}
			}
		}

		// We didn't find one, so add it to the list of annotated images.
		referencedImages.addElement(referencedImage);

		// Return the referenced image object we added
		return referencedImage;
	}

	/** Accesses the list of graphic object annotations */
	public Vector getGraphicObjects()
	{ return graphicObjects; }

	/** Accesses the list of referenced images */
	public Vector getReferencedImages()
	{ return referencedImages; }

	/** Returns this annotation layer's name */
	public String getLayerName()
	{ return layerName; }

	/** Adds an annotation */
	public void addTextObject(TextAnnotation annotation)
	{ textObjects.addElement(annotation); }

	/** Adds a graphic object */
	public void addGraphicObject(GraphicObject gfx)
	{ graphicObjects.addElement(gfx); }
}
