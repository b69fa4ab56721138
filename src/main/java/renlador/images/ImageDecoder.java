/*
 * Picks a concrete decoder for a DICOM header by checking its photometric interpretation, codec
 * family, samples per pixel and bit layout. It also gives subclasses shared helpers that turn raw
 * pixel arrays into AWT images. The 8-bit and 16-bit frame paths read frame settings, attach any
 * presentation state, set offsets, run a rescale lookup table in place and wrap the result. The
 * 8-bit path hands off to the 16-bit path when the pixel extremes leave the byte range. applyLut
 * then sets windows, lookup tables and inversion on the frame, and the burnOverlay methods write
 * overlay bits from groups 6000 through 601E into pixel arrays. The header field must be set
 * through setHeader before these helpers run, since createDecoder does not set it.
 */
package renlador.images;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.decoders.Jpeg16BitDecoder;
import renlador.images.decoders.Jpeg8BitDecoder;
import renlador.images.decoders.Jpeg2000StreamDecoder;
import renlador.images.decoders.RlePaletteDecoder;
import renlador.images.decoders.PdfOverlayDecoder;
import renlador.images.decoders.YbrDecoder;
import renlador.images.decoders.MpegPlaceholderDecoder;
import renlador.images.decoders.PaletteColorDecoder;
import renlador.images.decoders.RleByteDecoder;
import renlador.images.decoders.RleWordDecoder;
import renlador.images.decoders.RleColorDecoder;
import renlador.images.decoders.RleImageDecoder;
import renlador.images.decoders.UncompressedDecoder;
import renlador.images.decoders.RleDecoder;
import renlador.images.decoders.Yuv422Decoder;
import renlador.images.decoders.JpegImageDecoder;
import renlador.images.filter.LutImageSet;
import renlador.images.lookup.LookupTableCache;
import renlador.presentation.PresentationState;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;
import renlador.value.OtherWordElement;
import renlador.value.UnsignedShortElement;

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
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.StringTokenizer;

/**Abstract codec class for Dicom image compression types.*/
public abstract class ImageDecoder {
    /** Internal <code>lock</code> object. */
    protected final static Object lock = new Object();

    /** Internal static <code>instanceCounter</code> counter. */
    protected static int instanceCounter = 0;

    /**** Dicom header ****/
    protected DicomObject header = null;

