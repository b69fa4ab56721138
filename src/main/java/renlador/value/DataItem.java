package renlador.value;

import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class is intended for DICOM encoding/decoding of items contained in
 * sequence data elements (e.g. Pixel Data).
 */
public class DataItem {
	private int skipMode = 0;
	private byte[] value = null;
	private long bytesRead = 0;
	private long length = 0;
	private long offset = 0;
	private long position = 0;
	private boolean delimiter = false;
	private int transferSyntax = 65535;
	
	/**
	 * Gets the offset of the data item, relative to the end of the first
	 * item of the pixel data element.
	 * 
	 * @return the data item offset.
	 */
	public long getOffset() {
		return this.offset;
	}
	
	/**
	 * Gets the position of the Value field of this item, i.e. the item
	 * position plus its 8-byte header.
	 * 
	 * @return the data item value offset.
	 */
	public long getValueOffset() {
		// The item header is the 4-byte tag followed by the 4-byte length.
		return this.position + 8;
	}
	
	/**
	 * Gets the data item value.
	 * 
	 * @return the data item value.
	 */
	public byte[] getValue() {
		return this.value;
	}
	
	/**
	 * Set this item as include/skip-value mode. If skip mode (1) is set, then
	 * the stream is moved forward exactly as long as the value length; the
	 * value field will not be allocated. Any other mode keeps the value.
	 * 
	 * @param skipMode
	 *            the skip mode of this object.
	 */
	public void setSkipMode(int skipMode) {
		this.skipMode = skipMode;
	}
	
	/**
	 * Sets the offset of the data item, relative to the end of the first item
	 * of the pixel data element.
	 * 
	 * @param offset
	 *            the data item offset.
	 */
	public void setOffset(long offset) {
		this.offset = offset;
	}
	
	/**
	 * Sets the position of the data item with respect to the beginning of the
	 * file.
	 * 
	 * @param position
	 *            the absolute position of the item header.
	 */
	public void setPosition(long position) {
		this.position = position;
	}
	
	/**
	 * Sets the data item value.
	 * 
	 * @param value
	 *            the data item buffer value.
	 */
	public void setValue(byte[] value) {
		this.value = value;
	}
	
	/**
	 * Set the transfer syntax for this object.
	 * 
	 * @param transferSyntax
	 *            the transfer syntax to be used by this object.
	 */
	public void setTransferSyntax(int transferSyntax) {
		this.transferSyntax = transferSyntax;
	}
	
	/**
	 * Indicates whether this object represents a sequence delimitation item.
	 * 
	 * @return true if this item is a delimitation statement.
	 */
	public boolean isDelimiter() {
		return this.delimiter;
	}
	
	/**
	 * Gets the number of bytes read.
	 * 
	 * @return the number of bytes read by this object.
	 */
	public long getBytesRead() {
		return this.bytesRead;
	}
	
	/**
	 * Gets the item length.
	 * 
	 * @return the length, in bytes.
	 */
	public long getLength() {
		return this.length;
	}
	
	/**
	 * Gets the encoded length of this element, as a DICOM object.
	 * 
	 * @return the encoded DICOM length of this object.
	 */
	public long getEncodedLength() {
		// An 8-byte header (tag plus 32-bit length) is always counted. The value is counted only
		// for a non-delimiter item with a value and a nonzero length.
		long encodedLen = 8;
		
		if (!this.delimiter && this.value != null && this.length != 0) {
			encodedLen += this.length;
		}
		return encodedLen;
	}
	
