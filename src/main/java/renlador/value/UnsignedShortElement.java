/*
 * Encodes and decodes a list of unsigned 16-bit integers held in an int array, so values read span
 * 0 to 65535. setValues copies the input and sets length to two bytes per entry. read decodes
 * length/2 values into a growing buffer. writeValue emits the header, a length field whose form
 * depends on the VR mode, and length/2 values. getValue joins the values with backslashes.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Value element descriptor for DICOM elements with VR US.
 * Value type: int[]
 */
public class UnsignedShortElement extends DicomElement
{
	/**
	 * After a successful read its size equals length/2, because growth is capped at that count.
	 */
	private int[] values;
	
	/**
	 * Constructor.
	 */
	public UnsignedShortElement()
	{
		
		vr = "US";
	}
	
	
	
	/**
	 * Returns the element value as "\" separated Strings.
	 */
	@Override
	public String getValue()
	{
		String result = "";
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
	 * @return	an array of int values.
	 */
	public int[] getValues()
	{
		return values;
	}
	
	
	/**
	 * Sets the element's value.
	 * @param	newValues	an array of int values.
	 */
	public void setValues(int[] newValues)
	{
		if (newValues == null)
		{
			values = null;
			length = 0l;
			return;
		}
		length = newValues.length * 2;
		// Copies into a fresh array, so the caller can go on using its own array. Five values give
		// length 10.
		values = new int[newValues.length];
		for (int i=0; i<values.length; i++)
		{
			values[i] = newValues[i];
		}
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

			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				stream.write((int)'U');
				stream.write((int)'S');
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

			// Only the low 16 bits of each int are written: 65535 goes out as FF FF, and 258 as 02
			// 01 in little endian.
			for (long val=0; val<length/2; val++)
			{
				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					stream.write((int)((values[(int)val]) & 0xff));
					stream.write((int)((values[(int)val] >> 8) & 0xff));
				}
				else
				{
					stream.write((int)((values[(int)val] >> 8) & 0xff));
					stream.write((int)(values[(int)val] & 0xff));
				}
				bytesWritten += 2;
			}

			// Returns from inside the try; any failure, including an I/O error, is rewrapped as a
			// CodecException with the original message.
			return bytesWritten;
		}
		catch (Exception e)
		{
			throw new CodecException(e.getMessage());
		}
	}
	
	
	/**
	 * Reads the element.
	 * @param stream	the stream from which to read.
	 * @exception CodecFormatException
	 */
	@Override
	public void read(CachingInputStream stream) throws CodecFormatException 
	{
		byte[] buffer = new byte[2];
		long bytesRead = 0;
		int bytesReadThisTime = 0;
		long val = 0;
		
		// An empty value returns at once and leaves bytesRead as it was.
		if (length == 0)
		{
			values = new int[0];
			return;
		}
		
		// Rejects negative, odd or oversized lengths, since each value takes exactly two bytes.
		if (length < 0 || length%2 != 0 || length/2 > Integer.MAX_VALUE)
		{
			throw new CodecFormatException("Abnormal value length");
		}
		
		long count = length/2;
		// Starts with at most 1024 slots and doubles on demand up to count. A length of 6000 gives
		// a count of 3000, and the array grows 1024, 2048, 3000 instead of being sized from the
		// declared length.
		values = new int[(int)Math.min(count, 1024)];

		try
		{
			while (bytesRead < length)
			{
				// A short read throws inside the try, and the catch rewraps it with the class name
				// prefixed.
				if ((bytesReadThisTime = stream.read(buffer, 0, 2)) != 2) 
					throw new CodecFormatException("Unable to read the whole VALUE field for data element "+tag);
				
				bytesRead += bytesReadThisTime;
				
				if (val == values.length)
					values = Arrays.copyOf(values, (int)Math.min(count, (long)values.length * 2));
				
				// There is no cast to short, so bytes FF FF give 65535 rather than -1.
				if (TransferSyntax.isLittleEndian(transferSyntax))
					values[(int)val++] = ((buffer[1] << 8) & 0xff00) | (buffer[0] & 0x00ff);
				else
					values[(int)val++] = ((buffer[0] << 8) & 0xff00) | (buffer[1] & 0x00ff);
			}
		}
		catch (Exception e)
		{
			throw new CodecFormatException(e.getClass().getName()+": "+e.getMessage());
		}

		this.bytesRead = bytesRead;
	}
}
