/*
 * Decodes bit-packed fields and byte-aligned integers from bytes that subclasses supply through
 * the abstract read methods. Bit reads load one byte at a time into a small buffer and use it from
 * the high bit down. Every byte-aligned read and skip first calls prepareRead, which drops any
 * bits still unread, so a byte read after a bit field starts at the next whole byte. none() picks
 * the byte order of the 16- and 32-bit reads, and skip goes straight to the input field instead of
 * read().
 */
package org.lanreren.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads bit fields, most significant bit first, and byte-aligned integers from the stream held in
 * input. Multi-byte integers are little-endian (SWF order) unless none() is overridden to false
 * (FLV order).
 */
public abstract class BitInputStream extends InputStream
{
	protected InputStream input;

	/**
	 * The last byte fetched for bit reads; only its low bitsInBuffer bits are still unread, and
	 * they are taken from the high end first.
	 */
	private int bitBuffer = 0;
	private int bitsInBuffer = 0;

	protected BitInputStream()
	{
	}

	/**
	 * Drops leftover bits so that the next read starts on a byte boundary; byteAlign does nothing
	 * more than this.
	 */
	protected void prepareRead()
	{
		bitBuffer = 0;
		bitsInBuffer = 0;
	}

	/**
	 * Whether multi-byte integers are read little-endian.
	 */
	protected boolean none()
	{
		return true;
	}

	public abstract int read() throws IOException;

	public abstract int read( byte[] b, int off, int len ) throws IOException;

	public abstract void readFully( byte[] b, int off, int len ) throws IOException;

	public abstract void close() throws IOException;

	public final void byteAlign()
	{
		prepareRead();
	}

	/**
	 * Turns the -1 end-of-stream value into EOFException, so a fixed-width read either gets every
	 * byte it needs or throws.
	 */
	private int readByte() throws IOException
	{
		final int b = read();
		if ( b < 0 )
			throw new EOFException();
		return b;
	}

	public final int readU8() throws IOException
	{
		prepareRead();
		return readByte();
	}

	public final int readUI8() throws IOException
	{
		return readU8();
	}

	public final int readU16() throws IOException
	{
		prepareRead();
		final int b1 = readByte();
		final int b2 = readByte();
		// Example: the bytes 0x34 and then 0x12 give 0x1234 when none() is true and 0x3412 when it
		// is false.
		return none() ? ( b2 << 8 ) | b1 : ( b1 << 8 ) | b2;
	}

	public final int readS16() throws IOException
	{
		// The cast to short sign-extends bit 15, so 0xFFFF comes back as -1.
		return (short) readU16();
	}

	public final int readU32() throws IOException
	{
		prepareRead();
		final int b1 = readByte();
		final int b2 = readByte();
		final int b3 = readByte();
		final int b4 = readByte();
		// When the top byte has its high bit set, the result is a negative int, because the four
		// bytes fill a signed int.
		return none() ? ( b4 << 24 ) | ( b3 << 16 ) | ( b2 << 8 ) | b1 : ( b1 << 24 ) | ( b2 << 16 ) | ( b3 << 8 ) | b4;
	}

	public final int readUI32() throws IOException
	{
		return readU32();
	}

	public final boolean readBit() throws IOException
	{
		return readUBits( 1 ) == 1;
	}

	public final int readUB( int bitsToRead ) throws IOException
	{
		return readUBits( bitsToRead );
	}

	public final int readUBits( int bitsToRead ) throws IOException
	{
		// The long is narrowed to int, so for fields wider than 32 bits only the low 32 bits are
		// kept.
		return (int) readBitsLong( bitsToRead );
	}

	public final long readSBits( int bitsToRead ) throws IOException
	{
		// Returns early because the sign test below would otherwise shift by -1 for a zero-width
		// field.
		if ( bitsToRead == 0 )
			return 0;
		long result = readBitsLong( bitsToRead );
		// When the field's top bit is set, every higher bit is filled with ones. For example, the
		// 3-bit field 101 (5) becomes -3.
		if ( ( result & ( 1L << ( bitsToRead - 1 ) ) ) != 0 )
			result |= ( -1L << bitsToRead );
		return result;
	}

	private long readBitsLong( int bitsToRead ) throws IOException
	{
		long result = 0;
		while ( bitsToRead > 0 )
		{
			if ( bitsInBuffer == 0 )
			{
				bitBuffer = readByte();
				bitsInBuffer = 8;
			}
			final int take = Math.min( bitsToRead, bitsInBuffer );
			bitsInBuffer -= take;
			// Each pass takes as many bits as both the request and the buffer allow, shifts the
			// result left by that count and appends them. For example, reading 3 bits from a fresh
			// byte 0xB5 (10110101) leaves 5 bits buffered and returns 101, which is 5.
			result = ( result << take ) | ( ( bitBuffer >>> bitsInBuffer ) & ( ( 1 << take ) - 1 ) );
			bitsToRead -= take;
		}
		return result;
	}

	/**
	 * A string of one unsigned length byte followed by that many UTF-8 bytes.
	 */
	public final String readString() throws IOException
	{
		final byte[] bytes = new byte[ readU8() ];
		readFully( bytes, 0, bytes.length );
		int length = bytes.length;
		// Trailing zero bytes are trimmed before decoding, so a terminator that the length byte
		// counts does not appear in the string.
		while ( length > 0 && bytes[ length - 1 ] == 0 )
			length--;
		return new String( bytes, 0, length, StandardCharsets.UTF_8 );
	}

	public final void skip( int n ) throws IOException
	{
		prepareRead();
		while ( n > 0 )
		{
			long skipped = input.skip( n );
			// input.skip may skip fewer bytes than asked, or none. When it returns zero or less,
			// one byte is read through read() instead, so the loop always moves forward and the
			// end of the stream raises EOFException.
			if ( skipped <= 0 )
			{
				readByte();
				skipped = 1;
			}
			n -= skipped;
		}
	}

	public final void skipBytes( int n ) throws IOException
	{
		skip( n );
	}
}
