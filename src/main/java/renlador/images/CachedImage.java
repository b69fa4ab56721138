/*
 * Wraps one decoded frame as a RenderedImage whose pixels are held only through a soft reference,
 * so the collector may drop them and they are rebuilt on demand. The constructor precomputes
 * geometry, sample model and color model from the frame's DicomObject and interpolation mode, so
 * most getters answer without decoding. Pixel, tile and property requests go through getImage.
 * getImage decodes the frame on first use and may write its raw samples to a cache file, chosen by
 * transfer syntax and AppPaths settings. On later reloads it reads that file back through
 * loadFromCache before falling back to decoding again.
 */
package renlador.images;

import renlador.AppPaths;
import renlador.DicomObject;
import renlador.io.FileUtils;
import renlador.syntax.TransferSyntax;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Vector;

public class CachedImage implements RenderedImage
{
/**
 * Supplies the DicomObject, the interpolation mode, the cache path and the decoder that getImage
 * calls.
 */
private final DicomFrame source; 
/**
 * Null until getImage first reaches the end of its try block; replaced with a new reference on
 * every reload.
 */
private SoftReference cacheRef = null;
/**
 * Set by writeRawCache and reset to null if that write fails; loadFromCache returns null at once
 * while it is null, and finalize deletes the file.
 */
private File cacheFile = null;

/**
 * Geometry fields use 0 or Integer.MIN_VALUE, and the models use null, to mean unknown; each
 * getter then asks the decoded image instead. All of them keep these markers when the constructor
 * returns early.
 */
private int height = 0;
private int width = 0;
private int minX = Integer.MIN_VALUE;
private int minY = Integer.MIN_VALUE;
private int minTileX = Integer.MIN_VALUE;
private int minTileY = Integer.MIN_VALUE;
private int numXTiles = Integer.MIN_VALUE;
private int numYTiles = Integer.MIN_VALUE;
private int tileHeight = 0;
private int tileWidth = 0;
private int tileGridXOffset = Integer.MIN_VALUE;
private int tileGridYOffset = Integer.MIN_VALUE;
private SampleModel sampleModel = null;
private ColorModel colorModel = null;

public CachedImage(DicomFrame _source)
{
	this.source = _source;
	
	// positive initialization
	DicomObject dob = this.source.getDicomObject();
	// Without a DicomObject, or with this byte order value, nothing is precomputed, so every
	// getter defers to getImage.
	if ((dob == null) || (dob.getByteOrder() == 0x100)) return;
	width = dob.getColumns();
	height = dob.getRows();
	minX = 0;
	minY = 0;
	minTileX = 0;
	minTileY = 0;
	// The image is one tile covering the whole frame at the origin, so tile size equals image size
	// and both grid offsets are 0.
	numXTiles = 1;
	numYTiles = 1;
	tileWidth = width;
	tileHeight = height;
	tileGridXOffset = 0;
	tileGridYOffset = 0;
	// Interpolation 0 gives one 8-bit gray band, 1 gives one 16-bit gray band, and any other value
	// gives packed RGB in an int; loadFromCache follows the same mapping.
	if (_source.getInterpolation() == 0)
	{
		int[] bandOffsets = 
			{0};
        // Pixel stride 1 and scanline stride equal to width: one sample per pixel, rows packed
        // with no padding.
        sampleModel = 
        	new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,width,height,1,width,bandOffsets);
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		colorModel =
			new ComponentColorModel(cs,false,false,Transparency.OPAQUE,DataBuffer.TYPE_BYTE);		
	} 
	else if (_source.getInterpolation() == 1)
	{
		int[] bandOffsets = 
			{0};
		sampleModel =
			new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,width,height,1,width,bandOffsets);
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		colorModel =
			new ComponentColorModel(cs,false,false,Transparency.OPAQUE,DataBuffer.TYPE_USHORT);
	}
	else 
	{
		// RGB interpolation
       
        int[] bandMasks = 
        	{0x00FF0000, 0x0000FF00, 0x000000FF};
        // 24 significant bits, with red in bits 16 to 23, green in 8 to 15 and blue in 0 to 7 of
        // each int; the top byte is not used.
        colorModel = new DirectColorModel(24,
        		0x00FF0000, 0x0000FF00, 0x000000FF);
        sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT,
                                                        width,
                                                        height,
                                                        width,
                                                        bandMasks);
	}
}

