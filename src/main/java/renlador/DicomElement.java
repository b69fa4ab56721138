package renlador;

import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Base class for all DICOM Data Elements
 *
 */

public abstract class DicomElement {


	/*
	 * Member variables
	 */
	protected String tag;                          // 2 16 bits numbers separated by comma in hex, without leading 0x
	protected String vr;                          // The VR the element describes
	protected String characterSet = "ISO_IR 100";  // The in-memory representation of the character set
	protected long length = 0;                    // The VALUE field length
	protected long bytesRead = 0;                 // The actual number of bytes read from the input stream
	protected long offset = 0;                    // The position of the element from the beginning of the dataset
	protected int transferSyntax = 0xffff;        // Passed to the Transfer Syntax to pick the byte order
	protected DicomObject source = null;          // A reference to the object which owns this element

	// A virtual value, used for some elements
	protected int depth = 0;

	// The raw value of the element. Raw means unconverted, the way is read from
	// the stream for example, or ready to be written to the output stream
	protected byte[] value = null;

	/**
	 * Never changed within this class, so ISO 2022 IR 6 is always decoded and encoded with the
	 * Hebrew mapping.
	 */
	private boolean useExplicitVr = true;


	/**
	 * Using this method we can set the value without converting it from the
	 * original string.
	 *
	 * @param value The raw value
	 * @param deepCopy Set to <code>true</code> if you want the val field to
	 * be copied. Otherwise, only the reference will be copied.
	 */
	public void setBytes(byte[] value, boolean deepCopy) {

		// Null clears both the value and its length.
		if (value == null) {
			this.value = null;
			this.length = 0;
		}
		else {

			// A deep copy keeps later changes to the caller's array out of this element; a shared
			// reference does not.
			if (deepCopy == true)	{

				this.value = new byte[value.length];

				for (int ix = 0; ix < this.value.length; ix++) {
					this.value[ix] = value[ix];
				}
			}
			else {
				this.value = value;
			}

			// length follows the array here, but setLength can later set it on its own.
			this.length = this.value.length;

		}
	}

	/**
	 * Returns the raw (unconverted) value
	 *
	 * @param deepCopy If <code>true</code> it creates a copy (clone) of the value
	 * field and returns it
	 *
	 * @return The raw value or <code>null</code> if there is no raw value set
	 */
	public byte[] getBytes(boolean deepCopy) {

		byte[] newValue = null;

		if (value == null) {
			return null;
		}
		else if (deepCopy == true) {
			newValue = new byte[value.length];
			for (int ix = 0; ix < newValue.length; ix++)	{
				newValue[ix] = value[ix];
			}
			return newValue;
		}
		else	{
			// The internal array itself; writes to it change this element.
			return value;
		}

	}


	/**
	 * Sets the nesting depth of this element (0 at the top level)
	 *
	 * @param m The depth
	 */
	public void setDepth(int m) {
		depth = m;
	}

	/**
	 * Sets the position variable.
	 *
	 * @param p The position (in bytes)
	 */
	public void setOffset(long p)	{
		offset = p;
	}

	/**
	 * Sets the TAG
	 * @param t The TAG
	 */
	public void setTag(String t) {
		tag = t;
	}

	/**
	 * Sets the length (VALUE field's length)
	 * @param l The length
	 */
	public void setLength(long l) {
		length = l;
	}

	/**
	 * Sets the owner of this data element
	 * @param owner The owner
	 */
	public void setOwner(DicomObject owner) {
		this.source = owner;
	}

	/**
	 * Sets the transfer syntax code, which picks the byte order and the VR encoding
	 * @param val The transfer syntax code
	 */
	public void setByteOrder(int val) {
		transferSyntax = val;
	}

	public void setCharacterSet(String chset) {
		characterSet = chset;
	}

	/**
	 * Gets the tag
	 * @return The tag's string
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Gets the value length
	 * @return The length
	 */
	public long getLength() {
		return length;
	}

	/**
	 * Gets the VR the element describes
	 * @return The VR
	 */
	public String getVr() {
		return vr;
	}

	/**
	 * Gets the number of bytes read from the input
	 * @return The bytes read
	 */
	public long getBytesRead() {
		return bytesRead;
	}

	/**
	 * Gets the total length (tag + vr + value field length) of the
	 * object
	 * @return The length
	 */
	public long getEncodedLength() {
		// Always adds a fixed 8 bytes, 4 for the tag and 4 more, whatever the VR; a 10-byte value
		// gives 18.
		return this.length + 4 + 4;
	}