   /**
    * Create a <code>ImageDecoder</code> matching the syntax of the header.
    *
    * @param header DICOM header.
    * @return an implementation of the <code>ImageDecoder</code> class.
    */
    public static ImageDecoder createDecoder(DicomObject header) {
        // A null header yields null. Otherwise the fixed SOP Class UID test runs first, whatever
        // the pixel attributes, and then the first matching branch wins, so branch order matters.
        // For example, MONOCHROME2 in family 0 with one sample, 16 bits allocated and 12 stored
        // skips the 8-bit branch and gets Jpeg16BitDecoder, because the 16-bit branches do not
        // check bits stored or high bit. Families 1, 3 and 4 are matched last, whatever the
        // photometric interpretation; anything left over returns null.
        if (header == null) {
            return null;
        }
        else if (header.getSopClassUid().equals("1.2.840.10008.5.1.4.1.1.104.1"))
            return new PdfOverlayDecoder();
        else if (header.getPhotometricInterpretation().startsWith("MONOCHROME") &&
            TransferSyntax.getCodecFamily(header.getByteOrder()) == 0 &&
            header.getSamplesPerPixel() == 1 &&
            header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) {
            // Monochrome in family 0 reaches this branch only with an exact 8/8/7 layout: 8 bits
            // allocated, 8 stored and high bit 7.
            return new Jpeg8BitDecoder();
        }
        else if (header.getPhotometricInterpretation().startsWith("MONOCHROME") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 2 &&
                 header.getSamplesPerPixel() == 1 &&
                 header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) {
            // Same exact 8-bit monochrome layout as the branch above, but for codec family 2.
            return new RleByteDecoder();
        }
        else if (header.getPhotometricInterpretation().startsWith("MONOCHROME") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 0 &&
                 header.getSamplesPerPixel() == 1 && header.getBitsAllocated() == 16) {
            // Any monochrome frame with one sample and 16 bits allocated in family 0 lands here,
            // whatever its bits stored or high bit.
            return new Jpeg16BitDecoder();
        }
        else if (header.getPhotometricInterpretation().startsWith("MONOCHROME") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 2 &&
                 header.getSamplesPerPixel() == 1 && header.getBitsAllocated() == 16) {
            return new RleWordDecoder();
        }
        else if (header.getPhotometricInterpretation().equals("PALETTE COLOR") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 0 &&
                 header.getSamplesPerPixel() == 1 &&
                 ((header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) ||
                  (header.getBitsAllocated() == 16 && header.getBitsStored() == 16 && header.getHighBit() == 15))) {
            // Palette color in family 0 accepts either the exact 8/8/7 or the exact 16/16/15
            // layout in one decoder; family 2 splits these two layouts between the next two
            // branches.
            return new PaletteColorDecoder();
        }

        else if (header.getPhotometricInterpretation().equals("PALETTE COLOR") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 2 &&
                 header.getSamplesPerPixel() == 1 && header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) {
            return new RleImageDecoder();
        }
        else if (header.getPhotometricInterpretation().equals("PALETTE COLOR") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 2 &&
                 header.getSamplesPerPixel() == 1 && header.getBitsAllocated() == 16 && header.getBitsStored() == 16 && header.getHighBit() == 15) {
            return new RlePaletteDecoder();
        }
        else if (header.getPhotometricInterpretation().equals("RGB") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 0 &&
                 header.getSamplesPerPixel() == 3 && header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) {
        	// RGB in family 0 needs three samples and the exact 8/8/7 layout; the RGB branch for
        	// family 2 comes further down.
        	return new UncompressedDecoder();
        }
        else if (header.getPhotometricInterpretation().equals("YBR_FULL") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 0 &&
                header.getSamplesPerPixel() == 3 && header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) {
        	return new YbrDecoder();
        }
        else if (header.getPhotometricInterpretation().equals("YBR_FULL_422") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 0 &&
                header.getBitsAllocated() == 8 && header.getBitsStored() == 8 && header.getHighBit() == 7) {
        	// Unlike the other color branches, this one does not check samples per pixel, only the
        	// 8/8/7 layout and family 0.
        	return new Yuv422Decoder();
        }

        else if (header.getPhotometricInterpretation().equals("RGB") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 2 &&
                 header.getSamplesPerPixel() == 3 && header.getBitsAllocated() == 8 &&
                 header.getBitsStored() == 8 && header.getHighBit() == 7) {
            // RGB and YBR_FULL in family 2 need the same three-sample 8/8/7 layout as their family
            // 0 branches above.
            return new RleDecoder();
        }
        else if (header.getPhotometricInterpretation().equals("YBR_FULL") && TransferSyntax.getCodecFamily(header.getByteOrder()) == 2 &&
                 header.getSamplesPerPixel() == 3 && header.getBitsAllocated() == 8 &&
                 header.getBitsStored() == 8 && header.getHighBit() == 7) {
            return new RleColorDecoder();
        }
        else if (TransferSyntax.getCodecFamily(header.getByteOrder()) == 1)
            return new JpegImageDecoder();
        else if (TransferSyntax.getCodecFamily(header.getByteOrder()) == 3)
        	return new MpegPlaceholderDecoder();
        else if (TransferSyntax.getCodecFamily(header.getByteOrder()) == 4)
        	return new Jpeg2000StreamDecoder();

        else
            return null;
    }

    /**
     * Set the <code>header</code> property.
     *
     * @param header a Dicom header.
     */
    public void setHeader(DicomObject header) {
        // Stores the header that the helpers read columns, rows, bit layout and overlay elements
        // from; they use it without a null check.
        this.header = header;
    }

    /**
     * Decode a <code>DicomFrame</code> and return the resulting Image object.
     *
     * @param frame the <code>DicomFrame</code> to decode.
     * @returns a decoded and prepared <code>Image</code> object.
     * @exception CodecFormatException.
     */
    public abstract RenderedImage decode(DicomFrame frame)
        throws CodecFormatException;

    /**
     * Prepare an image for viewing.
     *
     * @param frame the <code>DicomFrame</code>.
     */
    public abstract void prepare(DicomFrame frame);

