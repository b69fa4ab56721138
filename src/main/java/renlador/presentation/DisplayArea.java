package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.DecimalStringValue;
import renlador.value.FloatValue;
import renlador.value.IntegerStringValue;
import renlador.value.SequenceValue;
import renlador.value.SignedLongValue;

import java.awt.image.RenderedImage;
import java.util.Vector;

/**
 * This class represents a display area attribute in a presentation state.
 */
public class  DisplayArea
{
	// The presentation object containing this display area
	private PresentationState owner = null;

	// Reference to the objects being displayed in the area (0008,1140)
	private Vector referencedImages = new Vector();

	// First corner of the displayed area (0070,0052)
	private int pixelOriginX = 0;
	/**
	 * Pixel origin and display origin are the two opposite corners of the displayed area, in image
	 * pixel coordinates.
	 */
	private int pixelOriginY = 0;

	// Opposite corner of the displayed area (0070,0053)
	private int displayOriginX = 0;
	private int displayOriginY = 0;

	// Indicates how the displayed area is interpreted, e.g.
	// SCALE TO FIT (0070,0100)
	private String sizeMode = "SCALE TO FIT";

	// Pixel spacing of the displayed area, as text (0070,0101)
	private String secondaryText = "";

	// Aspect ratio of displayed area (0070,0102)
	private String aspectRatioText = "";

	// Display magnification of the displayed area; only written when
	// greater than zero (0070,0103)
	private float zoom = 0.0f;

	// Amount of rotation of displayed area in degrees, in multiples of 90
	private int rotation = 0;

	// Indication of display area flipped about a vertical axis after rotation
	private boolean flipped = false;

	/**
	 * Creates a new, empty display area object
	 */
	public DisplayArea(PresentationState owner)
	{
		this.owner = owner;
	}

	/** Loads this item from a DICOM data item */
	public void load(SequenceItem displayArea)
	{
		DicomElement de;

		// Get the list of of objects being displayed, (0008,1140)
		SequenceValue sequence = (SequenceValue)displayArea.findChild("0008,1140");
		if (sequence != null)
		{
			// Add each item in the sequence
			Vector items = sequence.getItems();
			for (int c=0; c<items.size(); c++)
			{
				SequenceItem refImageItem = (SequenceItem)items.elementAt(c);
				if (refImageItem != null)
				{
					ReferencedImage referenceObject = new ReferencedImage(owner);
					referenceObject.load(refImageItem);
					referencedImages.addElement(referenceObject);
				}
			}
		}

		// Get the PixelOrigin (0070,0052)
		SignedLongValue lv = (SignedLongValue)displayArea.findChild("0070,0052");
		int[] itemp;
		if (lv != null)
		{
			itemp = lv.getValues();
			// Each origin pair is applied only when exactly two values are present. Otherwise the
			// current corner is kept.
			if ((itemp != null) && (itemp.length == 2))
			{
				pixelOriginX = itemp[0];
				pixelOriginY = itemp[1];
			}
		}

		// Get the display origin (0070,0053)
		lv = (SignedLongValue)displayArea.findChild("0070,0053");
		if (lv != null)
		{
			itemp = lv.getValues();
			if ((itemp != null) && (itemp.length == 2))
			{
				displayOriginX = itemp[0];
				displayOriginY = itemp[1];
			}
		}

		// Get the SizeMode (0070,0100)
		de = displayArea.findChild("0070,0100");
		if (de != null)
			sizeMode = de.getValue();

		// Get the pixel spacing text (0070,0101)
		de = displayArea.findChild("0070,0101");
		if (de != null)
			secondaryText = de.getValue();

		// Get the PixelAspectRatio (0070,0102)
		de = displayArea.findChild("0070,0102");
		if (de != null)
			aspectRatioText = de.getValue();

		// Get the zoom (0070,0103)
		FloatValue fv = (FloatValue)displayArea.findChild("0070,0103");
		if (fv != null)
		{
			float[] ftemp = fv.getValues();
			// Zoom is taken only from a single value. Other value counts keep the current zoom.
			if ((ftemp != null) && (ftemp.length == 1))
				zoom = ftemp[0];
		}
	}

