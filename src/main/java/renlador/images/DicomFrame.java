package renlador.images;

import renlador.AppPaths;
import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.filter.ImageTransforms;
import renlador.images.filter.LutImageSet;
import renlador.images.graphics.ImageGraphic;
import renlador.model.DicomRecord;
import renlador.presentation.DisplayArea;
import renlador.presentation.ObjectList;
import renlador.presentation.PresentationState;
import renlador.presentation.ReferencedImage;
import renlador.presentation.ReferencedSeries;
import renlador.presentation.VoiLutItem;
import renlador.syntax.TransferSyntax;
import renlador.value.SequenceItem;
import renlador.value.DecimalStringValue;
import renlador.value.DoubleValue;
import renlador.value.OtherWordElement;
import renlador.value.PersonNameValue;
import renlador.value.SequenceValue;
import renlador.value.SignedShortElement;
import renlador.value.UnsignedLongElement;
import renlador.value.UnsignedShortElement;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 * Holds all of the information about a single frame in 
 * an image series.  The object is designed to be lightweight
 * in that it shares references to the DICOM object. <p>
 * 
 * The image series that holds the image can be found using getSeries().
 */
public class DicomFrame implements Comparable {
	/** Presentation states and image manipulation instructions */
	protected ObjectList imageSource = null;
	/** The pixel data */
	protected MultiFragmentData pixelData = null;
	/** The bitmap that is passed to the viewer window */
	private RenderedImage renderedImage = null;
	/** The source of the image and all its headers and pixel data */
	private DicomObject dicomObject = null;
	/** The series that is currently holding this frame */
	private ImageSeries series = null;
	/** Presentation state which can be applied */
	private PresentationState renderState = null;
	
	/** The original bit depth */
	private int bitDepth = 8;
	/** Zero-based slice number */
	private int index = 0;
	/** Zero-based frame number */
	private int frameNumber = 0;
	/** Annotation graphics to draw on top of the image */
	private Vector overlays = null;
	/** Extra items in the DICOM file that need to be included in DICOM object export */
	private Vector extraItems = null;
	
	/** True if the image has been selected */
	private boolean selected = false;
	/** True if the image has been made visible */
	private boolean visible = false;
	/** True once the user has changed how the frame is shown */
	private boolean modified = false;
	/** True while a convolution filter is applied to the frame */
	private boolean filtered = false;
	
	/** Offset created by panning the image */
	private int offsetX = 0;
	private int offsetY = 0;
	/** The position of the top left corner in terms of window width plus window center */
	private int originX = 0;
	private int originY = 0;
	/** The window width and center now applied */
	private int tileX = 0;
	private int tileY = 0;
	/** The preset window width and center; a width of zero means none is set */
	private int presetWinWidth = 0;
	private int presetWinCenter = 0;
	/** If true, the image is shown inverted (MONOCHROME1 or an INVERSE presentation LUT) */
	private boolean flipped = false;
	/** Values used with the rescale slope and intercept */
	private int minPixel = Integer.MAX_VALUE;
	private int maxPixel = Integer.MIN_VALUE;
	private int pixelOffset = 0;
	/** Rescale slope, intercept and type */
	private double rescaleSlope = 1;
	private double rescaleIntercept = 0;
	private String units = "";
	/** The window width and center */
	private double windowWidth = 0;
	private double windowCenter = 0;
	/** Number of entries in the lookup table */
	private int lutEntryCount = 0;
	/** First value mapped by the lookup table */
	private int lutFirstValue = 0;
	/** Number of bits for each lookup table entry */
	private int lutBitsPerEntry = 8;
	/** Lookup table data */
	private int[] lookupTable = null;
	private int paletteStart = 0;
	private int paletteEnd = 0;
	
	/** Description of the image */
	private String label = "";
	/** Various versions of the processed image */
	private RenderedOp fullImage = null;
    private RenderedOp thumbnailImage = null;
    private RenderedOp processedImage = null;
    private RenderedOp transformedImage = null;
	/** Interpolation option */
	private int interpolation = 2;
	/** Source path of the image */
	private String cachePath = "";
	/** Key object title concept code and title modifier, where 0 = not a key image */
	private int keyConceptCode = 0;
	private int keyTitleModifier = 0;
	/** Pixel spacing */
	private double pixelSpacingX = 0.0;
	private double pixelSpacingY = 0.0;
	/** Cached minimum distance */
	private double cachedMinDistance = Double.MAX_VALUE;
	/** Image position of the frame */
	private double positionX = Double.MAX_VALUE;
	private double positionY = Double.MAX_VALUE;
	private double positionZ = Double.MAX_VALUE;
	/** Image orientation of the frame */
	private double orientation1 = Double.MAX_VALUE;
	private double orientation2 = Double.MAX_VALUE;
	private double orientation3 = Double.MAX_VALUE;
	private double orientation4 = Double.MAX_VALUE;
	private double orientation5 = Double.MAX_VALUE;
	private double orientation6 = Double.MAX_VALUE;
	/** Preset width and height, negative if not set */
	private double presetWidth = -1;
	private double presetHeight = -1;
	
	/** Constructor that stores the reference to the object and makes no other settings */
	public DicomFrame (DicomObject _object) {
		this.dicomObject = _object;
	}
	
