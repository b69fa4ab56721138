package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.IntegerStringValue;
import renlador.value.LongStringValue;
import renlador.value.UnsignedShortElement;

/**
 * One graphic layer of a presentation state. It is read from and written back to a single data
 * item, and it keeps the tag values as plain fields.
 */
public class TextLayer
{
	// The presentation object containing this layer
	private PresentationState owner = null;

	// Attributes of this layer
	private String layerName = "";
	private int layerOrder = 0;
	/**
	 * The rotation and colour fields start at 0xffff. load only replaces them when the element is
	 * present and non-empty, so unset values are written back as 0xffff.
	 */
	private int textRotation = 0xffff;
	private int colorRed = 0xffff;
	private int colorGreen = 0xffff;
	private int colorBlue = 0xffff;
	private String textString = "";

	/**
	 * Creates a new blank layer.
	 */
	public TextLayer(PresentationState owner)
	{
		this.owner = owner;
	}

	/** Loads this layer from a DICOM data item */
	public void load(SequenceItem layer)
	{
		DicomElement de;

		// Get the textual name for the layer
		de = layer.findChild("0070,0002");
		if (de != null)
			layerName = de.getValue();

		// Get the order in which the layers should be rendered
		IntegerStringValue iv = (IntegerStringValue)layer.findChild("0070,0062");
		// An empty Integer String is skipped and the previous order is kept. A value that is not
		// an integer makes parseInt throw NumberFormatException.
		if ((iv != null) && (iv.getLength() != 0))
			layerOrder = Integer.parseInt(iv.getValue());

		// Get the text rotation value
		UnsignedShortElement us = (UnsignedShortElement)layer.findChild("0070,0066");
		if ((us != null) && (us.getLength() != 0))
			textRotation = us.getValues()[0];

		// Get the RGB colour for the text
		us = (UnsignedShortElement)layer.findChild("0070,0067");
		// The colour is only taken when the element is exactly 6 bytes long, which is three 16-bit
		// values. Any other length keeps all three previous components.
		if ((us != null) && (us.getLength() == 6))
		{
			colorRed = us.getValues()[0];
			colorGreen = us.getValues()[1];
			colorBlue = us.getValues()[2];
		}

		// Get the text string for this layer
		de = layer.findChild("0070,0068");
		if (de != null)
			textString = de.getValue();
	}

	/** Saves this layer to a DICOM data item */
	public void save(SequenceItem layer, int vr, DicomObject dobj)
	{
		// Get the specific character set from the parent dicom object
		DicomElement de;
		String imageType = "";
		// The character set value goes into a variable named imageType. It is passed on only to
		// the text string element.
		de = dobj.getElement("0008,0005");
		if ((de != null) && (de.getLength() != 0))
			imageType = de.getValue();

		// Write the textual name for the layer
		CodeStringElement cs = new CodeStringElement();
		// Every attribute is written on each save, including the defaults. Calling save twice on
		// the same item therefore adds duplicate children.
		cs.setTag("0070,0002");
		cs.setValue(layerName);
		cs.setByteOrder(vr);
		layer.addChild(cs);

		// Write the order in which the layers should be rendered
		IntegerStringValue iv = new IntegerStringValue();
		iv.setTag("0070,0062");
		// The order is converted to decimal text because the Integer String type holds text, for
		// example 3 becomes "3".
		iv.parseValue(layerOrder + "");
		iv.setByteOrder(vr);
		layer.addChild(iv);

		// Write the text rotation value
		UnsignedShortElement us = new UnsignedShortElement();
		us.setTag("0070,0066");
		us.setValues(new int[] {textRotation});
		us.setByteOrder(vr);
		layer.addChild(us);

		// Write the RGB colour for the text
		us = new UnsignedShortElement();
		us.setTag("0070,0067");
		// The colour is always written as three values in red, green, blue order, matching the
		// read order in load.
		us.setValues(new int[] {colorRed, colorGreen, colorBlue});
		us.setByteOrder(vr);
		layer.addChild(us);

		// Write the text string for this layer, using the character set
		LongStringValue lv = new LongStringValue();
		lv.setTag("0070,0068");
		// The character set must be set before setAndValidate, so the validation sees the parent
		// object's encoding.
		lv.setCharacterSet(imageType);
		lv.setAndValidate(textString);
		lv.setByteOrder(vr);
		layer.addChild(lv);
	}

	// Accessor functions
	public String getLayerName() { return layerName; }
	public int getLayerOrder() { return layerOrder; }

	// Accessor functions
	public void setLayerName(String layerName) { this.layerName = layerName; }
	public void setLayerOrder(int layerOrder) { this.layerOrder = layerOrder; }
	public void setTextString(String textString) { this.textString = textString; }
}