	/** Saves this display area to a DICOM data item */
	public void save(SequenceItem displayAreaItem, int vr, DicomObject dobj)
	{
		// Write the list of objects being displayed
		SequenceValue sequence = new SequenceValue();
		sequence.setTag("0008,1140");
		sequence.setByteOrder(vr);
		displayAreaItem.addChild(sequence);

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

		// Write the pixel origin
		int[] pixelOrigin = new int[2];
		pixelOrigin[0] = pixelOriginX;
		pixelOrigin[1] = pixelOriginY;
		SignedLongValue lv = new SignedLongValue();
		lv.setTag("0070,0052");
		lv.setValues(pixelOrigin);
		lv.setByteOrder(vr);
		displayAreaItem.addChild(lv);

		// Write the display origin
		int[] displayOrigin = new int[2];
		displayOrigin[0] = displayOriginX;
		displayOrigin[1] = displayOriginY;
		lv = new SignedLongValue();
		lv.setTag("0070,0053");
		lv.setValues(displayOrigin);
		lv.setByteOrder(vr);
		displayAreaItem.addChild(lv);

		// Write the display size mode
		CodeStringElement cs = new CodeStringElement();
		cs.setTag("0070,0100");
		cs.setValue(sizeMode);
		cs.setByteOrder(vr);
		displayAreaItem.addChild(cs);

		// If an X,Y dimension of one pixel is supplied, add it.
		DecimalStringValue dsv;
		IntegerStringValue iv;
		// Pixel spacing and aspect ratio are written only when non-empty, so at most the one set
		// by updateFromImage is written.
		if ((secondaryText != null) && (secondaryText.length() > 0))
		{
			dsv = new DecimalStringValue();
			dsv.setTag("0070,0101");
			dsv.parseValue(secondaryText);
			dsv.setByteOrder(vr);
			displayAreaItem.addChild(dsv);
		}

		// Write the aspect ratio,if there is one
		if ((aspectRatioText != null) && (aspectRatioText.length() > 0))
		{
			iv = new IntegerStringValue();
			iv.setTag("0070,0102");
			iv.parseValue(aspectRatioText);
			iv.setByteOrder(vr);
			displayAreaItem.addChild(iv);
		}

		// Write the zoom value, if one is supplied
		if (zoom > 0.0f)
		{
			float[] ftemp =  new float[1];
			ftemp[0] = zoom;
			FloatValue fv = new FloatValue();
			fv.setTag("0070,0103");
			fv.setValues(ftemp);
			fv.setByteOrder(vr);
			displayAreaItem.addChild(fv);
		}
	}

	/** Updates this display area to include reasonable settings for an image */
	public void updateFromImage(DicomObject image, DicomFrame frame)
	{
		// If the image is calibrated; set the pixel spacing text
		if (frame.hasPresetSize())
			if ((frame.getPixelSpacingY(0, 0) > 0) && (frame.getPixelSpacingX(0, 0) > 0))
				secondaryText = frame.getPixelSpacingX(0, 0) + "\\" + frame.getPixelSpacingY(0, 0);

		// Take the aspect ratio from the object, if it has one
		DicomElement aspectElement = image.getElement("0028,0034");
		if ((aspectElement != null) && (aspectElement.getLength() > 0))
			aspectRatioText = aspectElement.getValue();
		else
			aspectElement = null;

		// If neither was specified, just assume a 1:1 aspect ratio
		if (	(secondaryText.length() == 0) &&
			(aspectElement == null))
		{
			secondaryText = "";
			aspectRatioText = "1\\1";
		}
	}

	// Accessor functions
	public Vector getReferencedImages() { return referencedImages; }

	/** Returns the secondary (pixel spacing) text */
	public String getSecondaryText() { return secondaryText; }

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
			// Same merge rules as AnnotationGroup: whole-object references absorb frame lists, and
			// frame lists are merged without duplicates.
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
					return ref2;
				}
			}
		}

		// We didn't find one, so add it to the list of annotated images.
		referencedImages.addElement(referencedImage);

		// Return the referenced image object we added
		return referencedImage;
	}

	/** Sets the pixel origin coordinates */
	public void setPixelOrigin(int pixelOrigX, int pixelOrigY)
	{
		pixelOriginX = pixelOrigX;
		pixelOriginY = pixelOrigY;
	}

	/** Sets the display origin coordinates */
	public void setDisplayOrigin(int displayOrigX, int displayOrigY)
	{
		displayOriginX = displayOrigX;
		displayOriginY = displayOrigY;
	}

	/**
	* Call this function after rotating or flipping the image to record the
	* transformation and to update this display area's pixel origin and
	* display origin
	*/
	public void transform(int rotation, boolean flipped, RenderedImage image)
	{
		// Save the rotation and flip values
		this.rotation = rotation;
		this.flipped = flipped;

		// We'll have to swap width/height for 90 or 270 rotation angles
		int w = image.getWidth();
		int h = image.getHeight();
		int temp;

		// Rotation must be multiples of 90 degrees
		for (int c=0; c<rotation; c+=90)
		{
			// Rotate the pixel origin and display origin clockwise
			temp = h-1-pixelOriginY;
			pixelOriginY = pixelOriginX;
			pixelOriginX = temp;

			// Rotate the display origin the same way
			temp = h-1-displayOriginY;
			displayOriginY = displayOriginX;
			displayOriginX = temp;

			// Swap the X coordinates of the pixel and display origins
			temp = pixelOriginX;
			pixelOriginX = displayOriginX;
			displayOriginX = temp;

			// Swap width and height for the next iteration of the loop
			temp = w;
			w = h;
			h = temp;
		}

		// If the image was flipped, adjust for that
		if (flipped)
		{
			// We only need to adjust X
			temp = w-1-pixelOriginX;
			pixelOriginX = temp;

			// We only need to adjust X
			temp = w-1-displayOriginX;
			displayOriginX = temp;
		}
	}

	/** Maps the X coordinate of a location on the base image to the display area */
	public float mapPixelX(float x)
	{
		// Linear mapping between the two corners. 0 gives pixelOriginX and 1 gives displayOriginX,
		// so x is a fraction of the area, not a pixel index.
		return (pixelOriginX + (x * (displayOriginX-pixelOriginX)));
	}

	/** Maps the Y coordinate of a location on the base image to the display area */
	public float mapPixelY(float y)
	{
		return (pixelOriginY + (y * (displayOriginY-pixelOriginY)));
	}
}
