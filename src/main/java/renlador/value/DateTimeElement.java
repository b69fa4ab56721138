package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/**
 * Value element descriptor for DICOM elements with VR DT.
 * Value type: byte[]
 */
public class DateTimeElement extends DicomElement
{
	/**
	 * Constructor.
	 */
	public DateTimeElement()
	{
		vr = "DT";
	}
	
	

	/**
	 * Returns the element value as a String, without leading and trailing zero bytes.
	 * @return	the element value.
	 */
	@Override
	public String getValue()
	{
		int i;
		int start;
		int end;
		
		if (value == null)
			return "";

		// Counts leading zero bytes. An all-zero array gives start equal to the array length.
		for (i=0, start=0; i<value.length; i++)
		{
			if (value[i] == 0)
				start++;
			else
				break;
		}
		
		// The bound value.length-i>start stops the trailing scan at start, so an all-zero value
		// yields "" rather than a negative length.
		for (i=0, end=0; value.length-i>start; i++)
		{
			if (value[value.length-1-i] == 0)
				end++;
			else
				break;
		}
		
		return new String(value, start, value.length - start - end);
	}
	
	
	/**
	 * Formats the date/time value as the formatted date and the formatted time, separated by ", ".
	 * @param	value	an unformatted date/time value whose first 8 characters are the date
	 * @return	the formatted date/time value
	 */
	public static String formatDateTime(String value)
	{
		// value must not be null. Both parts default to empty strings, which are still passed to
		// the formatters.
		String formattedDate = "";
		String formattedTime = "";
		
		
		// A value shorter than 8 characters leaves the date part empty. Exactly 8 characters leave
		// the time part empty. A 14-character value splits into 8 date characters and 6 time
		// characters.
		if (value.length() >= 8)
			formattedDate = value.substring(0, 8);
		
		
		if (value.length() > 8)
			formattedTime = value.substring(8);
		
		return DateValue.formatDate(formattedDate) + ", " + TimeValue.normalizeTime(formattedTime);
		
	}
	
	
	/**
	 * Writes the element.
	 * @param stream	the stream in which to write.
	 * @return	The number of bytes written.
	 * @exception CodecException
	 */
	@Override
	public long writeValue(OutputStream stream) throws CodecException 
	{
		long bytesWritten = 0;

		try
		{
			bytesWritten += writeHeader(stream);

			// Explicit VR writes the "DT" code and a 2-byte length, keeping only its low 16 bits.
			// Implicit VR writes a 4-byte length.
			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				stream.write((int)'D');
				stream.write((int)'T');
				bytesWritten += 2;

				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					stream.write((int)length & 0xff);
					stream.write((int)(length >> 8) & 0xff);
				}
				else
				{
					stream.write((int)(length >> 8) & 0xff);
					stream.write((int)length & 0xff);
				}
				bytesWritten += 2;
			}
			else
			{
				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					stream.write((int)length & 0xff);
					stream.write((int)(length >> 8) & 0xff);
					stream.write((int)(length >> 16) & 0xff);
					stream.write((int)(length >> 24) & 0xff);
				}
				else
				{
					stream.write((int)(length >> 24) & 0xff);
					stream.write((int)(length >> 16) & 0xff);
					stream.write((int)(length >> 8) & 0xff);
					stream.write((int)length & 0xff);
				}
				bytesWritten += 4;
			}

			if (value != null)
			{
				// Writes exactly length bytes, so length must not exceed value.length.
				stream.write(value, 0, (int)length);
				bytesWritten += length;
			}
		}
		catch (Exception e)
		{
			throw new CodecException(e.getMessage());
		}

		return bytesWritten;
	}

}
