/*
 * Abstract filter stream; subclasses supply the Wrapper methods that find follows.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public abstract class WrapperInputStream extends FilterInputStream implements Wrapper {

	public WrapperInputStream(InputStream out) {
		super(out);
	}
	
}
