package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.FloatValue;
import renlador.value.ShortTextElement;

/**
 * One text annotation inside an annotation group. Coordinates are interpreted in the units given
 * by graphicUnits and textUnits, which default to PIXEL.
 */
public class TextAnnotation
{
	// The presentation object containing this annotation
	private PresentationState owner = null;

	// Units in which graphical coordinates are expressed
	private String graphicUnits = "PIXEL";

	// Units in which text coordinates are expressed
	private String textUnits = "PIXEL";

	// The displayed text string
	private String text = "";

	// Top left corner of the text box (X,Y)
	private float textPositionX = 0;
	private float textPositionY = 0;

	// Bottom right corner of the text box (X,Y)
	private float bottomRightX = 0;
	private float bottomRightY = 0;

	// Text justification, e.g. LEFT
	private String justification = "LEFT";

	// A point being referenced by the text
	private float anchorPointX = 0;
	private float anchorPointY = 0;

	// Text flag; TRUE = show text; FALSE = hide text
	private boolean visible = true;

	/**
	 * Creates a new blank text annotation.
	 */
	public TextAnnotation(PresentationState owner)
	{
		this.owner = owner;
	}

	/** Loads this annotation from a DICOM data item */
	public void load(SequenceItem annotation)
	{
		DicomElement de;

		// Get the graphic units
		de = annotation.findChild("0070,0003");
		if (de != null)
			graphicUnits = de.getValue();

		// Get the text units
		de = annotation.findChild("0070,0004");
		if (de != null)
			textUnits = de.getValue();

		// Get the text string
		de = annotation.findChild("0070,0006");
		if (de != null)
			text = de.getValue();

		// Get the TextPosition
		FloatValue fv = (FloatValue)annotation.findChild("0070,0010");
		float[] ftemp;
		if (fv != null)
		{
			ftemp = fv.getValues();
			// Each coordinate pair is applied only when exactly two values are present. Any other
			// count keeps the current X and Y together, so they are never half-updated.
			if ((ftemp != null) && (ftemp.length == 2))
			{
				textPositionX = ftemp[0];
				textPositionY = ftemp[1];
			}
		}

		// Get the bottom right corner
		fv = (FloatValue)annotation.findChild("0070,0011");
		if (fv != null)
		{
			ftemp = fv.getValues();
			if ((ftemp != null) && (ftemp.length == 2))
			{
				bottomRightX = ftemp[0];
				bottomRightY = ftemp[1];
			}
		}

		// Get the justification
		de = annotation.findChild("0070,0012");
		if (de != null)
			justification = de.getValue();

		// Get the anchor point (0070,0014)
		fv = (FloatValue)annotation.findChild("0070,0014");
		if (fv != null)
		{
			ftemp = fv.getValues();
			if ((ftemp != null) && (ftemp.length == 2))
			{
				anchorPointX = ftemp[0];
				anchorPointY = ftemp[1];
			}
		}

		// Get the Text Visible Flag (0070,0015)
		de = annotation.findChild("0070,0015");
		if (de != null)
		{
			// Only "Y" (trimmed, any case) counts as visible. Any other value present, including
			// an empty one, hides the text. A missing element keeps the current flag.
			if (de.getValue().trim().equalsIgnoreCase("Y"))
				visible = true;
			else
				visible = false;
		}
	}

	/** Saves this annotation to a DICOM data item */
	public void save(SequenceItem annotation, int vr, DicomObject dobj)
	{
		// Get the specific character set from the parent dicom object
		DicomElement de;
		String imageType = "";
		de = dobj.getElement("0008,0005");
		if ((de != null) && (de.getLength() != 0))
			imageType = de.getValue();

		// Add the graphic units (0070,0003)
		CodeStringElement cs = new CodeStringElement();
		cs.setTag("0070,0003");
		cs.setValue(graphicUnits);
		cs.setByteOrder(vr);
		annotation.addChild(cs);

		// Add the text units (0070,0004)
		cs = new CodeStringElement();
		cs.setTag("0070,0004");
		cs.setValue(textUnits);
		cs.setByteOrder(vr);
		annotation.addChild(cs);

		// Add the text string (0070,0006)
		ShortTextElement st = new ShortTextElement();
		st.setTag("0070,0006");
		// The character set comes from (0008,0005) of the parent object and is set before the
		// value, which may hold non-ASCII text.
		st.setCharacterSet(imageType);
		st.setValue(text);
		st.setByteOrder(vr);
		annotation.addChild(st);

		// Add the text position (0070,0010)
		FloatValue fv = new FloatValue();
		fv.setTag("0070,0010");
		// Position, anchor and bounding box are always written, even when they are 0,0. Zero
		// values therefore cannot be told apart from absent ones after a save.
		float[] ftemp = new float[2];
		ftemp[0] = textPositionX;
		ftemp[1] = textPositionY;
		fv.setValues(ftemp);
		fv.setByteOrder(vr);
		annotation.addChild(fv);

		// Add the bottom right corner (0070,0011)
		fv = new FloatValue();
		fv.setTag("0070,0011");
		ftemp = new float[2];
		ftemp[0] = bottomRightX;
		ftemp[1] = bottomRightY;
		fv.setValues(ftemp);
		fv.setByteOrder(vr);
		annotation.addChild(fv);

		// Add the justification flag (0070,0012)
		cs = new CodeStringElement();
		cs.setTag("0070,0012");
		cs.setValue(justification);
		cs.setByteOrder(vr);
		annotation.addChild(cs);

		// Add the anchor point (0070,0014)
		fv = new FloatValue();
		fv.setTag("0070,0014");
		ftemp = new float[2];
		ftemp[0] = anchorPointX;
		ftemp[1] = anchorPointY;
		fv.setValues(ftemp);
		fv.setByteOrder(vr);
		annotation.addChild(fv);

		// Add the Text Visible Flag (0070,0015)
		cs = new CodeStringElement();
		cs.setTag("0070,0015");
		// The flag is written as "Y" or "N", the same values that load accepts.
		if (visible)
			cs.setValue("Y");
		else
			cs.setValue("N");
		cs.setByteOrder(vr);
		annotation.addChild(cs);
	}

	// Accessor functions
	public String getGraphicUnits() { return graphicUnits; }
	public String getTextUnits() { return textUnits; }
	public String getText() { return text; }
	public float getTextPositionX() { return textPositionX; }
	public float getTextPositionY() { return textPositionY; }
	public float getBottomRightX() { return bottomRightX; }
	public float getBottomRightY() { return bottomRightY; }
	public float getAnchorPointX() { return anchorPointX; }
	public float getAnchorPointY() { return anchorPointY; }
	public boolean isVisible() { return visible; }

	// Accessor functions
	public void setGraphicUnits(String graphicUnits) { this.graphicUnits = graphicUnits; }
	public void setTextUnits(String textUnits) { this.textUnits = textUnits; }
	public void setText(String text) { this.text = text; }
	/**
	 * Each setter updates both coordinates together, matching load, which only accepts complete
	 * pairs.
	 */
	public void setTextPosition(float x, float y) { this.textPositionX = x; textPositionY = y; }
	public void setBottomRight(float x, float y) { this.bottomRightX = x; bottomRightY = y; }
	public void setAnchorPoint(float x, float y) { this.anchorPointX = x; anchorPointY = y; }
	public void setVisible(boolean visible) { this.visible = visible; }
}
