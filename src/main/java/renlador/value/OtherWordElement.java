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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A <code>DicomElement</code> with an OW (Other Word) value representation.
 * Pixel data values are typically represented as OW values. Encapsulated pixel
 * data is read item by item and split into frames, described by
 * {@link renlador.images.MultiFragmentData MultiFragmentData} objects.
 */
public class OtherWordElement extends DicomElement {
	/**
	 * Items read from an undefined-length value, in stream order. The first one is the Basic
	 * Offset Table item.
	 */
	private Vector items = new Vector();
	private long[] basicOffsetTable = null;
	/**
	 * Set once the delimiter or the item limit is reached. Only then can extractFrame close the
	 * last frame.
	 */
	private boolean complete = false;
	
	/**
	 * Index of the next frame to extract or read.
	 */
	private int frameIndex = 0;
	private Vector frames = null;
	private boolean isPixelData = false;
	
	/**
	 * Creates a new instance of {@link renlador.value.OtherWordElement
	 * OtherWordElement} class.
	 */
	public OtherWordElement() {
		this.vr = "OW";
	}
	
	/**
	 * Gets a human-readable String representation of the Pixel Data Element.
	 * 
	 * @return a string representation of the Pixel Data Element.
	 */
	@Override
	public String getValue() {
		// Shows at most the first 16 bytes as hex. A 20-byte value gives 32 hex digits followed by
		// " [...4 more bytes]".
		if ((this.length > 0l) && (this.value != null)) {
			StringBuffer buffer = new StringBuffer();
			int i = 0;
			for (i = 0; ((i < this.value.length) && (i < 16)); i += 1) {
				buffer.append(NumberFormatter.toPaddedHex(this.value[i] & 0xff,
						2));
			}
			if (i < this.value.length) {
				buffer.append(" [..." + (this.value.length - i) + " more bytes]");
			}
			return buffer.toString();
		}
		// 0xFFFFFFFF is the undefined-length marker.
		if ((this.length == 4294967295l) && (this.items != null)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Undefined length content, " + this.items.size()
					+ " subitems");
			return buffer.toString();
		}
		
