/*
 * Reads bit fields most-significant bit first from a byte stream, alongside ordinary DataInput
 * reads of whole bytes and numbers. Bit reads pull one byte at a time through the subclass's
 * read() into a one-byte buffer. Most byte-level reads first call alignToByte, which discards any
 * bits left in that buffer. Those byte reads go through dataInput: either the given stream itself,
 * when it already implements DataInput, or a DataInputStream over it. Both paths therefore consume
 * the same bytes when read() reads from that stream. With swapBytes set, the int and short reads
 * reverse their bytes.
 */
package com.xk72.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitInputStream extends FilterInputStream implements BitDataInput
{
    private DataInput dataInput;

    /**
     * Holds only the unread low bitsInBuffer bits of the last byte read, with higher bits kept
     * cleared; bitsInBuffer stays within 0..8.
     */
    private int bitBuffer = 0;
    private int bitsInBuffer = 0;
    
    /**
     * DataInput reads big-endian, so when true readInt, readShort and readUnsignedShort reverse
     * the bytes to give little-endian values.
     */
    private final boolean swapBytes;
    
    public BitInputStream(final InputStream inputStream) {
    	this(inputStream, false);
    }
    
    public BitInputStream(final InputStream inputStream, final boolean swapBytes) {
		super(inputStream);
		// DataInputStream adds no buffering of its own, so reads through in and through dataInput
		// stay in step on the same stream.
		if (inputStream instanceof DataInput) {
			this.dataInput = (DataInput) inputStream;
		} else {
			this.dataInput = new DataInputStream(inputStream);
		}
		this.swapBytes = swapBytes;
	}

    private BitInputStream(final DataInput dataInput) {
    	this(dataInput, false);
    }
    
	private BitInputStream(final DataInput dataInput, final boolean swapBytes) {
		super(null);
		this.dataInput = dataInput;
		this.swapBytes = false;
	}

    public final void alignToByte() {
        // Throws away the rest of a partly read byte, so the next bit or byte read starts on a
        // fresh byte.
        bitsInBuffer = 0;
        bitBuffer = 0;
    }

    public abstract int read() throws IOException;

    public final void skipAlignedBytes(int byteNum) throws IOException {
    	alignToByte();
    	dataInput.skipBytes(byteNum);
    }
    
    public abstract int read(final byte b[], final int offset, final int length) throws IOException;
    
    public int readInt() throws IOException {
    	alignToByte();
    	if (swapBytes) {
    		return swapInt(dataInput.readInt());
    	} else {
    		return dataInput.readInt();
    	}
    }
    
    public short readShort() throws IOException {
    	alignToByte();
    	if (swapBytes) {
    		return swapShort(dataInput.readShort());
    	} else {
    		return dataInput.readShort();
    	}
    }
    
    public int readUnsignedShort() throws IOException {
    	alignToByte();
    	if (swapBytes) {
    		return swapUnsignedShort(dataInput.readUnsignedShort());
    	} else {
    		return dataInput.readUnsignedShort();
    	}
    }
    
    public byte readByte() throws IOException {
    	alignToByte();
    	return dataInput.readByte();
    }
    
    public int readUnsignedByte() throws IOException {
    	alignToByte();
    	return dataInput.readUnsignedByte();
    }
    
    public boolean readBoolean() throws IOException {
    	// Takes a single bit without aligning, so a flag can sit inside a run of bit fields.
    	return (readBits(1) == 1)? true : false;
    }
    
    public final String readString() throws IOException {
    	final StringBuffer buffer = new StringBuffer();
    	// Reads bytes up to a zero terminator, which is consumed but not stored; each byte maps to
    	// the char with the same value 0 to 255, and running out of input throws EOFException.
    	for (int b = readUnsignedByte(); b != 0; b = readUnsignedByte()) {
    		buffer.append((char) b);
    	}
    	return buffer.toString();
    }
    
    public final String readPrefixedString() throws IOException {
    	// The length prefix is one unsigned byte, so strings run from 0 to 255 bytes, decoded with
    	// the platform default charset.
    	final byte[] bytes = new byte[(int) dataInput.readUnsignedByte()];
    	readFully(bytes);
    	return new String(bytes);
    }
    
    public final long readBitsLong(int bitsToRead) throws IOException {
        long result = 0;
        
        // Example: empty buffer, 3 bits wanted, next byte 0xB0: the loop loads 0xB0 and bitsNeeded
        // becomes -5, so the result is 0xB0 >>> 5 = 5, leaving 5 bits and a buffer of 0x10.
        int bitsNeeded = bitsToRead - bitsInBuffer;
        while (bitsNeeded > 0) {
            // Places the leftover bits above the bitsNeeded bits still to come. Continuing, 6 bits
            // wanted: 0x10 << 1 = 0x20, then one bit from a next byte 0xC0 (0xC0 >>> 7 = 1) gives
            // 0x21.
            result |= ((long) bitBuffer << bitsNeeded);
            bitsToRead -= bitsInBuffer;

            bitBuffer = read();
            if (bitBuffer == -1) {
                throw new EOFException("SwfInputStream: end of file");
            }
            bitsInBuffer = 8;
            
            bitsNeeded = bitsToRead - bitsInBuffer;
        }
        // bitsNeeded is now zero or negative, so shifting right by its negation keeps just the top
        // bits still needed.
        result |= (bitBuffer >>> -bitsNeeded);
        bitsInBuffer -= bitsToRead;
        // Clears the consumed bits; once bitsInBuffer reaches 0 the mask is 0 and the buffer is
        // empty.
        bitBuffer &= (0xFF >> (8 - bitsInBuffer));
        
        return result;
    }
    
    public final int readBits(int bitsToRead) throws IOException {
        long result = 0;
        
        // Same steps as readBitsLong, with the result cast to int.
        int bitsNeeded = bitsToRead - bitsInBuffer;
        while (bitsNeeded > 0) {
            result |= (bitBuffer << bitsNeeded);
            bitsToRead -= bitsInBuffer;

            bitBuffer = read();
            if (bitBuffer == -1) {
                throw new EOFException("SwfInputStream: end of file");
            }
            bitsInBuffer = 8;
            
            bitsNeeded = bitsToRead - bitsInBuffer;
        }
        result |= (bitBuffer >>> -bitsNeeded);
        bitsInBuffer -= bitsToRead;
        bitBuffer &= (0xFF >> (8 - bitsInBuffer));
        
        return (int) result;
    }
    
    public final long readSignedBitsLong(int bitsToRead) throws IOException {
        long result = readBitsLong(bitsToRead);
        
        // If the highest of the bitsToRead bits is set, fills every higher bit with ones; for
        // example, 3 bits 0b101 = 5 becomes -3.
        if ((result & (1L << (bitsToRead - 1))) != 0) {
            result |= (-1L << bitsToRead);
        }
        
        return result;
    }
    
    public final int readSignedBits(int bitsToRead) throws IOException {
        long result = readBits(bitsToRead);
        
        if ((result & (1L << (bitsToRead - 1))) != 0) {
            result |= (-1L << bitsToRead);
        }
        
        return (int) result;
    }
    
    public abstract void close() throws IOException;
    
    private static int swapInt(final int i) {
        // Reverses the four bytes: 0x11223344 becomes 0x44332211.
        return i >>> 24 |
        	   i >> 8 & 0xff00 |
        	   i << 8 & 0xff0000 |
        	   i << 24;
    }
    
    private static short swapShort(final int s) {
        // Only the low 16 bits are used, so a sign-extended short input works; bit 15 of the
        // swapped value gives the sign, so 0x1280 becomes 0x8012, a negative short.
        final int s1 = s >>> 8 & 0xff;
        final int s2 = s << 8 & 0xff00;
        
        long result = s1 | s2;
        if ((result & 32768) != 0) {
            result |= 0xffffffffffff0000L;
        }
        
        return (short) result;
    }
    
    private static int swapUnsignedShort(final int s) {
        // Swaps the two low bytes and returns a value from 0 to 65535: 0x1234 becomes 0x3412.
        final int s1 = s >>> 8 & 0xff;
        final int s2 = s << 8 & 0xff00;
        
        int result = s1 | s2;
        
        return result;
    }
    
    /* DataInput implementation */

    public char readChar() throws IOException {
    	alignToByte();
    	return dataInput.readChar();
    }

    public double readDouble() throws IOException {
    	alignToByte();
    	return dataInput.readDouble();
    }

    public float readFloat() throws IOException {
    	alignToByte();
    	return dataInput.readFloat();
    }

    public long readLong() throws IOException {
    	alignToByte();
    	return dataInput.readLong();
    }

	@Override
	public int skipBytes(int n) throws IOException {
    	alignToByte();
		return dataInput.skipBytes(n);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
    	alignToByte();
		dataInput.readFully(b);	
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
    	alignToByte();
		dataInput.readFully(b, off, len);
	}

	@Override
	public String readLine() throws IOException {
    	alignToByte();
		return dataInput.readLine();
	}

	@Override
	public String readUTF() throws IOException {
    	alignToByte();
		return dataInput.readUTF();
	}
	
}
