/*
 * Parses an FLV stream into one header and a list of tags, reading and discarding each tag's
 * trailing 32-bit size field, until end of stream ends the loop; the reader is closed afterwards.
 */
package org.lanreren.flv;

import org.lanreren.reader.SwfStreamReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FlvFile
{
	private FlvHeader header;
	
	public final FlvHeader getHeader()
	{
		return header;
	}

	private void setHeader( FlvHeader header )
	{
		this.header = header;
	}

	private List<FlvTag> tags;

	public final void read( SwfStreamReader binReader ) throws IOException
	{
		// Read header
		header = new FlvHeader();
		header.read( binReader );
		
		// Previous tag size
		binReader.readUI32();

		// Read tags
		tags = new ArrayList<FlvTag>();

		try
		{
			// Only an EOFException leaves this loop; a tag cut short by it is not added.
			while ( true ) // Until EOF
			{
				FlvTag tag = new FlvTag();
				tag.read( binReader );
				tags.add( tag );

				binReader.readUI32();
			}
		}
		catch ( EOFException e )
		{

		}
		
		binReader.close();
	}

	public final List<FlvTag> getTags()
	{
		return tags;
	}

	private void setTags( List<FlvTag> tags )
	{
		this.tags = tags;
	}
}
