package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

public class ShortStringValue extends DicomElement {

	public ShortStringValue() {
		vr = "SH";
	}

	public boolean setValue(String newValue) {
		// The value is stored before validation, so a false return still leaves the new text and
		// length in place.
		value = toPaddedBytes(newValue, (byte) 0x20);
		length = value.length;

		boolean ret = true;
		// The regex splits on a single backslash, so AB\CD checks AB and CD separately, and empty
		// parts always pass.
		String[] values = newValue.split("\\\\");
		for (int i = 0; i < values.length; i++) {
			String number = values[i];
			if (number.length() > 0 && number.length() > 16) {
				return false;
			}
		}
		return ret;
	}

	@Override
	public String getValue() {
		if (value == null) {
			return "";
		}

		// Trim removes the space padding added by toPaddedBytes.
		return toText(value).trim();
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += this.writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('S');
				out.write('H');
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

			// A null value writes only the header and length.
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
