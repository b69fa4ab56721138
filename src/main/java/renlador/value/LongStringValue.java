/*
 * Holds a DICOM long string element (VR LO). setAndValidate stores the text through toPaddedBytes
 * with pad byte 0x20 and checks each backslash-separated part. getValue returns the text trimmed,
 * and writeValue emits the header, VR, length and value in the transfer syntax's byte order.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

public class LongStringValue extends DicomElement
{

	public LongStringValue()
	{
		vr = "LO";
	}

	public boolean setAndValidate(String val)
	{
		// The bytes are stored before validation, so a false result still leaves them in place.
		value = toPaddedBytes(val, (byte) 0x20);
		length = value.length;

		// Validate contents
		String [] vals = val.split("\\\\");

		for (int i = 0; i < vals.length; i++)
		{
			String str = vals[i];

			if (str.length() <= 0)
			{
			}
			else if (str.length() > 64)
			{
				// Each part may hold at most 64 chars; this counts String characters, not encoded
				// bytes, and empty parts pass.
				return false;
			}
		}

		return true;
	}

	@Override
	public String getValue()
	{
		if (value == null)
			return "";

		return toText(value).trim();
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException
	{
		long wlen = 0;

		try
		{
			wlen += writeHeader(out);

			// Explicit VR writes only a 2-byte length, so any length above 65535 keeps just its
			// low 16 bits.
			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				out.write('L');
				out.write('O');
				wlen += 2;

				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					out.write((int) length & 0xff);
					out.write((int) length >> 8 & 0xff);
				}
				else
				{
					out.write((int) length >> 8 & 0xff);
					out.write((int) length & 0xff);
				}

				wlen += 2;
			}
			else
			{
				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					out.write((int) length & 0xff);
					out.write((int) length >> 8 & 0xff);
					out.write((int) length >> 16 & 0xff);
					out.write((int) length >> 24 & 0xff);
				}
				else
				{
					out.write((int) length >> 24 & 0xff);
					out.write((int) length >> 16 & 0xff);
					out.write((int) length >> 8 & 0xff);
					out.write((int) length & 0xff);
				}

				wlen += 4;
			}

			if (value != null)
			{
				out.write(value, 0, (int) length);
				wlen += length;
			}

			return wlen;
		}
		catch (Exception se)
		{
			throw new CodecException(se.getMessage());
		}
	}

}