	/**
	 * Converts binary data to a string, taking into account the value of the SpecificCharactetSet
	 * member variable.
	 *
	 * @param b The byte array to be converted
	 * @return The converted string
	 */
	protected String toText(byte[] b) {

		if (b == null) {
			return null;
		}

		String decodedString = null;

		try {

			// If the VR the element describes is one of the string family
			// we take into account the character set
			if (vr.equalsIgnoreCase("LO") ||
			    vr.equalsIgnoreCase("LT") ||
			    vr.equalsIgnoreCase("PN") ||
			    vr.equalsIgnoreCase("SH") ||
			    vr.equalsIgnoreCase("ST") ||
			    vr.equalsIgnoreCase("UT") ) {

				// If no character set info is present we use the default
				if (characterSet == null || characterSet.length() == 0) {
					decodedString = new String(b);
				}
				// ISO_IR 100 is basically the Latin alphabet (ISO 8859-1)
				else if (characterSet.equalsIgnoreCase("ISO_IR 100")) {
					decodedString = new String(b, "ISO-8859-1");
				}
				// ISO_IR 192 is UTF-8
				else if (characterSet.equalsIgnoreCase("ISO_IR 192")) {
					decodedString = new String(b, "UTF-8");
				}
				// ISO_IR 138 is Hebrew
				// ISO 2022 IR 6 is treated as Hebrew as well when the flag is set
				else if (characterSet.equalsIgnoreCase("ISO_IR 138") ||
				         (characterSet.equalsIgnoreCase("ISO 2022 IR 6") &&
				          useExplicitVr == true)) {
					char[] chars = new char[b.length];
					int ix = 0;
					for (ix = 0; ix < chars.length; ix++) {
						int unicode = (int)(b[ix] & 0xFF);

						// ISO-8859-8 has its letters at 224..250 only: 224 maps to 1488 (U+05D0), 250
						// to 1514, the range toPaddedBytes maps back.
						if (unicode >= 0xE0 && unicode <= 0xFA) {
							// Subtract 224 (0xE0) and add 1488 (0x05D0) to
							// find the unicode eq value
							int hebrewUnicode = (unicode - 224) + 1488;
							char hebrewChar = (char)hebrewUnicode;
							chars[ix] = hebrewChar;
						}
						else {
							// Other bytes keep their value, as in ISO-8859-1.
							chars[ix] = (char)unicode;
						}
					}

					decodedString = new String(chars);
				}
				// Other -> use the default decoding

				else {
					decodedString = new String(b);
				}

			}
			// If the element is none of those above, use the raw representation
			else	{
				decodedString = new String(b);
			}

		}
		catch (Exception e) {
			// Print the stack trace and fall back to an empty string
			e.printStackTrace();
			// Any failure, including an unknown encoding name, yields an empty string, not null.
			decodedString = "";
		}

		return decodedString;
	}

	/**
	 * Converts a string to a byte array, taking into account the following
	 * 1) character set
	 * 2) VRs where an extra padding byte must be added at the end
	 *
	 * @param str The string to be converted
	 * @param fillerChar The character (0x 00 or 20) to be added if necessary to make the length even
	 * @return The raw representation of the string
	 */
	protected byte[] toPaddedBytes(String str, byte fillerChar) {

		if (str == null) {
			return null;
		}

		byte[] convertedString = null;
		byte[] returnedByteArray = null;

		try {

			// If the VR the element describes is one of the string family
			// we take into account the character set
			if (vr.equalsIgnoreCase("LO") ||
			    vr.equalsIgnoreCase("LT") ||
			    vr.equalsIgnoreCase("PN") ||
			    vr.equalsIgnoreCase("SH") ||
			    vr.equalsIgnoreCase("ST") ||
			    vr.equalsIgnoreCase("UT") ) {

				// If no character set info is present we use the default
				if (characterSet == null || characterSet.length() == 0) {
					convertedString = str.getBytes();
				}
				// ISO_IR 100 is basically the Latin alphabet (ISO 8859-1)
				else if (characterSet.equalsIgnoreCase("ISO_IR 100")) {
					convertedString = str.getBytes("ISO-8859-1");
				}
				// ISO_IR 192 is UTF-8
				else if (characterSet.equalsIgnoreCase("ISO_IR 192")) {
					convertedString = str.getBytes("UTF-8");
				}
				// ISO_IR 138 is Hebrew
				// ISO 2022 IR 6 is treated as Hebrew as well when the flag is set
				else if (characterSet.equalsIgnoreCase("ISO_IR 138") ||
				         (characterSet.equalsIgnoreCase("ISO 2022 IR 6") && useExplicitVr==true)) {

					// First convert the string to a char array
					char[] hebrewChars = str.toCharArray();

					convertedString = new byte[hebrewChars.length];

					for (int ix = 0; ix < hebrewChars.length; ix++) {

						int unicode = hebrewChars[ix] & 0xFFFF;

						// Very simple here since the range is continuous
						// We simply need to subtract 1488 (0x05D0) and add 224 (0xE0) in order to
						// find the Hebrew Character Set code
						if (unicode >= 1488 && unicode <= 1514) {
							int hebrewChar = (unicode - 1488) + 0xE0;
							convertedString[ix] = (byte)(hebrewChar & 0xFF);
						}
						else {	// Non-Hebrew character are kept as-is
							// Other chars keep only their low 8 bits; U+20AC becomes 0xAC.
							convertedString[ix] = (byte)(unicode & 0xFF);
						}

					}

				}
				// Other -> return as is
				else {
					convertedString = str.getBytes();
				}

			}
			// If the element is none of those above, use the raw representation
			else	{
				convertedString = str.getBytes();
			}


			// Make room for a padding byte if the length is odd
			if (convertedString.length % 2 == 1) {
				returnedByteArray = new byte[convertedString.length+1];
				for (int ix = 0; ix < convertedString.length; ix++) {
					returnedByteArray[ix] = convertedString[ix];
				}
			}
			else {
				returnedByteArray = convertedString;
			}

			// Finally pad if necessary
			for (int ix = convertedString.length; ix < returnedByteArray.length; ix++) {
				returnedByteArray[ix] = fillerChar;
			}

		}
		catch (Exception e) {
			// Print the stack trace and fall back to an empty array
			e.printStackTrace();
			// Failures yield an empty array, the same result an empty string gives.
			returnedByteArray = new byte[0];
		}

		return returnedByteArray;

	}

