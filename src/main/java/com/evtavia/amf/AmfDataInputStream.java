/*
 * Reads AMF data from any input stream while counting the raw bytes consumed, and adds string
 * decoding with a 4-byte length prefix instead of the 2-byte one used by DataInputStream.readUTF.
 * The constructor puts a metering wrapper between the caller's stream and the inherited
 * DataInputStream reads. Every read therefore passes through that wrapper, and getBytesRead
 * reports its count. Both readUtf methods use the same decoder, and readBytes pulls the payload in
 * growing chunks so that a large declared length does not allocate its full size before the bytes
 * arrive.
 */
package com.evtavia.amf;

import com.xk72.proxy.io.MeteredInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * Extended DataInputStream with 32-bit length UTF string parsing and 
 * raw byte count control.
 */
public final class AmfDataInputStream extends DataInputStream 
{
   
    /**
     * Holds the same object that the constructor stores in the inherited in field, kept with its
     * concrete type so its byte counter can be reached without casting on every call.
     */
    private final MeteredInputStream source;
    
    public AmfDataInputStream(InputStream in) 
    {
        super(new MeteredInputStream(in));
        // Casting this.in back is valid because super has just stored the MeteredInputStream
        // created on the line above.
        source = (MeteredInputStream)this.in;
    }
    
    /**
     * Decodes one string from this stream. The instance form lets the call go through this object,
     * so the bytes read are counted.
     */
    public final String readUtf() throws IOException 
    {
    	DataInput in = this;
        // The length is a signed big-endian 4-byte count of encoded bytes, not characters; a
        // negative value is rejected inside readBytes.
        int utflen = in.readInt();
        byte buf[] = readBytes(in, utflen);
        // Each decoded char uses at least one byte, so the character count never exceeds utflen
        // and this capacity never needs to grow.
        StringBuffer str = new StringBuffer(utflen);
        int c, char2, char3;
        int count = 0;

        while (count < utflen) 
        {
            c = buf[count] & 0xff;
            // The high nibble of the lead byte picks the sequence length: 0 to 7 means one byte,
            // 12 or 13 means two bytes, and 14 means three bytes. A zero byte is accepted as a
            // one-byte character.
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str.append((char)c);
                    break;
                    
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    // A multi-byte sequence cut off by the end of the payload throws here instead
                    // of reading past utflen.
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = buf[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    // Example: the bytes C3 A9 give ((0x03 << 6) | 0x29) = 0xE9, which is é.
                    str.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = buf[count - 2];
                    char3 = buf[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    {
                        throw new UTFDataFormatException();
                    }
                    // Example: the bytes E2 82 AC give (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC,
                    // which is the euro sign.
                    str.append((char)(((c & 0x0F) << 12) | 
                                            ((char2 & 0x3F) << 6) | 
                                            ((char3 & 0x3F) << 0)));
                    break;
                // Continuation bytes (nibbles 8 to 11) in lead position, and 0xF0 to 0xFF lead
                // bytes, are rejected, so four-byte sequences cannot be decoded.
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        return new String(str);
    }
    
    
    /**
     * Static form of the same decoder for any DataInput. A zero length returns an empty string,
     * and running out of input during the payload throws EOFException from readFully.
     */
    public static final String readUtf(DataInput in) throws IOException 
    {
        int utflen = in.readInt();
        byte buf[] = readBytes(in, utflen);
        StringBuffer str = new StringBuffer(utflen);
        int c, char2, char3;
        int count = 0;

        while (count < utflen) 
        {
            c = buf[count] & 0xff;
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str.append((char)c);
                    break;
                    
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = buf[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    str.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = buf[count - 2];
                    char3 = buf[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    {
                        throw new UTFDataFormatException();
                    }
                    str.append((char)(((c & 0x0F) << 12) | 
                                            ((char2 & 0x3F) << 6) | 
                                            ((char3 & 0x3F) << 0)));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        return new String(str);
    }    
    
    

	/**
	 * Returns the number of bytes counted by the metering wrapper, which includes bytes that
	 * DataInputStream's own methods consumed.
	 */
	public final long getBytesRead()
    {
		return source.getByteCount();
	}
	
	private void resetCount() 
	{
		source.resetByteCount();
	}

	/**
	 * Reads exactly length bytes and returns an array of exactly that size. The first buffer is at
	 * most 8192 bytes, and it doubles (capped at length) only after it has been filled. Example
	 * with 20000: it reads 8192, grows to 16384 and reads 8192 more, then grows to 20000 and reads
	 * 3616.
	 */
	private static byte[] readBytes(DataInput in, int length) throws IOException
	{
		if (length < 0)
			throw new UTFDataFormatException();
		byte[] buf = new byte[Math.min(length, 8192)];
		int filled = 0;
		while (filled < length)
		{
			if (filled == buf.length)
				buf = Arrays.copyOf(buf, (int)Math.min((long)length, buf.length * 2L));
			int n = buf.length - filled;
			in.readFully(buf, filled, n);
			filled += n;
		}
		return buf;
	}
}
