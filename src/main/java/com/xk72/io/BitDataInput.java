/*
 * Declares a reader that mixes bit fields with DataInput byte reads: unsigned and sign-extended
 * bit counts, NUL-ended and length-prefixed strings, and dropping leftover bits to reach a byte
 * boundary.
 */
package com.xk72.io;

import java.io.DataInput;
import java.io.IOException;

public interface BitDataInput extends DataInput {
	public void alignToByte();

	public String readString() throws IOException;

	public String readPrefixedString() throws IOException;

	public long readBitsLong(int bitsToRead) throws IOException;

	public int readBits(int bitsToRead) throws IOException;

	public long readSignedBitsLong(int bitsToRead) throws IOException;

	public int readSignedBits(int bitsToRead) throws IOException;
}
