/*
 * Copies one graphic annotation between a sequence item and its own fields, in both directions.
 * read pulls units, layer order, point count, point coordinates, text and a fill flag from the
 * item's child elements, and write emits the same six children in that order. Fields keep their
 * defaults or earlier values when read finds an element missing or malformed, so write can run
 * without a prior read. The accessors expose and replace these fields directly, with no checks
 * between them.
 */
package renlador.presentation;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.FloatValue;
import renlador.value.UnsignedShortElement;

public class GraphicObject {

    private PresentationState owner = null;

    /**
     * These defaults are what write emits for any field that neither read nor a setter has
     * changed.
     */
    private String units = "PIXEL";
    private int layerOrder = 2;
    private int pointCount = 0;
    /**
     * Stays null until read or setPoints runs; read always replaces it with a new array sized to
     * twice pointCount.
     */
    private float[] points = null;

    /* Graphic text */
    private String text = "";

    /* Filled flag */
    private boolean filled = false;

    public GraphicObject(PresentationState owner) {
        this.owner = owner;
    }

    /**
     * Fields whose element is absent keep their current values, so one object can be read several
     * times and the values layer up.
     */
    public void read(SequenceItem item) {
	DicomElement tempElement;
	UnsignedShortElement tempUsElement;
	FloatValue tempFlValue;
	int values[];
	float fValues[];

	/* Graphic annotation units */
	tempElement = item.findChild("0070,0005");
	if (tempElement != null) {
	    units = tempElement.getValue();
	}

	/* Graphic layer order */
	tempUsElement = (UnsignedShortElement) item.findChild("0070,0020");
	if (tempUsElement != null) {
	    values = tempUsElement.getValues();
	    // Only a single value is accepted; an empty or multi-valued element leaves layerOrder
	    // unchanged.
	    if (values != null && values.length == 1) {
		layerOrder = values[0];
	    }
	}

	/* Graphic number of points */
	tempUsElement = (UnsignedShortElement) item.findChild("0070,0021");
	if (tempUsElement != null) {
	    values = tempUsElement.getValues();
	    if (values != null && values.length == 1) {
		pointCount = values[0];
	    }
	}

	/* Graphic points, two coordinates per point */
	points = new float[pointCount * 2];
	tempFlValue = (FloatValue) item.findChild("0070,0022");
	// The points array was just sized from pointCount. Coordinates are copied only when exactly
	// two per point are present, for example 3 points needs 6 floats; any other length leaves the
	// new array all zeros.
	if (tempFlValue != null) {
	    fValues = tempFlValue.getValues();
	    if (fValues != null) {
		if (fValues.length == pointCount * 2) {
		    for (int i = 0; i < fValues.length; i++) {
			points[i] = fValues[i];
		    }
		}
	    }
	}

	/* Graphic annotation text */
	tempElement = item.findChild("0070,0023");
	if (tempElement != null) {
	    text = tempElement.getValue();
	}

	/* Fill annotation flag */
	tempElement = item.findChild("0070,0024");
	if (tempElement != null) {
	    // Only "Y", in any case and after trimming, sets the flag; any other value clears it,
	    // while an absent element leaves it as it was.
	    if (tempElement.getValue().trim().equalsIgnoreCase("Y")) {
		filled = true;
	    } else {
		filled = false;
	    }
	}
    }
    
    /**
     * All six elements are always added, even when fields hold their defaults. Each element gets
     * depth as its byte order.
     */
    public void write(SequenceItem item, int depth, DicomObject dob) {
	CodeStringElement tempCsElement;
	UnsignedShortElement tempUsElement;
	FloatValue tempFlValue;
	int values[] = null;

	/* Graphic annotation units */
	tempCsElement = new CodeStringElement();
	tempCsElement.setTag("0070,0005");
	tempCsElement.setValue(units);
	tempCsElement.setByteOrder(depth);
	item.addChild(tempCsElement);

	/* Graphic layer order */
	values = new int[1];
	values[0] = layerOrder;
	tempUsElement = new UnsignedShortElement();
	tempUsElement.setTag("0070,0020");
	tempUsElement.setValues(values);
	tempUsElement.setByteOrder(depth);
	item.addChild(tempUsElement);

	/* Graphic number of points */
	values = new int[1];
	values[0] = pointCount;
	tempUsElement = new UnsignedShortElement();
	tempUsElement.setTag("0070,0021");
	tempUsElement.setValues(values);
	tempUsElement.setByteOrder(depth);
	item.addChild(tempUsElement);

	/* Graphic points */
	tempFlValue = new FloatValue();
	tempFlValue.setTag("0070,0022");
	tempFlValue.setValues(points);
	tempFlValue.setByteOrder(depth);
	item.addChild(tempFlValue);

	/* Graphic annotation text */
	tempCsElement = new CodeStringElement();
	tempCsElement.setTag("0070,0023");
	tempCsElement.setValue(text);
	tempCsElement.setByteOrder(depth);
	item.addChild(tempCsElement);

	/* Fill annotation flag */
	tempCsElement = new CodeStringElement();
	tempCsElement.setTag("0070,0024");
	// The boolean is written back as the same "Y" or "N" text that read accepts.
	if (filled) {
	    tempCsElement.setValue("Y");
	} else {
	    tempCsElement.setValue("N");
	}
	tempCsElement.setByteOrder(depth);
	item.addChild(tempCsElement);

    }

    /* Public accessor routines */
    public String getText() { return text; }
    public String getUnits() { return units; }
    public int getPointCount() { return pointCount; }
    public float[] getPoints() { return points; }
    public boolean isFilled() { return filled; }

    public void setText(String text) { this.text = text; }
    public void setUnits(String units) { this.units = units; }
    /**
     * The points array is not resized here, so callers keep points.length at twice pointCount to
     * match the layout read produces.
     */
    public void setPointCount(int pointCount) { 
	this.pointCount = pointCount;
    }
    public void setPoints(float[] points) { this.points = points; }
    public void setFilled(boolean filled) { this.filled = filled; }

}
