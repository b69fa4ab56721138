/*
 * Describes a byte range of a file and reads it when asked; once setData has attached an array,
 * that array is returned instead.
 */
package renlador.images;

import java.io.File;
import java.io.RandomAccessFile;

public class FileChunk
{
private File file = null;
private long offset = -1;
private long length = 0;
private byte[] data = null;

public FileChunk(File f, long off, long len)
{
	file = f;
	offset = off;
	length = len;
}

/**
 * Reads length bytes from offset in reads of at most 512 KiB. Returns null for a null file, a
 * negative offset or a length that is not positive. Stops early when a read returns nothing,
 * leaving the rest zero.
 */
public byte[] loadBytes()
{
	if (data != null) return data;
	if ((file == null) || (offset < 0) || (length <= 0)) return null;
	try {
		// nactena data se neukladaji do objektu
		byte[] buffer = new byte[(int) length];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.seek(offset);
		int read = 0;
		int pos = 0;
		while(pos < length)
		{
			int tot = (int) length - pos;
			if (tot > 512 * 1024) tot = 512 * 1024;
			read = raf.read(buffer, pos, tot);
			if (read > 0) pos += read;
			else break;
		}
		raf.close();
		return buffer;
	} catch(Exception ex) {ex.printStackTrace();}
	return null;
}

public long getSize()
{
	if (data != null) return data.length;
	return length;
}

public void setData(byte[] _data)
{
	data = _data;
}

}
