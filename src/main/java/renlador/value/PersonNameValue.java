/*
 * Holds a person-name (PN) element value. parseValue stores the text as space-padded bytes and
 * only checks that each backslash-separated part is at most 64 characters. getValue decodes the
 * bytes through the element's character set. formatName turns a caret-separated name into a
 * space-separated display string, and writeValue emits header, VR, length and bytes.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.StringTokenizer;

public class PersonNameValue extends DicomElement {

    /** Creates a new instance of PersonNameValue */
    public PersonNameValue() {
        vr = "PN";
    }

    public boolean parseValue(String value) {
        
        // The bytes are stored regardless of the result. No character content is checked, only the
        // per-part length.
        this.value = toPaddedBytes(value, (byte)'\u0020');
        this.length = this.value.length;

        boolean result = true;
        String[] children = value.split("\\\\");
        for (int i=0; i<children.length; i++) {
            String childValue = children[i];
            if (childValue.length() > 0) {
                // A 65-character part makes the result false, but the remaining parts are still
                // examined.
                if (childValue.length() > 64) {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /* getValue
    /*
    /**  @see DicomElement#getValue */
    @Override
    public String getValue() {
        if (value == null) return "";
        // Decoded with toText rather than new String so the character set is applied.
        return (toText(value)).trim();            
    }
    
    /**
     * Up to five caret-separated components are taken in order as family, given, middle, prefix
     * and suffix. Any extra components are ignored.
     */
    public static String formatName(String name) {
        
        String retVal = "";
        
        // StringTokenizer skips empty tokens, so "Doe^^Q" yields two tokens and Q becomes the
        // given name, not the middle.
        StringTokenizer tokenizer = new StringTokenizer(name, "^");
        int numTokens = tokenizer.countTokens();
        
        String family = "";
        String given = "";
        String middle = "";
        String prefix = "";
        String suffix = "";
        
        if (numTokens >= 1) { 
            family = tokenizer.nextToken().trim(); 
        }
        if (numTokens >= 2) { 
            given = tokenizer.nextToken().trim(); 
        }
        if (numTokens >= 3) { 
            middle = tokenizer.nextToken().trim(); 
        }
        if (numTokens >= 4) { 
            prefix = tokenizer.nextToken().trim(); 
        }
        if (numTokens >= 5) { 
            suffix = tokenizer.nextToken().trim(); 
        }
                
        // Only non-empty components are appended, each after a space. "Doe^John^Q^Dr^Jr" becomes
        // "Doe John Q Dr Jr". An empty input gives "". A blank family with a given name gives a
        // leading space, as in " John".
        retVal = family;
        if (given.length() > 0) {
            retVal = retVal + " " + given;
        }
        if (middle.length() > 0) {
            retVal = retVal + " " + middle;
        }
        if (prefix.length() > 0) {
            retVal = retVal + " " + prefix;
        }
        if (suffix.length() > 0) {
            retVal = retVal + " " + suffix;
        }

        return retVal;
        
    }

    /* writeValue
    /*
    /**  @see DicomElement#writeValue */
    @Override
    public long writeValue(OutputStream strm) throws CodecException {
        long bytes = 0;
        try {
            bytes += writeHeader(strm);
            // Explicit VR writes 'P','N' then a 2-byte length (low 16 bits only). Implicit VR
            // writes a 4-byte length. Byte order follows the transfer syntax.
            if (TransferSyntax.isExplicitVr(transferSyntax)) {
                
                strm.write('P');
                strm.write('N');
                bytes+=2;
                    
                if (TransferSyntax.isLittleEndian(transferSyntax)) {
                    strm.write((int)length & 0xFF);
                    strm.write(((int)length >> 8) & 0xFF);
                }
                else {
                    strm.write(((int)length >> 8) & 0xFF);
                    strm.write((int)length & 0xFF);
                }
                bytes+=2;
            
            }
            else {
                
                if (TransferSyntax.isLittleEndian(transferSyntax)) {
                    strm.write((int)length & 0xFF);
                    strm.write(((int)length >> 8) & 0xFF);
                    strm.write(((int)length >> 16) & 0xFF);
                    strm.write(((int)length >> 24) & 0xFF);
                }
                else {
                    strm.write(((int)length >> 24) & 0xFF);
                    strm.write(((int)length >> 16) & 0xFF);
                    strm.write(((int)length >> 8) & 0xFF);
                    strm.write((int)length & 0xFF);
                }
                bytes+=4;
            
            }
            // A null value writes nothing after the length, and the count excludes it.
            if (value != null) {
                strm.write(value, 0, (int)length);
                bytes+=length;
            }
        }
        catch(Exception ex) {
            // Any exception is rewrapped as CodecException with its message.
            throw new CodecException(ex.getMessage());
        }
        return bytes;
    }


}
