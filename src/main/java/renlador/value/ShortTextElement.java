package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/**
 * Value element descriptor for DICOM elements with VR ST.
 * Value type: byte[]
 */
public class ShortTextElement extends DicomElement
{
	/**
	 * Constructor.
	 */
	public ShortTextElement()
	{
		
		vr = "ST";
	}
	
	

	/**
	 * Sets the element's value.
	 * @param	value	a String representing the element's value.
	 * @return	True if the operation is successful, false if the value is longer than 1024 characters.
	 */
	public boolean setValue(String value)
	{
		// The value and length are stored before the size check, so an over-long string is still
		// kept; false only reports it. Padding uses the space byte 0x20. length follows the padded
		// array, not the character count.
		this.value = toPaddedBytes(value, (byte)0x20);
		length = this.value.length;

		// The limit counts String characters, not encoded bytes.
		if (value.length() > 1024)
			return false;

		return true;
	}
	
	
	
	/**
	 * Returns the element value as "\" separated Strings.
	 */
	@Override
	public String getValue()
	{
		// A null value reads as an empty string rather than failing.
		if (value == null)
			return "";
		
		return toText(value);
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

			// Explicit VR writes "ST" and a 2-byte length, keeping only the low 16 bits. Implicit
			// VR writes a 4-byte length.
			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				stream.write((int)'S');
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
