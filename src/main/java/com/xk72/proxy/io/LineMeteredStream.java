/*
 * Meters line reads from a ConnectionInput, adding each line's character count to the byte count
 * and updating activity times.
 */
package com.xk72.proxy.io;

public final class LineMeteredStream extends MeteredInputStream implements LineSource {
	
	public LineMeteredStream(ConnectionInput in) {
		super(in);
	}
	
	@Override
	public final String readLine() {
		String line = ((ConnectionInput) this.in).readRawLine();
		
		recordActivity(line == null ? -1 : line.length());
	
		if (line != null) {
			line = ConnectionInput.unescape(line);
		}
		return line;
	}

	@Override
	public final String readRawLine() {
		String line = ((ConnectionInput) this.in).readRawLine();
		
		recordActivity(line == null ? -1 : line.length());
	
		return line;
	}

	@Override
	public final void writeLine(String s) {
		((ConnectionInput) this.in).writeLine(s);
		
		// Subtracts the line's character count, offsetting what was added when a line of that
		// length was read.
		this.byteCount -= s.length();
	}

}
