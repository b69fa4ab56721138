/*
 * Holds a DICOM date element (VR DA). setAndValidate stores backslash-separated text as bytes and
 * checks that each non-empty part is a real eight-digit calendar date. getValue returns the stored
 * text trimmed, and writeValue emits the header, VR, length and value in the transfer syntax's
 * byte order. formatDate is a standalone helper that rewrites date strings into dotted form.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.StringTokenizer;

public class DateValue extends DicomElement
{

	public DateValue()
	{
		vr = "DA";
	}

	public boolean setAndValidate(String val)
	{
		// The bytes and length are stored before any check runs, so they stay set even when the
		// method returns false.
		value = toPaddedBytes(val, (byte) 0x20);
		length = value.length;

		// Validate contents
		String [] vals = val.split("\\\\");

		// The regex matches one literal backslash, so "20110301\20110302" yields two dates;
		// String.split drops trailing empty parts.
		for (int i = 0; i < vals.length; i++)
		{
			String str = vals[i];

			// An empty part, such as one between two adjacent backslashes, passes without checks.
			if (str.length() <= 0)
			{
			}
			else if (str.length() != 8)
			{
				// A non-empty part must be exactly eight characters, so "2011.03.01" and "201103"
				// are rejected.
				return false;
			}
			else
			{
				String sYear = "";
				int year = 2011;
				String sMonth = "";
				int month = 1;
				String sDay = "";
				int day = 1;

				sYear = str.substring(0, 4);

				try
				{
					year = Integer.parseInt(sYear);

					if (year < 0)
						return false;
				}
				catch (Exception e)
				{
					return false;
				}

				sMonth = str.substring(4, 6);

				try
				{
					month = Integer.parseInt(sMonth);

					if (month < 0 || month > 12)
						return false;
				}
				catch (Exception e)
				{
					return false;
				}

				sDay = str.substring(6, 8);

				try
				{
					day = Integer.parseInt(sDay);

					if (day < 0 || day > 31)
						return false;
				}
				catch (Exception e)
				{
					return false;
				}

				// More validation on Year, Month and Day components
				try
				{
					java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
					// Non-lenient mode makes getTime throw on impossible fields instead of rolling
					// them over, so "20110230" fails because February has no 30th day; month 0 and
					// day 0, which pass the range checks above, fail here too.
					cal.setLenient(false);

					cal.set(java.util.Calendar.YEAR, year);
					cal.set(java.util.Calendar.MONTH, month - 1);
					cal.set(java.util.Calendar.DAY_OF_MONTH, day);

					cal.getTime();
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public String getValue()
	{
		if (value == null)
			return "";

		return new String(value).trim();
	}

	/**
	 * The argument must not be null. "20110315" becomes "2011.03.15", and a ten-character date
	 * such as "2011/03/15" that splits on '.', '/' or '-' into three tokens is rejoined with dots;
	 * anything else comes back unchanged.
	 */
	public static String formatDate(String dcmDate)
	{
		if (dcmDate.equalsIgnoreCase(""))
			return "";

		String sYear = "";
		String sMonth = "";
		String sDay = "";

		if (dcmDate.length() == 8)
		{
			sYear = dcmDate.substring(0, 4);
			sMonth = dcmDate.substring(4, 6);
			sDay = dcmDate.substring(6, 8);

			return sYear + "." + sMonth + "." + sDay;
		}
        else if (dcmDate.length() == 10)
        {
            StringTokenizer tokenizer = new StringTokenizer(dcmDate, "./-");
            
            if (tokenizer.countTokens() == 3)
            {
                sYear = tokenizer.nextToken();
                sMonth = tokenizer.nextToken();
                sDay = tokenizer.nextToken();
                
                return sYear + "." + sMonth + "." + sDay;
            }
        }

		return dcmDate;
	}

	/**
	 * Returns the bytes written, including writeHeader's share; any failure becomes a
	 * CodecException that carries only the original message.
	 */
	@Override
	public long writeValue(OutputStream out) throws CodecException
	{
		long wlen = 0;

		try
		{
			wlen += writeHeader(out);

			// Explicit VR writes a 2-byte length after "DA", so only its low 16 bits survive; in
			// little-endian order, length 10 is written as 0A 00.
			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				out.write('D');
				out.write('A');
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
