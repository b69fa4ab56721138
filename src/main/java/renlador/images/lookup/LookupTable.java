/*
 * Builds precomputed lookup tables that map raw pixel values through the linear rescale
 * value*slope+intercept, rounded to the nearest integer. The factories set signedness and bit
 * depth and derive the masks. They then fill either a 256-entry byte table or a 65536-entry short
 * table indexed by the raw unsigned bits. apply rewrites a pixel array in place with one table
 * read per pixel.
 */
package renlador.images.lookup;

public class LookupTable
{
	protected double slope     = 1.0;
	protected double intercept = 0.0;
	
	protected int pixelRepresentation =  0;
	protected int bitDepth            = 8; 
	protected int mask                = 0xFFFF;
	protected int signBit             = 0x80;
	protected int negativeMask        = 0x0;
	/**
	 * Each factory fills only one of these tables, depending on which factory was called.
	 */
	protected byte[]  byteTable       = null;
	protected short[] shortTable      = null;
	protected int[]   intTable        = null;
	
	public static LookupTable createByteTable(int pr, int bd, double ds, double di)
	{
		LookupTable table = new LookupTable();
		
		table.pixelRepresentation = pr;
		table.bitDepth = bd;
		
		table.slope     = ds;
		table.intercept = di;
		// Byte tables use setMask, which depends only on signedness, so bitDepth is stored but
		// does not change the byte values.
		table.setMask();
		
		table.buildByteTable();
		return table;
	}
	
	public static LookupTable createShortTable(int pr, int bd, double ds, double di)
	{
		LookupTable table = new LookupTable();
		
		table.pixelRepresentation = pr;
		table.bitDepth = bd;
		
		table.slope     = ds;
		table.intercept = di;
		table.setBitDepthMasks();
		
		table.buildShortTable();
		return table;
	}
	
	public void apply(byte[] p)
	{
		if( byteTable == null) return;
		if( p         == null) return;
		
		int len = p.length;
		
		for(int i=0; i<len; i++)
		{
			// Masking with 0xFF turns negative bytes into indexes 128..255, matching how
			// buildByteTable laid out the table.
			p[i] = byteTable[ p[i] & 0xFF ];
		}
	}
	
	public void apply(short[] p)
	{
		if( shortTable == null) return;
		if( p          == null) return;
		
		int len = p.length;
		
		for(int i=0; i<len; i++)
		{
			p[i] = shortTable[ p[i] & 0xFFFF ];
		}
	}
	
	private void buildByteTable()
	{
		byteTable = new byte[256];
		
		int p, r;
		for(int i=0; i<256; i++)
		{
			// Casting i to byte sign-extends 128..255; with the all-ones mask for signed data
			// index 200 becomes -56, with the 0xFF mask for unsigned data it stays 200.
			p = (int)(((byte)i) & mask);
			// Adding 0.5 then taking the floor rounds halves upward for all results; for
			// example -2.5 + 0.5 floors to -2.
			r = (int)Math.floor(p*slope + intercept + 0.5);
			
			// Results outside the byte range wrap when cast, so 300 is stored as 44.
			byteTable[i] = (byte)r;
		}
	}
	
	private void buildShortTable()
	{
		shortTable = new short[65536];
		
		int p, r;
		
		// Pixel representation 1: signed values, sign-extended from the bit depth
		if(pixelRepresentation == 1)
		{
			for(int i=0; i<65536; i++)
			{
				short s = (short)i;
				
				// Sign extension from the bit depth: at 12 bits, index 0x0FFF has the 0x800 bit
				// set, so ORing in 0xFFFFF000 gives -1.
				if( (s & signBit) != 0) p = s | negativeMask;
				else                    p = s;
					
				r = (int)Math.floor(p*slope + intercept + 0.5);
				shortTable[i] = (short)r;
			}
		}
		else
		{
			for(int i=0; i<65536; i++)
			{
				// Unsigned data keeps only the low bitDepth bits: at 12 bits, index 0x1234 becomes
				// 0x234 = 564.
				p = (int)(((short)i) & mask);
				r = (int)Math.floor(p*slope + intercept + 0.5);
				
				shortTable[i] = (short)r;
			}
		}
	}
	
	private void setMask()
	{
		if(pixelRepresentation == 1)
		{
			mask = 0xFFFFFFFF;
		}
		else
		{
			mask = 0x000000FF;
		}
	}
	
	private void setBitDepthMasks()
	{
		// These defaults remain for any bit depth not listed below.
		mask         = 0x0000FFFF;
		signBit      = 0x80;
		negativeMask = 0x0;
		
		if(bitDepth == 8)
		{
			mask         = 0x000000FF;
			negativeMask = 0xFFFFFF00;
			signBit      = 0x80;
		}
		else if(bitDepth == 10)
		{
			mask         = 0x000003FF;
			negativeMask = 0xFFFFFC00;
			signBit      = 0x200;
		}
		else if(bitDepth == 12)
		{
			mask         = 0x00000FFF;
			negativeMask = 0xFFFFF000;
			signBit      = 0x800;
		}
		else if(bitDepth == 13)
		{
			mask         = 0x00001FFF;
			negativeMask = 0xFFFFE000;
			signBit      = 0x1000;
		}
		else if(bitDepth == 14)
		{
			mask         = 0x00003FFF;
			negativeMask = 0xFFFFC000;
			signBit      = 0x2000;
		}
		else if(bitDepth == 15)
		{
			mask         = 0x00007FFF;
			negativeMask = 0xFFFF8000;
			signBit      = 0x4000;
		}
		else if(bitDepth == 16)
		{
			mask         = 0x0000FFFF;
			negativeMask = 0xFFFF0000;
			signBit      = 0x8000;
		}
	}
	
	public boolean hasByteTable()
	{
		return byteTable != null;
	}
	
	public boolean hasShortTable()
	{
		return shortTable != null;
	}
	
	public double getSlope()
	{
		return slope;
	}
	
	public double getIntercept()
	{
		return intercept;
	}
	
	public int getPixelRepresentation()
	{
		return pixelRepresentation;
	}
	
	public int getBitDepth()
	{
		return bitDepth;
	}
}
