/*
 * Writes request text and header blocks to the wrapped stream, converting HTTP/2 header fields to
 * HTTP/1.1 form first. writeFields also reports how many bytes the header block took.
 */
package com.xk72.proxy.io;

import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpRequestWriter extends FilterOutputStream {

	public HttpRequestWriter(OutputStream out) {
		super(out);
	}
	
	public void reset() {
		
	}
	
	/**
	 * Encodes with the platform default charset and writes the bytes straight to the wrapped
	 * stream.
	 */
	public void writeString(String s) throws IOException {
		try {
			this.out.write(s.getBytes());
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	public IndexedFields writeFields(Fields fields, boolean persist) throws IOException {
		try {
			Fields http1Fields = fields;
			// Other field types are written unchanged; HTTP/2 fields are copied into new
			// HttpFields, with HTTP/2.0 in the first line replaced by HTTP/1.1 and the host taken
			// from :authority.
			if (fields instanceof Http2Fields) {
				http1Fields = new HttpFields();
				((HttpFields) http1Fields).setFirstLine(((Http2Fields) fields).getFirstLine().replace("HTTP/2.0", "HTTP/1.1"));
				http1Fields.setHost(fields.getField(":authority"));
				
				for (int i = 0; i < fields.getFieldCount(); i++) {
					String name = fields.getFieldName(i);
					String value = fields.getFieldValue(i);
					
					// Host and cookies are set separately
					if (Http2Fields.isPseudoHeader(name)
							|| "Host".equalsIgnoreCase(name)
							|| "Cookie".equalsIgnoreCase(name)) {
						continue;
					}
					http1Fields.addField(name, value);
				}
				http1Fields.setCookies(fields.getCookies());
			}
			
			byte[] headers = http1Fields.toByteArray();
			out.write(headers);
			
			return new IndexedFields(http1Fields, headers.length);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Passes the whole range through in one call instead of the byte-at-a-time default of
	 * FilterOutputStream.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
