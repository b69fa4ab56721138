/*
 * Shares LookupTable instances across callers through one static list holding at most 10 tables of
 * either kind. Each getter scans for a table whose slope, intercept, signedness and bit depth all
 * match exactly and that has the requested table built. On a miss it builds and appends one.
 */
package renlador.images.lookup;

import java.util.Vector;

public class LookupTableCache
{
	private static Vector<LookupTable> cache = new Vector<LookupTable>();
	
	/**
	 * Synchronized on the class, so the two getters exclude each other and concurrent callers
	 * asking for the same key get one shared table.
	 */
	public static synchronized LookupTable getByteTable(int pr, int bd, double slope, double intercept)
	{
		int count = cache.size();
		LookupTable lut = null;
		
		for(int i=0; i<count; i++)
		{
			lut = (LookupTable)cache.elementAt(i);
			
			// Doubles are compared with !=, so keys must match exactly; slopes differing in the
			// last bit get separate tables.
			if(lut.getSlope()              != slope)     continue;
			if(lut.getIntercept()          != intercept) continue;
			if(lut.getPixelRepresentation() != pr)       continue;
			if(lut.getBitDepth()           != bd)        continue;
			if( ! lut.hasByteTable())                    continue;
			
			return lut;
		}
		
		lut = LookupTable.createByteTable(pr, bd, slope, intercept);
		// Eviction removes from the front, so the oldest inserted table goes first; hits do not
		// move a table, making this first-in first-out rather than least recently used.
		cache.addElement(lut);
		
		while( cache.size() > 10) cache.removeElementAt(0);
		
		return lut;
	}
	
	public static synchronized LookupTable getShortTable(int pr, int bd, double slope, double intercept)
	{
		int count = cache.size();
		LookupTable lut = null;
		
		for(int i=0; i<count; i++)
		{
			lut = (LookupTable)cache.elementAt(i);
			
			if(lut.getSlope()              != slope)     continue;
			if(lut.getIntercept()          != intercept) continue;
			if(lut.getPixelRepresentation() != pr)       continue;
			if(lut.getBitDepth()           != bd)        continue;
			if( ! lut.hasShortTable())                   continue;
			
			return lut;
		}
		
		lut = LookupTable.createShortTable(pr, bd, slope, intercept);
		cache.addElement(lut);
		
		while( cache.size() > 10) cache.removeElementAt(0);
		
		return lut;
	}
}
