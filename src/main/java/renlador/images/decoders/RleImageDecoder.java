package renlador.images.decoders;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.value.OtherWordElement;
import renlador.value.UnsignedShortElement;

import java.awt.image.RenderedImage;

/**
 * Decoder that decompresses RLE encoded palette color image data.
 */
public class RleImageDecoder extends ImageDecoder {
   
   /**
    * Performs RLE-specific preparatory work: determines the
    *  bit depth, source interpolation, etc. 
    */
   @Override
   public void prepare(DicomFrame dFrame) {
      // The output is always 8-bit RGB built from the palette, whatever the header says.
      dFrame.setBitDepth(8);
      dFrame.setInterpolation(2);
   }
   
   /**
    * Decodes the RLE stream of one frame, expanding each palette index into three RGB bytes
    * through the red, green and blue tables, and burns in overlays when present.
    */
   @Override
   public RenderedImage decode(DicomFrame dFrame) 
      throws CodecFormatException
   {
      byte[]           pixels   = null, rgbBytes = null;
      int              columns  = 0, rows = 0, segments = 0, ii = 0, count = 0;
      int[]            offsets  = null;
      DicomObject      dObject  = dFrame.getDicomObject();
      
      columns = dObject.getColumns ();
      rows    = dObject.getRows    ();
      
      try{
         // first get the pixel data, if we can't, we can't do anything!
         pixels   =  dFrame.getPixelBytes();

         if(pixels == null)
            throw new CodecFormatException("Pixel Data for frame # " + dFrame.getFrameNumber() + " is not available");
         
         // Descriptors and tables are read as in JpegImageDecoder.applyPalette, except that 16-bit
         // tables are always taken as OW words.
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
         byte[]       redLut;
         
         // Keeps the high byte of each 16-bit entry, e.g. 0xABCD becomes 0xAB.
         if(redBits == 16) {
            int[] redShorts = ((OtherWordElement) redLutElement).getWords();
            
            redLut = new byte [redShorts.length];
            
            for(ii=0; ii<redShorts.length; ii++) {
               redLut[ii] = (byte) (redShorts[ii]/256);
            }
         }
         else {
	         redLut = ((OtherWordElement) redLutElement).getValueBytes();
         }
         					
         DicomElement greenLutElement = header.getElement("0028,1202");
         byte[]       greenLut;
         
         if(greenBits == 16) {
            int[] greenShorts = ((OtherWordElement) greenLutElement).getWords();
            
            greenLut = new byte [greenShorts.length];
            
            for(ii=0; ii<greenShorts.length; ii++) {
               greenLut[ii] = (byte) (greenShorts[ii]/256);
            }
         }
         else {
	         greenLut = ((OtherWordElement) greenLutElement).getValueBytes();
         }
                  
         DicomElement blueLutElement = header.getElement("0028,1203");
         byte[]       blueLut;
         
         if(blueBits == 16) {
            int[] blueShorts = ((OtherWordElement) blueLutElement).getWords();
            
            blueLut = new byte [blueShorts.length];
            
            for(ii=0; ii<blueShorts.length; ii++) {
               blueLut[ii] = (byte) (blueShorts[ii]/256);
            }
         }
         else {
	         blueLut = ((OtherWordElement) blueLutElement).getValueBytes();
         }
						
         // first four bytes should be an unsigned 32 bit little-endian number (long int)
         //  RLE header contains number of segments
         segments = (0xff   & ((int) pixels[0])) 
                   | (0xff00 & ((int) pixels[1]) << 8) 
                   | (0xff0000&((int) pixels[2]) << 16)
                   | (0xff000000&((int)pixels[3]) << 24);
         
         // next segments*4 numbers are an array of unsigned 32 bit little-endian 
         //  numbers (long int's) that represent offsets of each segment
         ii          = 4;
         // At most 15 offsets fit in the 64-byte header: 4 bytes of count plus 15*4 = 60 bytes. A
         // count with its top bit set is negative as an int, so this allocation throws, which
         // surfaces as a CodecFormatException.
         offsets     = new int[Math.min(segments, 15)];
         
         while(( count < segments) && (count<15) ) {
            offsets[count] = (0xff & ((int) pixels[ii])) 
                            | (0xff00 & ((int) pixels[ii+1]) <<8) 
                            | (0xff0000&((int) pixels[ii+2]) <<16)
                            | (0xff000000&((int) pixels[ii+3])<<24);
                            
            count ++;
            ii    +=4;
         }
         
         // Output holds three bytes per pixel. count always advances by 3 and this length is a
         // multiple of 3, so checking count alone keeps each group of three writes in bounds.
         rgbBytes    = new byte[columns*rows*3];
         count       = 0;
         // Decoding runs from the end of the header to the end of the frame data as one stream.
         ii          = 64;		// the RLE header occupies 64 bytes
         
         while(ii < pixels.length) {
            
            // Control bytes are signed here: 0..127 starts a literal run, -127..-1 (0x81..0xFF) a
            // repeat, and -128 (0x80) is skipped.
            if(pixels[ii] >= 0 && pixels[ii] <= 0x7f) {
               // the next (n+1) bytes are literal copies
               for(int jj=0; (jj < (pixels[ii] + 1)) && (count<rgbBytes.length) && (ii + 1 + jj) < pixels.length; jj++) {
                  rgbBytes[count++] = lutValue(redLut,   pixels[ii+1+jj]&0xff, redSecond);
                  rgbBytes[count++] = lutValue(greenLut, pixels[ii+1+jj]&0xff, greenSecond);
                  rgbBytes[count++] = lutValue(blueLut,  pixels[ii+1+jj]&0xff, blueSecond);
               }
               // Skips the control byte plus its n+1 literals, e.g. control 2 advances by 4. The
               // copy loop also stops at the end of the data or of the output.
               ii += pixels[ii] + 2;
            }
            else if(pixels[ii] <= (byte)0xff	&& pixels[ii] >= (byte)0x81) {
               // the next byte is repeatedly copied (-n+1) times
               int jj = 0;
               // A repeat control in the last byte has no value to copy, so nothing is written for
               // it.
               if((ii + 1) < pixels.length) {
                  // The repeat count is 1 - n for negative n, e.g. 0xFF (-1) gives 2 copies and
                  // 0x81 (-127) gives 128.
                  for(jj=0; (jj < (-pixels[ii] + 1)) &&  (count < rgbBytes.length); jj++) {
                     rgbBytes[count]  = lutValue(redLut,   pixels[ii+1]&0xff, redSecond);
                     rgbBytes[count+1]= lutValue(greenLut, pixels[ii+1]&0xff, greenSecond);
                     rgbBytes[count+2]= lutValue(blueLut,  pixels[ii+1]&0xff, blueSecond);
                     count += 3;
                  }
               }
               // Skips the control byte and the repeated byte.
               ii += 2;
            }
            else {
               // that leaves only 0x80 which is a NOP instruction (so we skip this byte)
               ii ++;
            }
         }
         
         // burn in overlays, if there are any...
         DicomElement ovPix   = header.getElement("6000,3000");
         // Overlays are burned in only when the overlay data element exists and is non-empty.
         if((ovPix != null) && (ovPix.getLength() > 0)) {
            burnOverlayColor(rgbBytes, 0, columns, rows, false);
         }
         
         return toRgbImage(rgbBytes, columns, rows, false);
      }
      catch(Throwable t) {
      	t.printStackTrace();
      	
      	if(t instanceof OutOfMemoryError) 
      	   throw (OutOfMemoryError) t;
      	else
      	   throw new CodecFormatException(t.getMessage());
      }
   }
   
   /**
    * Looks up a pixel value in a LUT whose first entry maps the given
    *  first mapped value; values outside the table use the nearest entry.
    */
   static byte lutValue(byte[] lut, int value, int first) {
      // The index is value minus first, clamped into the table: first 16 and value 10 gives index
      // 0, and value 300 in a 256-entry table gives 255. An empty table gives index 0, and the
      // access throws.
      return lut[Math.max(0, Math.min(lut.length - 1, value - first))];
   }
}
