/*
 * Holds a decimal-string (DS) element value. parseValue stores the text as space-padded bytes and
 * separately checks that each backslash-separated part is at most 16 characters and parses as a
 * double. getValue, getValueCount and getValueAt read those bytes back as trimmed text, with
 * commas turned into dots. writeValue emits the header, then the VR and length, then the stored
 * bytes.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.StringTokenizer;

public class DecimalStringValue extends DicomElement {

    public DecimalStringValue() {
        vr = "DS";
    }

    public boolean parseValue(String value) {

        // The bytes and length are stored before validation, so an invalid string is still kept.
        // The boolean only reports validity.
        this.value = toPaddedBytes(value, (byte)'\u0020');
        this.length = this.value.length;
        
        boolean result = true;
        // The regex "\\\\" matches one literal backslash. Empty parts, as in "1.5\\\\2", are
        // skipped, not rejected.
        String[] children = value.split("\\\\");
        for (int i=0; i<children.length; i++) {
            String childValue = children[i];
            if (childValue.length() > 0) {
                if (childValue.length() > 16) {
                    result = false;
                }
                else {
                    try {
                        Double.parseDouble(childValue);
                    }
                    catch (Exception ex) {
                        result = false;
                    }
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
        // A comma decimal mark is normalised, so stored "1,5" reads back as "1.5".
        return (new String(value)).trim().replaceAll("[,]", ".");            
    }

    public int getValueCount() {    
        // Space is also a delimiter, so "1.5 2\\3" counts as three values.
        return new java.util.StringTokenizer(getValue(), "\\ ").countTokens();
    }
    
    public String getValueAt(int index) {
        StringTokenizer tokenizer = new java.util.StringTokenizer(getValue(), "\\ ");
        // An index at or beyond the count returns "". A negative index also yields "" because the
        // loop never runs.
        if (index < tokenizer.countTokens()) {
            String retVal = "";
            // The loop advances index+1 tokens. For "1.5\\2.0" and index 1 it returns "2.0".
            for (int i=0; i<=index; i++) {
                retVal = tokenizer.nextToken();
            }
            return retVal;
        }
        return "";
    }
    
    /* writeValue
    /*
    /**  @see DicomElement#writeValue */
    @Override
    public long writeValue(OutputStream strm) throws CodecException {
        long bytes = 0;
        try {
            bytes += writeHeader(strm);
            // Explicit VR writes two VR characters and a 2-byte length. Implicit VR writes a
            // 4-byte length. Both orders follow the transfer syntax.
            if (TransferSyntax.isExplicitVr(transferSyntax)) {
                
                strm.write('D');
                strm.write('S');
                bytes+=2;
                
                if (TransferSyntax.isLittleEndian(transferSyntax)) {
                    // Only the low 16 bits of length are written here, low byte first.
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
            // With no value, only header and length go out, and the returned count excludes the
            // value.
            if (value != null) {
                strm.write(value, 0, (int)length);
                bytes+=length;
            }
        }
        catch(Exception ex) {
            // Any failure, including an IOException from the stream, is rethrown as CodecException
            // carrying only the message.
            throw new CodecException(ex.getMessage());
        }
        return bytes;
    }


}