public ColorModel getColorModel()
{
	if (colorModel != null) return colorModel;
	else return this.getImage().getColorModel();
}

/**
 * For a BufferedImage this returns its own raster rather than a copy, so writing to it changes the
 * pixels held by the soft reference.
 */
public Raster getData()
{
	RenderedImage img = this.getImage();
	if (img instanceof BufferedImage) return ((BufferedImage) img).getRaster();
	else return img.getData();
}

/**
 * Returns the full raster when the rectangle matches it exactly; otherwise it returns a child that
 * shares the pixel data and keeps the rectangle's coordinates. For a 512x512 frame,
 * Rectangle(0,0,512,512) yields the full raster and Rectangle(10,20,100,50) yields a 100x50 child
 * starting at (10,20).
 */
public Raster getData(Rectangle _rect)
{
	Raster full = this.getData();
	if ((full.getMinX() == _rect.x) && (full.getMinY() == _rect.y) &&
		(full.getWidth() == _rect.width) && (full.getHeight() == _rect.height)) return full;
	else return full.createChild(_rect.x,_rect.y,_rect.width,_rect.height,_rect.x,_rect.y,null);
}

/**
 * A stored 0 means the size is unknown, which makes this call decode or reload the frame.
 */
public synchronized int getHeight()
{
	if (height != 0) return height;
	else return this.getImage().getHeight();
}

public synchronized int getWidth()
{
	if (width != 0) return width;
	else return this.getImage().getWidth();
}

public int getMinTileX()
{
	if (minTileX != Integer.MIN_VALUE) return minTileX;
	else return this.getImage().getMinTileX();
}

public int getMinTileY()
{
	if (minTileY != Integer.MIN_VALUE) return minTileY;
	else return this.getImage().getMinTileY();
}

public int getMinX()
{
	if (minX != Integer.MIN_VALUE) return minX;
	else return this.getImage().getMinX();
}

public int getMinY()
{
	if (minY != Integer.MIN_VALUE) return minY;
	else return this.getImage().getMinY();
}

public int getNumXTiles()
{
	if (numXTiles != Integer.MIN_VALUE) return numXTiles;
	else return this.getImage().getNumXTiles();
}

public int getNumYTiles()
{
	if (numYTiles != Integer.MIN_VALUE) return numYTiles;
	else return this.getImage().getNumYTiles();
}

/**
 * Properties, sources, tiles and copies always need the pixels, so these calls may decode or
 * reload the frame.
 */
public Object getProperty(String _name)
{
	return this.getImage().getProperty(_name);
}

public String[] getPropertyNames()
{
	return this.getImage().getPropertyNames();
}

public SampleModel getSampleModel()
{
	if (sampleModel != null) return sampleModel;
	else return this.getImage().getSampleModel();
}

public Vector getSources()
{
	return this.getImage().getSources();
}

public Raster getTile(int _xIndex,int _yIndex)
{
	return this.getImage().getTile(_xIndex,_yIndex);
}

public int getTileGridXOffset()
{
	if (tileGridXOffset != Integer.MIN_VALUE) return tileGridXOffset;
	else return this.getImage().getTileGridXOffset();
}

public int getTileGridYOffset()
{
	if (tileGridYOffset != Integer.MIN_VALUE) return tileGridYOffset;
	else return this.getImage().getTileGridYOffset();
}

public int getTileHeight()
{
	if (tileHeight != 0) return tileHeight;
	else return this.getImage().getTileHeight();
}

public int getTileWidth()
{
	if (tileWidth != 0) return tileWidth;
	else return this.getImage().getTileWidth();
}

