/*
 * Encodes and decodes a list of unsigned 32-bit integers, each held in a long so that values above
 * 2^31 - 1 stay positive. setValues and read set values and length together, at four bytes per
 * entry. writeValue emits the header, a length field whose form depends on the VR mode, and
 * length/4 values. getValue joins the values with backslashes.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/**
 * Value element descriptor for DICOM elements with VR UL.
 * Value type: long[]
 */
public class UnsignedLongElement extends DicomElement
{
	/**
	 * Package-visible. writeValue reads length/4 entries from it, so it must hold at least that
	 * many.
	 */
	long[] values;
	
	/**
	 * Constructor.
	 */
	public UnsignedLongElement()
	{
		vr = "UL";
	}
	
	

	/**
	 * Returns the element value as "\" separated Strings.
	 */
	@Override
	public String getValue()
	{
		String result = "";

		// With no values set, an empty string is returned rather than an error.
		if (values == null)
			return result;

		for (int i=0; i<values.length; i++)
		{
			result += values[i];
			if (i != values.length-1)
				result += "\\";
		}
		return result;
	}
	
	
	/**
	 * Returns the element's value.
	 * @return	an array of long values.
	 */
	public long[] getValues()
	{
		return values;
	}

	
	/**
	 * Sets the element's value.
	 * @param	values	an array of long values.
	 */
	public void setValues(long[] values)
	{
		// Keeps a reference to the caller's array, so later changes to that array show up in what
		// is written. Example: three values set length to 12.
		this.values = values;

		if (values == null)
			length = 0;
		else
			length = values.length*4;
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

			// Explicit VR writes the two VR characters and then a 2-byte length; implicit VR
			// writes a 4-byte length.
			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				stream.write((int)'U');
				stream.write((int)'L');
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

			// Only the low 32 bits of each long are written: 0x01020304 goes out as 04 03 02 01 in
			// little endian and as 01 02 03 04 in big endian.
			for (long val=0; val<length/4; val++)
			{
				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					stream.write((int)(values[(int)val]) & 0xff);
					stream.write((int)(values[(int)val] >> 8) & 0xff);
					stream.write((int)(values[(int)val] >> 16) & 0xff);
					stream.write((int)(values[(int)val] >> 24) & 0xff);
				}
				else
				{
					stream.write((int)(values[(int)val] >> 24) & 0xff);
					stream.write((int)(values[(int)val] >> 16) & 0xff);
					stream.write((int)(values[(int)val] >> 8) & 0xff);
					stream.write((int)values[(int)val] & 0xff);
				}
				bytesWritten += 4;
			}
		}
		catch (Exception e)
		{
			throw new CodecException(e.getMessage());
		}

		return bytesWritten;
	}

	
	
	/**
	 * Reads the element.
	 * @param stream	the stream from which to read.
	 * @exception CodecFormatException
	 */
	@Override
	public void read(CachingInputStream stream) throws CodecFormatException 
	{
		byte[] buffer = new byte[4];
		long bytesRead = 0;
		int bytesReadThisTime = 0;
		long val = 0;
		
		if (length == 0)
		{
			values = new long[0];
			return;
		}
		
		// This is thrown before the try, so its message reaches the caller without the class-name
		// prefix that the catch adds.
		if (length%4 != 0)
		{
			throw new CodecFormatException("Abnormal value length");
		}
		
		// The array is allocated at the full declared count up front.
		values = new long[(int)(length/4)];

		try
		{
			while (bytesRead < length)
			{
				if ((bytesReadThisTime = stream.read(buffer, 0, 4)) != 4) 
					throw new CodecFormatException("Unable to read the whole VALUE field for data element "+tag);
				
				bytesRead += bytesReadThisTime;
				
				// The first mask is a long constant, so the top byte is not sign-extended: bytes
				// FF FF FF FF decode to 4294967295, not -1.
				if (TransferSyntax.isLittleEndian(transferSyntax))
					values[(int)val++] =  ((((long)buffer[3]) << 24) & 0xff000000L) |
								((((long)buffer[2]) << 16) & 0x00ff0000) |
								((((long)buffer[1]) << 8) & 0x0000ff00) |	
								(((long)buffer[0]) & 0x000000ff);
								
				else
					values[(int)val++] =  ((((long)buffer[0]) << 24) & 0xff000000L) |
								((((long)buffer[1]) << 16) & 0x00ff0000) |
								((((long)buffer[2]) << 8) & 0x0000ff00) |	
								(((long)buffer[3]) & 0x000000ff);	
			}
		}
		catch (Exception e)
		{
			throw new CodecFormatException(e.getClass().getName()+": "+e.getMessage());
		}
		// Set only after every value is read; an empty value returns earlier and leaves bytesRead
		// as it was.
		this.bytesRead = bytesRead;
	}
}
