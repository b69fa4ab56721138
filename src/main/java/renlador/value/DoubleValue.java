package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DoubleValue extends DicomElement {
	double[] values;

	public DoubleValue() {
		vr = "FD";
	}

	@Override
	public String getValue() {
		// values must be set first, by read or otherwise, or this throws.
		String ret = "";
		for (int i = 0; i < values.length; i++) {
			ret += values[i];
			if (i != values.length - 1) {
				ret += "\\";
			}
		}
		return ret;
	}

	public double[] getValues() {
		return values;
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += this.writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('F');
				out.write('D');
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

			// The loop count comes from length, not values.length, so length must equal 8 times
			// the number of values.
			for (long i = 0; i < (length / 8); i++) {
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					// DataOutputStream yields big-endian bytes, so writing buf[7] down to buf[0]
					// gives little-endian order; 1.0 (3F F0 00 00 00 00 00 00) goes out as 00 00
					// 00 00 00 00 F0 3F.
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					d.writeDouble(values[(int) i]);
					byte[] buf = b.toByteArray();
					if (buf.length != 8) {
						throw new CodecException("Unexpected double length");
					}
					out.write(buf[7]);
					out.write(buf[6]);
					out.write(buf[5]);
					out.write(buf[4]);
					out.write(buf[3]);
					out.write(buf[2]);
					out.write(buf[1]);
					out.write(buf[0]);
				} else {
					// Big-endian output needs no reordering, so the double goes straight to out
					// through a throwaway wrapper.
					DataOutputStream d = new DataOutputStream(out);
					d.writeDouble(values[(int) i]);
				}
				bytesWritten += 8;
			}
		} catch (Exception e) {
			throw new CodecException(e.getMessage());
		}
		return bytesWritten;
	}

	@Override
	public void read(CachingInputStream in) throws CodecFormatException {
		long bytesReadTotal = 0;
		int i = 0;

		if (length == 0) {
			values = new double[0];
			return;
		}

		if ((length % 8) != 0) {
			throw new CodecFormatException("Abnormal value length for data element " + tag);
		}

		int count = (int) (length / 8);
		// The array starts with at most 1024 slots and doubles up to count as needed, so a large
		// declared length is not allocated before its data arrives; 3000 values grow it 1024,
		// 2048, 3000.
		values = new double[Math.min(count, 1024)];
		try {
			while (bytesReadTotal < length) {
				if (i == values.length) {
					values = Arrays.copyOf(values, (int) Math.min((long) values.length * 2, count));
				}
				if (TransferSyntax.isLittleEndian(transferSyntax)) {
					byte[] b = new byte[8];
					byte[] b2 = new byte[8];
					int n = in.read(b, 0, 8);
					if (n != 8) {
						throw new CodecFormatException("Unable to read the whole VALUE field for data element " + tag);
					}
					// Reverse the little-endian bytes so DataInputStream, which reads big endian,
					// sees them in the right order.
					for (int j = 0; j < n; j++) {
						b2[j] = b[7 - j];
					}
					ByteArrayInputStream bin = new ByteArrayInputStream(b2);
					DataInputStream din = new DataInputStream(bin);
					values[i++] = din.readDouble();
					bytesReadTotal += 8;
				} else {
					// readDouble reads all 8 bytes or throws EOFException, which the catch below
					// rewraps.
					DataInputStream din = new DataInputStream(in);
					values[i++] = din.readDouble();
					bytesReadTotal += 8;
				}
			}
			// bytesRead is set only after the full value is read; on failure it keeps its prior
			// value.
			bytesRead = bytesReadTotal;
			return;
		} catch (Exception e) {
			throw new CodecFormatException(e.getClass().getName() + ": " + e.getMessage());
		}
	}
}
