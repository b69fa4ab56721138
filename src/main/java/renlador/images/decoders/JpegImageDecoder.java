/*
 * Turns one compressed frame of a DICOM object into a RenderedImage. prepare sets the frame's bit
 * depth and interpolation mode from the photometric interpretation and bits stored. decode then
 * decompresses the frame's pixel bytes in one of two ways: through NeoJPEGDecoder when isLoaded
 * reports it present, or through an ImageReader picked by findJpegReader and run by the JAI
 * ImageRead operation. Either way it ends with a byte or short pixel array. Overlays are burned
 * into that array when the header has overlay bits, and the array is then wrapped by the base
 * class's frame builders. Palette color indices are first expanded to RGB by applyPalette.
 * toByteArray, toShortArray and toRgbBytes copy samples out of the JAI image when the Image I/O
 * path was taken.
 */
package renlador.images.decoders;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.syntax.TransferSyntax;
import renlador.value.OtherWordElement;
import renlador.value.UnsignedShortElement;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * An image decoder capable of decoding JPEG frames, using 
 *  either the NeoJPEGDecoder class (from the CLib Package),
 *  or a Java Image I/O reader.
 */
public class JpegImageDecoder extends ImageDecoder {
   
   /**
    * Performs JPEG-specific preparatory work: determines the
    *  bit depth, source interpolation, etc. 
    */
   @Override
   public void prepare(DicomFrame dFrame) {
      // The photometric interpretation comes from the frame's DicomObject, while bits stored comes
      // from the decoder's header, so both must describe the same image.
      String  photoStr = dFrame.getDicomObject().getPhotometricInterpretation();
      int     bits     = header.getBitsStored();
      
      // Any photometric value starting with MONOCHROME takes this branch. Everything else,
      // including palette and YBR data, is set to 8 bit depth with interpolation 2.
      if(photoStr.startsWith("MONOCHROME")) {
         // Example: bits stored 12 gives bit depth 16 with interpolation 1, while bits stored 8
         // falls through to the byte branch.
         if(bits > 8) {
            dFrame.setBitDepth(16);
            dFrame.setInterpolation(1);
         }
         else {
            dFrame.setBitDepth(8);
            dFrame.setInterpolation(0);
            
            // The frame's pixel range can override the 8 bit choice. The range -128..255 covers
            // both signed and unsigned bytes, so a minimum of -200 or a maximum of 300 raises the
            // depth to 16.
            int min = dFrame.getMinPixel();
            int max = dFrame.getMaxPixel();

            if(min < -128 || max > 255) {
               dFrame.setBitDepth(16); // we mis-identified a short image as a byte image
               dFrame.setInterpolation(1);
            }
         }
         
      }
      else {
         // Non-monochrome frames are always treated as 8 bits per sample here, whatever bits
         // stored says.
         dFrame.setBitDepth(8);
         dFrame.setInterpolation(2);
      }
   }
   
