/*
 * Handles elements whose value is kept as opaque bytes or, when length holds the undefined marker
 * 0xFFFFFFFF, as a list of nested items. For a defined length, read delegates to the superclass;
 * otherwise it parses items until a delimited one and keeps the others in fragments.
 * getEncodedLength and writeValue walk the same fragments. Both also count an 8-byte closing
 * marker when no stored item is delimited, so the reported size matches the bytes written.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Value element descriptor for DICOM elements with VR UN.
 * Value type: not defined (byte array or data item list for sequences and sets).
 */
public class UnknownElement extends DicomElement
{
	/**
	 * Items parsed from an undefined-length value, in stream order; the delimited item that ends
	 * parsing is not added.
	 */
	private Vector fragments = new Vector();
	
	
	/**
	 * Constructor.
	 */
	public UnknownElement()
	{
		vr = "UN";
	}
	

	/**
	 * Returns the element value as "\" separated Strings.
	 */
	@Override
	public String getValue()
	{
		return "[unknown string of bytes]";
	}
	
	
	/**
	 * Returns the encoded length of the Data Element: tag, VR, length field and value.
	 * @return	the length.
	 */
	@Override
	public long getEncodedLength()
	{
		// Eight bytes cover the tag and the 4-byte length field; explicit VR adds the two VR
		// characters and two reserved bytes. Example: explicit VR with length 10 gives 8 + 4 + 10
		// = 22.
		long result = 8;
		
		if (TransferSyntax.isExplicitVr(transferSyntax))
			result += 4;
		
		if (length == 0xffffffffl)
		{
			int i;
			boolean delimiterFound = false;
			
			for (i=0; i<fragments.size(); i++)
			{
				SequenceItem item = (SequenceItem)fragments.elementAt(i);
				// Each item is given the element's byte order before its size is taken, as
				// writeValue does before writing it.
				item.setByteOrder(transferSyntax);
				result += item.getSize();
				if (item.isDelimited())
					delimiterFound = true;
			}

			if (!delimiterFound)
				result += 8;
		}
		else
		{
			result += length;
		}

		return result;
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
				stream.write((int)'N');
				bytesWritten += 2;

				// After the VR come two zero bytes and then a 4-byte length, giving the 12-byte
				// explicit header that getEncodedLength and read assume.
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

			if (length == 0xffffffffl)
			{
				int i;
				boolean delimiterFound = false;

				for (i=0; i<fragments.size(); i++)
				{
					SequenceItem item = (SequenceItem)fragments.elementAt(i);
					item.setByteOrder(transferSyntax);
					bytesWritten += item.write(stream);
					if (item.isDelimited())
						delimiterFound = true;
				}

				// When no delimited item is stored, the value is closed with 8 bytes: group 0xFFFE
				// and element 0xE0DD in the stream's byte order, then a zero 4-byte length.
				if (length == 0xffffffffl && !delimiterFound)
				{
					if (TransferSyntax.isLittleEndian(transferSyntax))
					{
						stream.write(0xfe);
						stream.write(0xff);
					}
					else
					{
						stream.write(0xff);
						stream.write(0xfe);
					}
					bytesWritten += 2;

					if (TransferSyntax.isLittleEndian(transferSyntax))
					{
						stream.write(0xdd);
						stream.write(0xe0);
					}
					else
					{
						stream.write(0xe0);
						stream.write(0xdd);
					}
					bytesWritten += 2;

					stream.write(0);
					stream.write(0);
					stream.write(0);
					stream.write(0);
					bytesWritten += 4;
				}
			}
			else
			{
				if (value != null)
				{
					stream.write(value, 0, (int)length);
					bytesWritten += length;
				}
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
		// By operator precedence, this rejects negative lengths and defined lengths above
		// 0x10000000; the undefined marker passes.
		if (length < 0 || length > 0x10000000 && length != 0xffffffffl)
		{
			throw new CodecFormatException("Unable to read a UN Data Element with invalid Value Length (Tag = "+tag+", VL = "+length+")");
		}
		
		if (length != 0xffffffffl)
		{
			super.read(stream);
		}
		else
		{
			boolean lastOne = false;
			long bytesReadThisTime = 0;
			long nextDataItemOffset = 0;
			// The first item starts right after this element's header, which is 12 bytes in
			// explicit VR and 8 in implicit. So an element at offset 100 in explicit VR has its
			// first item at 112.
			if (TransferSyntax.isExplicitVr(transferSyntax))
				nextDataItemOffset = offset + 12;
			else
				nextDataItemOffset = offset + 8;
			
			while (!lastOne)
			{
				SequenceItem dataItem = new SequenceItem(source);
				dataItem.setByteOrder(transferSyntax);
				dataItem.setOffset(nextDataItemOffset);
				dataItem.setDepth(depth);
				dataItem.read(stream);
				
				bytesReadThisTime += dataItem.getBytesRead();
				nextDataItemOffset += dataItem.getBytesRead();
				
				// A delimited item ends the loop and is not kept; the loop also stops once the
				// bytes consumed reach length.
				if (dataItem.isDelimited())
					lastOne = true;
				else
					fragments.addElement(dataItem);
				
				if (bytesReadThisTime >= length)
					lastOne = true;
			}
			
			// bytesRead counts only the items, not this element's header.
			bytesRead = bytesReadThisTime;
		}
	}
}