    /**
     * Convert and return a buffered rgb image.
     *
     * @param data uncompressed rgb byte[] data.
     * @param width image width.
     * @param height image height.
     * @param planar <code>true</code> if the color planes are stored one after another.
     * @return a buffered image.
     */
    public RenderedImage toRgbImage(byte[] data, int width, int height,
            boolean planar) {

        // A null buffer yields a null image. Any exception while building, such as data shorter
        // than the layout needs, is printed and also leaves the result null.
        if (data == null)
            return null;

        BufferedImage image = null;
        try {

            // Each pixel is packed as 0xRRGGBB into one int, matching the three masks of the color
            // model below.
            int[] pixels = new int[width * height];
            // Planar data holds a full red plane, then green, then blue, each width*height bytes.
            // For a 2x1 image laid out as [R0,R1,G0,G1,B0,B1], pixel 0 reads indexes 0, 2 and 4.
            if (planar) {
                int p = 0;
                int rp = 0; // red pointer
                int gp = width * height; // green pointer
                int bp = (width * height) * 2; // blue pointer
                int len = pixels.length;
                for (int i = 0; i < len; i++) {
                    // The mask after each shift removes the byte's sign extension, so a byte of -1
                    // contributes 0xFF0000 rather than a negative int.
                    pixels[p] = (data[rp] << 16) & 0xFF0000; // red
                    pixels[p] |= (data[gp] << 8) & 0xFF00; // green
                    pixels[p] |= (data[bp]) & 0xFF; // blue
                    p++;
                    rp++;
                    gp++;
                    bp++;
                }
            } else { // pixel interleaved
                // Interleaved data keeps R, G and B together for each pixel, so the read pointer
                // moves by three; pixel 1 reads indexes 3, 4 and 5.
                int rp = 0; // red pointer
                int len = pixels.length;
                for (int i = 0; i < len; i++) {
                    pixels[i] = (data[rp] << 16) & 0xFF0000; // red
                    pixels[i] |= (data[rp + 1] << 8) & 0xFF00; // green
                    pixels[i] |= (data[rp + 2]) & 0xFF; // blue
                    rp += 3;
                }
            }
            int[] bitmasks = { 0xFF0000, 0xFF00, 0xFF };
            // 24 significant bits and no alpha mask, so the image is opaque.
            DirectColorModel colorModel = new DirectColorModel(24, 0xFF0000,
                    0xFF00, 0xFF);
            // Scanline stride equals width, so rows sit back to back in the int array with no
            // padding.
            WritableRaster raster = Raster
                    .createWritableRaster(new SinglePixelPackedSampleModel(
                            DataBuffer.TYPE_INT, width, height, width,
                            bitmasks), new DataBufferInt(pixels,
                            pixels.length), null);
            // Premultiplied alpha is off and no properties are passed.
            image = new BufferedImage(colorModel, raster, false, null);

        } catch (Exception e) {
        	e.printStackTrace();
        }
        return image;
    }

    /**
     * Convert and return a buffered grayscale image.
     *
     * @param data uncompressed grayscale byte[] data.
     * @param width	image width.
     * @param height image height.
     * @return a buffered image.
     */
    public RenderedImage toGrayImage(byte[] data, int width, int height) {
        // As with the RGB helper, null data gives null, and a build failure is printed and gives
        // null.
        if (data == null)
            return null;

        BufferedImage image = null;
        try {
            // The byte array backs the raster directly, so later writes to data show in the image.
            // Bytes are read as unsigned gray values from 0 to 255.
            DataBufferByte dataBufferByte = new DataBufferByte(data,
                    data.length);
            int[] bandOffsets = { 0 };
            // One band, pixel stride 1 and scanline stride width, so pixel (x, y) is data[y *
            // width + x].
            WritableRaster raster = Raster
                    .createWritableRaster(new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_BYTE, width, height, 1, width,
                            bandOffsets), dataBufferByte, null);
            ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel = new ComponentColorModel(colorSpace, false,
                    false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            image = new BufferedImage(colorModel, raster, false, null);

        } catch (Exception e) {
        	e.printStackTrace();
        }

        return image;

    }

