package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

/**
 * Value element descriptor for DICOM elements with VR AS.
 * Value type: byte[]
 */
public class AgeStringElement extends DicomElement
{
	/**
	 * Constructor.
	 */
	public AgeStringElement()
	{
		// Element header bytes in explicit VR syntaxes use this two-character code.
		vr = "AS";
	}
	
	

	/**
	 * Returns the element value without leading and trailing zero bytes.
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
		
		// The bound value.length-i>start stops the trailing scan at start, so leading and trailing
		// zeros never overlap. An all-zero array therefore yields an empty string, not a negative
		// length. Example: bytes 0,'0','1','2','Y',0 give start 1 and end 1, so the result is
		// "012Y".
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

			// Explicit VR writes the two VR characters and a 2-byte length, so only the low 16
			// bits of length are encoded. Implicit VR writes no VR and a 4-byte length.
			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				stream.write((int)'A');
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
