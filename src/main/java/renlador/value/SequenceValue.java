/*
 * Represents a sequence (SQ) element made of SequenceItem objects. read creates items one after
 * another from the stream, stopping at a sequence delimiter or once the declared length is
 * consumed. writeValue emits the header, the explicit-VR 'SQ' plus two reserved bytes when
 * applicable, a 4-byte length, each item, and a sequence delimiter for undefined length.
 * getEncodedLength predicts the same byte count, and both pass the transfer syntax to every item
 * first.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Sequence element holding SequenceItem items; the length defaults to 0xFFFFFFFF, the
 * undefined-length marker that makes writeValue close the sequence with a delimiter.
 */
public class SequenceValue extends DicomElement {

    /**
     * Items in stream or insertion order. Delimiter items are never stored here by read.
     */
    Vector items = new Vector();

    public SequenceValue() {
        this.vr = "SQ";
        length = 0xFFFFFFFFL;
    }

    /* getValue
    /*
    /**  @see DicomElement#getValue */
    @Override
    public String getValue() {
        return "[sequence of elements]";
    }

    public Vector getItems() {
        return items;
    }
    
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }
    
    public SequenceItem getItem(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
        return (SequenceItem)items.elementAt(index);
    }
    
    public void addItem(SequenceItem item) {
        items.addElement(item);
    }
    
    
    
    

    @Override
    public long getEncodedLength() {
        // The 8 bytes are tag and 4-byte length. Explicit VR adds 'SQ' and two reserved bytes.
        // With explicit VR, undefined length and two 38-byte items this gives 12+76+8 = 96.
        long bytes = 8L;
        if (TransferSyntax.isExplicitVr(transferSyntax)) {
            bytes+=4;
        }
        boolean delimited = false;
        for (int i=0; i<items.size(); i++) {
            SequenceItem item = (SequenceItem)items.elementAt(i);
            // The item's byte order is set before sizing so its size matches how writeValue will
            // encode it.
            item.setByteOrder(transferSyntax);
            bytes+=item.getSize();
            if (item.isDelimited()) {delimited = true;}
        }
        // The trailing delimiter is counted only if no item already encodes one. A delimited item
        // writes FFFE,E0DD itself.
        if ((length == 0xFFFFFFFFL) && (!delimited)) {
            bytes+=8;
        }
        return bytes;
    }
    
    /* writeValue
    /*
    /**  @see DicomElement#writeValue */
    @Override
    public long writeValue(OutputStream strm) throws CodecException {
        long bytes = 0;
        try {
            bytes+=writeHeader(strm);
            
            // Explicit VR writes 'S','Q' and two zero reserved bytes. Implicit VR goes straight to
            // the length, which is always 4 bytes here.
            if (TransferSyntax.isExplicitVr(transferSyntax)) {
                strm.write('S');
                strm.write('Q');
                bytes+=2;
                strm.write(0);
                strm.write(0);
                bytes+=2;
            }
            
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

            boolean delimited = false;
            for (int i=0; i<items.size(); i++) {
                SequenceItem item = (SequenceItem)items.elementAt(i);
                item.setByteOrder(transferSyntax);
                bytes+=item.write(strm);
                if (item.isDelimited()) {delimited = true;}
               
            }
            // This writes the sequence delimiter FFFE,E0DD with zero length. A delimited item has
            // already produced the same 8 bytes, so it is skipped then.
            if ((length == 0xFFFFFFFFL) && (!delimited)) {
                
                if (TransferSyntax.isLittleEndian(transferSyntax)) {
                    strm.write(0xFE);
                    strm.write(0xFF);
                }
                else {
                    strm.write(0xFF);
                    strm.write(0xFE);
                }
                bytes+=2;

                if (TransferSyntax.isLittleEndian(transferSyntax)) {
                    strm.write(0xDD);
                    strm.write(0xE0);
                }
                else {
                    strm.write(0xE0);
                    strm.write(0xDD);
                }
                bytes+=2;

                strm.write(0);
                strm.write(0);
                strm.write(0);
                strm.write(0);
                bytes+=4;

            }
            
        }
        catch(Exception ex) {
            throw new CodecException(ex.getMessage());
        }
        return bytes;
    }

    @Override
    public void read(CachingInputStream strm) throws CodecFormatException {

        long bytesRead = 0L;
        long thisBytesRead = 0L;
        
        boolean working = true;
        
        // A zero length means no items, and the stream is not touched.
        if (length == 0L) return;
        
        long absoluteOffset = 0;
        if (TransferSyntax.isExplicitVr(transferSyntax)) {
            // The element header is 12 bytes in explicit VR (tag 4, VR 2, reserved 2, length 4)
            // and 8 in implicit VR, so this is the first item's tag position.
            absoluteOffset = offset+12;  
        }
        else {
            absoluteOffset = offset+8;
        }
        
        while (working) {
                            
            // Each item inherits depth, syntax, character set and its absolute offset before read.
            // A read failure propagates and keeps the items read so far.
            SequenceItem item = new SequenceItem(source);
            item.setDepth(depth+1);
            item.setByteOrder(transferSyntax);
            item.setOffset(absoluteOffset);
            item.setCharacterSet(characterSet);
            item.read(strm);
            bytesRead += item.getBytesRead();
            absoluteOffset += item.getBytesRead();
            // A delimiter item ends the loop and is not stored, though its 8 bytes are still
            // counted.
            if (!item.isDelimited()) { 
                items.addElement(item);
            }
            else {
                working = false;
            }
            // A defined length of 40 with two 20-byte items stops after the second. An undefined
            // length 0xFFFFFFFF in practice stops only at the delimiter.
            if (bytesRead >= length) {working = false;}
            
        }
        
        this.bytesRead = bytesRead;
        
    }


}