    /**
     * Convert and return an image with 16-bit unsigned pixel data.
     *
     * @param data uncompressed, 16-bit, unsigned, grayscale short[] data.
     * @param width	image width.
     * @param height image height.
     * @param bitsStored bits stored per pixel.
     * @return a <code>BufferedImage</code>.
     */
    public RenderedImage toUShortImage(short[] data, int width, int height, int bitsStored) {
        if (data == null)
            return null;

        BufferedImage image = null;
        try {
            // As in the byte version, the short array backs the raster directly, and each short
            // reads as an unsigned gray value from 0 to 65535.
            DataBufferUShort dataBufferUShort = new DataBufferUShort(data,
                    data.length);
            int[] bandOffsets = { 0 };
            WritableRaster raster = Raster
                    .createWritableRaster(new PixelInterleavedSampleModel(
                            DataBuffer.TYPE_USHORT, width, height, 1, width,
                            bandOffsets), dataBufferUShort, null);
            ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel = new ComponentColorModel(colorSpace, false,
                    false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
            image = new BufferedImage(colorModel, raster, false, null);

        } catch (Exception e) {
        	e.printStackTrace();
        }

        return image;

    }

    /**
     * Create an image from 8-bit data.
     *
     * @param data 8-bit uncompressed byte[] data.
     * @param frame the <code>DicomFrame</code> the data belongs to.
     * @return a <code>BufferedImage</code>.
     */
    public RenderedImage decodeByteFrame(byte[] data, DicomFrame frame) {
        // The frame is marked 8-bit first, then the best presentation state for this SOP instance
        // is attached; frame numbers are passed 1-based, hence the +1.
        DicomObject dicom = frame.getDicomObject();
        frame.setBitDepth(8);

        // complete header loading
        PresentationState state = frame.getImageSource().findBest(
                dicom.getSopInstanceUid(), frame.getFrameNumber() + 1);
        if (state != null)
            frame.setRenderState(state);

        // Image size and bits stored come from the header field, while the modality checked below
        // comes from the frame's own DicomObject.
        int width = header.getColumns();
        int height = header.getRows();
        int bitsStored = header.getBitsStored();

        // The frame's minimum and maximum pixel values decide whether the byte path can hold the
        // data; a minimum below -128 or a maximum above 255 switches to shorts.
        int minPixel = frame.getMinPixel();
        int maxPixel = frame.getMaxPixel();
        int pixelOffset = frame.getPixelOffset();
        double slope = frame.getRescaleSlope();
        double intercept = frame.getRescaleIntercept();
        String pixelUnit = frame.getUnits();

        // values outside the 8-bit range are decoded as 16-bit data
        if (minPixel < -128 || maxPixel > 255) {

            // widen pixel data to ushort
            short[] vals = new short[width * height];
            // Each byte is widened with & 0xFF, so -1 becomes 255 and values stay between 0 and
            // 255. A data array shorter than width*height throws here.
            for (int i = 0; i < vals.length; i++)
                vals[i] = (short) (data[i] & 0xFF);

            // The 16-bit window is applied before decodeShortFrame, which then sets bit depth 16
            // and interpolation 1 in place of the values set for 8-bit above.
            frame.applySixteenBitWindow();
            return decodeShortFrame(vals, frame);
        }
        // Interpolation 0 tells applyLut that this frame took the byte path.
        frame.setInterpolation(0); // byte

        // value range offset for HU / CT data
        int offset1 = 0;
        int offset2 = 0;
        // HU units or CT modality, compared without case, give offsets -128 and 128; every other
        // frame gets 0 and 0.
        if (pixelUnit.equalsIgnoreCase("HU") || dicom.getModality().equalsIgnoreCase("CT")) {
            offset1 = -128;
            offset2 = 128;
        }
        frame.setOffset(offset1, offset2);

        // apply rescale slope, rescale intercept, offset
        if (pixelOffset != 0 || slope != 1.0 || intercept != 0.0) {
            // The table is skipped for the identity case of offset 0, slope 1 and intercept 0.
            // Otherwise the cached table rewrites data in place before the image wraps the same
            // array.
            LookupTableCache.getByteTable(header // mended: the pixel offset was not added
                    .getPixelRepresentation(), bitsStored, slope, pixelOffset + intercept).apply(data);
        }

        RenderedImage image = null;
        image = toGrayImage(data, width, height);
        return image;
    }

    /**
     * Apply a lookup table to pixel data.
     *
     * @param frame the current <code>DicomFrame</code>.
     */
    public void applyLut(DicomFrame frame) {
        // Looks up the same presentation state the decode paths used; a null state selects the
        // header-driven rules below.
        DicomObject dicom = frame.getDicomObject();
        PresentationState state = frame.getImageSource().findBest(
                dicom.getSopInstanceUid(), frame.getFrameNumber() + 1);
        // The set is built for this frame, and its apply flag is cleared before any window or
        // table is passed to it.
        LutImageSet lutSet = new LutImageSet(frame);
        lutSet.setApplyLut(false);

        // byte or short interpolation
        if (frame.getInterpolation() == 0 || frame.getInterpolation() == 1) {
            // mended: 16-bit frames take the 16-bit range (as prepare() does), and the file's
            // window and VOI LUT are loaded; both were left out
            if (frame.getBitDepth() <= 8) frame.applyEightBitWindow(); else frame.applySixteenBitWindow();
            // Loading must come before the lookup-table check below, which reads whatever the
            // frame holds after this call.
            frame.loadLutData();

            // apply the frame's lookup table
            if (frame.getLookupTable() != null) {
                // The frame table is passed with its first mapped value, its bits per entry and
                // the header. The frame is then inverted when there is no state and the
                // photometric interpretation is MONOCHROME1, or when the state's LUT shape is
                // INVERSE; a state with any other shape leaves MONOCHROME1 data uninverted.
                lutSet.applyLutData(frame.getLookupTable(), frame
                        .getLutFirstValue(), frame.getLutBitsPerEntry(), header);
            }
            // check photometric interpretation
            if ((state == null && dicom.getPhotometricInterpretation().equalsIgnoreCase("MONOCHROME1"))
                    || (state != null && state.getPresentationLutShape().equalsIgnoreCase("INVERSE")))
                frame.setInverted(true);

            // apply optimal window-center/width if it exists
            if (frame.getWindowWidth() != 0.00) {
                // A stored width of exactly 0 counts as absent. Width and center are truncated to
                // int, and the center moves by the pixel offset: center 40.7 with offset 1024
                // gives 1064.
                int width = (int) frame.getWindowWidth();
                int center = (int) (frame.getWindowCenter() + frame
                        .getPixelOffset());
                lutSet.applyWindow(width, center);

                // apply full range window-center/width
            } else {
                // Without a stored window, bit depth 8 gets 256/128 and any other depth gets the
                // full 16-bit 65536/32768, before computeWindow works out the viewer's own values.
                if (frame.getBitDepth() == 8)
                    lutSet.applyWindow(256, 128);
                else
                    //              full 16-bit range
                    lutSet.applyWindow(65536, 32768);

                // compute the viewer's optimal center and width
                lutSet.computeWindow();
                // The tile coordinates become the origin only on this fallback path.
                frame.setOrigin(frame.getTileX(), frame.getTileY());
            }

            // presentation state gray luts
            if (state != null && state.getLutData() != null)
            {
                // Presentation state LUTs are applied after the window: the gray LUT first, then
                // any palette LUTs.
                lutSet.applyGrayLut(state.getLutData(), state.getLutBits());
            }

            // presentation state color luts
            if (state != null) {
                // Palette LUTs come back as one byte array per table; a null result skips the
                // color step.
                byte[][] data;
                if ((data = state.getPaletteLuts()) != null)
                    lutSet.applyColorLut(data, "Loaded PS LUT");
            }

        } else if (frame.getInterpolation() == 2) {
            // fixed 8-bit full range window
            lutSet.applyWindow(256, 128);
            // Interpolation 2 skips every frame window, LUT and state step. It uses a fixed 8-bit
            // full range window and sets the origin to the same 256 and 128.
            frame.setOrigin(256, 128);
        }
    }

    /**
     * Create an image from 16-bit short data.
     *
     * @param data 16-bit uncompressed short[] data.
     * @param frame the <code>DicomFrame</code> the data belongs to.
     * @return a <code>BufferedImage</code>.
     */
    public RenderedImage decodeShortFrame(short[] data, DicomFrame frame) {
        DicomObject dicom = frame.getDicomObject();
        // Follows the same order as decodeByteFrame: bit depth, presentation state, offsets and
        // then rescale, but with no range test, since this is the widest path.
        frame.setBitDepth(16);

        // complete header loading
        PresentationState state = frame.getImageSource().findBest(
                dicom.getSopInstanceUid(), frame.getFrameNumber() + 1);
        if (state != null)
            frame.setRenderState(state);

        int width = header.getColumns();
        int height = header.getRows();
        int bitsStored = header.getBitsStored();
        int pixelOffset = frame.getPixelOffset();
        double slope = frame.getRescaleSlope();
        double intercept = frame.getRescaleIntercept();
        String pixelUnit = frame.getUnits();

        int offset1 = 0;
        int offset2 = 0;
        // Interpolation 1 marks the short path for applyLut.
        frame.setInterpolation(1); // short
        // HU or CT data gets offsets -32768 and 32767 here, the signed 16-bit range, against -128
        // and 128 on the byte path.
        if (pixelUnit.equalsIgnoreCase("HU") || dicom.getModality().equalsIgnoreCase("CT")) {
            offset1 = -32768;
            offset2 = 32767;
        }
        frame.setOffset(offset1, offset2);

        // apply rescale slope, rescale intercept, pixel offset
        if (pixelOffset != 0 || slope != 1.0 || intercept != 0.0) {
            // Unlike the byte path, pixel representation comes from the frame's DicomObject rather
            // than the header field; pixel offset and intercept are again passed as one sum.
            LookupTableCache.getShortTable(dicom
                    .getPixelRepresentation(), bitsStored, slope, pixelOffset
                    + intercept).apply(data);
        }

        RenderedImage image = toUShortImage(data, width, height, bitsStored);
        return image;

    }

    /**
     * Burns graphics overlays into 8-bit pixel data in place, for groups 6000, 6002 and so on up
     * to 601E, and stops at the first group with no overlay data element (xxxx,3000). An exception
     * inside one group is printed, and the loop still moves on to the next group. Always returns
     * true.
     */
    public boolean burnOverlay(byte[] data, DicomFrame frame) {
        int pixelOffset = frame.getPixelOffset();
        int width = header.getColumns();
        int height = header.getRows();
        // Marked pixels get 255 minus the pixel offset, cast to byte; offset 0 writes 255 and
        // offset 128 writes 127.
        int setval = 255 - pixelOffset;

        StringTokenizer vs;
        String rows;
        String cols;
        int cntr = 0x6000;
        // grp is rebuilt from the counter after each step of 2 and joined to element numbers to
        // form tag keys such as grp,3000.
        String grp = NumberFormatter.toPaddedHex(cntr, 4);

        // overlay groups 6000 to 601E, until one has no overlay data
        for (DicomElement overlay = header.getElement(grp + ",3000"); overlay != null && cntr <= 0x601E;
                overlay = header.getElement(grp + ",3000")) {
            try {
                // xxxx,0050 - Overlay Origin
                DicomElement origin = header.getElement(grp + ",0050");
                // xxxx,0040 - Overlay Type [G = graphics, R = ROI]
                DicomElement type = header.getElement(grp + ",0040");
                // xxxx,0010 - Overlay Rows
                UnsignedShortElement rowRef = (UnsignedShortElement) header
                        .getElement(grp + ",0010");
                // xxxx,0011 - Overlay Columns
                UnsignedShortElement colRef = (UnsignedShortElement) header
                        .getElement(grp + ",0011");

                // Only graphics overlays of type G with data, origin, rows and columns present are
                // drawn; ROI overlays and incomplete groups are skipped without error.
                if (overlay != null && overlay.getLength() > 0 && origin != null
                        && type != null && type.getValue().equals("G")
                        && rowRef != null && colRef != null) {
                    byte[] mask;
                    // OW overlay data is read through its word element; any other VR is read
                    // through getBytes.
                    if (overlay.getVr().equals("OW"))
                        mask = ((OtherWordElement) overlay).getValueBytes();
                    else
                        mask = overlay.getBytes(false);
                    int j = 0, i = 0; // index variables
                    byte value = 0;

                    String value1;
                    String value2;

                    value1 = origin.getValue();
                    vs = new StringTokenizer(value1, "\\,");
                    // The origin must split into exactly two tokens on backslash or comma, or
                    // nothing is drawn for this group. Both values are 1-based, so origin 10,20
                    // gives i = 9 as the x offset and j = 19 as the y offset; a non-numeric token
                    // throws and is caught below.
                    if (vs.countTokens() == 2) {
                        value1 = vs.nextToken().trim();
                        value2 = vs.nextToken().trim();

                        // origin is 1-based
                        i = Integer.parseInt(value1);
                        j = Integer.parseInt(value2);
                        i--;
                        j--;
                        rows = rowRef.getValues()[0] + "";
                        cols = colRef.getValues()[0] + "";
                        int wid = Integer.parseInt(cols);
                        int hgt = Integer.parseInt(rows);

                        // one mask bit per overlay pixel, lowest bit first
                        int srcidx = 0, pos = 0, row = 0, col = 0;
                        int bX = 0;
                        int bY = 0;

                        // Walks every bit of the mask, lowest bit of each byte first. col wraps to
                        // 0 and row advances after every wid bits, and bits that fall outside the
                        // image are dropped. With origin 10,20, bit 0 of byte 0 writes data[19 *
                        // width + 9].
                        while (srcidx < mask.length) {
                            value = (byte) ((mask[srcidx] >> pos) & 1);
                            bX = i + col; // result x
                            bY = j + row; // result y

                            if (value != 0 && bX >= 0 && bX < width
                                    && bY >= 0 && bY < height)
                                data[(bY * width) + bX] = (byte) setval;
                            if (pos == 7) {
                                pos = 0;
                                srcidx++;
                            } else
                                pos++;

                            if (++col == wid) {
                                row++;
                                col = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
            cntr += 2;
            grp = NumberFormatter.toPaddedHex(cntr, 4);

        }
        return true;
    }

    /**
     * Burns graphics overlays into 16-bit pixel data in place for groups 6000 to 601E in steps of
     * 2, stopping at the first group with no overlay rows element (xxxx,0010) rather than no data.
     * Marked pixels get 65535 minus the pixel offset cast to short, so offset 0 stores -1, read
     * back as unsigned 65535. Always returns true.
     */
    public boolean burnOverlay(short[] data, DicomFrame frame) {
        int pixelOffset = frame.getPixelOffset();
        int width = header.getColumns();
        int height = header.getRows();
        int highBit = header.getHighBit(); //bit flag for pixel data
        int setval = 65535 - pixelOffset;

        StringTokenizer vs;
        String rows;
        String cols;
        int cntr = 0x6000;
        String grp = NumberFormatter.toPaddedHex(cntr, 4);
        // overlay groups 6000 to 601E, until one has no overlay rows
        for (; header.getElement(grp + ",0010") != null && cntr <= 0x601E;
                cntr += 2, grp = NumberFormatter.toPaddedHex(cntr, 4)) {
            // The overlay data element may be absent here; in that case the embedded-bit branch
            // below is tried instead.
            DicomElement data2 = header.getElement(grp + ",3000");
            try {
                // xxxx,0050 - Overlay Origin
                DicomElement origin = header.getElement(grp + ",0050");
                // xxxx,0040 - Overlay Type [G = graphics, R = ROI]
                DicomElement type = header.getElement(grp + ",0040");
                // xxxx,0100 - Overlay Bits Allocated
                UnsignedShortElement bitsAll = (UnsignedShortElement) header
                        .getElement(grp + ",0100");
                // xxxx,0102 - Overlay Bit Position
                UnsignedShortElement bitsPos = (UnsignedShortElement) header
                        .getElement(grp + ",0102");
                // xxxx,0010 - Overlay Rows
                UnsignedShortElement rowRef = (UnsignedShortElement) header
                        .getElement(grp + ",0010");
                // xxxx,0011 - Overlay Columns
                UnsignedShortElement colRef = (UnsignedShortElement) header
                        .getElement(grp + ",0011");

                // With separate overlay data, drawing matches the byte version bit for bit;
                // otherwise the else-if below looks for an overlay carried inside the pixel
                // values.
                if (data2 != null && data2.getLength() > 0 && origin != null
                        && type != null && type.getValue().equals("G")
                        && rowRef != null && colRef != null) {
                    byte[] mask;
                    if (data2.getVr().equals("OW"))
                        mask = ((OtherWordElement) data2).getValueBytes();
                    else
                        mask = data2.getBytes(false);
                    int j = 0, i = 0; // index variables
                    byte value = 0;

                    String value1;
                    String value2;

                    value1 = origin.getValue();
                    vs = new StringTokenizer(value1, "\\,");
                    if (vs.countTokens() == 2) {
                        value1 = vs.nextToken().trim();
                        value2 = vs.nextToken().trim();

                        // origin is 1-based
                        i = Integer.parseInt(value1);
                        j = Integer.parseInt(value2);
                        i--;
                        j--;
                        rows = rowRef.getValues()[0] + "";
                        cols = colRef.getValues()[0] + "";
                        int wid = Integer.parseInt(cols);
                        int hgt = Integer.parseInt(rows);

                        // one mask bit per overlay pixel, lowest bit first
                        int srcidx = 0, pos = 0, row = 0, col = 0;
                        int bX = 0;
                        int bY = 0;

                        while (srcidx < mask.length) {
                            value = (byte) ((mask[srcidx] >> pos) & 1);
                            bX = i + col; // result x
                            bY = j + row; // result y

                            if (value != 0 && bX >= 0 && bX < width
                                    && bY >= 0 && bY < height)
                                data[(bY * width) + bX] = (short) setval;

                            if (pos == 7) {
                                pos = 0;
                                srcidx++;
                            } else
                                pos++;

                            if (++col == wid) {
                                row++;
                                col = 0;
                            }
                        }
                    }
                } else if (origin != null && type != null
                        && type.getValue().equals("G") && bitsAll != null
                        && bitsAll.getLength() >= 2 && bitsPos != null
                        && bitsPos.getLength() >= 2 && bitsPos.getValues()[0] > highBit
                        && rowRef != null && rowRef.getLength() >= 2
                        && rowRef.getValues()[0] == height && colRef != null
                        && colRef.getLength() >= 2 && colRef.getValues()[0] == width) {
                    // overlay embedded in unused high bits of the pixel data
                    int j = 0, i = 0; // index variables

                    // This case needs the bit position above the image high bit and overlay rows
                    // and columns equal to the image size. Each US element must also be at least 2
                    // bytes long before its first value is read.
                    String value1;
                    String value2;

                    // case : Origin [1,1].
                    value1 = origin.getValue();
                    vs = new StringTokenizer(value1, "\\,");
                    if (vs.countTokens() == 2) {
                        value1 = vs.nextToken().trim();
                        value2 = vs.nextToken().trim();

                        i = Integer.parseInt(value1);
                        j = Integer.parseInt(value2);
                        // Only an origin of exactly 1,1 is burned, and then every pixel with the
                        // overlay bit set is replaced. Bit position 15 gives the mask (short)
                        // 0x8000, so a pixel of 0x8123 becomes setval.
                        if (i == 1 && j == 1) {
                            // burn based on bit position
                            short value = (short) (1 << bitsPos.getValues()[0]);
                            for (int t = 0; t < data.length; t++) {
                                if ((data[t] & value) != 0)
                                    data[t] = (short) setval;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Burns 1-bit graphics overlays into 8-bit RGB data in place, setting all three channels of
     * each marked pixel to 255. pos is where the image starts within data, and bandwise picks the
     * planar layout over pixel interleaved. Groups run from 6000 to 601E in steps of 2 and stop at
     * the first one without overlay data. Always returns true.
     */
    public boolean burnOverlayColor(byte[] data, int pos, int width, int height,
            boolean bandwise) {
        StringTokenizer vs;
        String rows;
        String cols;
        Object obj;
        int cntr = 0x6000;
        String grp = NumberFormatter.toPaddedHex(cntr, 4);

        obj = header.getElement(grp + ",3000");
        DicomElement data2 = null;

        // overlay groups 6000 to 601E, until one has no overlay data
        while (obj != null && cntr <= 0x601E) {
            grp = NumberFormatter.toPaddedHex(cntr, 4);
            data2 = (DicomElement) obj;
            try {
                // xxxx,0050 - Overlay Origin
                DicomElement origin = header.getElement(grp + ",0050");
                // xxxx,0100 - Overlay Bits Allocated
                UnsignedShortElement bA = (UnsignedShortElement) header
                        .getElement(grp + ",0100");
                // xxxx,0102 - Overlay Bit Position
                UnsignedShortElement bP = (UnsignedShortElement) header
                        .getElement(grp + ",0102");
                // xxxx,0040 - Overlay Type [G or R]
                DicomElement type = header.getElement(grp + ",0040");
                // xxxx,0010 - Overlay Rows
                UnsignedShortElement rowRef = (UnsignedShortElement) header
                        .getElement(grp + ",0010");
                // xxxx,0011 - Overlay Columns
                UnsignedShortElement colRef = (UnsignedShortElement) header
                        .getElement(grp + ",0011");

                // Requires type G, overlay bits allocated equal to 1 and bit position equal to 0,
                // each at least 2 bytes long, plus origin, rows and columns; other groups are
                // skipped.
                if (data2 != null && origin != null && type != null
                        && type.getValue().equals("G") && bA != null
                        && bA.getLength() >= 2 && bA.getValues()[0] == 1 && bP != null
                        && bP.getLength() >= 2 && bP.getValues()[0] == 0
                        && type.getValue().equals("G") && rowRef != null
                        && colRef != null) {
                    byte[] mask;
                    if (data2.getVr().equals("OW"))
                        mask = ((OtherWordElement) data2).getValueBytes();
                    else
                        mask = data2.getBytes(false);

                    int j = 0, i = 0; // index variables
                    byte value = 0;

                    String value1;
                    String value2;

                    value1 = origin.getValue();
                    vs = new StringTokenizer(value1, "\\,");

                    // As in the other burners, the origin needs exactly two 1-based tokens, the
                    // first used as the x offset and the second as the y offset.
                    if (vs.countTokens() == 2) {
                        value1 = vs.nextToken().trim();
                        value2 = vs.nextToken().trim();

                        // origin is 1-based
                        i = Integer.parseInt(value1);
                        j = Integer.parseInt(value2);
                        i--;
                        j--;
                        rows = rowRef.getValues()[0] + "";
                        cols = colRef.getValues()[0] + "";
                        int wid = Integer.parseInt(cols);
                        int hgt = Integer.parseInt(rows);

                        // one mask bit per overlay pixel, lowest bit first
                        int srcidx = 0, ss = 0;
                        int bX = 0, tX = 0;
                        int bY = 0, tY = 0;

                        // Bits are read lowest first. tX wraps at wid and tY counts rows, and
                        // pixels outside width by height are skipped.
                        while (srcidx < mask.length) {
                            value = (byte) ((mask[srcidx] >> ss) & 1);
                            bX = i + tX; // result x
                            bY = j + tY; // result y

                            // apply overlay
                            if (value != 0 && bX >= 0 && bX < width
                                    && bY >= 0 && bY < height) {
                                // Planar data takes the same offset in each of three width*height
                                // planes; interleaved data takes three adjacent bytes. With width
                                // 4, x 1 and y 2, interleaved writes pos + 27, 28 and 29.
                                if (bandwise) // band-by-band
                                {
                                    data[pos + (bY * width) + bX] = (byte) 255;
                                    data[pos + (width * height)
                                            + (bY * width) + bX] = (byte) 255;
                                    data[pos + (width * height * 2)
                                            + (bY * width) + bX] = (byte) 255;
                                } else { // pixel interleaved
                                    data[pos + (bY * width * 3) + (bX * 3)] = (byte) 255;
                                    data[pos + (bY * width * 3) + (bX * 3) + 1] = (byte) 255;
                                    data[pos + (bY * width * 3) + (bX * 3) + 2] = (byte) 255;
                                }
                            }

                            // move to the next bit
                            if (ss == 7) {
                                ss = 0;
                                srcidx++;
                            } else
                                ss++;

                            if (++tX == wid) {
                                // shift down a row, reset to beginning
                                tY++;
                                tX = 0;

                            } // overlay-pixels per row
                        }
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
            // Counter, group and element move together, so the loop test sees the next group's
            // overlay data.
            cntr += 2;
            grp = NumberFormatter.toPaddedHex(cntr, 4);
            obj = header.getElement(grp + ",3000");
        }
        return true;
    }

}
