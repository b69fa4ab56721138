package renlador.images.decoders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utility class for loading the NeoJPEGDecoder native library, which declares
 * the native JPEG, JPEG 2000 and JPEG-LS decoding methods, and for finding
 * the precision of a JPEG compressed image stream.
 */
public class NeoJPEGDecoder {
    /**
     * Library builds older than this value, read from the libVersion property, are treated as
     * stale and re-extracted from the JAR.
     */
    private static double minLibVersion = 8.0102;
    private static boolean loaded = false;

    static {
        // Runs once when the class is first used, so isLoaded() already reflects the load attempt
        // before any native method can be called.
        loadLibrary();
    }

    /**
     * Checks if the current user's home folder contains the libraries 
     * and if the libraries are up to date.
     * 
     * @return true if the library and its properties file exist and the
     * version is at least the required one
     */
    public static boolean isUserLibraryCurrent() {

        String libDir = System.getProperty("user.home") + "/.RemotEye/libs/";
        String libFile = libDir + System.mapLibraryName("NeoJPEGDecoder");
        String propFile = libDir + "NeoJPEGDecoder.properties";

        // A library file without its properties file is treated as out of date, because the
        // version cannot be checked.
        if (!new File(libFile).exists()) return false;
        
        File f = new File(propFile); 
        if (!f.exists()) return false;
        
        Properties props = new Properties();
        double version = 0.0;
        
        try {
            FileInputStream fis = new FileInputStream(f);
            props.load(fis);
            fis.close();
            // A missing libVersion property parses as 0.0 and is therefore always below
            // minLibVersion.
            version = Double.parseDouble(props.getProperty("libVersion","0.0"));
        } catch (Exception e) {
            return false;
        }
        
        if (version >= minLibVersion) return true;
        else return false;

    }
    
    /**
     * Loads the NeoJPEGDecoder native library, first from the library path,
     * then from the user's home folder (extracting it there when it is
     * missing or out of date).
     *
     * @return true if the library loaded successfully, else false
     */
    
    public static boolean loadLibrary(){
        try {
            System.out.println("Trying to load NeoJPEGDecoder...");
            // The library path is tried first, so an installed build takes precedence over the
            // copy in the user's home folder.
            System.loadLibrary("NeoJPEGDecoder");
            System.out.println("NeoJPEGDecoder successfully loaded (from library path).");
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
            // Extraction is skipped when the home-folder copy is current; a failed extraction is
            // not checked here, and the load below simply fails instead.
            if (!isUserLibraryCurrent()) {
                extractLibraryFiles();
            }
            try {
            	String libDir = System.getProperty("user.home") + "/.RemotEye/libs/";
            	// System.load needs an absolute file name, so the platform-specific name from
            	// mapLibraryName is appended to the folder.
            	System.load(libDir + System.mapLibraryName("NeoJPEGDecoder"));
                System.out.println("NeoJPEGDecoder successfully loaded (from user home).");
                loaded = true;
            } catch (Throwable tt) {
                loaded = false;
            } 
        } 
        
        if (!loaded) System.out.println("NeoJPEGDecoder not available or failed to load.");
        return loaded;
    }

