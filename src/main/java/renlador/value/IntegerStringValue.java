/*
 * Holds an integer-string (IS) element value. It stores the text as space-padded bytes and checks
 * that each backslash-separated part is at most 12 characters and parses as an int. getValue
 * returns the stored bytes trimmed. writeValue emits header, VR, length and bytes in the same
 * layout as the other string values.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;

public class IntegerStringValue extends DicomElement {

    public IntegerStringValue() {
        vr = "IS";
    }

    public boolean parseValue(String value) {
        // Bytes and length are kept even when validation fails. The return value only reports
        // whether every non-empty part is acceptable.
        this.value = toPaddedBytes(value, (byte)'\u0020');
        this.length = this.value.length;

        boolean result = true;
        String[] children = value.split("\\\\");
        for (int i=0; i<children.length; i++) {
            String childValue = children[i];
            if (childValue.length() > 0) {
                // A part longer than 12 characters fails without being parsed, so "0000000000001"
                // is rejected.
                if (childValue.length() > 12) {
                    result = false;
                }
                else {
                    try {
                        // Integer.parseInt does not trim, so a part such as " 12" makes the result
                        // false. It also fails on values outside the int range.
                        Integer.parseInt(childValue);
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
        // Unlike the decimal-string value, no comma replacement is done, and the text is not
        // split.
        return (new String(value)).trim();
    }

    /* writeValue
    /*
    /**  @see DicomElement#writeValue */
    @Override
    public long writeValue(OutputStream strm) throws CodecException {
        long bytes = 0;
        try {
            bytes += writeHeader(strm);
            // Explicit VR writes 'I','S' and a 2-byte length (low 16 bits only). Implicit VR
            // writes a 4-byte length. Byte order follows the transfer syntax.
            if (TransferSyntax.isExplicitVr(transferSyntax)) {
                
                strm.write('I');
                strm.write('S');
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
            // When value is null, only the header and length are written and counted.
            if (value != null) {
                strm.write(value, 0, (int)length);
                bytes+=length;
            }
        }
        catch(Exception ex) {
            // Stream failures are rewrapped as CodecException with the original message.
            throw new CodecException(ex.getMessage());
        }
        return bytes;
    }
    

}
