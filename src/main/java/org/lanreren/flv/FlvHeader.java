/*
 * Reads and validates the fixed FLV file header: a three-byte signature, a version byte, one flag
 * byte holding the audio and video bits, and a 32-bit header length whose excess over nine bytes
 * is kept as raw extra bytes. The static isFlv checks let callers test the signature before full
 * parsing.
 */
package org.lanreren.flv;

import com.xk72.charles.repeat.FileCopier;
import org.lanreren.stream.BitInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlvHeader
{
	private int version;
	private boolean hasAudio;
	private boolean hasVideo;
	private byte headerExtra[];

	public static boolean isFlv( InputStream is ) throws IOException
	{
		byte fc[] = new byte[ 3 ];
		FileCopier.readFully( is, fc );
		return isFlv( fc );
	}

	public static boolean isFlv( byte[] fc )
	{
		return fc[ 0 ] == 'F' && fc[ 1 ] == 'L' && fc[ 2 ] == 'V';
	}

	public final void read( BitInputStream stream ) throws IOException
	{
		// Header signature
		byte[] signature = new byte[ 3 ];
		stream.readFully( signature, 0, signature.length );

		if ( !isFlv( signature ) )
			throw new IOException( "Not an FLV file" );

		version = stream.readUI8(); // Version

		// The five reserved bits, the audio bit, one reserved bit and the video bit together fill
		// exactly one flag byte.
		stream.readUB( 5 ); // Reserved

		hasAudio = stream.readBit();

		stream.readUB( 1 ); // Reserved
		hasVideo = stream.readBit();

		// Header length
		int headerLength = stream.readUI32();
		if ( headerLength < 9 )
			throw new IOException( "Invalid FLV header length" );
		// Nine bytes is the fixed part (3 signature + 1 version + 1 flags + 4 length); a length of
		// 13 leaves 4 extra bytes.
		int headerExtraLength = headerLength - 9;

		headerExtra = readBytes( stream, headerExtraLength );
	}

	private static byte[] readBytes( BitInputStream stream, int length ) throws IOException
	{
		byte[] buf = new byte[ 4096 ];
		ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( length, buf.length ) );
		int remaining = length;
		while ( remaining > 0 )
		{
			int n = stream.read( buf, 0, Math.min( remaining, buf.length ) );
			// Stops early at end of stream, so the returned array may be shorter than the
			// requested length.
			if ( n < 0 )
				break;
			out.write( buf, 0, n );
			remaining -= n;
		}
		return out.toByteArray();
	}

	private byte[] getHeaderExtra()
	{
		return headerExtra;
	}

	private void setHeaderExtra( byte[] headerExtra )
	{
		this.headerExtra = headerExtra;
	}

	public final boolean getHasAudio()
	{
		return hasAudio;
	}

	private void setHasAudio( boolean hasAudio )
	{
		this.hasAudio = hasAudio;
	}

	public final boolean getHasVideo()
	{
		return hasVideo;
	}

	private void setHasVideo( boolean hasVideo )
	{
		this.hasVideo = hasVideo;
	}

	public final int getVersion()
	{
		return version;
	}

	private void setVersion( int version )
	{
		this.version = version;
	}

}