		return "[string of bytes]";
	}
	
	/**
	 * Returns a byte array formatted as Little Endian. If the current
	 * transferSyntax is Big Endian, elements are swapped, else the contents are
	 * simply returned.
	 * 
	 * @return the little endian formatted byte array.
	 */
	public byte[] getValueBytes() {
		// In little endian the stored array itself is returned. Swapping requires an even value
		// length, because an odd length throws at the last byte.
		if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
			return this.value;
		}
		byte[] swapped = new byte[this.value.length];
		for (int i = 0; i < this.value.length; i += 2) {
			swapped[i + 1] = this.value[i];
			swapped[i] = this.value[i + 1];
		}
		return swapped;
	}
	
	/**
	 * Returns the value split in 16-bit words, decoded according to the byte
	 * order of the current transferSyntax.
	 * 
	 * @return the array of words.
	 */
	public int[] getWords() {
		// A trailing odd byte is ignored. Little endian bytes 34 12 give 0x1234.
		int[] words = new int[this.value.length / 2];
		if (TransferSyntax.isLittleEndian(this.transferSyntax)) {
			for (int i = 0; i < (this.value.length / 2); i += 1) {
				words[i] = (this.value[i * 2] & 0xff)
						| ((this.value[(i * 2) + 1] << 8) & 0xff00);
			}
		} else {
			for (int i = 0; i < (this.value.length / 2); i += 1) {
				words[i] = (this.value[(i * 2) + 1] & 0xff)
						| ((this.value[i * 2] << 8) & 0xff00);
			}
		}
		return words;
	}
	
	/**
	 * Gets the DICOM encoded byte length of this element. This length takes
	 * into account the transfer syntax (i.e. explicit or implicit VR).
	 * 
	 * @return the encoded length of the element.
	 */
	@Override
	public long getEncodedLength() {
		// The 4-byte tag is followed, in explicit VR, by VR (2), reserved (2) and length (4).
		// Implicit VR has only the 4-byte length. An undefined length sums the items, including
		// the 8-byte delimiter.
		long length = 4;
		if ((TransferSyntax.isExplicitVr(this.transferSyntax))) {
			length += 8;
		} else {
			length += 4;
		}
		if (this.length != 4294967295l) {
			length += this.length;
		} else {
			for (int i = 0; i < this.items.size(); i += 1) {
				length += ((DataItem) this.items.elementAt(i))
						.getEncodedLength();
			}
		}
		return length;
	}
	
	/**
	 * Writes a DICOM representation of this object to the specified out stream.
	 * 
	 * @param out
	 *            the output stream on which the data must be written.
	 * @return the number of bytes written.
	 * @throws CodecException
	 *             in case one or more exceptions occur during this operation;
	 *             the exceptions are desribed in the exception's message
	 *             field.
	 */
	@Override
	public long writeValue(OutputStream out) throws CodecException {
		long lCount = 0;
		try {
			lCount += writeHeader(out);
			
			if (TransferSyntax.isExplicitVr(this.transferSyntax)) {
				out.write('O');
				out.write('W');
				lCount += 2;
				// In explicit VR, OW has two reserved zero bytes before a 4-byte length.
				out.write(0);
				out.write(0);
				lCount += 2;
				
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
				lCount += 4;
			} else {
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
				lCount += 4;
			}
			// A value buffer is preferred, then native frames, then encapsulated items.
			if (this.value != null) {
				out.write(this.value);
				lCount += this.value.length;
			} else if ((this.items.size() == 0) && (this.frames != null)) {
				// Mended: native pixel data read frame by frame lives in frames, not in value
				for (int i = 0; i < this.frames.size(); i += 1) {
					byte[] frame = getFrame(i).getBytes();
					out.write(frame);
					lCount += frame.length;
				}
			} else {
				for (int i = 0; i < this.items.size(); i += 1) {
					DataItem item = (DataItem) this.items.elementAt(i);
					// Items take the element's syntax so that their tags and lengths are written
					// in the same byte order.
					item.setTransferSyntax(this.transferSyntax);
					
					lCount += item.writeTo(out);
				}
			}
		} catch (Exception ex) {
			throw new CodecException(ex.getMessage());
		}
		return lCount;
	}
	
	/**
	 * Read the value for this element without decoding frame data, if present.
	 * 
	 * @param in
	 *            the cached input buffer to read from.
	 * @throws CodecFormatException
	 *             if one or more sanity checks fail.
	 */
	@Override
	public void read(CachingInputStream in) throws CodecFormatException {
		readValue(in, false, false, "", null, null, false);
	}
	
	/**
	 * Reads the value for this element. If requested, pixel data frames are
	 * decoded as soon as enough data has been read for each of them.
	 * 
	 * @param in
	 *            the cached input buffer to read from.
	 * @param decode
	 *            true if the frame data should be decoded, false otherwise.
	 * @param caching
	 *            true to stop reading after the first decoded frame.
	 * @param imgStore
	 *            passed on to the frame decoding.
	 * @param list
	 *            the image source assigned to decoded frames.
	 * @param listener
	 *            notified of every decoded frame; may be null.
	 * @param cnt
	 *            true if the frame data is released once the frame is decoded.
	 */
	public void readValue(CachingInputStream in, boolean decode, boolean caching,
			String imgStore, ObjectList list, ObjectListener listener, boolean cnt) throws CodecFormatException {
		byte[] tmp = null;
		long total = 0;
		int tmp_count = 0;
		long item_limit = 4294967295l;
		// Zero length means empty value
		if (this.length == 0) {
			this.value = new byte[0];
			return;
		}
		// Only the Pixel Data tag enables frame extraction and decoding.
		if (this.tag.equals("7FE0,0010")) {
			this.isPixelData = true;
		}
		// Calculate actual data offset
		long actual_offset = offset;
		if (TransferSyntax.isExplicitVr(this.transferSyntax)) {
			actual_offset += 12;
		} else {
			actual_offset += 8;
		}
		// The loop runs a second time only when a defined-length value turns out to start with an
		// Item tag.
		boolean repeat = true;
		while (repeat) {
			repeat = false;
			try {
				if (this.length == 4294967295l) {
					boolean more_items = true;
					total = 0;
					long frag_offset = 0L;
					while (more_items) {
						// We process an item
						DataItem item = new DataItem();
						item.setPosition(actual_offset + total);
						item.setTransferSyntax(this.transferSyntax);
						// When decoding deferred syntaxes, fragment values after the first item
						// are skipped and only their positions kept. The first item is always
						// read, because it may hold the offset table.
						if ((this.isCompressedSyntax()) && (decode)
								&& (this.items.size() > 0)) {
							// skip the item value
							item.setSkipMode(1);
						} else {
							item.setSkipMode(0);
						}
						item.readFrom(in);
						
						// The first item might be a basic offset table
						if (this.items.size() == 0) {
							item.setOffset(0);
							total += item.getBytesRead();
							frag_offset = total;
							if ((this.isPixelData) && (this.depth == 0)) {
								int n_frames = 1;
								if (this.source != null) {
									n_frames = this.source.getFrameCount();
								}
								// The table is used only if its size is exactly 4 bytes per frame.
								// Otherwise it stays null and frames are taken one per item.
								// Entries are always read as little endian 32-bit values, so 00 10
								// 00 00 gives 4096.
								if (item.getLength() == n_frames * 4) {
									byte[] table = item.getValue();
									this.basicOffsetTable = new long[n_frames];
									
									for (int index = 0; index < n_frames; index += 1) {
										this.basicOffsetTable[index] = (table[index * 4]
												& 0xffL)
												| ((table[index * 4 + 1] << 8) & 0xff00L)
												| ((table[index * 4 + 2] << 16) & 0xff0000L)
												| ((table[index * 4 + 3] << 24) & 0xff000000L);
									}
								} else if (item.getLength() == 0) {
									// An empty table with several frames yields a zero-length
									// array, which sends extractFrame to the one-frame-per-item
									// path.
									if (n_frames == 1) {
										this.basicOffsetTable = new long[1];
										this.basicOffsetTable[0] = 0;
									} else {
										this.basicOffsetTable = new long[0];
									}
								}
							}
						} else {
							item.setOffset((total - frag_offset));
							total += item.getBytesRead();
						}
						
						this.items.addElement(item);
						
						// Check end condition
						if (item.isDelimiter()) {
							more_items = false;
							this.complete = true;
						}
						// item_limit is the original defined length when itemized data was found
						// inside one. Otherwise it is 0xFFFFFFFF.
						if (total >= item_limit) {
							more_items = false;
							this.complete = true;
						}
						
						// Postprocess for enough data to decode next frame
						if (this.isPixelData && (this.depth == 0)
								&& (this.extractFrame())) {
							if (decode) {
								this.decodeFrame(imgStore, list, listener, cnt);
								if (caching) {
									more_items = false;
								}
							}
						}
					}
					this.bytesRead = total;
				} else {
					// Flag controlling the while loop for every frame
					boolean more_frames = true;
					total = 0;
					if (this.isPixelData && (this.depth == 0) && (decode)) {
						// For these transfer syntaxes the value is never
						// itemized
						if ((this.source.getByteOrder() == 0)
								|| (this.source.getByteOrder() == 1)
								|| (this.source.getByteOrder() == 2)) {
							
						} else {
							// A defined length value may still start with an
							// Item tag; then it is read as itemized data
							tmp = new byte[4];
							// The 4 probe bytes are passed to setBuffer on both paths before any
							// further read.
							tmp_count = in.read(tmp, 0, 4);
							if (tmp_count == 4) {
								// Item tag (FFFE,E000) in little endian byte order
								if ((tmp[0] == (byte) 0xfe) && (tmp[1] == (byte) 0xff)
										&& (tmp[2] == 0) && (tmp[3] == (byte) 0xe0)) {
									in.setBuffer(tmp);
									// The value is re-read as undefined length, but reading stops
									// once the original length is consumed. The continue statement
									// reruns the outer loop because repeat is set.
									item_limit = this.length;
									this.length = 0xffffffffl;
									repeat = true;
									continue;
								}
								in.setBuffer(tmp);
							} else {
								tmp = null;
								throw new CodecFormatException(
										"Unable to read the first 4 bytes of frame # "
												+ this.frameIndex
												+ " for data element "
												+ this.tag);
							}
						}
						// Read the pixel data one frame at a time
						int length_to_read = (int) this.length;
						int n_frames = 1;
						if (this.source != null) {
							n_frames = this.source.getFrameCount();
							// Length of a single frame
							length_to_read = (int) (this.length / n_frames);
						}
						this.frameIndex = 0;
						while ((total < this.length) && (this.frameIndex < n_frames)
								&& (more_frames)) {
							tmp = null;
							tmp_count = 0;
							
							// Deferred syntaxes record only the file position and size of each
							// frame. Otherwise the bytes are kept in the frame.
							if (this.isCompressedSyntax()) {
								// Skip encoded pixel data of currentFrame
								tmp_count = (int) in.skip(length_to_read);
							} else {
								// Read the frame bytes from the stream
								tmp = readBytes(in, length_to_read);
								tmp_count = tmp.length;
							}
							
							if (tmp_count == length_to_read) {
								// Create a new instance of a
								// MultiFragmentData
								// object that will represent this frame
								MultiFragmentData multiFrag = new MultiFragmentData();
								multiFrag.setStartIndex(this.frameIndex);
								if (this.isCompressedSyntax()) {
									multiFrag.addFragment(this.source.getFile(),
											actual_offset + total, tmp_count);
								} else {
									multiFrag.addFragmentWithData(
											this.source.getFile(), actual_offset
													+ total, tmp_count, tmp);
								}
								if (this.frames == null) {
									this.frames = new Vector();
								}
								this.frames.addElement(multiFrag);
								
								total += tmp_count;
								
								if (decode) {
									this.decodeFrame(imgStore, list, listener, cnt);
									
									if (caching) {
										more_frames = false;
									}
								}
								
								this.frameIndex += 1;
							} else {
								tmp = null;
								throw new CodecFormatException(
										"Unable to read the whole data of frame # "
												+ this.frameIndex
												+ " for data element " + this.tag);
							}
						}
						// The rest is skipped only if caching did not stop early. After an early
						// stop the stream stays inside the value, and bytesRead counts only what
						// was consumed.
						if ((more_frames) && (total < this.length)) {
							total += in.skip(this.length - total);
						}
						this.bytesRead = total;
					} else {
						// Non-pixel data, or pixel data read without decoding, is kept whole in
						// value.
						tmp = readBytes(in, (int) this.length);
						total = tmp.length;
						if (total != this.length) {
							this.value = null;
							throw new CodecFormatException(
									"Unable to read the whole VALUE field for data element "
											+ this.tag);
						}
						this.bytesRead = total;
						this.value = tmp;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CodecFormatException(ex.getClass().getName() + ": "
						+ ex.getMessage());
			}
		}
	}
	
	/**
	 * Adds at most one frame, for frameIndex, built from the items read so far. Returns false when
	 * the items for that frame are not yet available.
	 */
	private boolean extractFrame() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return false;
		}
		if ((this.basicOffsetTable != null) && (this.basicOffsetTable.length > 0)) {
			long frameStart = 0;
			long frameEnd = 0;
			boolean isLastFrame = false;
			if (this.frameIndex < this.basicOffsetTable.length) {
				frameStart = this.basicOffsetTable[this.frameIndex];
				if (this.frameIndex + 1 < this.basicOffsetTable.length) {
					frameEnd = this.basicOffsetTable[this.frameIndex + 1];
				} else {
					// The last frame has no end offset. It is closed only once the value is
					// complete.
					frameEnd = -1;
					isLastFrame = true;
				}
				
				int senchaOn = -1;
				int senchaOff = -1;
				// Index 0 is the offset table item. A frame ends either where an item ends exactly
				// at frameEnd, or just before the item that starts at frameEnd. With table [0,
				// 5000], an item at offset 0 that reads 5000 bytes ends frame 0.
				for (int index = 1; index < this.items.size(); index += 1) {
					DataItem item = (DataItem) this.items.elementAt(index);
					if ((senchaOn == -1) && (item.getOffset() == frameStart)) {
						senchaOn = index;
					}
					if (senchaOn != -1 && (!isLastFrame)
							&& (item.getOffset() + item.getBytesRead() == frameEnd)) {
						senchaOff = index;
						break;
					} else if (senchaOn != -1 && (!isLastFrame)
							&& (item.getOffset() == (long) frameEnd)) {
						senchaOff = index - 1;
						break;
					}
				}
				
				// Once complete, an open frame runs to the last item that is not a delimiter.
				if ((senchaOff == -1) && (this.complete)) {
					senchaOff = this.items.size() - 1;
					DataItem item = (DataItem) this.items.elementAt(senchaOff);
					while (item.isDelimiter()) {
						senchaOff -= 1;
						item = (DataItem) this.items.elementAt(senchaOff);
					}
				}
				
				if ((senchaOn == -1) || (senchaOff == -1)) {
					return false;
				}
				// Prepare data for the new frame
				if (senchaOn == senchaOff) {
					DataItem item = (DataItem) this.items.elementAt(senchaOn);
					MultiFragmentData multiFrag = new MultiFragmentData();
					multiFrag.setStartIndex(this.frameIndex);
					// The end index and data length hold the first and last item index of the
					// frame. releaseFrame clears the items in that range.
					multiFrag.setEndIndex(senchaOn);
					multiFrag.setDataLength(senchaOff);
					if (this.isCompressedSyntax()) {
						multiFrag.addFragment(this.source.getFile(),
								item.getValueOffset(), item.getLength());
					} else {
						multiFrag.addFragmentWithData(this.source.getFile(),
								item.getValueOffset(), item.getLength(),
								item.getValue());
					}
					// Add multiFrag to cache
					if (this.frames == null) {
						this.frames = new Vector();
					}
					this.frames.addElement(multiFrag);
					this.frameIndex += 1;
					return true;
				} else {
					int frame_fulllen = 0;
					for (int index = senchaOn; index <= senchaOff; index += 1) {
						DataItem item = (DataItem) this.items.elementAt(index);
						frame_fulllen += (int) item.getLength();
					}
					MultiFragmentData multiFrag = new MultiFragmentData();
					multiFrag.setStartIndex(this.frameIndex);
					multiFrag.setEndIndex(senchaOn);
					multiFrag.setDataLength(senchaOff);
					for (int index = senchaOn; index <= senchaOff; index += 1) {
						DataItem item = (DataItem) this.items.elementAt(index);
						if (this.isCompressedSyntax()) {
							multiFrag.addFragment(this.source.getFile(),
									item.getValueOffset(), item.getLength());
						} else {
							multiFrag.addFragmentWithData(this.source.getFile(),
									item.getValueOffset(), item.getLength(),
									item.getValue());
						}
					}
					// Add multiFrag to cache
					if (this.frames == null) {
						this.frames = new Vector();
					}
					this.frames.addElement(multiFrag);
					this.frameIndex += 1;
					return true;
				}
			} else {
				return false;
			}
		} else {
			// Basic Offset Table is absent
			if (this.frameIndex >= this.items.size()) {
				return false;
			}
			int frame_itemIndex = 0;
			for (int index = 0; index < this.items.size(); index += 1) {
				DataItem item = (DataItem) this.items.elementAt(index);
				if ((item.getLength() > 0) && (!item.isDelimiter())) {
					if (this.frameIndex == frame_itemIndex) {
						MultiFragmentData multiFrag = new MultiFragmentData();
						multiFrag.setStartIndex(this.frameIndex);
						multiFrag.setEndIndex(index);
						multiFrag.setDataLength(index);
						
						if (this.isCompressedSyntax()) {
							multiFrag.addFragment(this.source.getFile(),
									item.getValueOffset(), item.getLength());
						} else {
							multiFrag.addFragmentWithData(this.source.getFile(),
									item.getValueOffset(), item.getLength(),
									item.getValue());
						}
						
						// Add multiFrag to cache
						if (this.frames == null) {
							this.frames = new Vector();
						}
						this.frames.addElement(multiFrag);
						
						this.frameIndex += 1;
						return true;
					} else {
						frame_itemIndex += 1;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Decodes the most recently added frame, with its index as the frame number. Deferred syntaxes
	 * do not obtain the image here. With cnt set, the frame data and item values are dropped
	 * before the listener is notified.
	 */
	private void decodeFrame(String imgStore, ObjectList list, ObjectListener listener, boolean cnt) {
	
		int frame_idx = this.frames.size() - 1;
		DicomFrame frm = new DicomFrame(this.source);
		frm.setPixelData(this.getFrame(frame_idx));
		frm.setFrameNumber(frame_idx);
		frm.setImageSource(list);
		frm.prepare();
		this.source.addFrame(frm);
		
		if (!isCompressedSyntax()) {
			frm.obtainImage(false).getData();
		}
		
		if (cnt) {
			this.releaseFrame(frame_idx);
		}
		
		if (listener != null && frm != null) {
			listener.onImageLoaded(frm);
		}
	
	}
	
	/**
	 * Gets the {@link renlador.images.MultiFragmentData MultiFragmentData}
	 * object of the frame with the given index or <em>null</em> if that frame
	 * is not available.
	 * 
	 * @param index
	 *            the index of the frame that must be returned.
	 * @return a {@link renlador.images.MultiFragmentData MultiFragmentData}
	 *         object that references the value of the frame or <em>null</em>.
	 */
	public MultiFragmentData getFrame(int index) {
		if (this.frames != null && index < this.frames.size()) {
			return (MultiFragmentData) this.frames.elementAt(index);
		}
		return null;
	}
	
	/**
	 * Clears the frame's data and the values of its items, from the first item index to the last
	 * one inclusive.
	 */
	private void releaseFrame(int index) {
		if ((this.frames != null) && (index >= 0) && (index < this.frames.size())) {
			MultiFragmentData frm = (MultiFragmentData) this.frames
					.elementAt(index);
			frm.releaseData();
			if ((this.items != null) && (this.items.size() > 0)) {
				for (int i = frm.getEndIndex(); i <= frm.getDataLength(); i += 1) {
					((DataItem) this.items.elementAt(i)).setValue((byte[]) null);
				}
			}
		}
	}
	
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
	
	/**
	 * Returns true when the syntax group of the source byte order code has its deferral flag set.
	 * This includes uncompressed data, so the result means "deferred" rather than "compressed".
	 * Needs a non-null source.
	 */
	private boolean isCompressedSyntax() {
		int tsCode = this.source.getByteOrder();
		if ((TransferSyntax.isUncompressed(tsCode) && AppPaths.deferUncompressed())
				|| (TransferSyntax.isRle(tsCode) && AppPaths.deferRle())
				|| (TransferSyntax.isJpeg2000Group(tsCode) && AppPaths.deferJpeg2000())
				|| (TransferSyntax.isJpeg2000Part2Group(tsCode) && AppPaths
						.deferJpeg2000Part2())
				|| (TransferSyntax.isJpegGroupB(tsCode) && AppPaths.deferJpegGroupB())
				|| (TransferSyntax.isJpegGroupA(tsCode) && AppPaths.deferJpegGroupA())) {
			return true;
		}
		return false;
	}
}
