/*
 * Writes comma-separated records by giving DelimitedWriter a comma separator. The overrides and
 * the writeValue, writeNullValue and endRow forms call the base behaviour. They cast the result to
 * CsvWriter so calls chain with the narrower type.
 */
package com.xk72.io;

import java.io.PrintWriter;

public final class CsvWriter extends DelimitedWriter {

	private static final String COMMA = ",";

	@Deprecated
	private CsvWriter writeStringValue(String field) {
		return (CsvWriter)super.writeString(field);
	}

	/**
	 * @deprecated use {@link #endRecord()} instead
	 */
	@Deprecated
	private CsvWriter newRow() {
		return (CsvWriter)super.newRecord();
	}
	
	private static String mimeType = "text/csv";

	public CsvWriter(final PrintWriter out) {
		super(out, COMMA);
	}

	/**
	 * The cast holds because the base write returns this.
	 */
	public final CsvWriter writeValue(final Object field) {
		return (CsvWriter) super.write(field);
	}

	public final CsvWriter writeNullValue() {
		return (CsvWriter) super.writeNull();
	}

	public final CsvWriter endRow() {
		return (CsvWriter) super.endRecord();
	}

	@Override
	public final DelimitedWriter endRecord() {
		return (CsvWriter) super.endRecord();
	}

	@Override
	@Deprecated
	public final DelimitedWriter newRecord() {
		return (CsvWriter) super.newRecord();
	}

	@Override
	public final DelimitedWriter writeNull() {
		return (CsvWriter) super.writeNull();
	}

	@Override
	public final DelimitedWriter write(final Object field) {
		return writeValue(field);
	}

	@Override
	@Deprecated
	public final DelimitedWriter writeString(final String field) {
		return (CsvWriter) super.writeString(field);
	}

}
