package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class AttributeTagValue extends DicomElement {
	/**
	 * groups[i] and elements[i] together form one tag; both stay null until read runs.
	 */
	private int[] groups = null;
	private int[] elements = null;

	public AttributeTagValue() {
		vr = "AT";
	}

	@Override
	public String getValue() {
		String ret = "";

		if (groups == null || elements == null) {
			return ret;
		}

		// The pair count comes from length, not the array sizes, so length must match the arrays
		// set by read.
		for (int i = 0; i < length / 4; i++) {
			ret += "" + NumberFormatter.toPaddedHex(groups[i], 4) + "," + NumberFormatter.toPaddedHex(elements[i], 4)
					+ "";
			if (i != (length / 4 - 1)) {
				ret += "\\";
			}
		}
		return ret;
	}

	// group / element pairs
	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('A');
				out.write('T');
				bytesWritten += 2;
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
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

			// Each pair takes 4 bytes, group then element, each low byte first in little endian,
			// so group 0x0008 with element 0x0016 becomes 08 00 16 00.
			for (long i = 0; i < (length / 4); i++) {
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					out.write(groups[(int) i] & 0xFF);
					out.write((groups[(int) i] >> 8) & 0xFF);
					out.write(elements[(int) i] & 0xFF);
					out.write((elements[(int) i] >> 8) & 0xFF);
				} else {
					out.write((groups[(int) i] >> 8) & 0xFF);
					out.write(groups[(int) i] & 0xFF);
					out.write((elements[(int) i] >> 8) & 0xFF);
					out.write(elements[(int) i] & 0xFF);
				}
				bytesWritten += 4;
			}
		} catch (Exception e) {
			throw new CodecException(e.getMessage());
		}
		return bytesWritten;
	}

	@Override
	public void read(CachingInputStream in) throws CodecFormatException {
		long bytesReadTotal = 0;

		// A zero length leaves empty, non-null arrays and reads nothing from the stream.
		if (length == 0) {
			groups = new int[0];
			elements = new int[0];
			return;
		}

		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Reads in chunks of at most 8192 bytes into a growing buffer, so memory grows with
			// data actually read instead of being allocated up front from length. A short read on
			// any chunk fails the whole element.
			byte[] chunk = new byte[(int) Math.min(length, 8192)];
			while (bytesReadTotal < length) {
				int toRead = (int) Math.min(chunk.length, length - bytesReadTotal);
				int n = in.read(chunk, 0, toRead);
				if (n != toRead) {
					throw new CodecFormatException("Unable to read the whole VALUE field for data element " + tag);
				}
				buf.write(chunk, 0, n);
				bytesReadTotal += n;
			}
			bytesRead = bytesReadTotal;
			byte[] b = buf.toByteArray();
			groups = new int[(int) (length / 4)];
			elements = new int[(int) (length / 4)];
			// Masking keeps a negative byte's sign extension out of the result; little-endian
			// bytes 28 00 10 00 decode to group 0x0028, element 0x0010.
			for (int i = 0; i < length; i += 4) {
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					groups[i / 4] = (b[i + 1] << 8 & 0xFF00) | (b[i] & 0xFF);
					elements[i / 4] = (b[i + 3] << 8 & 0xFF00) | (b[i + 2] & 0xFF);
				} else {
					groups[i / 4] = (b[i] << 8 & 0xFF00) | (b[i + 1] & 0xFF);
					elements[i / 4] = (b[i + 2] << 8 & 0xFF00) | (b[i + 3] & 0xFF);
				}
			}
			return;
		} catch (Exception e) {
			// Any failure, including the short-read CodecFormatException above, is rewrapped with
			// its class name prefixed to its message.
			throw new CodecFormatException(e.getClass().getName() + ": " + e.getMessage());
		}
	}
}