   /**
    * Decodes a frame of JPEG image data (decompresses it). If the
    *  NeoJPEGDecoder class is present (CLib Package), then that
    *  class is used to decode the data, otherwise the fall-back
    *  method is used, which requires Java Image IO (and Java
    *  Advanced Imaging) with a suitable reader.
    *
    * @param dFrame the frame to be decoded
    * @return a decoded version of the same frame
    *
    * @exception CodecFormatException
    * @exception OutOfMemoryError
    */
   @Override
   public RenderedImage decode(DicomFrame dFrame) 
      throws CodecFormatException
   {
      
      // image is set only on the Image I/O path. bytePixels or shortPixels are filled either by
      // NeoJPEGDecoder or by extraction from image further down. decompress records whether the
      // NeoJPEGDecoder call succeeded.
      RenderedOp   image       = null;
      byte[]       bytePixels  = null;
      boolean      decompress  = false;
      // hasYBRFCOLOR is set only in the color branch, so monochrome decodes always pass false to
      // NeoJPEGDecoder.
      boolean      hasYBRFCOLOR = false, addOverlays = false;
      short[]      shortPixels = null;
      ByteArraySeekableStream byteStream = null;
      ImageReader      jReader   = null;
      DicomObject      dObject   = dFrame.getDicomObject();
      int              columns   = dObject.getColumns();
      int              rows      = dObject.getRows();
      String           photoStr  = dObject.getPhotometricInterpretation();
      
      // Every Throwable raised inside is caught at the end. OutOfMemoryError is rethrown
      // unchanged, and anything else becomes a CodecFormatException carrying only the original
      // message.
      try {
         // first get the pixel data, if we can't, we can't do anything!
         byte[] jpegData        =  dFrame.getPixelBytes();

         if (jpegData == null)
            throw new CodecFormatException("Pixel Data for frame # " + dFrame.getFrameNumber() + " is not available");
            
         // Only overlay group 6000 is checked. A length of at least 2 bytes, room for one unsigned
         // short, is enough to turn overlay burning on for the chosen branch below.
         DicomElement ovBits         = header.getElement("6000,0010");
         if((ovBits != null) && (ovBits.getLength() >= 2)) addOverlays = true;
                  
         // NeoJPEGDecoder decodes straight into pixel arrays when it is available,
         // otherwise the frame is read through Java Image IO and JAI
         if(NeoJPEGDecoder.isLoaded()) {
            // A nonzero pixel representation marks samples as signed, and this flag is passed to
            // every NeoJPEGDecoder call.
            boolean bSigned  = (dObject.getPixelRepresentation() != 0);
            int     bits;
                        
            // for these transfer syntaxes the precision is taken from the JPEG stream itself
            if(TransferSyntax.isJpegGroupA(header.getByteOrder()) || TransferSyntax.isJpegGroupB(header.getByteOrder())) {
               bits = NeoJPEGDecoder.findPrecision(jpegData);
            }
            else {
               // Syntaxes outside JPEG groups A and B use the header's bits stored as the
               // precision instead.
               bits = header.getBitsStored();
            }
            
            NeoJPEGDecoder neoJPEGDec = new NeoJPEGDecoder();
            
            if(photoStr.startsWith("MONOCHROME")) {
               // Precision of 8 bits or less decodes into one byte per pixel, and more into one
               // short per pixel. The array has columns*rows entries, e.g. 262144 for 512x512.
               if(bits <= 8) {
                  bytePixels = new byte[columns*rows];
                  
                  // The syntax tests run in order: group A or B, then JPEG 2000, then the Part 2
                  // group. A syntax matching none leaves decompress false, which ends in the
                  // failure exception below.
                  if(TransferSyntax.isJpegGroupA(header.getByteOrder()) || TransferSyntax.isJpegGroupB(header.getByteOrder())) { // JPEG
                     decompress = neoJPEGDec.decodeJPEGByteArray(jpegData, bytePixels, bits, hasYBRFCOLOR, bSigned);
                  }
                  else if(TransferSyntax.isJpeg2000Group(header.getByteOrder())) { // JPEG 2000
                     decompress = neoJPEGDec.decodeJPEG2000ByteArray(jpegData, bytePixels, bits, hasYBRFCOLOR, bSigned);
                  }
                  else if(TransferSyntax.isJpeg2000Part2Group(header.getByteOrder())) { // JPEG LS
                     decompress = neoJPEGDec.decodeJPEGLSByteArray(jpegData, bytePixels, bits, hasYBRFCOLOR, bSigned);
                  }
               }
               else {
                  shortPixels = new short[columns*rows];

                  if(TransferSyntax.isJpegGroupA(header.getByteOrder()) || TransferSyntax.isJpegGroupB(header.getByteOrder())) { // JPEG
                     decompress = neoJPEGDec.decodeJPEGByteArray(jpegData, shortPixels, bits, hasYBRFCOLOR, bSigned);
                  }
                  else if(TransferSyntax.isJpeg2000Group(header.getByteOrder())) { // JPEG 2000
                     decompress = neoJPEGDec.decodeJPEG2000ByteArray(jpegData, shortPixels, bits, hasYBRFCOLOR, bSigned);
                  }
                  else if(TransferSyntax.isJpeg2000Part2Group(header.getByteOrder())) { // JPEG LS
                     decompress = neoJPEGDec.decodeJPEGLSByteArray(jpegData, shortPixels, bits, hasYBRFCOLOR, bSigned);
                  }
               }
            }
            else { // color, 8 bits per sample
               // Any photometric value containing YBR marks the decoded bytes as YCbCr that may
               // need manual conversion. The buffer holds three interleaved bytes per pixel.
               hasYBRFCOLOR = (photoStr.indexOf("YBR") >= 0);
               bytePixels  = new byte [columns*rows*3];
               
               if(TransferSyntax.isJpegGroupA(header.getByteOrder()) || TransferSyntax.isJpegGroupB(header.getByteOrder())) { // JPEG
                  decompress = neoJPEGDec.decodeJPEGByteArray(jpegData, bytePixels, bits, hasYBRFCOLOR, bSigned);
                  // The flag is passed into the decoder call first and only then cleared, so JPEG
                  // group output always skips the manual conversion loop.
                  hasYBRFCOLOR = false;
               }
               else if(TransferSyntax.isJpeg2000Group(header.getByteOrder())) { // JPEG 2000
                  // For JPEG 2000, YBR_RCT and YBR_ICT skip the manual conversion, so only other
                  // YBR values such as YBR_FULL are converted after decoding.
                  if(photoStr.equals("YBR_RCT") || photoStr.equals("YBR_ICT")) hasYBRFCOLOR = false;
                  decompress = neoJPEGDec.decodeJPEG2000ByteArray(jpegData, bytePixels, bits, hasYBRFCOLOR, bSigned);
               }
               else if(TransferSyntax.isJpeg2000Part2Group(header.getByteOrder())) { // JPEG LS
                  decompress = neoJPEGDec.decodeJPEGLSByteArray(jpegData, bytePixels, bits, hasYBRFCOLOR, bSigned);
               }

               // need to convert YBR_FULL to RGB
               if(decompress && hasYBRFCOLOR) {
                  // Converts interleaved Y, Cb, Cr triples in place. Example: Y=100, Cb=128,
                  // Cr=200 gives r=100+1.402*72=200.9, truncated to 200; g=100-0.71414*72=48.6,
                  // truncated to 48; b=100.
                  int y, cb, cr;    
                  int r  = 0, g  = 0, b  = 0;
                  
                  for(int ii=0; ii<bytePixels.length; ii+=3)  {
                     y  = (int) (bytePixels[ii  ] & 0xff); 
                     cb = (int) (bytePixels[ii+1] & 0xff); 
                     cr = (int) (bytePixels[ii+2] & 0xff); 
                     
                     // conversion to RGB from YCbCr ---
                     r  = (int) (y + 1.402 * (cr-128));
                     g  = (int) (y - 0.34414* (cb-128)- 0.71414*(cr-128));
                     b  = (int) (y + 1.772 * (cb-128));
                  
                     // Clamping keeps each channel in 0..255 before the byte cast. For example,
                     // Y=250 and Cr=255 give r=428, which becomes 255 rather than wrapping around.
                     r =   Math.min(Math.max((int)r, 0), 255);
                     g =   Math.min(Math.max((int)g, 0), 255);
                     b =   Math.min(Math.max((int)b, 0), 255);                  
                     
                     bytePixels[ii  ] = (byte) r;
                     bytePixels[ii+1] = (byte) g; 
                     bytePixels[ii+2] = (byte) b; 
                  }
               }         
            }
            
            // A false result covers both a failed decode and a transfer syntax that matched no
            // decoder branch.
            if(!decompress) {
               throw new CodecFormatException("Decoding of image through NeoJPEGDecoder failed");
            }
         }
         else {
         	// On the Image I/O path, the compressed bytes are wrapped in a seekable stream that
         	// the JAI read operation consumes.
         	byteStream   = new ByteArraySeekableStream(jpegData);
            // The header's byte order code is mapped to a transfer syntax UID to pick a reader. A
            // null result means no usable reader for that syntax and bit depth.
            jReader      = findJpegReader(TransferSyntax.codeToUid(header.getByteOrder()), header.getBitsStored());
            
            if(jReader == null) throw new CodecFormatException("Unable to find an appropriate JPEG decoder: neither NeoJPEGDecoder nor an appropriate JIIO reader is available");
            
            // Parameters are added in the ImageRead operation's positional order. The reader goes
            // last, so JAI uses this specific reader rather than choosing its own.
            ParameterBlock pb = new ParameterBlock();
            pb.add(byteStream);
            pb.add(new Integer(0));    // index
            pb.add(Boolean.FALSE);     // isMetadata
            pb.add(Boolean.FALSE);     // readThumbNails
            pb.add(Boolean.FALSE);     // verifyInputs
            pb.add(null);              // ImageListener
            pb.add(null);              // ProgressListener
            pb.add(null);              // Param
            pb.add(jReader);
            
            image = JAI.create("ImageRead", pb);
            pb.removeParameters();
            pb    = null;
         }
         
         // Extraction runs only when image was produced, that is, when NeoJPEGDecoder was not
         // used. Its conditions mirror the frame-building branches below. Single-sample monochrome
         // of 8 bits or less becomes bytes, and more than 8 bits becomes shorts. Single-sample
         // palette color becomes byte indices. Anything else becomes interleaved RGB through
         // toRgbBytes.
         if(image != null &&
            bytePixels == null && photoStr.startsWith("MONOCHROME") && 
            header.getSamplesPerPixel() == 1 && header.getBitsStored() <= 8) {
            bytePixels = toByteArray(image);
         }
         else if (image != null && shortPixels == null && photoStr.startsWith("MONOCHROME") && 
            header.getSamplesPerPixel() == 1 && header.getBitsStored() > 8) {
            shortPixels = toShortArray(image);
         }
         else if(image != null && bytePixels == null && photoStr.equalsIgnoreCase("PALETTE COLOR") &&
                 header.getSamplesPerPixel() == 1 && header.getBitsStored() <= 8) {
            bytePixels = toByteArray(image);
         }
         else if (image != null && bytePixels == null) {
            bytePixels = toRgbBytes(image);
         }
                  
         RenderedImage rImage = null;
         
         // Byte and short monochrome get overlays burned into the raw samples before
         // decodeByteFrame or decodeShortFrame builds the frame. Palette indices are expanded to
         // RGB before their overlay is burned. All other cases are treated as interleaved RGB
         // bytes.
         if(bytePixels != null && photoStr.startsWith("MONOCHROME") && 
            header.getSamplesPerPixel() == 1 && header.getBitsStored() <= 8) {
            if(addOverlays) burnOverlay(bytePixels, dFrame);
            
            rImage = decodeByteFrame(bytePixels, dFrame);
         }
         else if (shortPixels != null && photoStr.startsWith("MONOCHROME") && 
            header.getSamplesPerPixel() == 1 && header.getBitsStored() > 8) {
            if(addOverlays) burnOverlay(shortPixels, dFrame);
            
            rImage = decodeShortFrame(shortPixels, dFrame);
         }
         else if(bytePixels != null && photoStr.equalsIgnoreCase("PALETTE COLOR") &&
            header.getSamplesPerPixel() == 1 && header.getBitsStored() <= 8) {
            // Alpha 0 is passed, and the returned array has three bytes per pixel, replacing the
            // one-byte-per-pixel indices.
            bytePixels = applyPalette(bytePixels, 0, columns, rows);
            if(addOverlays) burnOverlayColor(bytePixels, 0, columns, rows, false);
            
            rImage = toRgbImage(bytePixels, columns, rows, false);
         }
         else {
            if(addOverlays) burnOverlayColor(bytePixels, 0, columns, rows, false);
            
            rImage = toRgbImage(bytePixels, columns, rows, false);
         }
         
         /******* cleanup **************/
         if(jReader != null) {
            // Reader and stream are released once pixel extraction is finished. Both stay null on
            // the NeoJPEGDecoder path, so nothing is closed there.
            jReader.dispose();
            jReader = null;
         }
         if(byteStream != null) {
            byteStream.close();
            byteStream = null;
         }
         
         return rImage;
      }
      catch(Throwable t) {
      	t.printStackTrace();
      	
      	// OutOfMemoryError keeps its own type for callers, while every other failure is reduced to
      	// a CodecFormatException.
      	if(t instanceof OutOfMemoryError) 
      	   throw (OutOfMemoryError) t;
      	else
      	   throw new CodecFormatException(t.getMessage());
      }
   }
   
