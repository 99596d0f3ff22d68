package com.evtavia.amf;

/**
 * An AMF3 ByteArray: raw bytes carried in an AMF stream.
 */
public final class AmfStream
{
	private static final int MAX_SHOWN = 64;

	private final byte[] bytes;

	public AmfStream(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public final byte[] getBytes()
	{
		return this.bytes;
	}

	/**
	 * The first bytes in hex, then the total length when longer.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.bytes.length && i < MAX_SHOWN; i++)
		{
			if (i > 0)
			{
				sb.append(' ');
			}
			// Masking with 0xff keeps a negative byte to two digits, e.g. -1 prints as ff, not
			// ffffffff.
			sb.append(String.format("%02x", this.bytes[i] & 0xff));
		}
		// Longer arrays show only the first 64 bytes, then the total, e.g. " ... (200 bytes)".
		if (this.bytes.length > MAX_SHOWN)
		{
			sb.append(" ... (").append(this.bytes.length).append(" bytes)");
		}
		return sb.toString();
	}
}