	public abstract String getValue();

	/**
	 * Reads exactly length bytes into value, so length must be set before calling.
	 */
	public void read(CachingInputStream bis) throws CodecFormatException {

		// Zero length leaves value and bytesRead as they were.
		if (length == 0) {
			return;
		}

		// Bounds length so the int cast below cannot wrap.
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new CodecFormatException ("Invalid length of the VALUE field of data element " + tag);
		}

		try {

			int total = (int)length;

			// Read from the buffer in chunks, so memory grows only with the data actually present
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(total, 65536));
			// Buffers grow only with bytes actually read; a 100000-byte value needs at least two
			// reads, of at most 65536 bytes each.
			byte[] chunk = new byte[Math.min(total, 65536)];
			long r = 0;

			while (r < total) {
				long n = bis.read(chunk, 0, (int)Math.min(chunk.length, total - r));
				// End of stream stops the loop early; the check below then rejects the partial
				// value.
				if (n <= 0) {
					break;
				}
				buffer.write(chunk, 0, (int)n);
				r += n;
			}

			if (r != length) {
				throw new CodecFormatException ("Unable to read the whole VALUE field of data element " + tag);
			}

			// Assigned only after a full read, so a failure leaves the previous value in place.
			value = buffer.toByteArray();

			bytesRead = r;

		}
		catch (Exception e) {
			// The short-read error above is also caught here and rewrapped, its message prefixed
			// with the exception class name.
			throw new CodecFormatException (e.getClass().getName()+": " + e.getMessage());
		}

	}

	/**
	 * Writes a tag to the stream
	 *
	 * @param os The <code>OutputStream</code> to write the tag to
	 * @return The number of bytes written
	 *
	 * @throws CodecException If something goes wrong
	 */
	public long writeHeader(OutputStream os) throws CodecException {

		long bytesWritten = 0;
		StringTokenizer st = null;

		int group = 0;
		int element = 0;

		try {

			// tag must be two hex numbers separated by a comma, e.g. "0010,0020" gives group
			// 0x0010 and element 0x0020.
			st = new StringTokenizer(tag, ",");

			if (st.countTokens() != 2) {

				throw new CodecException("The tag has an abnormal format");
			}

			// Extract the (group,element) tuple
			String strGroup = st.nextToken();
			String strElement = st.nextToken();
			// Non-hex text throws NumberFormatException, reported below as a CodecException; only
			// the low 16 bits of each number are written.
			group = Integer.parseInt(strGroup, 16);
			element = Integer.parseInt(strElement, 16);

			/****************************************************
			 *    Write the tag to the output stream            *
			 ****************************************************/

			if (TransferSyntax.isLittleEndian(this.transferSyntax) == true) {

				// Write the group (first 2 bytes Little Endian)
				os.write(group & 0x00FF);          // Lower byte
				os.write((group >> 8) & 0x00FF);   // Higher byte

			}
			else {  // Big endian

				// Write the group (first 2 bytes Big Endian)
				os.write((group >> 8) & 0x00FF);   // Higher byte
				os.write(group & 0x00FF);          // Lower byte

			}

			bytesWritten += 2;

			/*********************************************************
			 * Write the 2 bytes of the element number               *
			 ********************************************************* */

			if (TransferSyntax.isLittleEndian(this.transferSyntax) == true)	{

				// Write the element (first 2 bytes Little Endian)
				os.write(element & 0x00FF);          // Lower byte
				os.write((element >> 8) & 0x00FF);   // Higher byte

			}
			else {  // Big endian

				// Write the element (first 2 bytes Big Endian)
				os.write((element >> 8) & 0x00FF);   // Higher byte
				os.write(element & 0x00FF);          // Lower byte

			}

			bytesWritten += 2;

		}
		catch (CodecException ce) {

			// Rethrow the Codec Exception (that we intentionally threw)
			throw ce;

		}
		catch (Exception e) {

			throw new CodecException(e.getMessage());

		}

		// Always 4 when the method returns normally.
		return bytesWritten;

	}


	/**
	 * Writes the VALUE field to the stream
	 *
	 * @param os The <code>OutputStream</code> to write the VALUE field to
	 * @return The number of bytes written
	 *
	 * @throws CodecException If something goes wrong
	 */
	public abstract long writeValue(OutputStream os) throws CodecException;


} // class end