	/** Perform all of the tasks that are needed to load the image into memory */
	public void prepare() {
		// The window fields are filled before the decoder runs, so the decoder can read minPixel,
		// maxPixel and pixelOffset. A failed decode is only printed, and a CachedImage is still
		// attached.
		if (this.dicomObject.getPhotometricInterpretation().startsWith("MONOCHROME")) {
			if (this.dicomObject.getBitsStored() <= 8) this.applyEightBitWindow();
			else this.applySixteenBitWindow();
		}
		try {
		    ImageDecoder dec = this.getDecoder();
			dec.prepare(this);
			dec = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		this.renderedImage = new CachedImage(this);
	}
	
	/** Compare key values to see if this image comes earlier in a sorted list than another */
	public int compareTo(Object val) {
		if (! (val instanceof DicomFrame)) return (-1); 
		DicomFrame frm = (DicomFrame)val;
		int result = 0;
		if (this.dicomObject != null && frm.getDicomObject() != null) {
			result = this.dicomObject.compareTo(frm.getDicomObject());
			if (result != 0) return (result);
			if (this.getFrameNumber() < frm.getFrameNumber()) return(-1);
			if (this.getFrameNumber() > frm.getFrameNumber()) return(1);
			return(0);
		}
		return(-1);
	}
	
	/** Get an integer signature for this frame */
	@Override
	public int hashCode() {
		return ((this.getFrameNumber() + "-" + this.dicomObject.getInstanceNumber() + "-" 
			+ this.dicomObject.getSopInstanceUid()).hashCode());
	}

	/**
	 * Compare for equality with another object.  
	 * The frame number and the owner object UIDs have to match.
	 * Both must be frames.<p>
	 * 
	 * Note that the frame number is checked instead of the frame 
	 * index to keep it consistent with the hash code.
	 */
	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof DicomFrame)) return (false); 
		DicomFrame frm = (DicomFrame)obj;
		if (this.dicomObject != null && frm.getDicomObject() != null) 
			return ((this.getFrameNumber() + "-" + this.dicomObject.getInstanceNumber() + "-" 
				+ this.dicomObject.getSopInstanceUid()).equals(frm.getFrameNumber() + "-" 
				+ frm.getDicomObject().getInstanceNumber() + "-" + frm.getDicomObject().getSopInstanceUid()));
		return (false);
	}

	/** Prepare for an 8-bit window to be applied later */
	public void applyEightBitWindow() {
		this.minPixel = Integer.MAX_VALUE;
		this.maxPixel = Integer.MIN_VALUE;
		this.pixelOffset = 0;

		/** Range of pixel values that may be present */
		if (this.dicomObject.getPixelRepresentation() == 1) {
			this.minPixel = -128;
			this.maxPixel = 127;
		}
		else {
			this.minPixel = 0;
			this.maxPixel = 255;
		}

		/** Load initial rescale definition */
		this.rescaleSlope = 1.0;
		this.rescaleIntercept = 0.0;
		this.units = "";
		// The frame number is zero based here, while presentation state lookups take a one-based
		// frame, hence the plus one.
		PresentationState state = this.imageSource.findBest(this.dicomObject.getSopInstanceUid(), 
			this.getFrameNumber() + 1);
		if (state != null) {
			this.rescaleSlope = state.getRescaleSlope();
			this.rescaleIntercept = state.getRescaleIntercept();
			this.units = state.getRescaleType();
			state = null;
		}
		else {
			this.rescaleSlope = this.dicomObject.getRescaleSlope(this.getFrameNumber());
			this.rescaleIntercept = this.dicomObject.getRescaleIntercept(this.getFrameNumber());
			this.units = this.dicomObject.getRescaleType(this.getFrameNumber());
		}

		/** Adjust according to the rescale slope and intercept */
		int tempLowPixel = (int)Math.floor((double)this.minPixel * this.rescaleSlope + this.rescaleIntercept + 0.5);
		// Rounding adds 0.5 and floors, so negative results round to nearest too (-128 stays -128).
		int tempHighPixel = (int)Math.floor((double)this.maxPixel * this.rescaleSlope + this.rescaleIntercept + 0.5);
		// A negative rescale slope maps the stored minimum above the stored maximum, so the two
		// ends are swapped to keep minPixel no greater than maxPixel.
		if (tempLowPixel > tempHighPixel) {
			this.minPixel = tempHighPixel;
			this.maxPixel = tempLowPixel;
		}
		else {
			this.minPixel = tempLowPixel;
			this.maxPixel = tempHighPixel;
		}

		/** Recognise that the image should be treated as a 16-bit image */
		if (minPixel < (int)-128 || maxPixel > (int)255) {
			this.applySixteenBitWindow();
		}
		else {
			// A negative minimum gets an offset of 128, so the signed span -128..127 lands on
			// 0..255.
			if (this.minPixel < 0) this.pixelOffset = 128;
			else this.pixelOffset = 0;
		}
	}
	
	/** Prepare for a 16-bit window to be applied later */
	public void applySixteenBitWindow() {
		this.minPixel = 65535;
		this.pixelOffset = 0;
		
		/** Range of pixel values that may be present */
		int bitsStored = this.dicomObject.getBitsStored();
		if (this.dicomObject.getPixelRepresentation() == 1) {
			// Signed data with 12 bits stored covers -2048 to 2047, from the power of two of
			// bitsStored minus one.
			this.minPixel = (int)-Math.pow(2.0, (double)(bitsStored - 1));
			this.maxPixel = (int)(Math.pow(2.0, (double)(bitsStored - 1)) - 1.0);
		}
		else {
			this.minPixel = 0;
			// Unsigned data with 12 bits stored covers 0 to 4095.
			this.maxPixel = (int)(Math.pow(2.0, (double)bitsStored) - 1.0);
		}
		
		/** Load initial rescale definition */
		this.rescaleSlope = 1.0;
		this.rescaleIntercept = 0.0;
		this.units = "";
		PresentationState state = this.imageSource.findBest(this.dicomObject.getSopInstanceUid(), 
			this.getFrameNumber() + 1);
		if (state != null) {
			this.rescaleSlope = state.getRescaleSlope();
			this.rescaleIntercept = state.getRescaleIntercept();
			this.units = state.getRescaleType();
			state = null;
		}
		else {
			this.rescaleSlope = this.dicomObject.getRescaleSlope(this.getFrameNumber());
			this.rescaleIntercept = this.dicomObject.getRescaleIntercept(this.getFrameNumber());
			this.units = this.dicomObject.getRescaleType(this.getFrameNumber());
		}
		
		/** Adjust according to the rescale slope and intercept */
		int tempLowPixel = (int)Math.floor((double)this.minPixel * this.rescaleSlope + this.rescaleIntercept + 0.5);
		int tempHighPixel = (int)Math.floor((double)this.maxPixel * this.rescaleSlope + this.rescaleIntercept + 0.5);
		if (tempLowPixel > tempHighPixel) {
			this.minPixel = tempHighPixel;
			this.maxPixel = tempLowPixel;
		}
		else {
			this.minPixel = tempLowPixel;
			this.maxPixel = tempHighPixel;
		}
		// Any negative rescaled minimum gets an offset of 32768, so signed 16-bit values map onto
		// the unsigned range.
		if (this.minPixel < 0) this.pixelOffset = 32768;
		else this.pixelOffset = 0;
	}
	
	/** Attempt to populate the fields that describe the lookup table */
	public void loadLutData() {
		DicomElement lutBlock = null;
		double offset = 0;
		double multiplier = 0;
		int lutElements = 0;
		int lutValueOffset = 0;
		int lutBitDepth = 8;
		int bitDepth = 8;
		int[] lutData = null;

		/** Read a LUT datum from a sequence */
		this.dicomObject.getBitsStored();
		double windowCenter = this.dicomObject.getWindowCenter(this.getFrameNumber());
		double windowWidth = this.dicomObject.getWindowWidth(this.getFrameNumber());
		SequenceValue vup = (SequenceValue)this.dicomObject.getElement("0028,3010");
		if (vup != null && vup.getItems().size() > 0) {
			SequenceItem vupItem = vup.getItem(0);

			/** Read the element that contains the LUT header */
			lutBlock = vupItem.findChild("0028,3002");
			// The descriptor must be exactly 6 bytes, meaning three 16-bit values. With any other
			// length the defaults of 0 entries and 8 bits stay in place.
			if (lutBlock != null && lutBlock.getLength() == 6) {
				if (lutBlock.getVr().equalsIgnoreCase("SS")) {
					// Masking with 0xffff reads the signed short as unsigned, so a descriptor
					// entry of -1 gives 65535 and not -1.
					lutElements = ((SignedShortElement)lutBlock).getValues()[0] & 0x0000ffff;
					// The second descriptor value, the first mapped input value, keeps its sign.
					lutValueOffset = ((SignedShortElement)lutBlock).getValues()[1];
					lutBitDepth = ((SignedShortElement)lutBlock).getValues()[2] & 0x0000ffff;
				}
				else {
					lutElements = ((UnsignedShortElement)lutBlock).getValues()[0];
					lutValueOffset = ((UnsignedShortElement)lutBlock).getValues()[1];
					lutBitDepth = ((UnsignedShortElement)lutBlock).getValues()[2];
				}
				/** A LUT of 65536 elements is written as 0 */
				if (lutElements == 0) lutElements = 65536;
			}

			/** Read the element that contains the LUT data */
			lutBlock = vupItem.findChild("0028,3006");
			// When the data element is missing or empty, lutData stays null, and so does the
			// lookup table unless a presentation state supplies one.
			if (lutBlock == null || (lutBlock != null && lutBlock.getLength() == 0)) {
			}
			else {
				if (lutBlock.getVr().equalsIgnoreCase("US")) {
					lutData = ((UnsignedShortElement)lutBlock).getValues();
				}
				else if (lutBlock.getVr().equalsIgnoreCase("SS")) {
					short[] shorts = ((SignedShortElement)lutBlock).getValues();
					lutData = new int[shorts.length];
					for (int h = 0; h < shorts.length; h++) {
						lutData[h] = (int)shorts[h];
					}
				}
				else if (lutBlock.getVr().equalsIgnoreCase("OW")) {
					lutData = ((OtherWordElement)lutBlock).getWords();
				}
			}
		}

		/** Override initial settings from the presentation state, if found */
		PresentationState state = this.imageSource.findBest(this.dicomObject.getSopInstanceUid(), 
			this.getFrameNumber() + 1);
		// Once a presentation state matches this frame, the file's own table and window are
		// ignored even when the state holds no VOI LUT item for it. In that case the fields keep
		// their earlier values.
		if (state != null) {
			VoiLutItem match = state.findVoiLutItem(this.dicomObject.getSopInstanceUid(), 
				this.getFrameNumber() + 1);
			if (match != null) {
				this.lookupTable = match.getLutData();
				this.lutEntryCount = match.getLutEntryCount();
				this.lutFirstValue = match.getLutFirstValue();
				this.lutBitsPerEntry = match.getLutBitsPerEntry();
				this.windowWidth = match.getWindowWidth();
				this.windowCenter = match.getWindowCenter();
			}
		}
		else {
			this.lookupTable = lutData;
			this.lutEntryCount = lutElements;
			this.lutFirstValue = lutValueOffset;
			this.lutBitsPerEntry = lutBitDepth;
			this.windowWidth = windowWidth;
			this.windowCenter = windowCenter;
		}

		/** Use the chosen window (the presentation state's, else the file's) if present, else the file's */
		if (this.windowWidth != 0) {
			// The origin's Y part is the window center shifted by pixelOffset, so it lies in the
			// same unsigned space as the offset pixels.
			this.setOrigin((int)this.windowWidth, (int)(this.windowCenter + this.pixelOffset));
		}
		else if (windowWidth != 0) {
			this.setOrigin((int)windowWidth, (int)(windowCenter + this.pixelOffset));
		}
		else this.setOrigin((int)this.windowWidth, (int)(this.windowCenter + this.pixelOffset));
	}
	
	/**
	 * Get a byte array that allows internal access to the binary data in 
	 * the object.  The returned array should not be modified, due to the
	 * possibility of damaging the binary representation of one or all of 
	 * the other images in the object.<p>
	 * 
	 * Warning: provides a reference to objects that have not been copied.  
	 * Avoid this technique if possible.
	 */
	public byte[] getPixelBytes() {
		if (this.pixelData != null) return (this.pixelData.getBytes());
		return (null);
	}

	/**
	 * Get an array of 16-bit signed integers for a grayscale image using 
	 * two's complement.  This technique creates a new array and is likely 
	 * to be slow, use with caution.
	 */
	public short[] getPixelShorts() {
		byte[] bytes = this.getPixelBytes();
		if (bytes == null) return (null);
		// An odd byte count drops the final byte.
		short[] result = new short[bytes.length / 2];
		int bytePtr = 0;
		int elementPtr = 0;
		if (TransferSyntax.isLittleEndian(this.dicomObject.getByteOrder())) {
			while (elementPtr < result.length) {
				// Little endian puts the low byte first. Masking each byte before the OR stops
				// sign extension from spilling into the high bits.
				result[elementPtr++] = (short)((int)bytes[bytePtr] & 0x000000ff 
					| ((int)bytes[bytePtr + 1] << 8) & 0x0000ff00);
				bytePtr += 2;
			}
		}
		else {
			while (elementPtr < result.length) {
				// Big endian puts the high byte first, at the even position.
				result[elementPtr++] = (short)((int)bytes[bytePtr + 1] & 0x000000ff 
					| ((int)bytes[bytePtr] << 8) & 0x0000ff00);
				bytePtr += 2;
			}
		}
		return (result);
	}
	
	/** Get the list of presentation states to be applied */
	public ObjectList getImageSource() {return (this.imageSource);}
	
	/** Create a label to be shown below the image */
	public String getLabelHtml() {
		String seriesLen = "?";
		if (this.getSeries() != null) seriesLen = "" + this.getSeries().size();
		String text = "<html>" 
			+ PersonNameValue.formatName(this.dicomObject.getPatientName())
			+ "<br/>"
			+ "# " + this.dicomObject.getSeriesNumber()
			+ ", "
			+ this.dicomObject.getModality()
			+ "<br/>" 
			+ this.dicomObject.getSeriesDescription()
			+ "<br/>" 
			+ "" + (this.getIndex() + 1)
			+ " / " 
			+ seriesLen
			+ "</html>";
		return (text);
	}
	
	/** Get the previous image in the series, or null if none exists */
	public DicomFrame getPreviousImage(int skip) {
		ImageSeries series = this.getSeries();
		if (series == null) return (null);
		// Frame 0 has no previous frame. Otherwise a skip larger than the index is clamped to the
		// first frame.
		if (this.getIndex() == 0) return (null);
		int index = this.getIndex() - skip;
		if (index < 0) index = 0;
		return (series.getInstance(index));
	}
	
	/** Get the next image in the series, or null if none exists */
	public DicomFrame getNextImage(int skip) {
		ImageSeries series = this.getSeries();
		if (series == null) return (null);
		// The last frame has no next frame. Otherwise a skip past the end is clamped to the last
		// frame.
		if (this.getIndex() >= series.size() - 1) return (null);
		int index = this.getIndex() + skip;
		if (index > series.size() - 1) index = series.size() - 1;
		return (series.getInstance(index));
	}
	
	/**
	 * Get a decoder for a frame.  The decoder is created once for the 
	 * DICOM object and stored on it.
	 */
	public ImageDecoder getDecoder() throws CodecFormatException {
		/** Attach the correct decoder to the image */
		ImageDecoder decoder = null;
		// One decoder is shared by all frames of the same DICOM object. The lock on the object's
		// data keeps two frames from each creating and storing their own.
		synchronized (this.dicomObject.getDataLock()) {
			decoder = this.dicomObject.getImageData();
			if (decoder == null) {
				decoder = ImageDecoder.createDecoder(this.dicomObject);
				// When no decoder supports the object, an exception is thrown here and nothing is
				// stored, so the next call tries again.
				if (decoder == null) throw (new CodecFormatException(
					"The DICOM file contains an unsupported type of image"));
				decoder.setHeader(this.dicomObject);
				this.dicomObject.setImageData(decoder);
			}
		}
		return (decoder);
	}

	/** Decode the frame into a rendered image */
	public synchronized RenderedImage decodeFrame() throws CodecFormatException {
		if (this.dicomObject == null) return (null);
		System.out.println("Decoding frame " + this.getFrameNumber() + " of instance " 
			+ this.dicomObject.getSopInstanceUid());
		return (this.getDecoder().decode(this));
	}

	/**
	 * Get the rendered image.  If immediate, the lookup table is applied 
	 * when no full image exists yet and the zoom is reapplied when needed.
	 */
	public synchronized RenderedImage obtainImage(boolean immediate) {
		if (immediate) {
			// The lookup table is applied only once, before a full image exists. Failures are
			// printed, and the current renderedImage is still returned.
			if (this.fullImage == null) {
			    try {
			        this.getDecoder().applyLut(this);
			    }
			    catch (Exception ex) {
			        ex.printStackTrace();
			    }
			}
		    /** Apply zooming and windowing to the image */
		    if (this.presetWinWidth != 0 && (this.presetWinWidth != this.tileX || this.presetWinCenter != this.tileY)) {
                LutImageSet lut = new LutImageSet(this);
                lut.setApplyLut(false);
                lut.applyWindow(this.presetWinWidth, this.presetWinCenter);
		    }
		}
		return (this.renderedImage);
	}

	/** Get a rendered image that can be shown in a panel or used in a filter operation */
	public RenderedImage getRenderedImage() {return (this.obtainImage(true));}
	
	/** Get a buffered image scaled by the given ratio */
	public BufferedImage getBufferedImage(float ratio, int _interpolation) {
		PlanarImage resulted = null;
		if (ratio != 1.0f) {
			resulted = ImageTransforms.scaleImage(this.getRenderedImage(), ratio, _interpolation, false);
		}
		BufferedImage result = null;
		if (resulted != null) {
			result = resulted.getAsBufferedImage();
		}
		else if (this.getRenderedImage() instanceof BufferedImage) {
			result = (BufferedImage)this.getRenderedImage();
		}
		else if (this.getRenderedImage() instanceof PlanarImage) {
			result = ((PlanarImage)this.getRenderedImage()).getAsBufferedImage();
		}
		return (result);
	}
	
	/** Get a section of the image at full resolution */
	public BufferedImage getSubImage(Rectangle area) {
		// The scale of 1.0 skips the scaling step, so the area is cut in full-resolution pixel
		// coordinates. The area has to fit inside the image.
		return (this.getBufferedImage(1.0f, 0).getSubimage((int)area.x, (int)area.y, 
			(int)area.width, (int)area.height));
	}

	/** Get the smallest value of a pixel */
	public int getMinPixel() {return (this.minPixel);}
	/** Get the largest value of a pixel */
	public int getMaxPixel() {return (this.maxPixel);}
	/** Get the offset to make this an eight or short integer data value */
	public int getPixelOffset() {return (this.pixelOffset);}

	public double getRescaleSlope() {return (this.rescaleSlope);}
	public double getRescaleIntercept() {return (this.rescaleIntercept);}
	public String getUnits() {return (this.units);}
	public double getWindowWidth() {return (this.windowWidth);}
	public double getWindowCenter() {return (this.windowCenter);}

	/** Get the lookup table */
	public int[] getLookupTable() {return (this.lookupTable);}
	/** Get the first value mapped by the lookup table */
	public int getLutFirstValue() {return (this.lutFirstValue);}
	/** Get the number of bits stored in the entry */
	public int getLutBitsPerEntry() {return (this.lutBitsPerEntry);}
	/** Get the number of entries in the lookup table */
	public int getLutEntryCount() {return (this.lutEntryCount);}
	/** First value in palette */
	public int getPaletteStart() {return (this.paletteStart);}
	/** End of palette */
	public int getPaletteEnd() {return (this.paletteEnd);}
	
	/** Descriptive information associated with the frame */
	public String getLutName() {return (this.label);}

	/** The DICOM object from which this image was decoded */
	public DicomObject getDicomObject() {return (this.dicomObject);}

	/** Get the tree record that holds this data */
	public DicomRecord getUid() {
		if (this.dicomObject != null) return (this.dicomObject.getDataset());
		return (null);
	}
	
	/** Get the bit depth of the original image */
	public int getBitDepth() {return (this.bitDepth);}
	
	/** Zero-based slice number */
	public int getIndex() {return (this.index);}
	/** Get frame number */
	public int getFrameNumber() {return (this.frameNumber);}
	
	/** Get overlays to be drawn on top of the image */
	public Vector getOverlays() {return (this.overlays);}
	/** Get data that needs to be exported with the image */
	public Vector getExtraItems() {return (this.extraItems);}
	
	/** Create a new series for this frame */
	public ImageSeries createSeriesEntry() {
		if (this.dicomObject == null) return (null);
		ImageSeries series = null;
		String label = "<html>" 
			+ PersonNameValue.formatName(this.dicomObject.getPatientName())
			+ "<br/>"
			+ "# " + this.dicomObject.getSeriesNumber()
			+ ", "
			+ this.dicomObject.getModality()
			+ "<br/>" 
			+ this.dicomObject.getSeriesDescription()
			+ "</html>";
		series = new ImageSeries(label);
		series.setPatientName(this.dicomObject.getPatientName());
		series.setPatientId(this.dicomObject.getPatientId());
		series.setStudyDate(this.dicomObject.getStudyDate());
		series.setStudyTime(this.dicomObject.getStudyTime());
		// The series number, protocol name and instance number setters are passed the study UID,
		// the series UID and the series number, in that order.
		series.setSeriesNumber(this.dicomObject.getStudyUid());
		series.setProtocolName(this.dicomObject.getSeriesUid());
		series.setInstanceNumber(this.dicomObject.getSeriesNumber());
		series.addInstance(this);
		return (series);
	}
	/** The series currently showing this frame */
	public ImageSeries getSeries() {return (this.series);}
	
	/** True if selected using some mechanism */
	public boolean isSelected() {return (this.selected);}
	/** True if the frame is marked visible */
	public boolean isVisible() {return (this.visible);}
	
	/** Left coordinate in frame buffer image */
	public int getOffsetX() {return (this.offsetX);}
	/** Top coordinate in frame buffer image */
	public int getOffsetY() {return (this.offsetY);}
	/** The position of the top left corner in terms of window width plus window center */
	public int getOriginX() {return (this.originX);}
	public int getOriginY() {return (this.originY);}
	/** Natural size of the image */
	public int getTileX() {return (this.tileX);}
	public int getTileY() {return (this.tileY);}
	/** The preset window width and center; a width of zero means none is set */
	public int getPresetWidth() {return (this.presetWinWidth);}
	public int getPresetCenter() {return (this.presetWinCenter);}
	/** True if the image is shown inverted */
	public boolean isInverted() {return (this.flipped);}

	/** The processed image */
	public RenderedOp getFullImage() {return (this.fullImage);}
	/** The thumbnail image */
	public RenderedOp getThumbnailImage() {return (this.thumbnailImage);}
	/** The processed image */
	public RenderedOp getProcessedImage() {return (this.processedImage);}
	/** The transformed image */
	public RenderedOp getTransformedImage() {return (this.transformedImage);}
	/** Interpolation method */
	public int getInterpolation() {return (this.interpolation);}
	
	/** Path of the raw image file in the on-disk cache, creating the folder if needed */
	public String getCachePath() {
	    // getName keeps only the last path component, so a separator in the UID cannot place the
	    // file outside the cache folder.
	    String objectId = new File(this.getDicomObject().getSopInstanceUid() + "_" + this.getFrameNumber()).getName();
	    String dirname = AppPaths.getTempDirectory() + "/DiskImages";
	    File dir = new File(dirname);
	    if (! dir.exists()) dir.mkdirs();
	    return (dirname + "/" + objectId + ".raw");
	}
	/** Path of the source image */
	public String getSourceUid() {return (this.cachePath);}
	/** True if a source path is set */
	public boolean hasSourceUid() {
		if (this.cachePath != null && this.cachePath.length() > 0) return (true);
		return(false);
	}
	/** Key object title concept code and title modifier */
	public int getKeyConceptCode() {return (this.keyConceptCode);}
	public int getKeyTitleModifier() {return (this.keyTitleModifier);}
	/** True if a key object marks the image */
	public boolean isKeyImage() {
		if (this.keyConceptCode == 0) return (false);
		return(true);
	}
	/** True if a preset size has been set */
	public boolean hasPresetSize() {
		if (this.presetWidth < 0) return (false);
		return(true);
	}
	
	/** Obtain pixel spacing for the frame */
	private void loadPixelSpacing() {
		try {
			/** Per-frame functional groups that have the spacing */
			if (this.getDicomObject().getElement("5200,9230") != null) {
				SequenceValue globalFrameItems90 = (SequenceValue)this.getDicomObject().getElement("5200,9230");
				// Each per-frame group item lines up with the zero-based frame number. Frames
				// beyond the item count skip to the shared groups.
				if (globalFrameItems90 != null && this.getFrameNumber() < globalFrameItems90.getItemCount()) {
					SequenceItem globalFrameItem90 = globalFrameItems90.getItem(this.getFrameNumber());	
					SequenceValue pixelInfo90 = (SequenceValue)globalFrameItem90.findChild("0028,9110");
					if (pixelInfo90 != null && pixelInfo90.getItemCount() >= 1) {
						SequenceItem pixelInfoItem90 = pixelInfo90.getItem(0);
						DicomElement pixelSpacingTextObj90 = pixelInfoItem90.findChild("0028,0030");
						if (pixelSpacingTextObj90 != null) {
							String pixelSpacingText = pixelSpacingTextObj90.getValue();
							if (pixelSpacingText != null) {
								StringTokenizer tok = new StringTokenizer(pixelSpacingText, "\\");
								// Two values are read as row spacing (Y), then column spacing (X). With three
								// values the middle one is skipped.
								if (tok.countTokens() == 2) {
									this.pixelSpacingY = Double.parseDouble(tok.nextToken());
									this.pixelSpacingX = Double.parseDouble(tok.nextToken());
								}
								else if (tok.countTokens() == 3) {
									this.pixelSpacingY = Double.parseDouble(tok.nextToken());
									tok.nextToken();
									this.pixelSpacingX = Double.parseDouble(tok.nextToken());
								}
							}
						}
					}
				}
			}
			// Per-frame spacing takes precedence, then the shared functional group, then the
			// image-level attributes.
			if (this.pixelSpacingX > 0.0 && this.pixelSpacingY > 0.0) return;

			/** Check for frames sharing pixel spacing */
			if (this.getDicomObject().getElement("5200,9229") != null) {
				SequenceValue globalFrameItems = (SequenceValue)this.getDicomObject().getElement("5200,9229");
				if (globalFrameItems != null && globalFrameItems.getItemCount() > 0) {
					SequenceItem globalFrameItem = globalFrameItems.getItem(0);	
					SequenceValue pixelInfo = (SequenceValue)globalFrameItem.findChild("0028,9110");
					if (pixelInfo != null && pixelInfo.getItemCount() >= 1) {
						SequenceItem pixelInfoItem = pixelInfo.getItem(0);
						DicomElement pixelSpacingTextObj = pixelInfoItem.findChild("0028,0030");
						if (pixelSpacingTextObj != null) {
							String pixelSpacingText = pixelSpacingTextObj.getValue();
							if (pixelSpacingText != null) {
								StringTokenizer tok = new StringTokenizer(pixelSpacingText, "\\");
								if (tok.countTokens() == 2) {
									this.pixelSpacingY = Double.parseDouble(tok.nextToken());
									this.pixelSpacingX = Double.parseDouble(tok.nextToken());
								}
								else if (tok.countTokens() == 3) {
									this.pixelSpacingY = Double.parseDouble(tok.nextToken());
									tok.nextToken();
									this.pixelSpacingX = Double.parseDouble(tok.nextToken());
								}
							}
						}
					}
				}
			}
			if (this.pixelSpacingX > 0.0 && this.pixelSpacingY > 0.0) return;

			/** Fall back to the image-level pixel spacing attributes */
			String pixelSpacing = null;
			String modality = this.getDicomObject().getModality();
			// For these projection modalities, the detector-plane spacing element is tried before
			// the plain pixel spacing.
			if (modality.equals("CR") || modality.equals("DX") || modality.equals("IO") || modality.equals("MG")
					|| modality.equals("PX") || modality.equals("XA")) {
				DecimalStringValue val = 
					(DecimalStringValue)this.getDicomObject().getElement("0018,1164");
				if (val != null && val.getLength() > 0) {
					pixelSpacing = val.getValue();
				}
				else {
					val = (DecimalStringValue)this.getDicomObject().getElement("0028,0030");
					if (val != null) pixelSpacing = val.getValue();
				}
			}
			else {
				DecimalStringValue val = 
					(DecimalStringValue)this.getDicomObject().getElement("0028,0030");
				if (val != null) {
					pixelSpacing = val.getValue();
				}
			}
			if (pixelSpacing != null) {
				StringTokenizer tok = new StringTokenizer(pixelSpacing, "\\");
				if (tok.countTokens() == 2) {
					this.pixelSpacingY = Double.parseDouble(tok.nextToken());
					this.pixelSpacingX = Double.parseDouble(tok.nextToken());
				}
				else if (tok.countTokens() == 3) {
					this.pixelSpacingY = Double.parseDouble(tok.nextToken());
					tok.nextToken();
					this.pixelSpacingX = Double.parseDouble(tok.nextToken());
				}
			}
		}
		catch (Exception ex) {
			// A parse failure at any stage resets both spacings to 0, which means unknown.
			this.pixelSpacingX = 0.0;
			this.pixelSpacingY = 0.0;
			ex.printStackTrace();
		}
	}
	/** Pixel spacing in the Y direction, if found */
	public double getPixelSpacingY(int x, int y) {
		// A preset size takes priority over any spacing in the file.
		if (this.hasPresetSize()) return (this.presetHeight);
		// A spacing of 0 means it is not yet loaded, so this lookup runs again on every call until
		// a positive value is found.
		if (this.pixelSpacingY > 0) return (this.pixelSpacingY);
		
		String modality = this.getDicomObject().getModality();
		this.getDicomObject().getSopClassUid();
		
		try {
			if (modality.equals("US")) {
				/** Ultrasound regions with physical units of centimetres */
				SequenceValue calibrations = (SequenceValue)this.getDicomObject().getElement("0018,6011");
				if (calibrations != null) {
					for (int cal = 0; cal < calibrations.getItemCount(); cal++) {
						SequenceItem calibration = calibrations.getItem(cal);
						UnsignedLongElement startX = (UnsignedLongElement)calibration.findChild("0018,6018");
						UnsignedLongElement startY = (UnsignedLongElement)calibration.findChild("0018,601A");
						UnsignedLongElement endX = (UnsignedLongElement)calibration.findChild("0018,601C");
						UnsignedLongElement endY = (UnsignedLongElement)calibration.findChild("0018,601E");
						int sx = 0, sy = 0, ex = 0, ey = 0;
						if (startX != null && startX.getLength() > 0) sx = (int)startX.getValues()[0];
						if (startY != null && startY.getLength() > 0) sy = (int)startY.getValues()[0];
						if (endX != null && endX.getLength() > 0) ex = (int)endX.getValues()[0];
						if (endY != null && endY.getLength() > 0) ey = (int)endY.getValues()[0];
						UnsignedShortElement unitsX90 = (UnsignedShortElement)calibration.findChild("0018,6024");
						UnsignedShortElement unitsY90 = (UnsignedShortElement)calibration.findChild("0018,6026");
						int ux90 = 0, uy90 = 0;
						if (unitsX90 != null && unitsX90.getLength() > 0) ux90 = unitsX90.getValues()[0];
						if (unitsY90 != null && unitsY90.getLength() > 0) uy90 = unitsY90.getValues()[0];
						// Only a region with unit code 3 on both axes that contains the point (x,
						// y), edges included, is used. The first matching region wins.
						if (ux90 == 3 && uy90 == 3 && x >= sx && x <= ex && y >= sy && y <= ey) {
							DoubleValue spacing = (DoubleValue)calibration.findChild("0018,602E");
							double res = 0;
							// The physical delta is scaled by 10 to give the value in millimetres.
							// The X version reads the X delta element, and this one reads Y.
							if (spacing != null && spacing.getLength() > 0) 
								return (spacing.getValues()[0] * 10.0);
						}
					}
				}
				// An ultrasound image with no matching calibrated region reports 0, with no
				// fallback to the pixel spacing attributes.
				return (0.0);
			}
			else {
				this.loadPixelSpacing();
				return (this.pixelSpacingY);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return (0.0);
	}
	/** Pixel spacing in the X direction, if found */
	public double getPixelSpacingX(int x, int y) {
		if (this.hasPresetSize()) return (this.presetWidth);
		if (this.pixelSpacingX > 0) return (this.pixelSpacingX);
		
		String modality = this.getDicomObject().getModality();
		this.getDicomObject().getSopClassUid();
		
		try {
			if (modality.equals("US")) {
				/** Ultrasound regions with physical units of centimetres */
				SequenceValue calibrations = (SequenceValue)this.getDicomObject().getElement("0018,6011");
				if (calibrations != null) {
					for (int cal = 0; cal < calibrations.getItemCount(); cal++) {
						SequenceItem calibration = calibrations.getItem(cal);
						UnsignedLongElement startX = (UnsignedLongElement)calibration.findChild("0018,6018");
						UnsignedLongElement startY = (UnsignedLongElement)calibration.findChild("0018,601A");
						UnsignedLongElement endX = (UnsignedLongElement)calibration.findChild("0018,601C");
						UnsignedLongElement endY = (UnsignedLongElement)calibration.findChild("0018,601E");
						int sx = 0, sy = 0, ex = 0, ey = 0;
						if (startX != null && startX.getLength() > 0) sx = (int)startX.getValues()[0];
						if (startY != null && startY.getLength() > 0) sy = (int)startY.getValues()[0];
						if (endX != null && endX.getLength() > 0) ex = (int)endX.getValues()[0];
						if (endY != null && endY.getLength() > 0) ey = (int)endY.getValues()[0];
						UnsignedShortElement unitsX90 = (UnsignedShortElement)calibration.findChild("0018,6024");
						UnsignedShortElement unitsY90 = (UnsignedShortElement)calibration.findChild("0018,6026");
						int ux90 = 0, uy90 = 0;
						if (unitsX90 != null && unitsX90.getLength() > 0) ux90 = unitsX90.getValues()[0];
						if (unitsY90 != null && unitsY90.getLength() > 0) uy90 = unitsY90.getValues()[0];
						// The same region rules apply as for Y, but here the X physical delta is
						// read.
						if (ux90 == 3 && uy90 == 3 && x >= sx && x <= ex && y >= sy && y <= ey) {
							DoubleValue spacing = (DoubleValue)calibration.findChild("0018,602C");
							double res = 0;
							if (spacing != null && spacing.getLength() > 0) 
								return (spacing.getValues()[0] * 10.0);
						}
					}
				}
				return (0.0);
			}
			else {
				this.loadPixelSpacing();
				return (this.pixelSpacingX);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return (0.0);
	}
	
	/** Parse the image position of this frame */
	private void loadPosition() {		
		String position = this.getDicomObject().getImagePosition(this.getFrameNumber());
		// An empty position string leaves the cached values at MAX_VALUE, so every getter call
		// parses again.
		if (position.length() > 0) {
			StringTokenizer tok = new StringTokenizer(position, "\\");
			// Anything other than exactly three components leaves the position unknown. A partial
			// parse failure resets all three.
			if (tok.countTokens() != 3) return;
			try {
				String tokenX = tok.nextToken();
				String tokenY = tok.nextToken();
				String tokenZ = tok.nextToken();
				this.positionX = Double.parseDouble(tokenX);
				this.positionY = Double.parseDouble(tokenY);
				this.positionZ = Double.parseDouble(tokenZ);
			}
			catch (Exception ex) {
				this.positionX = Double.MAX_VALUE;
				this.positionY = Double.MAX_VALUE;
				this.positionZ = Double.MAX_VALUE;
			}
		}
	}
	/** Location in X direction of the position */
	public double getPositionX() {
		// Double.MAX_VALUE marks a value that has not been loaded, so a real MAX_VALUE would be
		// read again every time.
		if (this.positionX < Double.MAX_VALUE) return (this.positionX);
		this.loadPosition();
		return (this.positionX);
	}
	/** Location in Y direction of the position */
	public double getPositionY() {
		if (this.positionY < Double.MAX_VALUE) return (this.positionY);
		this.loadPosition();
		return (this.positionY);
	}
	/** Location in Z direction of the position */
	public double getPositionZ() {
		if (this.positionZ < Double.MAX_VALUE) return (this.positionZ);
		this.loadPosition();
		return (this.positionZ);
	}
	
	/** Parse the image orientation of this frame */
	private void loadOrientation() {		
		String orientation = this.getDicomObject().getImageOrientation(this.getFrameNumber());
		if (orientation.length() > 0) {
			StringTokenizer tok = new StringTokenizer(orientation, "\\");
			// Both direction vectors must be present. Anything other than six components leaves
			// the orientation unknown.
			if (tok.countTokens() != 6) return;
			try {
				String tokenX = tok.nextToken();
				String tokenY = tok.nextToken();
				String tokenZ = tok.nextToken();
				String token2 = tok.nextToken();
				String token3 = tok.nextToken();
				String token4 = tok.nextToken();
				this.orientation1 = Double.parseDouble(tokenX);
				this.orientation2 = Double.parseDouble(tokenY);
				this.orientation3 = Double.parseDouble(tokenZ);
				this.orientation4 = Double.parseDouble(token2);
				this.orientation5 = Double.parseDouble(token3);
				this.orientation6 = Double.parseDouble(token4);
			}
			catch (Exception ex) {
				this.orientation1 = Double.MAX_VALUE;
				this.orientation2 = Double.MAX_VALUE;
				this.orientation3 = Double.MAX_VALUE;
				this.orientation4 = Double.MAX_VALUE;
				this.orientation5 = Double.MAX_VALUE;
				this.orientation6 = Double.MAX_VALUE;
			}
		}
	}
	/** First component of the orientation */
	public double getOrientation1() {
		if (this.orientation1 < Double.MAX_VALUE) return (this.orientation1);
		this.loadOrientation();
		return (this.orientation1);
	}
	/** Second component of the orientation */
	public double getOrientation2() {
		if (this.orientation2 < Double.MAX_VALUE) return (this.orientation2);
		this.loadOrientation();
		return (this.orientation2);
	}
	/** Third component of the orientation */
	public double getOrientation3() {
		if (this.orientation3 < Double.MAX_VALUE) return (this.orientation3);
		this.loadOrientation();
		return (this.orientation3);
	}
	/** Fourth component of the orientation */
	public double getOrientation4() {
		if (this.orientation4 < Double.MAX_VALUE) return (this.orientation4);
		this.loadOrientation();
		return (this.orientation4);
	}
	/** Fifth component of the orientation */
	public double getOrientation5() {
		if (this.orientation5 < Double.MAX_VALUE) return (this.orientation5);
		this.loadOrientation();
		return (this.orientation5);
	}
	/** Sixth component of the orientation */
	public double getOrientation6() {
		if (this.orientation6 < Double.MAX_VALUE) return (this.orientation6);
		this.loadOrientation();
		return (this.orientation6);
	}
	
	/** Get the simplified list of transforms applied to the image */
	public Vector getTransformList() {
		Vector result = new Vector();
		ImageTransforms obj = new ImageTransforms(this);
		Vector parts = obj.getTransforms(0);
		result = obj.simplifyTransforms(parts);
		parts = null;
		return (result);
	}

	/** Set the frame data */
	public void setPixelData(MultiFragmentData _pixelData) {this.pixelData = _pixelData;}
	/** First value mapped by the lookup table */
	public void setLutFirstValue(int _lutFirstValue) {this.lutFirstValue = _lutFirstValue;}
	/** Number of bits for each lookup table entry */
	public void setLutBitsPerEntry(int _lutBitsPerEntry) {this.lutBitsPerEntry = _lutBitsPerEntry;}
	/** Number of entries in the lookup table */
	public void setLutEntryCount(int _lutEntryCount) {this.lutEntryCount = _lutEntryCount;}
	/** First value in palette */
	public void setPaletteStart(int _paletteStart) {this.paletteStart = _paletteStart;}
	/** End of palette */
	public void setPaletteEnd(int _paletteEnd) {this.paletteEnd = _paletteEnd;}
	
	/** Description of the image */
	public void setLabel(String value) {this.label = value;}

	/** Sets the presentation states attached to the image */
	public void setImageSource(ObjectList value) {this.imageSource = value;}
	/** Sets the rendered image */
	public void setRenderedImage(RenderedImage value) {this.renderedImage = value;}
	/** Sets the presentation state attached to the image */
	public void setRenderState(PresentationState value) {this.renderState = value;}

	/** The original bit depth */
	public void setBitDepth(int value) {this.bitDepth = value;}
	
	/** Zero-based slice number */
	public void setIndex(int value) {this.index = value;}
    /** Zero-based frame number */
	public void setFrameNumber(int value) {this.frameNumber = value;}
	
	/** Add a new annotation, putting shutters first */
	public void addOverlay(ImageGraphic value) {
		if (this.overlays == null) {
			this.overlays = new Vector();
		}
		// Shutters are kept at the head of the list, which is what removeLeadingShutters depends
		// on. A later shutter goes in front of earlier ones.
		if (value.getText().equalsIgnoreCase("SHUTTER")) this.overlays.insertElementAt(value, 0);
		else this.overlays.addElement(value);
	}
	/** Copy the overlay into all other frame objects in the series */
	public void propagateOverlay(ImageGraphic value) {
		this.addOverlay(value);
		DicomFrame comp = null;
		try {
			// The walk goes outward from this frame in both directions, one step at a time, until
			// the series ends. Frames without a series get only the local overlay.
			comp = this.getPreviousImage(1);
			while (comp != null) {
				// Each other frame gets its own hidden clone bound to that frame, so moving one
				// frame's copy does not move the others.
				ImageGraphic toApply = (ImageGraphic)value.clone();
				toApply.setVisible(false);
				toApply.setImage(comp);
				toApply.onTransformChanged();
				comp.addOverlay(toApply);
				comp = comp.getPreviousImage(1);
			}
			comp = this.getNextImage(1);
			while (comp != null) {
				ImageGraphic toApply = (ImageGraphic)value.clone();
				toApply.setVisible(false);
				toApply.setImage(comp);
				toApply.onTransformChanged();
				comp.addOverlay(toApply);
				comp = comp.getNextImage(1);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/** Add the region of interest graphics (RT structures) shown with the frame */
	public void setRois(Vector value) {
		if (this.extraItems == null) {
			this.extraItems = new Vector();
		}
		this.extraItems.addAll(value);
	}

	/** The series currently showing this frame */
	public void setSeries(ImageSeries value) {this.series = value;}

	/** True if selected using some mechanism */
	public void setSelected(boolean value) {this.selected = value;}
	/** True if the frame is marked visible */
	public void setVisible(boolean value) {this.visible = value;}
	/** True once the user has changed how the frame is shown */
	public void setModified(boolean value) {this.modified = value;}
	/** True while a convolution filter is applied to the frame */
	public void setFiltered(boolean value) {this.filtered = value;}
	/** Select or unselect all frames of the series */
	public void setSelectedAll(boolean value) {
		this.setSelected(value);
		
		DicomFrame comp = null;
		comp = this.getPreviousImage(1);
		while (comp != null) {
			comp.setSelected(value);
			comp = comp.getPreviousImage(1);
		}

		comp = this.getNextImage(1);
		while (comp != null) {
			comp.setSelected(value);
			comp = comp.getNextImage(1);
		}
	}

	/** Left and top coordinate in frame buffer image */
	public void setOffset(int x, int y) {this.offsetX = x; this.offsetY = y;}
	/** The position of the top left corner in terms of window width plus window center */
	public void setOrigin(int _originX, int _originY) {this.originX = _originX; this.originY = _originY;}
	/** The window width and center now applied */
	public void setTile(int width, int height) {this.tileX = width; this.tileY = height;}
	/** The preset window width and center; a width of zero means none is set */
	public void setPresetWindow(int width, int center) {this.presetWinWidth = width; this.presetWinCenter = center;}

	
	/** True if the image is shown inverted */
	public void setInverted(boolean value) {this.flipped = value;}

	/** The processed image */
	public void setFullImage(RenderedOp value) {this.fullImage = value;}
	/** The thumbnail image */
	public void setThumbnailImage(RenderedOp value) {this.thumbnailImage = value;}
	/** The processed image */
	public void setProcessedImage(RenderedOp value) {this.processedImage = value;}
	/** The transformed image */
	public void setTransformedImage(RenderedOp value) {this.transformedImage = value;}
	/** Interpolation method */
	public void setInterpolation(int value) {this.interpolation = value;}
	/** Path of the source image */
	public void setCachePath(String value) {this.cachePath = value;}
	/** Key object title concept code */
	public void setKeyConceptCode(int _code) {this.keyConceptCode = _code;}
	/** Key object title modifier */
	public void setKeyTitleModifier(int value) {this.keyTitleModifier = value;}
	/** Set or clear the key image mark */
	public void setKeyImage(boolean value) {
		// This sets the "Of Interest" title code. isKeyImage only checks for a non-zero value.
		if (value) this.keyConceptCode = 113000;
		else this.keyConceptCode = 0;
	}
	
	/** Width and height in millimeters */
	public void setPresetSize(double width, double height) {
		this.presetWidth = width;
		this.presetHeight = height;
	}
	
	/** Remove the picked overlays: the select tool marks the one it picks as visible */
	public void removePickedOverlays() {
		if (this.overlays == null) return;
		boolean testing = true;
		// The index is stepped back after each removal so that the element shifted into the gap is
		// checked too.
		for (int t = 0; t < this.overlays.size() && testing; t++) {
			ImageGraphic next = (ImageGraphic)this.overlays.elementAt(t);
			if (next.isVisible()) {
				this.overlays.removeElementAt(t);
				t--;
			}
		}
	}
	/** Remove measurement graphics */
	public void removeMeasurements() {
		if (this.overlays == null) return;
		boolean testing = true;
		for (int t = 0; t < this.overlays.size() && testing; t++) {
			ImageGraphic next = (ImageGraphic)this.overlays.elementAt(t);
			if (next.getText().startsWith("MEAS_")) {
				this.overlays.removeElementAt(t);
				t--;
			}
		}
	}
	/** Remove graphics that are neither measurements nor shutters */
	public void removeNonMeasurements() {
		if (this.overlays == null) return;
		boolean testing = true;
		for (int t = 0; t < this.overlays.size() && testing; t++) {
			ImageGraphic next = (ImageGraphic)this.overlays.elementAt(t);
			if (! next.getText().startsWith("MEAS_") && ! next.getText().equals("SHUTTER")) {
				this.overlays.removeElementAt(t);
				t--;
			}
		}
	}
	/** Remove the shutters at the start of the overlay list */
	public void removeLeadingShutters() {
		if (this.overlays == null) return;
		boolean testing = true;
		// Removal stops at the first non-shutter, so shutters further down the list are kept.
		while (testing && this.overlays.size() > 0) {
			ImageGraphic next = (ImageGraphic)this.overlays.elementAt(0);
			if (next.getText().equalsIgnoreCase("SHUTTER")) this.overlays.removeElementAt(0);
			else testing = false;
		}
	}
	/** Remove the leading shutters from all frames of the series */
	public void removeShuttersEverywhere() {
		this.removeLeadingShutters();
		DicomFrame comp = null;
		comp = this.getPreviousImage(1);
		while (comp != null) {
			comp.removeLeadingShutters();
			comp = comp.getPreviousImage(1);
		}
		comp = this.getNextImage(1);
		while (comp != null) {
			comp.removeLeadingShutters();
			comp = comp.getNextImage(1);
		}
	}
	
	/** Rotate the image pixels to match the rotation and flip information in the presentation state */
	public void applyPresentationStates(ObjectList states) {
		if (states.size() == 0) return;
		
		/** Get the context attributes for the image */
		PresentationState state = null;
		String stanceUid = "";
		DicomElement elem = this.getDicomObject().getElement("0008,0018");
		if (elem != null) stanceUid = elem.getValue();
		elem = null;
		// Presentation states number frames from one.
		int maxFrms = this.getFrameNumber() + 1;
		/** Search for a matching presentation state */
		state = states.findBest(stanceUid, maxFrms);
		
		/** Rotate the image according to the stored presentation state instructions */
		if (state != null) {
			// The displayed areas are transformed against the image as it was before the rotation,
			// so that step has to come first.
			if (state.getRotation() != 0 || state.isHorizontalFlip()) {

				RenderedImage image = this.getRenderedImage();
				Vector areas = state.findDisplayedAreas(stanceUid, maxFrms);
				for (int d = 0; d < areas.size(); d++) {
					((DisplayArea)areas.elementAt(d)).transform(state.getRotation(), state.isHorizontalFlip(), image);
				}
				areas = null;

				/** Rotate the raster display */
				ImageTransforms obj = new ImageTransforms(this);
				// 180 and 270 degrees are done as repeated 90-degree turns. Other angles give no
				// pixel rotation, although the displayed areas still receive them.
				if (state.getRotation() == 90) {
					obj.rotate90();
				}
				else if (state.getRotation() == 180) {
					obj.rotate90();
					obj.rotate90();
				}
				else if (state.getRotation() == 270) {
					obj.rotate90();
					obj.rotate90();
					obj.rotate90();
				}
				// The flip is applied after the rotation, which matches the order in which the
				// state records them.
				if (state.isHorizontalFlip()) {
					obj.flipHorizontal();
				}
				obj = null;
			}
		}
		state = null;
	}
	
	/** Fill a presentation state from the image so that it can be saved as a file */
	public void render(PresentationState state) {
		DicomObject obj = this.getDicomObject();
		if (obj == null) return;
		RenderedImage image = this.getRenderedImage();
		if (image == null) return;
		
		/** Add a series presentation item to contain the data */
		ReferencedSeries seriesState = new ReferencedSeries(state);
		seriesState.setSeriesInstanceUid(obj.getSeriesUid());
		
		/** Add an image reference for the current frame */
		ReferencedImage refImage = new ReferencedImage(state);
		refImage.setSopClassUid(obj.getSopClassUid());
		refImage.setInstanceUid(obj.getSopInstanceUid());
		refImage.addFrame(this.getFrameNumber() + 1);
		
		/** Top level child item describing how the image is displayed */
		DisplayArea area = new DisplayArea(state);
		area.updateFromImage(obj, this);
		area.mergeReferencedImage(refImage);
		// The pixel origin is one based, and the display origin is set to the far corner of the
		// image.
		area.setPixelOrigin(1, 1);
		area.setDisplayOrigin(image.getWidth(), image.getHeight());
		state.addDisplayedArea(area);

		/** Get the list of transforms that have been applied to the image */
		Vector transforms = this.getTransformList();
		/** Record the rotation and flip in the state */
		state.setRotation(0);
		state.setHorizontalFlip(false);
		for (int t = 0; t < transforms.size(); t++) {
			String value = (String)transforms.elementAt(t);
			if (value.equalsIgnoreCase("R_90")) {state.setRotation(90);}
			else if (value.equalsIgnoreCase("R_180")) {state.setRotation(180);}
			else if (value.equalsIgnoreCase("R_270")) {state.setRotation(270);}
			else if (value.equalsIgnoreCase("F_H")) {state.setHorizontalFlip(true);}
		}

		/** Copy the windowing and thresholding programming into the state */
		LutImageSet lut = new LutImageSet(this);
		String interp = "";
		DicomElement elem = obj.getElement("0028,0004");
		if (elem != null) {
			interp = elem.getValue();
			// VOI and rescale data are added only for monochrome images, and a missing photometric
			// element skips this step.
			if (interp.startsWith("MONOCHROME")) {
				/** Get the active rescale slope, look-up table and window parameters */
				lut.addLutInfo(0, state, refImage, obj);
			}
		}

		/** Add a palette item with the values in the display history */
		lut.addPaletteInfo(0, state, interp.equalsIgnoreCase("MONOCHROME1"));
		lut.addPaletteTable(0, state);
		lut = null;

		/** Collect the information that can be found in the image object */
		Vector annotations = this.getOverlays();
		if (annotations != null) {
			for (int c = 0; c < annotations.size(); c++) {
				((ImageGraphic)annotations.elementAt(c)).attachListener(state);
			}
		}

		/** Add the new series item with a copy of the image reference */
		state.addReferencedSeriesItem(seriesState).addReferencedImage((ReferencedImage)refImage.clone());
		seriesState = null;
		refImage = null;
	}
}