public WritableRaster copyData(WritableRaster _raster)
{
	return this.getImage().copyData(_raster);
}

/**
 * Returns the image still held by the soft reference; otherwise it decodes or reloads the frame
 * and stores a fresh soft reference. Any exception is printed and null is returned.
 */
public synchronized RenderedImage getImage()
{
	RenderedImage res = null;
	
	// je-li nahrano, zkus nacist ze zalohy
	
	if (cacheRef != null)
	{
		res = (RenderedImage) cacheRef.get();
		// The frame was loaded before, so a null referent means the collector reclaimed it.
		if (res == null) System.out.println("*** Image has been garbage-collected. Reload...");
	}
	
	// je-li treba nacist, nacti pozadovany snimek
	
	if (res == null)
	{
		try {
			// The cache file is written only on the first decode; after that it is read first to
			// reload, and the frame is decoded again if reading fails.
			if (cacheFile == null)
			{
				// On the first load the frame is decoded, then written to disk only if caching is
				// enabled in AppPaths for the object's transfer syntax group.
				res = source.decodeFrame();
				
				// podle transfer syntaxe a nastaveni cachovani ulozi
				// dekodovany obrazek do raw souboru
				
			DicomObject dob = this.source.getDicomObject();
			// One matching pair is enough; for example, an RLE object is written whenever RLE
			// caching is enabled, whatever the other settings are.
			if ( 
					(TransferSyntax.isUncompressed(dob.getByteOrder()) && AppPaths.isUncompressedCacheEnabled()) ||
					(TransferSyntax.isRle(dob.getByteOrder()) && AppPaths.isRleCacheEnabled()) ||
					(TransferSyntax.isJpeg2000Group(dob.getByteOrder()) && AppPaths.isJpeg2000CacheEnabled()) ||
					(TransferSyntax.isJpeg2000Part2Group(dob.getByteOrder()) && AppPaths.isJpeg2000Part2CacheEnabled()) ||
					(TransferSyntax.isJpegGroupB(dob.getByteOrder()) && AppPaths.isJpegGroupBCacheEnabled()) ||
					(TransferSyntax.isJpegGroupA(dob.getByteOrder()) && AppPaths.isJpegGroupACacheEnabled())
			)	writeRawCache(res);
			}
			else
			{
				// loadFromCache returns null on any read error; the frame is then decoded again
				// but not written again.
				res = loadFromCache();
				if (res == null) res = source.decodeFrame();
			}
			
			// obrazek se drzi jen pres soft referenci
			cacheRef = new SoftReference(res);
		} catch(Exception ex) {ex.printStackTrace();}
	}
		
	return res;
}

/**
 * Writes bank 0 of the image's data as raw samples to the source's cache path, with the element
 * width of the interpolation mode. If the write fails, cacheFile goes back to null, so later
 * reloads decode instead of reading the file.
 */
private void writeRawCache(RenderedImage _image)
{
	String path = this.source.getCachePath();
	if (this.source.getInterpolation() == 0)
	{
		// The single-band and packed layouts built in the constructor keep every sample in bank 0.
		byte[] data = ((DataBufferByte) _image.getData().getDataBuffer()).getData(0); 
		// zapis jej do souboru
		try {
			cacheFile = new File(path);
			FileOutputStream fos = new FileOutputStream(cacheFile);
			FileUtils.writeBytes(data,fos,128*1024);
			fos.close();
		} catch(Exception ex) 
		{
			cacheFile = null;
			ex.printStackTrace();
		}
	}
	else if (this.source.getInterpolation() == 1)
	{
		short[] data = ((DataBufferUShort) _image.getData().getDataBuffer()).getData(0); 
		// zapis jej do souboru
		try {
			cacheFile = new File(path);
			FileOutputStream fos = new FileOutputStream(cacheFile);
			FileUtils.writeShorts(data,fos,128*1024);
			fos.close();
		} catch(Exception ex) 
		{
			cacheFile = null;
			ex.printStackTrace();
		}
	}
	else if (this.source.getInterpolation() == 2)
	{
		// Interpolation values other than 0, 1 and 2 write nothing and leave cacheFile null.
		int[] data = ((DataBufferInt) _image.getData().getDataBuffer()).getData(0); 
		try {
			cacheFile = new File(path);
			FileOutputStream fos = new FileOutputStream(cacheFile);
			FileUtils.writeInts(data,fos,128*1024);
			fos.close();
		} catch(Exception ex) 
		{
			cacheFile = null;
			ex.printStackTrace();
		}
	}
	return;
}

