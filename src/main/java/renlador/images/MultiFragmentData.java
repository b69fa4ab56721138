/*
 * Assembles one data item from file byte ranges, each a FileChunk that may hold its bytes in
 * memory. getBytes loads the chunks and joins them in insertion order. releaseData drops the
 * in-memory arrays, so later calls read the file again.
 */
package renlador.images;

import java.io.File;
import java.util.Vector;

public class MultiFragmentData
{
/**
 * startIndex, endIndex and dataLength are only stored here; getBytes does not use them.
 */
private int startIndex = 0;
private int endIndex = -1;
private int dataLength = -1;
private Vector fragments = null;

public byte[] getBytes()
{
	if ((fragments == null) || (fragments.size() == 0)) return null;
	if (fragments.size() == 1)
	{
		// jednoduchy pripad s jedinym fragmentem
		return ((FileChunk) fragments.elementAt(0)).loadBytes();
	}
	else
	{
		// Sizes come from attached arrays when present and from declared lengths otherwise; for
		// chunks of 100 and 50 bytes the result is 150 bytes, with the second chunk copied from
		// offset 100.
		long totalLength = 0;
		for(int i=0; i < fragments.size(); i++)
		{
			totalLength += ((FileChunk) fragments.elementAt(i)).getSize();
		}
		byte[] res = new byte[(int) totalLength];
		int pos = 0;
		for(int i=0; i < fragments.size(); i++)
		{
			byte[] fragmentData = ((FileChunk) fragments.elementAt(i)).loadBytes();
			for(int j=0; j < fragmentData.length; j++)
			{
				res[pos++] = fragmentData[j];
			}
		}
		return res;
	}
}

public int getDataLength()
{
	return this.dataLength;
}

public int getEndIndex()
{
	return this.endIndex;
}

public void setStartIndex(int _startIndex)
{
	this.startIndex = _startIndex;
}

public void setEndIndex(int _endIndex)
{
	this.endIndex = _endIndex;
}

public void setDataLength(int _dataLength)
{
	this.dataLength = _dataLength;
}

public void addFragment(File f, long offset, long length)
{
	if (fragments == null) fragments = new Vector();
	FileChunk fragment = new FileChunk(f, offset, length);
	fragments.addElement(fragment);
}

public void addFragmentWithData(File f, long offset, long length, byte[] _data)
{
	if (fragments == null) fragments = new Vector();
	FileChunk fragment = new FileChunk(f, offset, length);
	fragment.setData(_data); // odkazuje na vstupni byte[]
	fragments.addElement(fragment);
}

public void releaseData()
{
	for(int i=0; i < fragments.size(); i++) ((FileChunk) fragments.elementAt(i)).setData(null);
}

}
