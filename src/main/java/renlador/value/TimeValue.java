package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.StringTokenizer;

public class TimeValue extends DicomElement {

	public TimeValue() {
		vr = "TM";
	}

	public boolean setValue(String newValue) {
		// The new text and length are stored before the checks run, so a false return leaves them
		// in place.
		value = toPaddedBytes(newValue, (byte) 0x20);
		length = value.length;

		String hours = "";
		String minutes = "";
		String seconds = "";
		String fraction = "";

		boolean ret = true;
		String[] values = newValue.split("\\\\");
		for (int i = 0; i < values.length; i++) {
			String number = values[i];
			if (number.length() > 0) {
				// allowed formats
				// %H%H
				// %H%H%M%M
				// %H%H%M%M%S%S
				// %H%H%M%M%S%S.F...
				if ((number.length() <= 6) && ((number.length() % 2) == 1)) {
					return false;
				}
				// hours
				if (number.length() >= 2) {
					hours = number.substring(0, 2);
					if (hours.length() != 2) {
						return false;
					}
					try {
						int h = Integer.parseInt(hours);
						if (h < 0 || h > 23) {
							return false;
						}
					} catch (Exception e) {
                                        return false;
                                   }
				}

				// minutes
				if (number.length() >= 4) {
					minutes = number.substring(2, 4);
					if (minutes.length() != 2) {
						return false;
					}
					try {
						int h = Integer.parseInt(minutes);
						if (h < 0 || h > 59) {
							return false;
						}
					} catch (Exception e) {
                        return false;
                    }
				}

				// seconds
				if (number.length() >= 6) {
					seconds = number.substring(4, 6);
					if (seconds.length() != 2) {
						return false;
					}
					try {
						int h = Integer.parseInt(seconds);
						if (h < 0 || h > 59) {
							return false;
						}
					} catch (Exception e) {
                        return false;
                    }
				}

				// fraction
				if (number.length() > 6) {
					if (number.charAt(6) != '.') {
						return false;
					}
				}

				// The digits after the dot must parse as a non-negative int; a lone trailing dot,
				// as in 123000., passes because nothing follows it.
				if (number.length() >= 8) {
					fraction = number.substring(7);
					try {
						int h = Integer.parseInt(fraction);
						if (h < 0) {
							return false;
						}
					} catch (Exception e) {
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

		return new String(value).trim();
	}

	/** Format time value into HH:mm:ss from the given DICOM value. */
	public static String normalizeTime(String sTime) {
		if (sTime.equalsIgnoreCase("")) {
			return "";
		}

		String hours = "";
		String minutes = "";
		String seconds = "";

		// Colon-separated input is split first: three parts keep only the first two characters of
		// the seconds, so 10:20:30.5 gives 10:20:30, and two parts get :00 appended.
		StringTokenizer st = new StringTokenizer(sTime, ":");
		if (st.countTokens() == 3) {
			hours = st.nextToken();
			minutes = st.nextToken();
			// discard non integer part if any
			seconds = st.nextToken().substring(0, 2);
			return hours + ":" + minutes + ":" + seconds;
		} else if (st.countTokens() == 2) {
			hours = st.nextToken();
			minutes = st.nextToken();
			seconds = "00";
			return hours + ":" + minutes + ":" + seconds;
		}

		// Without colons, the length picks the form: 14 gives 14:00:00, 1430 gives 14:30:00, and
		// 143015.5 gives 14:30:15; any other length, such as 3 or 5, is returned unchanged.
		if (sTime.length() == 2) {
			hours = sTime;
			minutes = "00";
			seconds = "00";
			return hours + ":" + minutes + ":" + seconds;
		} else if (sTime.length() == 4) {
			hours = sTime.substring(0, 2);
			minutes = sTime.substring(2, 4);
			seconds = "00";
			return hours + ":" + minutes + ":" + seconds;
		} else if (sTime.length() >= 6) {
			hours = sTime.substring(0, 2);
			minutes = sTime.substring(2, 4);
			seconds = sTime.substring(4, 6);
			return hours + ":" + minutes + ":" + seconds;
		}
		return sTime;
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long bytesWritten = 0;

		try {
			bytesWritten += this.writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax)) {
				out.write('T');
				out.write('M');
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
