/*
 * Represents one item inside a sequence and the elements nested in it. read parses either an item
 * tag with a 32-bit length and then child element headers, building child elements through
 * ElementFactory until the length is used up or an item delimiter appears, or a sequence
 * delimiter, which marks the item delimited. write emits the item tag, length and children, adding
 * an item delimiter when the length is undefined, and getSize predicts that encoded size.
 * byteOrder carries the transfer syntax code used for byte order and VR style, so it must be set
 * before read, write or getSize.
 */
package renlador.value;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.ElementFactory;
import renlador.dictionary.DictionaryLookup;
import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.io.CachingInputStream;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class SequenceItem {

    /**
     * Child elements in the order they were read or added.
     */
    private Vector children = new Vector();
    /**
     * Bytes consumed by the last read, including the 8-byte tag and length header.
     */
    private long bytesRead = 0;
    /**
     * The value 0xFFFFFFFF marks undefined length, which makes write append an item delimiter.
     */
    private long length = 0;
    /**
     * Absolute stream position of this item's tag, from which child offsets are computed.
     */
    private long offset = 0;
    /**
     * Set when read meets a sequence delimiter instead of an item. Such an item has no children
     * and length 0.
     */
    private boolean delimited = false;
    /**
     * Transfer syntax code passed to TransferSyntax checks and handed on to each child.
     */
    private int byteOrder = 65535;
    private DicomObject owner = null;
    /**
     * Passed to every child element before it is read.
     */
    private String characterSet = "ISO_IR 100";
    /**
     * Nesting level. Children read here get depth+1.
     */
    private int depth = 1;

    public SequenceItem() {
        length = 0xFFFFFFFFL;
    }
    
    public SequenceItem(DicomObject owner) {
        this.owner = owner;
        length = 0xFFFFFFFFL;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setOffset(long offset) {
        this.offset = offset;
        if (owner != null) {
            // The item is registered with its owner under this offset. Without an owner nothing is
            // registered.
            owner.putOffsetEntry(this.offset, this);
        }
    }
    
    public void setByteOrder(int order) {
        this.byteOrder = order;
    }
    
    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }
    
    public boolean isDelimited() {
        return delimited;
    }
            
    public DicomObject getOwner() {
        return owner;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    /* getSize
    /*
    /* Returns the encoded length of this data item */
    public long getSize() {
        // Tag 4 bytes, length 4 bytes, then content. With undefined length and children of 10 and
        // 12 bytes this is 4+4+22+8 = 38, the 8 covering the item delimiter. With defined length
        // 30 it is 38 as well. A delimited item is 8.
        long bytes = 4L;
        if (!delimited) { 
            if (length == 0xFFFFFFFFL) {
                bytes+=4;
                for (int i=0; i<children.size(); i++) {
                    DicomElement element = (DicomElement)children.elementAt(i);
                    // Each child gets the item's byte order first so its encoded length matches
                    // the syntax it will be written in.
                    element.setByteOrder(byteOrder);
                    bytes+=element.getEncodedLength();
                }
                bytes+=8;
            }
            else {
                bytes+=4;
                bytes+=length;
            
            }
        }
        else {
            bytes+=4;
        }
        return bytes;
    }
    
    public String getCharacterSet() {
        return characterSet;
    }
    
    public void addChild(DicomElement element) {
        children.addElement(element);
    }
    
    /**
     * Linear scan using exact, case-sensitive tag comparison. It returns the first match in
     * insertion order, or null.
     */
    public DicomElement findChild(String tag) {
        Enumeration enumeration = children.elements();
        while (enumeration.hasMoreElements()) {
            DicomElement element = (DicomElement)enumeration.nextElement();
            if (element.getTag().equals(tag)) {
                return element;
            }
        }
        return null;
    }

    /* write
    /*
    /* Write a data item, along with any child elements
    /* @param strm The stream to which this data item should be written
    /* @return Number of bytes written */
    public long write(OutputStream strm) throws CodecException {

        long bytes = 0;
        long bytesWritten = 0;
        
        try {
            // The group FFFE comes first. Little endian writes FE FF and big endian writes FF FE.
            if (TransferSyntax.isLittleEndian(byteOrder)) {
                strm.write(0xFE);
                strm.write(0xFF);
            }
            else {
                strm.write(0xFF);
                strm.write(0xFE);
            }
            bytes+=2;
            
            // The element is E000 for an item or E0DD when this item stands for a sequence
            // delimiter. Each case is written in the chosen byte order.
            if (TransferSyntax.isLittleEndian(byteOrder)) {
                if (delimited) {
                    strm.write(0xDD);
                }
                else {
                    strm.write(0x00);
                }
                strm.write(0xE0);
            }
            else {
                strm.write(0xE0);
                if (delimited) {
                    strm.write(0xDD);
                }
                else {
                    strm.write(0x00);
                }
            }
            bytes+=2;
            
            // A read delimited item has length 0, so it is written as FFFE,E0DD with a zero
            // length.
            if (TransferSyntax.isLittleEndian(byteOrder)) {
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
   
            // This local flag, not the field, decides the trailer. It is set only when a child's
            // tag is the empty string.
            boolean delimited = false;
            bytesWritten = 0;
            for (int i=0; i<children.size(); i++) {
                DicomElement element = (DicomElement)children.elementAt(i);
                // Each child's byte order is synchronised before writing so its header matches the
                // item's encoding.
                element.setByteOrder(byteOrder);
                bytesWritten = element.writeValue(strm);
                
                bytes +=bytesWritten;
                if (element.getTag().equalsIgnoreCase("")) {delimited = true;}
        
            }
            // Undefined length gets the 8-byte item delimiter FFFE,E00D with zero length, matching
            // the +8 in getSize. A defined length or a delimited item (length 0) gets none.
            if ((length == 0xFFFFFFFFL) && (!delimited)) {
                
                if (TransferSyntax.isLittleEndian(byteOrder)) {
                    strm.write(0xFE);
                    strm.write(0xFF);
                }
                else {
                    strm.write(0xFF);
                    strm.write(0xFE);
                }
                bytes+=2;

                if (TransferSyntax.isLittleEndian(byteOrder)) {
                    strm.write(0x0D);
                    strm.write(0xE0);
                }
                else {
                    strm.write(0xE0);
                    strm.write(0x0D);
                }
                bytes+=2;

                strm.write(0);
                strm.write(0);
                strm.write(0);
                strm.write(0);
                bytes+=4;

            }
        }
        catch (Exception ex) {
                // Any failure is rethrown as CodecException carrying only the message.
                throw new CodecException(ex.getMessage());
        }           
        return bytes;
    
    }

    /* read
    /*
    /* Read the data item from an input stream */
    public void read(CachingInputStream strm) throws CodecFormatException {

         int len = 1;
         byte[] buf = new byte[6];

         boolean explicitVr = false;
         int length16 = 0;
         long length32 = 0;
         long bytes32 = 0;
         long offset16 = 0;
         long offset32 = 0;
         int tmp = 0;
         long tmpLong = 0;
         int group = 0;
         int element = 0;
         String vr = "";
         
         // The count is reset so it covers only this call.
         bytesRead = 0;

         try {
         
            // The first 4 bytes are the tag, as two 16-bit halves in the chosen byte order. Little
            // endian bytes FE FF 00 E0 give group 0xFFFE and element 0xE000.
            len = strm.read(buf, 0, 4);
            if (TransferSyntax.isLittleEndian(byteOrder)) {
                group = ((buf[1] << 8) & 0xFF00) | (buf[0] & 0xFF);
            }
            else {
                group = ((buf[0] << 8) & 0xFF00) | (buf[1] & 0xFF);
            }
            if (TransferSyntax.isLittleEndian(byteOrder)) {
                element = ((buf[3] << 8) & 0xFF00) | (buf[2] & 0xFF);
            }
            else {
                element = ((buf[2] << 8) & 0xFF00) | (buf[3] & 0xFF);
            }

            bytesRead+=4;

            String lTag = "" + NumberFormatter.toPaddedHex(group, 4) + "," + NumberFormatter.toPaddedHex(element, 4) + "";        
            // For a sequence delimiter, its 4 length bytes are consumed and bytesRead is 8. The
            // early return leaves the item without children.
            if (lTag.equals("FFFE,E0DD")) {
                delimited = true;
                
                len = strm.read(buf, 0, 4);
                bytesRead+=4;
                
                length = 0;
                return;                
            }
            else if (!lTag.equals("FFFE,E000")) {
                // Any tag other than an item or a sequence delimiter aborts the read.
                throw new CodecFormatException("The 'Item' Data Element was expected. Found: " + lTag);
            }
            
            length = 0;
            len = strm.read(buf, 0, 4);
            bytesRead+=4;
            
            // The bytes are masked into a long, so FF FF FF FF becomes 4294967295, the
            // undefined-length value compared elsewhere.
            if (TransferSyntax.isLittleEndian(byteOrder)) {
                length = ((buf[3] << 24) & 0xFF000000L) 
                         | ((buf[2] << 16) & 0xFF0000L) 
                         | ((buf[1] << 8) & 0xFF00L) 
                         | (buf[0] & 0xFF);
            }
            else {
                length = ((buf[0] << 24) & 0xFF000000L) 
                         | ((buf[1] << 16) & 0xFF0000L) 
                         | ((buf[2] << 8) & 0xFF00L) 
                         | (buf[3] & 0xFF);
            }                

             
             
              // tmpLong counts bytes consumed inside the item. The loop stops once the length is
              // reached, on a short tag read such as end of stream, or at an item delimiter. An
              // undefined length therefore runs until one of the latter two.
              while ((tmpLong < length) && ((len = strm.read(buf, 0, 4)) == 4)) {
        
                    // At this point bytesRead is 8, so the child's tag position is the item offset
                    // plus 8 plus the bytes of earlier children.
                    long elementOffset = offset+bytesRead+tmpLong;
                    
                    if (TransferSyntax.isLittleEndian(byteOrder)) {
                        group = ((buf[1] << 8) & 0xFF00) | (buf[0] & 0xFF);
                    }
                    else {
                        group = ((buf[0] << 8) & 0xFF00) | (buf[1] & 0xFF);
                    }
                    
                    if (TransferSyntax.isLittleEndian(byteOrder)) {
                        element = ((buf[3] << 8) & 0xFF00) | (buf[2] & 0xFF);
                    }
                    else {
                        element = ((buf[2] << 8) & 0xFF00) | (buf[3] & 0xFF);
                    }
                    
                    tmpLong+=4;
                
                    lTag = "" + NumberFormatter.toPaddedHex(group, 4) + "," + NumberFormatter.toPaddedHex(element, 4) + "";        
                    // The item delimiter's 4 length bytes are read and counted, so it adds 8 to
                    // tmpLong in total.
                    if (lTag.equals("FFFE,E00D")) {
                      
                        tmpLong+=4;
                    
                        //reached the item delimiter tag, clean it up and get out of the loop
                        len = strm.read(buf, 0, 4);
                        break;
                    
                    }
                  
                    vr = "";
                    length32 = 0;
                    
                    // Explicit VR: for the listed VRs, two reserved bytes precede a 4-byte length,
                    // read together as 6 bytes. Other VRs have a 2-byte length. Little endian OB
                    // bytes 00 00 10 00 00 00 give length 16.
                    if (TransferSyntax.isExplicitVr(byteOrder)) {

                        len = strm.read(buf, 0, 2);
                        
                        tmpLong+=2;
                      
                        vr = vr + (char)buf[0]; 
                        vr = vr + (char)buf[1]; 
                        bytes32 = 0;
                        
                        if ((vr.equals("OB"))||(vr.equals("OW"))||(vr.equals("SQ"))||(vr.equals("UN"))||(vr.equals("UT"))
                                ||(vr.equals("OF"))||(vr.equals("OD"))||(vr.equals("OL"))||(vr.equals("OV"))
                                ||(vr.equals("UC"))||(vr.equals("UR"))||(vr.equals("SV"))||(vr.equals("UV"))) {
                        
                            len = strm.read(buf, 0, 6);
                            
                            tmpLong+=6;
                            
                            if (TransferSyntax.isLittleEndian(byteOrder)) {
                                length32 = ((buf[5] << 24) & 0xFF000000L) 
                                         | ((buf[4] << 16) & 0xFF0000L) 
                                         | ((buf[3] << 8) & 0xFF00L) 
                                         | (buf[2] & 0xFF);
                            }
                            else {
                                length32 = ((buf[2] << 24) & 0xFF000000L) 
                                         | ((buf[3] << 16) & 0xFF0000L) 
                                         | ((buf[4] << 8) & 0xFF00L) 
                                         | (buf[5] & 0xFF);
                            }
                            
                        }
                        else {
                            len = strm.read(buf, 0, 2);
                            
                            tmpLong+=2;
                            
                            if (TransferSyntax.isLittleEndian(byteOrder)) {
                                length16 = ((buf[1] << 8) & 0xFF00) | (buf[0] & 0xFF);
                            }
                            else {
                                length16 = ((buf[0] << 8) & 0xFF00) | (buf[1] & 0xFF);
                            }    
                
                            length32 = length16;
                        }
                    
                    }
                    else {
                        // Implicit VR takes the VR from the dictionary by tag and reads a 4-byte
                        // length.
                        vr = DictionaryLookup.vrForTag(lTag);
                        len = strm.read(buf, 0, 4);
                        tmpLong+=4;

                        if (TransferSyntax.isLittleEndian(byteOrder)) {
                            length32 = ((buf[3] << 24) & 0xFF000000L) 
                                    | ((buf[2] << 16) & 0xFF0000L) 
                                    | ((buf[1] << 8) & 0xFF00L) 
                                    | (buf[0] & 0xFF);
                        }
                        else {
                            length32 = ((buf[0] << 24) & 0xFF000000L) 
                                    | ((buf[1] << 16) & 0xFF0000L) 
                                    | ((buf[2] << 8) & 0xFF00L) 
                                    | (buf[3] & 0xFF);
                        }
                    }

                    // When no element class exists for the VR, its value is skipped a byte at a
                    // time and stops early at end of stream. Only the bytes actually skipped are
                    // counted.
                    DicomElement element2 = ElementFactory.createElement(vr);    
                    if (element2 == null) { 
                        //skip over the value of an element whose VR has no element class
                        for (bytes32 = 0; bytes32<length32; bytes32++) {
                            tmp = strm.read();
                            if (tmp == -1) break;
                        }
                        tmpLong+=bytes32;
                        continue;
                    }
                        

                    // The child is configured from this item before its read call, and whatever it
                    // reports through getBytesRead is added to the consumed count.
                    element2.setDepth(depth+1);
                    element2.setOwner(owner);
                    element2.setCharacterSet(characterSet);
                    element2.setTag(lTag);
                    element2.setLength(length32);
                    element2.setByteOrder(byteOrder);
                    element2.setOffset(elementOffset);
                    element2.read(strm);
                    tmpLong+=element2.getBytesRead();
                    
                    children.addElement(element2);
            }

         }
         catch (Exception ex) {
            // The exception class name is kept in the message, so an end-of-stream failure stays
            // recognisable.
            throw new CodecFormatException(ex.getClass().getName()+": "+ex.getMessage());
         }
         
         
        // This is reached only for real items. The total is the 8 header bytes plus everything
        // consumed inside.
        bytesRead += tmpLong;
        
    
    
    }



}
