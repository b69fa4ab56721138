package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/**
 * Value element descriptor for DICOM elements with VR UT.
 * Value type: byte[]
 */
public class UnlimitedTextElement extends DicomElement
{
	/**
	 * Constructor.
	 */
	public UnlimitedTextElement()
	{
		
		vr = "UT";
	}
	
	
	/**
	 * Returns the encoded length of the Data Element: tag, VR, length field and value.
	 * @return	the length.
	 */
	@Override
	public long getEncodedLength()
	{
		// 4 tag bytes, plus 8 in explicit VR (VR, 2 reserved bytes, 4-byte length) or 4 in
		// implicit. Example: explicit with length 10 gives 22.
		long result = 4;
		
		if (TransferSyntax.isExplicitVr(transferSyntax))
			result += 8;
		else
			result += 4;
		
		result += length;

		return result;
	}

	
	/**
	 * Sets the element's value.
	 * @param	value	a String representing the element's value.
	 * @return	always true.
	 */
	public boolean setValue(String value)
	{
		// Pads with the space byte 0x20. length follows the padded array, not the character count.
		this.value = toPaddedBytes(value, (byte)0x20);
		length = this.value.length;

		// No size limit applies, unlike the ST element.
		return true;
	}
	
	
	/**
	 * Returns the element value as "\" separated Strings.
	 */
	@Override
	public String getValue()
	{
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

			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				stream.write((int)'U');
				stream.write((int)'T');
				bytesWritten += 2;

				// UT in explicit VR is followed by two reserved zero bytes and a full 4-byte
				// length.
				stream.write(0);
				stream.write(0);
				bytesWritten += 2;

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
