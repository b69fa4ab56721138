/*
 * Holds a DICOM single-precision float element (VR FL) as a float array, with length kept at four
 * bytes per value. setValues and read fill the array, getValue joins it into text, and writeValue
 * emits the header, VR and length followed by each float in the transfer syntax's byte order.
 * writeValue loops over length/4 while indexing values, so it relies on the two agreeing, which
 * setValues and read keep true.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

public class FloatValue extends DicomElement
{
	/**
	 * Null after setValues(null); an empty array after reading a zero-length value.
	 */
	float [] values;

	public FloatValue()
	{
		vr = "FL";
	}

	@Override
	public String getValue()
	{
		String str = "";

		// Joins values with a backslash; a null values, which setValues(null) and a fresh
		// instance leave, gives an empty string.
		if (values == null)
			return str;
		for (int i = 0; i < values.length; i++)
		{
			str += values[i];
			if (i != values.length - 1)
				str += "\\";
		}

		return str;
	}

	public float [] getValues()
	{
		return values;
	}

	/**
	 * Copies the caller's array so later changes to it do not reach the element; three floats give
	 * a length of 12.
	 */
	public void setValues(float [] fvals)
	{
		if (fvals == null)
		{
			values = null;
			length = 0;

			return;
		}

		length = fvals.length * 4;
		values = new float[fvals.length];

		for (int i = 0; i < values.length; i++)
			values[i] = fvals[i];
	}

	@Override
	public long writeValue(OutputStream out) throws CodecException
	{
		long wlen = 0;

		try
		{
			wlen += writeHeader(out);

			if (TransferSyntax.isExplicitVr(transferSyntax))
			{
				out.write('F');
				out.write('L');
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

			for (long i = 0; i < length / 4; i++)
			{
				if (TransferSyntax.isLittleEndian(transferSyntax))
				{
					// DataOutputStream always writes big-endian IEEE 754 bits, so little-endian
					// syntaxes reverse the 4 bytes: 1.0f, which is 3F 80 00 00, is written as 00
					// 00 80 3F.
					ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(tmpStream);
					dos.writeFloat(values[(int) i]);
					byte [] bfloat = tmpStream.toByteArray();

					if (bfloat.length != 4)
						throw new CodecException("Unexpected float length");

					out.write(bfloat[3]);
					out.write(bfloat[2]);
					out.write(bfloat[1]);
					out.write(bfloat[0]);
				}
				else
				{
					// Big-endian needs no reordering, so each float goes straight to out through a
					// fresh DataOutputStream.
					DataOutputStream dos = new DataOutputStream(out);
					dos.writeFloat(values[(int) i]);
				}

				wlen += 4;
			}

			return wlen;
		}
		catch (Exception se)
		{
			throw new CodecException(se.getMessage());
		}
	}

	@Override
	public void read(CachingInputStream inb) throws CodecFormatException
	{
		byte [] tmpBuffer = new byte[4];
		long nRead = 0;
		int nValue = 0;

		if (length == 0)
		{
			values = new float[0];
			return;
		}

		// A length that is not a whole number of floats is refused, so a 6-byte value fails here
		// instead of leaving 2 stray bytes.
		if (length % 4 != 0 || length < 0 || length > Integer.MAX_VALUE)
			throw new CodecFormatException("Abnormal value length for data element " + tag);

		try
		{
			byte [] raw = readValueBytes(inb, (int) length);

			// A short read ends up here, and the catch below rewraps this exception with its class
			// name prefixed.
			if (raw.length != length)
				throw new CodecFormatException("Unable to read the whole VALUE field for data element " + tag);

			if (TransferSyntax.isLittleEndian(transferSyntax))
			{
				// Swaps each 4-byte group in place into big-endian order, because
				// DataInputStream.readFloat reads big-endian.
				for (int i = 0; i + 3 < raw.length; i += 4)
				{
					byte b0 = raw[i];
					byte b1 = raw[i + 1];
					raw[i] = raw[i + 3];
					raw[i + 1] = raw[i + 2];
					raw[i + 2] = b1;
					raw[i + 3] = b0;
				}
			}

			values = new float[raw.length / 4];
			DataInputStream dbs = new DataInputStream(new ByteArrayInputStream(raw));

			while (nValue < values.length)
			{
				values[nValue++] = dbs.readFloat();
				nRead += 4;
			}

			bytesRead = nRead;
		}
		catch (Exception e)
		{
			throw new CodecFormatException(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Reads len bytes in chunks of at most 64 KiB and stops early at end of stream, so the result
	 * can be shorter than len; a 100000-byte value is read as 65536 bytes and then 34464.
	 */
	private static byte [] readValueBytes(CachingInputStream inb, int len) throws Exception
	{
		int chunkSize = Math.min(len, 65536);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte [] chunk = new byte[chunkSize];
		int remaining = len;

		while (remaining > 0)
		{
			int n = inb.read(chunk, 0, Math.min(remaining, chunk.length));

			if (n <= 0)
				break;

			buf.write(chunk, 0, n);
			remaining -= n;
		}

		return buf.toByteArray();
	}
}
