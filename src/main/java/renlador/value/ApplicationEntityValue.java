/*
 * Holds an AE element's raw bytes and writes them out as one element. The output is the header
 * from writeHeader, then the length field, then the value bytes. In explicit VR the length field
 * is the two-letter code plus a 2-byte length; in implicit VR it is a 4-byte length, in either
 * case in the transfer syntax's byte order. getValue decodes the bytes with the platform charset
 * and trims the surrounding padding.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

public class ApplicationEntityValue extends DicomElement {

	public ApplicationEntityValue() {
		vr = "AE";
	}

	@Override
	public String getValue() {
		if (value == null) {
			return "";
		}

		return new String(value).trim();
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('A');
				out.write('E');
				bytesWritten += 2;
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					// Explicit VR carries a 2-byte length, so with length 10 little endian writes
					// 0x0A then 0x00, and big endian writes them the other way round.
					out.write(((int) length) & 0xFF);
					out.write((((int) length) >> 8) & 0xFF);
				} else {
					out.write((((int) length) >> 8) & 0xFF);
					out.write(((int) length) & 0xFF);
				}
				bytesWritten += 2;
			} else {
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					out.write(((int) length) & 0xFF);
					out.write((((int) length) >> 8) & 0xFF);
					out.write((((int) length) >> 16) & 0xFF);
					out.write((((int) length) >> 24) & 0xFF);
				} else {
					out.write((((int) length) >> 24) & 0xFF);
					out.write((((int) length) >> 16) & 0xFF);
					out.write((((int) length) >> 8) & 0xFF);
					out.write(((int) length) & 0xFF);
				}
				bytesWritten += 4;
			}

			if (value != null) {
				// Writes length bytes from value, so length must not exceed value.length; a null
				// value writes only the header and length.
				out.write(value, 0, (int) length);
				bytesWritten += length;
			}
		} catch (Exception e) {
			throw new CodecException(e.getMessage());
		}
		return bytesWritten;
	}
}
