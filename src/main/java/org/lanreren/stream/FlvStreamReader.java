/*
 * Adapts a plain input stream to the bit reader by wrapping it in a byte-counting stream and then
 * a DataInputStream, which becomes the inherited input. Every read path, and reset, calls
 * prepareRead before delegating to the data stream.
 */
package org.lanreren.stream;

import com.xk72.proxy.io.MeteredInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlvStreamReader extends BitInputStream
{
	private final DataInputStream dataStream;
	private final MeteredInputStream proxyStream;
	
	public FlvStreamReader( InputStream proxyStream )
	{
		this.proxyStream = new MeteredInputStream( proxyStream );
		this.dataStream = new DataInputStream( this.proxyStream );
		this.input = dataStream;
	}

	/**
	 * Taken from the metered wrapper, which lies under the DataInputStream, so reads through any
	 * path here pass through it.
	 */
	public final long getPosition()
	{
		prepareRead();
		return proxyStream.getByteCount();
	}

	@Override
	public void close() throws IOException
	{
		dataStream.close();
	}

	@Override
	public int read() throws IOException
	{
		prepareRead();
		return this.dataStream.read();
	}
	

	@Override
	public int read( byte[] b, int off, int len ) throws IOException
	{
		prepareRead();
		return dataStream.read( b, off, len );
	}

	@Override
	public final void readFully( byte[] b, int off, int len )
	    throws IOException
	{
		prepareRead();
		dataStream.readFully( b, off, len );
	}

	@Override
	public void mark( int readlimit )
	{
		dataStream.mark( readlimit );
	}

	@Override
	public void reset() throws IOException
	{
		prepareRead();
		dataStream.reset();
	}
}
