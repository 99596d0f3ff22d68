/*
 * Reads lines, processed or raw, and accepts one line through writeLine.
 */
package com.xk72.proxy.io;

import java.io.IOException;

public interface LineSource {
	public String readLine() throws IOException;
	
	public String readRawLine();
	
	public void writeLine(String s);
}