    /**
     * Copies the native library and then its properties file from the JAR root into the user's
     * library folder, overwriting existing files. Returns true only when both were copied.
     */
    public static boolean extractLibraryFiles() {
        boolean result = false;
        String libDir = System.getProperty("user.home") + "/.RemotEye/libs";
        String libName = System.mapLibraryName("NeoJPEGDecoder");
        String propName = "NeoJPEGDecoder.properties";

        try {

            // create a local folder if none exists
            File f = new File(libDir);
            if (!f.exists()) {
                f.mkdirs();
            }

            //******************************************************
            //copy library file
            //******************************************************
            System.out.println("Extracting " + libName + " to " + libDir + "/" + libName + "...");
            byte[] buf = new byte[1024 * 32];
            InputStream is;
            FileOutputStream os;

            is = NeoJPEGDecoder.class.getResourceAsStream("/" + libName);
            if (is == null) {
                System.out.println("File " + libName + " not found in the JAR files.");
                // Nothing is written when the library is absent from the JAR, so an older copy on
                // disk is left untouched.
                return result;
            }
            os = new FileOutputStream(libDir + "/" + libName);

            int len = is.read(buf);
            // A read of 0 or -1 ends the copy; -1 marks the end of the stream.
            while (len > 0) {
                os.write(buf, 0, len);
                len = is.read(buf);
            }

            is.close();
            os.close();

            //******************************************************
            //copy properties file
            //******************************************************
            System.out.println("Extracting " + propName + " to " + libDir + "/" + propName + "...");
            is = NeoJPEGDecoder.class.getResourceAsStream("/" + propName);

            if (is != null) {
                os = new FileOutputStream(libDir + "/" + propName);

                len = is.read(buf);
                while (len > 0) {
                    os.write(buf, 0, len);
                    len = is.read(buf);
                }

                is.close();
                os.close();

            } else {
                System.out.println("File " + propName + " not found in the JAR files.");
                // The library has already been overwritten at this point, so a missing properties
                // file leaves a new library that isUserLibraryCurrent() still reports as stale.
                return result;

            }
            result = true;

        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @return true if the library is loaded
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Detects the precision of a JPEG compressed image stream.
     * <p>
     * The markers of the stream are walked until a start of frame header is
     * found, whose sample precision is returned. Standalone markers (TEM, SOI,
     * EOI and RST0-RST7) are stepped over, markers followed by a two byte
     * length are skipped, and any other marker ends the search.
     *
     * @param data compressed image stream data
     * @return precision, or 0 if no frame header was found
     */
    public static int findPrecision(byte[] data){

        int Startpos = 0;
        short mark;
        int lumb;

        // At least five bytes must remain, because the marker, the segment length and the
        // precision byte of a frame header are read at offsets 0 to 4.
        while (Startpos + 4 < data.length) {

            //read the marker for the next section
            mark = readBigEndianShort(data, Startpos);

            switch (mark) {
                
                //TEM : Standalone without data following 
                case (short) 0xFF01:
                    Startpos += 2;
                    break; //case
                    
                //SOI : Standalone without data following 
                case (short) 0xFFD8:
                    Startpos += 2;
                    break; //case
                    
                //EOI : Standalone without data following 
                case (short) 0xFFD9:
                    Startpos += 2;
                    break; //case
                    
                //RST 0-7 : Standalone without data following
                case (short) 0xFFD0:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD1:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD2:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD3:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD4:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD5:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD6:
                    Startpos += 2;
                    break; //case
                case (short) 0xFFD7:
                    Startpos += 2;
                    break; //case
                    
                //DHT : Huffman Tables; skip the segment
                case (short) 0xFFC4:
                    // The length field counts its own two bytes but not the marker, so 2 is added.
                    // For example, a segment length of 0x0043 at offset 2 moves to offset 2 + 0x43
                    // + 2 = 71.
                    lumb = readBigEndianShort(data, Startpos + 2) & 0xFFFF;
                    Startpos += lumb + 2;
                    break; //case
                    
                //DQT : Quantization Table; skip the segment
                case (short) 0xFFDB:
                    lumb = readBigEndianShort(data, Startpos + 2) & 0xFFFF;
                    Startpos += lumb + 2;
                    break; //case
                    
                //JPG, DAC : skip the segment
                case (short) 0xFFCC:
                case (short) 0xFFC8:
                    lumb = readBigEndianShort(data, Startpos + 2) & 0xFFFF;
                    Startpos += lumb + 2;
                    break; //case
                    
                //SOF0-SOF15 : Start Of Frame - return Sample Precision
                case (short) 0xFFC0:
                    // The sample precision byte follows the marker (2 bytes) and the length (2
                    // bytes), so it sits at offset 4. Values above 127 would come out negative,
                    // because the byte is signed.
                    return data[Startpos + 4];
                    
                case (short) 0xFFC1:
                    return data[Startpos + 4];
                    
                case (short) 0xFFC2:
                    return data[Startpos + 4];
                    
                case (short) 0xFFC3:
                    return data[Startpos + 4];
                    
                // 0xFFC4 (DHT), 0xFFC8 (JPG) and 0xFFCC (DAC) are left out of this list, because
                // they share the SOF number range but are not frame headers.
                case (short) 0xFFC5:
                case (short) 0xFFC6:
                case (short) 0xFFC7:
                case (short) 0xFFC9:
                case (short) 0xFFCA:
                case (short) 0xFFCB:
                case (short) 0xFFCD:
                case (short) 0xFFCE:
                case (short) 0xFFCF:
                    return data[Startpos + 4];
                    
                //APP0-APP15 : skip the segment
                case (short) 0xFFEF:
                case (short) 0xFFEE:
                case (short) 0xFFED:
                case (short) 0xFFEC:
                case (short) 0xFFEB:
                case (short) 0xFFEA:
                case (short) 0xFFE9:
                case (short) 0xFFE8:
                case (short) 0xFFE7:
                case (short) 0xFFE6:
                case (short) 0xFFE5:
                case (short) 0xFFE4:
                case (short) 0xFFE3:
                case (short) 0xFFE2:
                case (short) 0xFFE1:
                case (short) 0xFFE0:
                    lumb = readBigEndianShort(data, Startpos + 2) & 0xFFFF;
                    Startpos += lumb + 2;
                    break; //case
                    
                //SOS, DNL, DRI, DHP, EXP : skip the segment
                case (short) 0xFFDA:
                case (short) 0xFFDC:
                case (short) 0xFFDD:
                case (short) 0xFFDE:
                case (short) 0xFFDF:
                    lumb = readBigEndianShort(data, Startpos + 2) & 0xFFFF;
                    Startpos += lumb + 2;
                    break; //case

                //JPG0-JPG13, COM : skip the segment
                case (short) 0xFFF0:
                case (short) 0xFFF1:
                case (short) 0xFFF2:
                case (short) 0xFFF3:
                case (short) 0xFFF4:
                case (short) 0xFFF5:
                case (short) 0xFFF6:
                case (short) 0xFFF7:
                case (short) 0xFFF8:
                case (short) 0xFFF9:
                case (short) 0xFFFA:
                case (short) 0xFFFB:
                case (short) 0xFFFC:
                case (short) 0xFFFD:
                case (short) 0xFFFE:
                    lumb = readBigEndianShort(data, Startpos + 2) & 0xFFFF;
                    Startpos += lumb + 2;
                    break; //case

                //other markers
                default:
                    // Because bytes are signed, data[Startpos] == 255 is never true, so every
                    // marker not listed above returns 0.
                    if (!(data[Startpos] == 255 && data[Startpos + 1] > 0x02 && data[Startpos + 1] <= 0xBF)) {
                        return 0;
                    }
                    Startpos += 2;
                    break; //case

            }//switch

        } //while

        //no frame header found before the end of the data
        return 0;

    }
    
    /**
     * Reads a short in BigEndian
     */
    private static short readBigEndianShort(byte[] data, int Startpos) {
        // Each byte is masked after shifting so that sign extension of negative bytes cannot set
        // the high bits. For example, 0xFF and 0xD8 give 0xFFD8.
        return  (short) ((short) (data[Startpos] << 8)&0x0000FF00 | (short) (data[Startpos + 1])&0x000000FF);
    }

    native boolean decodeJPEGByteArray(byte[] source, byte[] destination, int numBytes, boolean oddLengthDescriptor, boolean isMono8);

    native boolean decodeJPEGByteArray(byte[] source, short[] destination, int numBytes, boolean oddLengthDescriptor, boolean isMono8);

    native boolean decodeJPEG2000ByteArray(byte[] source, byte[] destination, int numBytes, boolean oddLengthDescriptor, boolean isMono8);

    native boolean decodeJPEG2000ByteArray(byte[] source, short[] destination, int numBytes, boolean oddLengthDescriptor, boolean isMono8);

    native boolean decodeJPEGLSByteArray(byte[] source, byte[] destination, int numBytes, boolean oddLengthDescriptor, boolean isMono8);

    native boolean decodeJPEGLSByteArray(byte[] source, short[] destination, int numBytes, boolean oddLengthDescriptor, boolean isMono8);
}
