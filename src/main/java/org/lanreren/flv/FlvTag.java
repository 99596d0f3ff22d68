/*
 * Parses one FLV tag from a stream: an 11-byte header giving type, payload size and timestamp,
 * then a body handled by type. Video tags keep only the frame type and codec id from their first
 * byte, script tags keep the whole body as payload, and other types are skipped.
 */
package org.lanreren.flv;

import org.lanreren.reader.SwfStreamReader;

import java.io.IOException;

public final class FlvTag
{
	private static final int TAG_TYPE_AUDIO = 0x08;
	private static final int TAG_TYPE_VIDEO = 0x09;
	private static final int TAG_TYPE_SCRIPT = 0x12;

	private static final int TAG_CODE_2 = 2;
	private static final int TAG_CODE_3 = 3;
	private static final int TAG_CODE_4 = 4;
	private static final int TAG_CODE_5 = 5;
	private static final int TAG_CODE_6 = 6;

	private int tagType;
	private int dataSize;
	private int timestamp;
	private int codecId;
	private int frameType;
	private byte payload[];

	public final void read( SwfStreamReader stream ) throws IOException
	{
		tagType = stream.readUI8();
		dataSize = stream.readUB( 24 );
		timestamp = stream.readUB( 24 );
		// These four bytes finish the 11-byte header (1 + 3 + 3 + 4) that getTotalSize adds to the
		// data size; their value is dropped.
		stream.readUI32();

		if ( tagType == TAG_TYPE_VIDEO )
		{
			frameType = stream.readUB( 4 );
			codecId = stream.readUB( 4 );
			// The two 4-bit fields used up one body byte, so one less than dataSize is skipped.
			stream.skipBytes( dataSize - 1 );		
		}
		else if ( tagType == TAG_TYPE_SCRIPT )
		{
			payload = new byte[ dataSize ];
			for ( int i = 0; i < dataSize; i++ )
			{
				payload[ i ] = (byte) stream.readUI8();
			}
		}
		else 
		{
			stream.skipBytes( dataSize );			
		}
	}

	public final int getTagType()
	{
		return tagType;
	}

	private int getDataSize()
	{
		return dataSize;
	}

	public final int getTimestamp()
	{
		return timestamp;
	}

	private void setTagType( int tagType )
	{
		this.tagType = tagType;
	}

	private void setTimestamp( int timestamp )
	{
		this.timestamp = timestamp;
	}

	private int getTotalSize()
	{
		return 11 + getDataSize();
	}

	public final int getCodecId()
	{
		return codecId;
	}

	private void setCodecId( int codecId )
	{
		this.codecId = codecId;
	}

	private int getFrameType()
	{
		return frameType;
	}

	private void setFrameType( int frameType )
	{
		this.frameType = frameType;
	}

	public final byte[] getPayload()
	{
		return payload;
	}

	private void setPayload( byte[] payload )
	{
		this.payload = payload;
	}

}
