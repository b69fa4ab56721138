package renlador.value;

import renlador.AppPaths;
import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/** This is a UI data element. */
public class UidValue extends DicomElement {
	public static long lastTimestamp = 0;

	public UidValue() {
		vr = "UI";
	}

	/**
	 * Generates an UID. UIDs are created by appending the current system
	 * time in milliseconds to a configured UID prefix. For better
	 * identification the UID prefix should be unique (e.g., consist of the
	 * Internet domain name of the organization followed by an organization
	 * specific number).
	 */
	public static synchronized String generateUid() {
		String uid = AppPaths.uidPrefix();

		long timestamp = System.currentTimeMillis();
		// Always guarantee that the current timestamp is greater than the
		// previous one. This prevents the generation of duplicate UIDs in case
		// 2 UID are generated almost at the same instance.
		if (timestamp <= lastTimestamp)
			timestamp = lastTimestamp + 1;

		// Never append a zero timestamp
		if (timestamp == 0)
			timestamp = 1;
		lastTimestamp = timestamp;
		uid += timestamp;
		return uid;
	}

	/**
	 * Stores the encoded value even when validation fails; the return value only reports whether
	 * each backslash-separated part has at most 64 characters and only digits and dots.
	 */
	public boolean setValue(String newValue) {
		// Padding uses a zero byte, which getValue later strips from both ends.
		value = toPaddedBytes(newValue, (byte) 0x00);
		length = value.length;
		
		boolean ret = true;
		// The regex "\\\\" matches one backslash, the multi-value separator.
		String[] values = newValue.split("\\\\");
		for (int i = 0; i < values.length; i++) {
			String number = values[i];
			if (number.length() > 0) {
				if (number.length() > 64) {
					return false;
				}
				for (int j = 0; j < number.length(); j++) {
					char c = number.charAt(j);
					if (!Character.isDigit(c) && c != '.') {
						return false;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public String getValue() {
		if (value == null) {
			return "";
		}

		// Strips zero padding from both ends; the end scan stops where the start scan did,
		// so an all-zero value gives an empty string.
		int start = 0;
		int end = 0;
		while (start < value.length && value[start] == 0x00) {
			start++;
		}
		while ((value.length - end) > start && value[value.length - 1 - end] == 0x00) {
			end++;
		}
		return new String(value, start, value.length - start - end);
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += this.writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('U');
				out.write('I');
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

			// A null value writes only the header and length with no value bytes.
			if (value != null) {
				out.write(value, 0, (int) length);
				bytesWritten += length;
			}
		} catch (Exception e) {
			throw new CodecException(e.getMessage());
		}
		return bytesWritten;
	}
}