   /**
    * Finds an ImageReader capable of reading the specified
    *  transfer syntax. The bit depth is used only when falling
    *  back to Java's default JPEG decoder (8 bit per sample only).
    *
	* @param xferSyntaxUid  the transfer syntax to be decoded
	* @param bitsStored     the bits stored, applies only when falling back to the default JPEG decoder
	* @return an ImageReader capable of decoding such imagery
    */
   public static ImageReader findJpegReader(String xferSyntaxUid, int bitsStored) {
      // Each UID family asks ImageIO for readers of one format name and rescans plugins once if
      // none are registered. It then takes the first reader whose toString contains a marker
      // string. Some families then fall back to the first reader of that format.
      Iterator  itr     = null;
      ImageReader reader= null;
      
      // The lossless and extended JPEG syntaxes are served by readers registered as jpeg-lossless.
      if(
          xferSyntaxUid.equals("1.2.840.10008.1.2.4.57")  // JPEG lossless / extended
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.58")
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.65")
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.66")
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.70"))
      {
      	itr = ImageIO.getImageReadersByFormatName("jpeg-lossless");
         
      	if(!itr.hasNext()) {
      		ImageIO.scanForPlugins();
      		
      		itr = ImageIO.getImageReadersByFormatName("jpeg-lossless");
      	}
      		
         // Keeps the first reader whose toString mentions CLibJPEGImageReader and skips the rest.
         // If none matches, reader is still null when the loop ends.
         while(itr.hasNext() && reader == null) {
            reader = (ImageReader) itr.next();
            if(reader.toString().indexOf("CLibJPEGImageReader") == -1) reader = null;
         }
         
         // without CLib, any reader of the format will do (TwelveMonkeys' pure-Java JPEG reader)
         if(reader == null) {
            // A fresh iterator is needed because the loop above consumed the first one. Whichever
            // reader is listed first is taken.
            itr = ImageIO.getImageReadersByFormatName("jpeg-lossless");
            
            if(itr.hasNext()) reader = (ImageReader) itr.next();
         }
      }
      else if(
          xferSyntaxUid.equals("1.2.840.10008.1.2.4.80")  // JPEG-LS Lossless
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.81")) // JPEG-LS Lossy (Near-Lossless)
      {
         // JPEG-LS syntaxes accept only a CLibJPEGImageReader. There is no fallback, so without
         // one this method returns null.
         itr = ImageIO.getImageReadersByFormatName("jpeg-ls");
      	
         if(!itr.hasNext()) {
      		ImageIO.scanForPlugins();
      		
      		itr = ImageIO.getImageReadersByFormatName("jpeg-ls");
      	}
      	while(itr.hasNext() && reader == null) {
            reader = (ImageReader) itr.next();
            if(reader.toString().indexOf("CLibJPEGImageReader") == -1) reader = null;
         }
      }
      else if(
          xferSyntaxUid.equals("1.2.840.10008.1.2.4.90")  // JPEG 2000 family
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.91")
          
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.92")
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.93")

       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.94")
       || xferSyntaxUid.equals("1.2.840.10008.1.2.4.95"))
      {
      	// JPEG 2000 syntaxes prefer a reader whose toString contains J2KImageReader@ and otherwise
      	// take the first jpeg2000 reader listed.
      	itr = ImageIO.getImageReadersByFormatName("jpeg2000");
      		
         if(!itr.hasNext()) {
      		ImageIO.scanForPlugins();
      		
      		itr = ImageIO.getImageReadersByFormatName("jpeg2000");
      	}
         while(itr.hasNext() && reader == null) {
            reader = (ImageReader) itr.next();
            if(reader.toString().indexOf("J2KImageReader@") == -1) reader = null;
         }
         
         if(reader == null) {
            itr = ImageIO.getImageReadersByFormatName("jpeg2000");
            
            if(itr.hasNext()) reader = (ImageReader) itr.next();
         }
      }
      else {
         // Any other UID, including unrecognized ones, is looked up as plain jpeg.
         itr = ImageIO.getImageReadersByFormatName("jpeg");
         
      	if(!itr.hasNext()) {
      		ImageIO.scanForPlugins();
      		
      		itr = ImageIO.getImageReadersByFormatName("jpeg");
      	}
      	while(itr.hasNext() && reader == null) {
            reader = (ImageReader) itr.next();
            if(reader.toString().indexOf("CLibJPEGImageReader") == -1) reader = null;
         }
         
         // The generic jpeg fallback is used only when bitsStored is 8 or less. For example, 12
         // bit data with no CLib reader yields null, which decode turns into a
         // CodecFormatException.
         if(reader == null && bitsStored <= 8) {
         	itr = ImageIO.getImageReadersByFormatName("jpeg");
      		
            if(itr.hasNext()) reader = (ImageReader) itr.next();
         }
      }
      
      return reader;
   }
   
   /**
    * Applies a color palette to 8 bit per sample imagery.
    *
    * @param palBytes   8 bit imagery to color
    * @param alpha      the alpha value (0 = solid color, 255 = invisible)
    * @param columns    the number of columns in the image
    * @param rows       the number of rows in the image
    * @return           the resulting RGB image as a byte array
    */
   public byte[] applyPalette(byte[] palBytes, int alpha, int columns, int rows) 
   {
      byte[] redLut   = null, greenLut = null, blueLut = null;
      byte[] rgbBytes = null;
      
      // The three palette descriptors must be UnsignedShortElements with at least three values:
      // entry count, first mapped pixel value and bits per entry. Only the last two are used
      // below.
      DicomElement redDesc  = header.getElement("0028,1101");
      
      int redFirst   = ((UnsignedShortElement) redDesc).getValues()[0];
      int redSecond  = ((UnsignedShortElement) redDesc).getValues()[1];
      int redBits    = ((UnsignedShortElement) redDesc).getValues()[2];
      
      DicomElement greenDesc = header.getElement("0028,1102");
      
      int greenFirst = ((UnsignedShortElement) greenDesc).getValues()[0];
      int greenSecond= ((UnsignedShortElement) greenDesc).getValues()[1];
      int greenBits  = ((UnsignedShortElement) greenDesc).getValues()[2];
      
      DicomElement blueDesc = header.getElement("0028,1103");
      
      int blueFirst  = ((UnsignedShortElement) blueDesc).getValues()[0];
      int blueSecond = ((UnsignedShortElement) blueDesc).getValues()[1];
      int blueBits   = ((UnsignedShortElement) blueDesc).getValues()[2];
         
      // 8 bits per LUT!
      DicomElement redLutElement = header.getElement("0028,1201");
      
      // A 16 bit table is cut to 8 bits by keeping the high byte, e.g. 0xABCD/256 = 0xAB. Its data
      // may be US or OW. Any other width uses the raw bytes of an OW element directly as the
      // table.
      if(redBits == 16) {
         int[] redShorts = (redLutElement.getVr().equalsIgnoreCase("US")) 
            ? ((UnsignedShortElement) redLutElement).getValues()
            : ((OtherWordElement)     redLutElement).getWords ();
            
         redLut = new byte[redShorts.length];
         
         for(int ii=0; ii<redShorts.length; ii++) {
            redLut[ii] = (byte) (redShorts[ii]/256);
         }
      }
      else {
	      redLut = ((OtherWordElement) redLutElement).getValueBytes();
      }
				
      DicomElement greenLutElement = header.getElement("0028,1202");
      
      // 8 bits per LUT!
      if(greenBits == 16) {
         int[] greenShorts = (greenLutElement.getVr().equalsIgnoreCase("US")) 
            ? ((UnsignedShortElement) greenLutElement).getValues()
            : ((OtherWordElement)     greenLutElement).getWords ();
            
         greenLut = new byte[greenShorts.length];
         
         for(int ii=0; ii<greenShorts.length; ii++) {
            greenLut[ii] = (byte) (greenShorts[ii]/256);
         }
      }
      else {
	      greenLut = ((OtherWordElement) greenLutElement).getValueBytes();
      }
               
      DicomElement blueLutElement = header.getElement("0028,1203");
      
      // 8 bits per LUT!
      if(blueBits == 16) {
         int[] blueShorts = (blueLutElement.getVr().equalsIgnoreCase("US")) 
            ? ((UnsignedShortElement) blueLutElement).getValues()
            : ((OtherWordElement)    blueLutElement).getWords ();
            
         blueLut = new byte[blueShorts.length];
         
         for(int ii=0; ii<blueShorts.length; ii++) {
            blueLut[ii] = (byte) (blueShorts[ii]/256);
         }
      }
      else {
	      blueLut = ((OtherWordElement) blueLutElement).getValueBytes();
      }
      
      // The output holds R, G, B bytes for each pixel, and only the first columns*rows bytes of
      // palBytes are read.
      rgbBytes = new byte[columns * rows * 3];
      
      // Example: with a first mapped value of 16 and a 256-entry table, pixel 20 reads entry 4,
      // pixel 10 is clamped to entry 0, and pixel 255 reads entry 239.
      for(int ii=0; ii<(columns*rows); ii++) {
         // the second descriptor value is the pixel value of the first entry; values outside
         //  a table use its nearest entry
         rgbBytes[ii*3  ]= RleImageDecoder.lutValue(redLut, palBytes[ii]&0xff, redSecond);
         rgbBytes[ii*3+1]= RleImageDecoder.lutValue(greenLut, palBytes[ii]&0xff, greenSecond);
         rgbBytes[ii*3+2]= RleImageDecoder.lutValue(blueLut, palBytes[ii]&0xff, blueSecond);
      }
      
      return rgbBytes;
   }
   
   /**
    * Converts the rendered image into an array of bytes.
    */
   protected byte[] toByteArray(RenderedImage image) {
      byte[]        bytes       = null;
      int           width       = 0, height = 0;
      Raster        raster      = null;
      
      // getData yields one Raster covering the whole image. Only band 0 is read, row by row, and
      // each sample is cast to byte, which keeps its low 8 bits.
      raster      = image.getData();
      width       = raster.getWidth();
      height      = raster.getHeight();
      bytes       = new byte [width*height];
      
      for(int yy=0; yy<height; yy++) {
         for(int xx=0; xx<width; xx++) {
            bytes[yy*width + xx] = (byte) raster.getSample(xx, yy, 0);
         }
      }
      
      return bytes;
   }
   
   /**
    * Converts the rendered image into an array of shorts.
    */
   protected short[] toShortArray(RenderedImage image) {
      short[]       shorts       = null;
      int           width       = 0, height = 0;
      Raster        raster      = null;
      
      raster      = image.getData();
      width       = raster.getWidth();
      height      = raster.getHeight();
      shorts      = new short [width*height];
      
      for(int yy=0; yy<height; yy++) {
         for(int xx=0; xx<width; xx++) {
           // The cast to short keeps the low 16 bits, so an unsigned sample above 32767, such as
           // 40000, comes out negative.
           shorts[(yy*width + xx)] = (short) raster.getSample(xx, yy, 0);
         }
      }
      
      return shorts;
   }
   
   /**
    * Extracts the image bytes from a rendered image, converts
    *  YCbCr to RGB (if necessary), and returns a byte array
    *  suitable for direct conversion to a BufferedImage.
    *  Returns null for any other color space.
    */
   public byte[] toRgbBytes(RenderedImage image) {
      // The color space type of the image's color model picks the path. RGB and YCbCr are
      // converted, and any other type returns null.
      int      colModel    = image.getColorModel().getColorSpace().getType();
      int      pixels      = 0;
      int      width       = 0, height = 0;
      byte[]   pixelBuffer = null;
   
      Raster        raster      = image.getData();
      SampleModel   sampModel   = raster.getSampleModel();
      width  = raster.getWidth();
      height = raster.getHeight();
   
      // check for the nice, easy case --- color with one byte per sample
      if(colModel == ColorSpace.TYPE_RGB && sampModel instanceof ComponentSampleModel) {
         ComponentSampleModel compSamples = (ComponentSampleModel) sampModel;
         int[] bandOffset= compSamples.getBandOffsets();            
   
         // six conditions for a fast conversion...
         if(compSamples.getNumBands()      == 3           &&
            bandOffset[0]                 == 0           &&
            bandOffset[1]                 == 1           && 
            bandOffset[2]                 == 2           && 
            compSamples.getPixelStride()  == 3           && 
            compSamples.getScanlineStride() == 3*width)   
         {
            DataBuffer   buffer = raster.getDataBuffer();
   
            if(buffer instanceof DataBufferByte) {
               // The backing array may be longer than the image itself. For a 100x100 image it
               // must hold exactly 30000 bytes; any other length falls back to the per-sample
               // copy.
               pixelBuffer = ((DataBufferByte) buffer).getData();
            
               // make sure the data has the expected length
               if(pixelBuffer.length != (width*height*3)) {
                  pixelBuffer = null;
               }
            }
         }
      }
           
      // if this case didn't work then we need to use the slower method
      if(pixelBuffer == null) {
         pixelBuffer =  new byte[3*(width*height)];
         pixels      =  0;
            
         // The slow RGB path reads bands 0 to 2 for each pixel, row by row, and keeps the low byte
         // of each sample.
         if(colModel == ColorSpace.TYPE_RGB){
            for (int yy = 0; yy < height; yy++) {
               for (int xx = 0; xx < width;  xx++) {
                  pixelBuffer[pixels++] = (byte) (raster.getSample(xx, yy, 0) & 0xff);
                  pixelBuffer[pixels++] = (byte) (raster.getSample(xx, yy, 1) & 0xff);
                  pixelBuffer[pixels++] = (byte) (raster.getSample(xx, yy, 2) & 0xff);
               }
            }
         }
         else if(colModel == ColorSpace.TYPE_YCbCr) {
            // The YCbCr path uses the same coefficients, truncation and 0..255 clamping as the
            // conversion loop in decode.
            int y, cb, cr;    
            int r  = 0, g  = 0, b  = 0;
            
            for (int yy = 0; yy < height; yy++) {
               for (int xx = 0; xx < width;  xx++) {
                  y  = (int)  (raster.getSample(xx, yy, 0) & 0xff); 
                  cb = (int)  (raster.getSample(xx, yy, 1) & 0xff); 
                  cr = (int)  (raster.getSample(xx, yy, 2) & 0xff); 
                  
                  // conversion to RGB from YCbCr ---
                  r  = (int) (y + 1.402 * (cr-128));
                  g  = (int) (y - 0.34414* (cb-128)- 0.71414*(cr-128));
                  b  = (int) (y + 1.772 * (cb-128));
               
                  r =   Math.min(Math.max((int)r, 0), 255);
                  g =   Math.min(Math.max((int)g, 0), 255);
                  b =   Math.min(Math.max((int)b, 0), 255);
               
                  pixelBuffer[pixels++] = (byte) r;
                  pixelBuffer[pixels++] = (byte) g; 
                  pixelBuffer[pixels++] = (byte) b; 
               }
            }
         }
         else {
            // Color spaces other than RGB and YCbCr, such as grayscale, produce no buffer.
            pixelBuffer = null;
         }
      }
      
      return pixelBuffer;
   }
}
