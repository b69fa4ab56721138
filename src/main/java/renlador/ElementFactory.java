/*
 * Maps two-letter VR codes to new element objects and tells whether a code is one of those it
 * knows. Both methods test the code case-insensitively against the same 26 codes in a chain of
 * if-else branches, so isValidVr(vr) is true exactly when createElement(vr) returns a non-null
 * element. The two chains are kept separately, so a code added to one has to be added to the other
 * to keep them in step.
 */
package renlador;

import renlador.value.AgeStringElement;
import renlador.value.ApplicationEntityValue;
import renlador.value.AttributeTagValue;
import renlador.value.CodeStringElement;
import renlador.value.DateValue;
import renlador.value.DateTimeElement;
import renlador.value.DecimalStringValue;
import renlador.value.DoubleValue;
import renlador.value.FloatValue;
import renlador.value.IntegerStringValue;
import renlador.value.LongStringValue;
import renlador.value.LongTextElement;
import renlador.value.OtherByteValue;
import renlador.value.OtherWordElement;
import renlador.value.PersonNameValue;
import renlador.value.SequenceValue;
import renlador.value.ShortStringValue;
import renlador.value.ShortTextElement;
import renlador.value.SignedLongValue;
import renlador.value.SignedShortElement;
import renlador.value.TimeValue;
import renlador.value.UidValue;
import renlador.value.UnknownElement;
import renlador.value.UnlimitedTextElement;
import renlador.value.UnsignedLongElement;
import renlador.value.UnsignedShortElement;

/**
 * A utility class to create the right <code>DicomElement</code> object, depending on the VR.
 * It also checks if a given string is a valid VR.
 *
 */
public class ElementFactory {

	/**
	 * Creates a <code>DicomElement</code> object depending on the VR.
	 *
	 * @param vr The VR string (2 chars long)
	 * @return A valid <code>DicomElement</code> object or <code>null</code> if the VR doesn't exist.
	 */
	public static DicomElement createElement(String vr) {

		// Stays null unless a branch matches, so an unknown code such as "XX" gives a null result
		// the caller has to test for.
		DicomElement e = null;

		// Matching ignores case: "sq" and "SQ" both pick SequenceValue. A null vr throws
		// NullPointerException here, before any branch is tried.
		if (vr.equalsIgnoreCase("AE")) {
			// Each call constructs a fresh object, so two calls never share an element.
			e = new ApplicationEntityValue();
		}
		else if (vr.equalsIgnoreCase("AS")) {
			e = new AgeStringElement();
		}
		else if (vr.equalsIgnoreCase("AT")) {
			e = new AttributeTagValue();
		}
		else if (vr.equalsIgnoreCase("CS")) {
			e = new CodeStringElement();
		}
		else if (vr.equalsIgnoreCase("DA")) {
			e = new DateValue();
		}
		else if (vr.equalsIgnoreCase("DT")) {
			e = new DateTimeElement();
		}
		else if (vr.equalsIgnoreCase("DS")) {
			e = new DecimalStringValue();
		}
		else if (vr.equalsIgnoreCase("FD")) {
			e = new DoubleValue();
		}
		else if (vr.equalsIgnoreCase("FL")) {
			e = new FloatValue();
		}
		else if (vr.equalsIgnoreCase("IS")) {
			e = new IntegerStringValue();
		}
		else if (vr.equalsIgnoreCase("LO")) {
			e = new LongStringValue();
		}
		else if (vr.equalsIgnoreCase("LT")) {
			e = new LongTextElement();
		}
		else if (vr.equalsIgnoreCase("OB")) {
			e = new OtherByteValue();
		}
		else if (vr.equalsIgnoreCase("OW")) {
			e = new OtherWordElement();
		}
		else if (vr.equalsIgnoreCase("PN")) {
			e = new PersonNameValue();
		}
		else if (vr.equalsIgnoreCase("SH")) {
			e = new ShortStringValue();
		}
		else if (vr.equalsIgnoreCase("SL")) {
			e = new SignedLongValue();
		}
		else if (vr.equalsIgnoreCase("SQ")) {
			e = new SequenceValue();
		}
		else if (vr.equalsIgnoreCase("SS")) {
			e = new SignedShortElement();
		}
		else if (vr.equalsIgnoreCase("ST")) {
			e = new ShortTextElement();
		}
		else if (vr.equalsIgnoreCase("TM")) {
			e = new TimeValue();
		}
		else if (vr.equalsIgnoreCase("UI")) {
			e = new UidValue();
		}
		else if (vr.equalsIgnoreCase("UL")) {
			e = new UnsignedLongElement();
		}
		else if (vr.equalsIgnoreCase("UN")) {
			// UN gets its own element class rather than null, so isValidVr accepts it too.
			e = new UnknownElement();
		}
		else if (vr.equalsIgnoreCase("US")) {
			e = new UnsignedShortElement();
		}
		else if (vr.equalsIgnoreCase("UT")) {
			e = new UnlimitedTextElement();
		}

		// This method configures nothing on the new element; tag, length, owner and byte order are
		// left to the caller's use of the DicomElement setters.
		return e;

	}

	/**
	 * Determines if a given string is a valid VR.
	 * 
	 * @param vr The string to check
	 * @return <code>true</code> if the string is a valid VR
	 */
	public static boolean isValidVr(String vr) {

		// Same 26 codes, in the same order and with the same case-insensitive test as
		// createElement; a null vr throws NullPointerException here as well.
		if (vr.equalsIgnoreCase("AE"))	{
			return true;
		}
		else if (vr.equalsIgnoreCase("AS")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("AT")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("CS")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("DA")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("DT")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("DS")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("FD")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("FL")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("IS")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("LO")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("LT")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("OB")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("OW")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("PN")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("SH")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("SL")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("SQ")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("SS")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("ST")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("TM")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("UI")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("UL")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("UN")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("US")) {
			return true;
		}
		else if (vr.equalsIgnoreCase("UT")){
			return true;
                }
		// Reached only when no code matched, for example "XX" or a three-letter string such as
		// "AEX", since equalsIgnoreCase needs equal lengths.
		return false;
	}

}