/**
 * Rebuilds a BufferedImage from the raw file, using the width and height set in the constructor,
 * so the sample count is their product; a 512x512 frame reads 262144 samples of the mode's type.
 * Returns null when there is no file or when reading or building fails.
 */
private RenderedImage loadFromCache()
{
	RenderedImage image = null;
	if (cacheFile == null) return image;
	System.out.println("Loading from RAW file " + cacheFile.getAbsolutePath() + "...");
	if (this.source.getInterpolation() == 0)
	{
		try {
			FileInputStream fis = new FileInputStream(cacheFile);
			byte[] data = new byte[this.width * this.height];
			FileUtils.readBytes(data,fis,128*1024);
			fis.close();
	        
			final int[] offsets = new int[] {0};
			final DataBufferByte dbb = new DataBufferByte(data,data.length);
			// Sample model type 0 is DataBuffer.TYPE_BYTE, which matches the byte array read
			// above.
			final WritableRaster wr = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(0, this.width, this.height, 1,
				this.width, offsets), dbb, null);
				
			// create ColorModel
			 
			final ColorSpace csGray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			final ColorModel myCm = new ComponentColorModel(csGray, false, false,
			Transparency.OPAQUE, DataBuffer.TYPE_BYTE );
			// Not premultiplied and with no properties, matching the gray model that the
			// constructor builds for mode 0.
			image = new BufferedImage(myCm, wr, false, null);
		} catch(Exception ex) {ex.printStackTrace(); image = null;}
	}
	else if (this.source.getInterpolation() == 1)
	{
		try {
			FileInputStream fis = new FileInputStream(cacheFile);
			short[] data = new short[this.width * this.height];
			FileUtils.readShorts(data,fis,128*1024);
			fis.close();
	        
			final int[] offsets = new int[] {0};
			final DataBufferUShort dbus = new DataBufferUShort(data,data.length);
			final WritableRaster wr = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, this.width, this.height, 1,
				this.width, offsets), dbus, null);
				
			// create ColorModel
			 
			final ColorSpace csGray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			final ColorModel myCm = new ComponentColorModel(csGray, false, false,
			Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			image = new BufferedImage(myCm, wr, false, null);
		} catch(Exception ex) {ex.printStackTrace(); image = null;}
	}
	else
	{
		try {
			FileInputStream fis = new FileInputStream(cacheFile);
			// Any mode other than 0 or 1 is read back as packed ints, with the same masks as the
			// constructor's RGB model.
			int[] data = new int[this.width * this.height];
			FileUtils.readInts(data,fis,128*1024);
			fis.close();
	        
			int[] bandMasks = 
				{0x00FF0000, 0x0000FF00, 0x000000FF};
			ColorModel colorModel = new DirectColorModel(24,
						0x00FF0000, 0x0000FF00, 0x000000FF);
			final WritableRaster wr = Raster.createWritableRaster(
				new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT,
                                                        width,
                                                        height,
                                                        width,
                                                        bandMasks), 
                                                        new DataBufferInt(data,data.length), null);
			
			image = new BufferedImage(colorModel, wr, false, null);
		} catch(Exception ex) {ex.printStackTrace(); image = null;}
	}
	
	return image;
}

/**
 * Deletes the raw cache file when this image is finalized, so the file does not outlive its
 * CachedImage.
 */
protected void finalize() throws Throwable
{
	if (cacheFile != null) cacheFile.delete();
	super.finalize();
}

}
