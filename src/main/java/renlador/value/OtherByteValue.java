/*
 * Holds a DICOM OB element, such as pixel data (tag 7FE0,0010). readValue handles three shapes: an
 * ordinary defined-length value read whole into value; defined-length pixel data split evenly into
 * frames; and undefined-length content parsed as DataItems up to a delimiter, which collectFrame
 * groups into frames using the first item's offset table. Each frame becomes a MultiFragmentData
 * in frames, and emitFrame wraps it in a DicomFrame, adds it to source and notifies the listener.
 * writeValue re-emits whichever of value, frames or items was filled.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.AppPaths;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.MultiFragmentData;
import renlador.io.CachingInputStream;
import renlador.listener.ObjectListener;
import renlador.presentation.ObjectList;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;

public class OtherByteValue extends DicomElement
{
	/**
	 * DataItems of undefined-length content in read order, including the first offset-table item
	 * and the closing delimiter.
	 */
	private Vector items = new Vector();
	/**
	 * Frame start offsets measured from the end of the first item; stays null when that item's
	 * length matches neither rule in readValue.
	 */
	private long[] offsets = null;
	/**
	 * Set when the delimiter or the byte limit ends the item list; collectFrame can close the last
	 * frame only after this.
	 */
	private boolean sequenceEnded = false;
	/**
	 * Index of the next frame to build; in the defined-length path, the frame currently being
	 * read.
	 */
	private int frameIndex = 0;
	private Vector frames = null;
	private boolean isPixelData = false;

	public OtherByteValue()
	{
		vr = "OB";
	}

	@Override
	public String getValue()
	{
		// At most 16 bytes are shown as hex, so a 20-byte value gives 32 hex digits followed by "
		// [...4 more bytes]".
		if (length > 0 && value != null)
		{
			StringBuffer hex = new StringBuffer();
			int len = 16;

			for (len = 0; len < value.length && len < 16; len++)
				hex.append(NumberFormatter.toPaddedHex(value[len] & 255, 2));

			if (len < value.length)
				hex.append(" [..." + (value.length - len) + " more bytes]");

			return hex.toString();
		}
		else if (length == 0xffffffffL && items != null)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Undefined length content, " + items.size() + " subitems");
			return buf.toString();
		}

		return "[string of bytes]";
	}

	@Override
	public long getEncodedLength()
	{
		// A base of 4 plus what this class writes after writeHeader: 8 in explicit VR (VR code,
		// two reserved bytes, 4-byte length) or 4 in implicit VR. Explicit VR with length 100
		// gives 4 + 8 + 100 = 112; undefined length instead adds each item's encoded length.
		long len = 4;

		if (TransferSyntax.isExplicitVr(transferSyntax))
			len += 8;
		else
			len += 4;

		if (length != 0xffffffffL)
		{
			len += length;
		}
		else
		{
			for (int i = 0; i < items.size(); i++)
			{
				DataItem item = (DataItem) items.elementAt(i);
				len += item.getEncodedLength();
			}
		}

		return len;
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
				out.write('O');
				out.write('B');
				wlen += 2;
				// Reserved (2 bytes)
				out.write(0);
				out.write(0);
				wlen += 2;

				// The undefined length 0xFFFFFFFF is written as four FF bytes in either order.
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

			// value takes precedence and is written by its array length, not by the length field.
			if (value != null)
			{
				out.write(value);
				wlen += value.length;
			}
			else if ((items.size() == 0) && (frames != null))
			{
				// Mended: native pixel data read frame by frame lives in frames, not in value
				for (int i = 0; i < frames.size(); i++)
				{
					// Frames from the defined-length pixel path leave items empty, so their bytes
					// are written back to back.
					byte [] frame = getFrame(i).getBytes();
					out.write(frame);
					wlen += frame.length;
				}
			}
			else
			{
				// The stored delimiter item is among these, so the undefined-length sequence is
				// closed again on output.
				for (int i = 0; i < items.size(); i++)
				{
					DataItem item = (DataItem) items.elementAt(i);
					item.setTransferSyntax(transferSyntax);

					wlen += item.writeTo(out);
				}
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
		readValue(inb, false, false, "", null, null, false);
	}

	/**
	 * loadFirstFrame turns on frame emission for top-level pixel data, breakAfterFirstFrame stops
	 * after the first emitted frame, and releaseAfter drops each frame's data once it is emitted;
	 * read passes false for all three.
	 */
	public void readValue(CachingInputStream inb, boolean loadFirstFrame, boolean breakAfterFirstFrame, String sopInstanceUID, ObjectList imgSource, ObjectListener listener, boolean releaseAfter) throws CodecFormatException
	{
		int nRead = 0;
		long nTotalRead = 0;
		long lengthOffset = 0;
		long itemLimit = 0xffffffffL;

		if (length == 0)
		{
			value = new byte[0];
			return;
		}

		if (tag.equals("7FE0,0010"))
			isPixelData = true;

		if (TransferSyntax.isExplicitVr(transferSyntax))
		{
			// The value field starts 12 bytes past offset in explicit VR (tag, VR, reserved bytes,
			// 4-byte length) and 8 bytes past it in implicit VR; all item and fragment file
			// positions are based on it.
			lengthOffset = offset + 12;
		}
		else
		{
			lengthOffset = offset + 8;
		}

		boolean repeat = true;

		// Runs once, unless defined-length pixel data turns out to hold items; the body then
		// repeats in undefined-length mode, with itemLimit capping it at the original length.
		while (repeat)
		{
			repeat = false;

			try
			{
				if (length == 0xffffffffL)
				{
					boolean more = true;
					long offsetRef = 0;

					while (more)
					{
						DataItem item = new DataItem();
						item.setPosition(lengthOffset + nTotalRead);
						item.setTransferSyntax(transferSyntax);

						// We capture the frame offsets in the first item
						if (isCompressedSyntax() && loadFirstFrame && items.size() > 0)
							item.setSkipMode(1);
						else
							item.setSkipMode(0);

						item.readFrom(inb);

						if (items.size() == 0)
						{
							// Later items get offsets counted from the end of this first item
							// (offsetRef), which is the base the table's entries use.
							item.setOffset(0);
							nTotalRead += item.getBytesRead();
							offsetRef = nTotalRead;

							if (isPixelData && depth == 0)
							{
								int numFrames = 1;

								if (source != null)
									numFrames = source.getFrameCount();

								// A table of exactly 4 bytes per frame is decoded as unsigned
								// little-endian 32-bit values, so bytes 10 00 00 00 give 16; the
								// long mask on the top byte stops sign extension.
								if (item.getLength() == numFrames * 4)
								{
									byte [] tmpOffset = item.getValue();
									offsets = new long[numFrames];

									for (int i = 0; i < numFrames; i++)
									{
										offsets[i] = tmpOffset[i * 4] & 0x000000ff;
										offsets[i] |= (tmpOffset[i * 4 + 1] << 8) & 0x0000ff00;
										offsets[i] |= (tmpOffset[i * 4 + 2] << 16) & 0x00ff0000;
										offsets[i] |= (tmpOffset[i * 4 + 3] << 24) & 0xff000000L;
									}
								}
								else if (item.getLength() == 0)
								{
									// An empty table means offset 0 for a single frame; for
									// several frames, the empty array sends collectFrame to its
									// one-item-per-frame branch.
									if (numFrames == 1)
									{
										offsets = new long[1];
										offsets[0] = 0;
									}
									else
									{
										offsets = new long[0];
									}
								}
							}
						}
						else
						{
							item.setOffset(nTotalRead - offsetRef);
							nTotalRead += item.getBytesRead();
						}

						items.addElement(item);

						if (item.isDelimiter())
						{
							more = false;
							sequenceEnded = true;
						}

						if (nTotalRead >= itemLimit)
						{
							more = false;
							sequenceEnded = true;
						}

						// collectFrame is called before loadFirstFrame is tested, so frames are
						// gathered even when none are emitted; it adds at most one frame per item
						// read.
						if (isPixelData && depth == 0 && collectFrame() && loadFirstFrame)
						{
							emitFrame(sopInstanceUID, imgSource, listener, releaseAfter);

							if (breakAfterFirstFrame)
								more = false;
						}
					}

					bytesRead = nTotalRead;
				}
				else
				{
					boolean more = true;

					if (length < 0 || length > Integer.MAX_VALUE)
						throw new CodecFormatException("Abnormal value length for data element " + tag);

					if (isPixelData && depth == 0 && loadFirstFrame)
					{
						// Peek at the first bytes to detect fragment encoding
						if (source.getByteOrder() == 0 ||
								source.getByteOrder() == 1 ||
								source.getByteOrder() == 2)
						{
						}
						else
						{
							// For byte-order codes other than 0, 1 and 2, four bytes are peeked
							// and handed back through setBuffer in both outcomes before reading
							// goes on.
							byte [] fragSteamFirst = new byte[4];
							nRead = inb.read(fragSteamFirst, 0, 4);

							if (nRead != 4)
								throw new CodecFormatException("Unable to read the first 4 bytes of frame # " + frameIndex + " for data element " + tag);

							// This means that the pixel data encoding is actually in the fragment format 
							if (fragSteamFirst[0] == (byte) 0xfe &&
									fragSteamFirst[1] == (byte) 0xff &&
									fragSteamFirst[2] == (byte) 0x00 &&
									fragSteamFirst[3] == (byte) 0xe0)
							{
								// FE FF 00 E0 is the item tag in little-endian order; the defined
								// length becomes itemLimit before the restart.
								inb.setBuffer(fragSteamFirst);

								// Given it is fragment bytes stream, we restart 
								// the whole loading under the item + delimiter semantics
								itemLimit = length;
								length = 0xffffffffL;
								repeat = true;

								continue;
							}
							else
							{
								inb.setBuffer(fragSteamFirst);
							}
						}

						// Frames share the length by integer division: 1001 bytes over 3 frames
						// gives 333 bytes each, and the 2 leftover bytes are skipped after the
						// loop.
						int frameLength = (int) length;
						int numFrames = 1;

						if (source != null)
						{
							numFrames = source.getFrameCount();
							frameLength = (int) (length / numFrames);
						}

						frameIndex = 0;

						while (nTotalRead < length && frameIndex < numFrames && more)
						{
							byte [] frameData = null;
							int countfrags = 0;

							if (isCompressedSyntax())
							{
								// Deferred syntaxes skip the frame and record only its file
								// position and size; the others read the bytes and keep them.
								countfrags = (int) inb.skip(frameLength);
							}
							else
							{
								frameData = readValueBytes(inb, frameLength);
								countfrags = frameData.length;
							}

							if (countfrags != frameLength)
								throw new CodecFormatException("Unable to read the whole data of frame # " + frameIndex + " for data element " + tag);

							MultiFragmentData frag = new MultiFragmentData();
							frag.setStartIndex(frameIndex);

							if (isCompressedSyntax())
								frag.addFragment(source.getFile(), lengthOffset + nTotalRead, countfrags);
							else
								frag.addFragmentWithData(source.getFile(), lengthOffset + nTotalRead, countfrags, frameData);

							if (frames == null)
								frames = new Vector();

							frames.addElement(frag);

							nTotalRead += countfrags;

							if (loadFirstFrame)
							{
								emitFrame(sopInstanceUID, imgSource, listener, releaseAfter);

								if (breakAfterFirstFrame)
									more = false;
							}

							frameIndex++;
						}

						// Trailing bytes beyond the last whole frame (e.g. padding) are skipped
						if (more && nTotalRead < length)
							nTotalRead += inb.skip(length - nTotalRead);

						// When breakAfterFirstFrame stops early, bytesRead counts only the bytes
						// consumed so far.
						bytesRead = nTotalRead;
					}
					else
					{
						byte [] valBuffer = readValueBytes(inb, (int) length);
						nTotalRead = valBuffer.length;

						if (nTotalRead != length)
						{
							value = null;
							throw new CodecFormatException("Unable to read the whole VALUE field for data element " + tag);
						}
						else
						{
							bytesRead = nTotalRead;
							value = valBuffer;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Every failure, including the CodecFormatExceptions thrown above, is printed and
				// rewrapped with its class name prefixed to the message.
				e.printStackTrace();
				throw new CodecFormatException(e.getClass().getName() + ": " + e.getMessage());
			}
		}
	}

	private static byte [] readValueBytes(CachingInputStream inb, int len) throws Exception
	{
		// Clamping to zero makes a non-positive len yield an empty array; reading stops at end of
		// stream, so callers compare the result's length.
		int chunkSize = Math.max(0, Math.min(len, 65536));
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

	/**
	 * Builds frame frameIndex from the items read so far and returns true when it appends one;
	 * false leaves frameIndex unchanged, so the same frame is tried again after the next item.
	 */
	private boolean collectFrame()
	{
		if (items == null || items.size() == 0)
			return false;

		if (offsets != null && offsets.length > 0)
		{
			long nTotalRead = 0;
			long offsetRef = 0;

			long startOffset = 0;
			long endOffset = 0;
			boolean useEndOffset = false;
			int startIndex = -1;
			int endIndex = -1;

			if (frameIndex < offsets.length)
			{
				startOffset = offsets[frameIndex];

				if (frameIndex + 1 < offsets.length)
				{
					endOffset = offsets[frameIndex + 1];
				}
				else
				{
					endOffset = -1;
					useEndOffset = true;
				}

				// Find the corresponding set of data items (startIndex and endIndex inclusive)
				for (int i = 1; i < items.size(); i++)
				{
					// The search skips item 0, the offset table. A frame runs from the item at its
					// start offset to either the item ending exactly at the next offset or the
					// item just before one starting there. With offsets {0, 500}, items at offset
					// 0 (300 bytes read) and 300 (200 bytes) end at 500, so frame 0 is items 1 to
					// 2.
					DataItem item = (DataItem) items.elementAt(i);

					if (startIndex == -1 && item.getOffset() == startOffset)
					{
						startIndex = i;
					}

					if (startIndex != -1 && !useEndOffset && (item.getOffset() + item.getBytesRead() == endOffset))
					{
						// This item ends where the next frame starts
						endIndex = i;
						break;
					}
					else if (startIndex != -1 && !useEndOffset && (item.getOffset() == endOffset))
					{
						endIndex = i - 1;
						break;
					}
				}

				// Some fragment items do not have pointer offsets
				// so to make things work, we assume the last fragment element
				// points out to the complete end of sequence, not just end of
				// the current fragment!
				if (endIndex == -1 && sequenceEnded)
				{
					// The last frame has no next offset, so it closes only once the sequence has
					// ended.
					endIndex = items.size() - 1;
					DataItem item = (DataItem) items.elementAt(endIndex);

					// We ignore the delimiter
					while (item.isDelimiter())
					{
						endIndex--;
						item = (DataItem) items.elementAt(endIndex);
					}
				}

				if (startIndex != -1 && endIndex != -1)
				{
					if (startIndex == endIndex)
					{
						DataItem item = (DataItem) items.elementAt(startIndex);
						MultiFragmentData frag = new MultiFragmentData();
						frag.setStartIndex(frameIndex);
						// The item range is stored as endIndex = first item and dataLength = last
						// item, which is how releaseFrame reads it back.
						frag.setEndIndex(startIndex);
						frag.setDataLength(endIndex);

						if (isCompressedSyntax())
							frag.addFragment(source.getFile(), item.getValueOffset(), item.getLength());
						else
							frag.addFragmentWithData(source.getFile(), item.getValueOffset(), item.getLength(), item.getValue());

						if (frames == null)
							frames = new Vector();

						frames.addElement(frag);

						frameIndex++;

						return true;
					}
					else
					{
						// Calculate the overall data length
						int totalLen = 0;

						for (int i = startIndex; i <= endIndex; i++)
						{
							DataItem item = (DataItem) items.elementAt(i);
							totalLen += item.getLength();
						}

						MultiFragmentData frag = new MultiFragmentData();
						frag.setStartIndex(frameIndex);
						frag.setEndIndex(startIndex);
						frag.setDataLength(endIndex);

						// Add the fragments
						for (int i = startIndex; i <= endIndex; i++)
						{
							DataItem item = (DataItem) items.elementAt(i);

							if (isCompressedSyntax())
								frag.addFragment(source.getFile(), item.getValueOffset(), item.getLength());
							else
								frag.addFragmentWithData(source.getFile(), item.getValueOffset(), item.getLength(), item.getValue());
						}

						if (frames == null)
							frames = new Vector();

						frames.addElement(frag);

						frameIndex++;

						return true;
					}
				}
			}

			return false;
		}
		else
		{
			// Without an offset table, frame N is the N-th item that has a positive length and is
			// not a delimiter: for items [empty table, A, B, delimiter], frame 0 is A and frame 1
			// is B.
			if (frameIndex < items.size())
			{
				int index = 0;
				DataItem item = null;

				for (int i = 0; i < items.size(); i++)
				{
					item = (DataItem) items.elementAt(i);

					// Ignore item with zero length and delimiters
					if (item.getLength() <= 0 || item.isDelimiter())
						continue;

					if (frameIndex == index)
					{
						MultiFragmentData frag = new MultiFragmentData();
						frag.setStartIndex(frameIndex);
						frag.setEndIndex(i);
						frag.setDataLength(i);

						if (isCompressedSyntax())
							frag.addFragment(source.getFile(), item.getValueOffset(), item.getLength());
						else
							frag.addFragmentWithData(source.getFile(), item.getValueOffset(), item.getLength(), item.getValue());

						if (frames == null)
							frames = new Vector();

						frames.addElement(frag);
						frameIndex++;

						return true;
					}

					index++;
				}
			}

			return false;
		}
	}	
	
	/**
	 * The frame number is the frame's position in frames. Non-deferred syntaxes fetch their image
	 * data here, before releaseAfter releases the frame.
	 */
	private void emitFrame(String sopInstanceUID, ObjectList imgSource, ObjectListener listener, boolean releaseAfter)
	{
		DicomFrame frame = null;

		int recent = frames.size() - 1;
		frame = new DicomFrame(source);
		frame.setPixelData(getFrame(recent));
		frame.setFrameNumber(recent);
		frame.setImageSource(imgSource);
		frame.prepare();
		source.addFrame(frame);

		if (!isCompressedSyntax())
			frame.obtainImage(false).getData();

		if (releaseAfter)
			releaseFrame(recent);

		if (listener != null && frame != null)
			listener.onImageLoaded(frame);
	}
	
	public MultiFragmentData getFrame(int index)
	{
		if (frames != null && index < frames.size())
			return (MultiFragmentData) (frames.elementAt(index));

		return null;
	}

	private void releaseFrame(int index)
	{
		if (frames != null && index >= 0 && index < frames.size())
		{
			MultiFragmentData frag = (MultiFragmentData) (frames.elementAt(index));

			frag.releaseData();

			// Defined-length frames leave items empty, so only their own data is released;
			// otherwise the item range recorded by collectFrame loses its values too.
			if (items != null && items.size() > 0)
			{
				int nStartIndex = frag.getEndIndex();
				int nEndIndex = frag.getDataLength();

				for (int i = nStartIndex; i <= nEndIndex; i++)
				{
					DataItem item = (DataItem) items.elementAt(i);
					item.setValue((byte[]) null);
				}
			}
		}
	}

	private boolean isCompressedSyntax()
	{
		// True for any syntax group, uncompressed included, whose AppPaths defer setting is on;
		// readValue and collectFrame then record fragments by file position instead of keeping
		// their bytes.
		int syntax = source.getByteOrder();

		if ((TransferSyntax.isUncompressed(syntax) && AppPaths.deferUncompressed()) ||
				(TransferSyntax.isRle(syntax) && AppPaths.deferRle()) ||
				(TransferSyntax.isJpeg2000Group(syntax) && AppPaths.deferJpeg2000()) ||
				(TransferSyntax.isJpeg2000Part2Group(syntax) && AppPaths.deferJpeg2000Part2()) ||
				(TransferSyntax.isJpegGroupB(syntax) && AppPaths.deferJpegGroupB()) ||
				(TransferSyntax.isJpegGroupA(syntax) && AppPaths.deferJpegGroupA()))
			return true;

		return false;
	}

}
