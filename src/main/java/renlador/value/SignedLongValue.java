package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.Arrays;

public class SignedLongValue extends DicomElement {
	int[] values;

	public SignedLongValue() {
		vr = "SL";
	}

	@Override
	public String getValue() {
		String ret = "";
		if (values == null)
			return ret;
		for (int i = 0; i < values.length; i++) {
			ret += values[i];
			if (i != values.length - 1) {
				ret += "\\";
			}
		}
		return ret;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller alter what gets written.
	 */
	public int[] getValues() {
		return values;
	}

	/**
	 * Copies the input, so later changes to the caller's array do not reach this element; null
	 * clears values and sets length to 0.
	 */
	public void setValues(int[] values) {
		if (values == null) {
			this.values = null;
			this.length = 0;
			return;
		}
		this.length = values.length * 4;
		this.values = new int[values.length];
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = values[i];
		}
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += this.writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('S');
				out.write('L');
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

			// Each int goes out as 4 bytes; -2 (0xFFFFFFFE) in little endian is FE FF FF FF.
			for (long i = 0; i < (length / 4); i++) {
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					out.write(values[(int) i] & 0xFF);
					out.write((values[(int) i] >> 8) & 0xFF);
					out.write((values[(int) i] >> 16) & 0xFF);
					out.write((values[(int) i] >> 24) & 0xFF);
				} else {
					out.write((values[(int) i] >> 24) & 0xFF);
					out.write((values[(int) i] >> 16) & 0xFF);
					out.write((values[(int) i] >> 8) & 0xFF);
					out.write(values[(int) i] & 0xFF);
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
		byte[] b = new byte[4];
		long bytesReadTotal = 0;
		int n, i = 0;

		if (this.length == 0) {
			values = new int[0];
			return;
		}

		if ((this.length % 4) != 0) {
			throw new CodecFormatException("Abnormal value length for data element " + tag);
		}

		int count = (int) (length / 4);
		// Starts with at most 1024 slots and doubles up to count as data arrives, so a large
		// declared length is not allocated before its bytes are read.
		values = new int[Math.min(count, 1024)];
		try {
			while (bytesReadTotal < this.length) {
				n = in.read(b, 0, 4);
				if (n != 4) {
					throw new CodecFormatException("Unable to read the whole VALUE field for data element " + tag);
				}
				bytesReadTotal += n;
				// The array grows only after a full 4-byte read succeeds, and the loop stops at
				// length, so i never passes count.
				if (i == values.length) {
					values = Arrays.copyOf(values, (int) Math.min((long) values.length * 2, count));
				}
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					// Masks stop sign extension from the lower bytes; little-endian bytes FE FF FF
					// FF combine to -2.
					values[i++] = (b[3] << 24 & 0xFF000000) | (b[2] << 16 & 0xFF0000) | (b[1] << 8 & 0xFF00)
							| (b[0] & 0xFF);
				} else {
					values[i++] = (b[0] << 24 & 0xFF000000) | (b[1] << 16 & 0xFF0000) | (b[2] << 8 & 0xFF00)
							| (b[3] & 0xFF);
				}
			}
			this.bytesRead = bytesReadTotal;
			return;
		} catch (Exception e) {
			throw new CodecFormatException(e.getClass().getName() + ": " + e.getMessage());
		}
	}
}
