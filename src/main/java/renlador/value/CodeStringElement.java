package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/**
 * A <code>DicomElement</code> with a CS (Code String) value representation.
 */
public class CodeStringElement extends DicomElement {
	
	/**
	 * Creates a new instance of
	 * {@link renlador.value.CodeStringElement CodeStringElement} class.
	 */
	public CodeStringElement() {
		this.vr = "CS";
	}
	
	/**
	 * Sets the value of the CS element, padded with spaces.
	 * 
	 * @return false if any of the backslash separated values is longer than
	 *         16 characters, true otherwise.
	 */
	public boolean setValue(String text) {
		// The padded value is stored before the length check, so it is kept even when this method
		// returns false.
		this.value = toPaddedBytes(text, (byte) ' ');
		this.length = this.value.length;
		// The regex "\\\\" matches one literal backslash, so "AB\CD" gives two values, each of
		// which must be at most 16 characters.
		String[] parts = text.split("\\\\");
		for (int i = 0; i < parts.length; i += 1) {
			if (parts[i].length() > 16) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets a human-readable String representation of the CS element.
	 * 
	 * @return a string representation of the CS Element.
	 */
	@Override
	public String getValue() {
		if (this.value == null) {
			return "";
		}
		return (new String(this.value)).trim();
	}
	
	/**
	 * Writes a DICOM representation of this object to the specified out stream.
	 * 
	 * @param out
	 *            the output stream on which the data must be written.
	 * @return the number of bytes written.
	 * @throws CodecException
	 *             in case one or more exceptions occur during this operation;
	 *             the exceptions are desribed in the exception's message
	 *             field.
	 */
	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long lCount = 0;
		try {
			lCount += writeHeader(out);
			
			// Explicit VR uses the two VR characters and a 2-byte length; implicit VR uses a
			// 4-byte length. A length of 10 in little endian is written as 0A 00.
			if (TransferSyntax.isExplicitVr(this.transferSyntax)) {
				out.write('C');
				out.write('S');
				lCount += 2;
				if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
					out.write((int) this.length & 0xff);
					out.write(((int) this.length >> 8) & 0xff);
				} else {
					out.write(((int) this.length >> 8) & 0xff);
					out.write((int) this.length & 0xff);
				}
				lCount += 2;
			} else {
				if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
					out.write((int) this.length & 0xff);
					out.write(((int) this.length >> 8) & 0xff);
					out.write(((int) this.length >> 16) & 0xff);
					out.write(((int) this.length >> 24) & 0xff);
				} else {
					out.write(((int) this.length >> 24) & 0xff);
					out.write(((int) this.length >> 16) & 0xff);
					out.write(((int) this.length >> 8) & 0xff);
					out.write((int) this.length & 0xff);
				}
				lCount += 4;
			}
			// A null value writes only the header and length fields.
			if (this.value != null) {
				out.write(this.value, 0, (int) this.length);
				lCount += this.length;
			}
		} catch (Exception ex) {
			throw new CodecException(ex.getMessage());
		}
		return lCount;
	}
}