	/**
	 * Writes a DICOM representation of this object to the specified out stream
	 * and returns number of bytes written;
	 * 
	 * @param out
	 *            the output stream on which the data must be written.
	 * @return the number of bytes written.
	 * @throws CodecException
	 *             in case one or more exceptions occur during this operation;
	 *             the exceptions are desribed in the exception's message
	 *             field.
	 */
	public long writeTo(OutputStream out) throws CodecException {
		long nCount = 0;
		try {
			// The Item tag FFFE,E000 is written as FE FF 00 E0 in little endian and FF FE E0 00 in
			// big endian. A delimiter uses E0DD instead.
			if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
				out.write(0xfe);
				out.write(0xff);
			} else {
				out.write(0xff);
				out.write(0xfe);
			}
			nCount += 2;
			if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
				if (this.delimiter) {
					out.write(0xdd);
				} else {
					out.write(0x00);
				}
				out.write(0xe0);
			} else {
				out.write(0xe0);
				if (this.delimiter) {
					out.write(0xdd);
				} else {
					out.write(0x00);
				}
			}
			nCount += 2;
			if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
				out.write((int) this.length & 0xff);
				out.write(((int) this.length >> 8) & 0xff);
				out.write(((int) this.length >> 16) & 0xff);
				out.write(((int) this.length >> 24) & 0xff);
			} else {
				out.write(((int) this.length >> 24) & 0xff);
				out.write(((int) this.length >> 16) & 0xff);
				out.write(((int) this.length >> 8) & 0xff);
				out.write((int) this.length & 0xff);
			}
			nCount += 4;
			
			// The count adds the real array size, not the length field, so the two must agree for
			// the output to stay consistent.
			if (!this.delimiter && this.value != null && this.length != 0) {
				out.write(this.value);
				nCount += this.value.length;
			}
		} catch (Exception ex) {
			throw new CodecException(ex.getMessage());
		}
		return nCount;
	}
	
	/**
	 * Reads the data item object from the stream.
	 * 
	 * @param in
	 *            the stream embedding the data item object.
	 * @throws CodecFormatException
	 *             if an error occurs during the read operation; the exception
	 *             message field explains in detail what exactly went wrong.
	 */
	public void readFrom(InputStream in) throws CodecFormatException {
		byte[] buf = new byte[6];
		long bytesRead = 0;
		this.bytesRead = 0;
		try {
			bytesRead = in.read(buf, 0, 4);
			int group = 0;
			int element = 0;
			if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
				group = ((buf[1] << 8) & 0xff00) | (buf[0]) & 0xff;
			} else {
				group = ((buf[0] << 8) & 0xff00) | (buf[1]) & 0xff;
			}
			if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
				element = ((buf[3] << 8) & 0xff00) | (buf[2]) & 0xff;
			} else {
				element = ((buf[2] << 8) & 0xff00) | (buf[3]) & 0xff;
			}
			this.bytesRead += 4;
			String tag = "" + NumberFormatter.toPaddedHex(group, 4) + ","
					+ NumberFormatter.toPaddedHex(element, 4) + "";
			// A sequence delimiter still has a 4-byte length field. It is consumed and ignored, so
			// the item reports 8 bytes read and a length of 0.
			if (tag.equals("FFFE,E0DD")) {
				this.delimiter = true;
				
				bytesRead = in.read(buf, 0, 4);
				this.bytesRead += 4;
				this.length = 0;
				return;
			} else if (!tag.equals("FFFE,E000")) {
				throw new CodecFormatException(
						"The 'Item' Data Element was expected. Found: " + tag);
			}
			this.length = 0;
			bytesRead = in.read(buf, 0, 4);
			this.bytesRead += 4;
			
			if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
				// The 32-bit length is assembled into a long with masks, so values above
				// 0x7FFFFFFF stay positive. Little endian bytes 10 00 00 00 give 16.
				this.length = ((buf[3] << 24) & 0xff000000l)
						| ((buf[2] << 16) & 0x00ff0000l)
						| ((buf[1] << 8) & 0x0000ff00l) | (buf[0] & 0x000000ffl);
			} else {
				this.length = ((buf[0] << 24) & 0xff000000l)
						| ((buf[1] << 16) & 0x00ff0000l)
						| ((buf[2] << 8) & 0x0000ff00l) | (buf[3] & 0x000000ffl);
			}
			if (this.length != 0) {
				this.value = null;
				// In skip mode no buffer is allocated. A short skip is reported as the same error
				// as a short read.
				if (this.skipMode == 1) {
					bytesRead = in.skip(this.length);
				} else {
					this.value = readBytes(in, (int) this.length);
					bytesRead = this.value.length;
				}
				if (bytesRead != this.length) {
					throw new CodecFormatException(
							"Unable to read the whole VALUE field of Pixel Data Item");
				}
			} else {
				this.value = null;
				// A zero-length item keeps a null value in skip mode and an empty array otherwise.
				// Either way it counts only its 8 header bytes.
				if (this.skipMode != 1) {
					this.value = new byte[0];
				}
				bytesRead = 0;
			}
			this.bytesRead += bytesRead;
		} catch (Exception ex) {
			throw new CodecFormatException(ex.getClass().getName() + ": "
					+ ex.getMessage());
		}
		return;
	}
	
	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared length does not allocate its full
	 * size up front. For 20000 bytes the reads are 8192, 8192 and 3616. At end of stream it stops
	 * early, so callers must compare the result length with the requested length.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid value length: " + length);
		}
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n <= 0) {
				break;
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
}
