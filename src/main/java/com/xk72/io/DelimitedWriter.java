/*
 * Writes records field by field to a PrintWriter. write puts the separator before every field
 * except a record's first and escapes each non-null value. endRecord writes the record separator
 * and resets that state. A null field leaves an empty slot, so each row is a run of write calls
 * closed by endRecord.
 */
package com.xk72.io;

import com.renleto.util.Strings;

import java.io.PrintWriter;

/**
 * Outputs delimited text, eg CSV, TSV, etc... Uses CRLF for line endings.
 */
public class DelimitedWriter
{

    private static final String QUOTE = "\"";
    private static final String ESCAPED_QUOTE = "\"\"";
    private static final char CR = '\r';
    private static final char LF = '\n';
    private static final String NEWLINE = "\r\n";
    
    private String separator;
    private String quote = QUOTE;
    private String escapedQuote = ESCAPED_QUOTE;
    private String recordSeparator = NEWLINE;

    private final PrintWriter out;
    
    /**
     * True once the current record has a field, so the next write emits a separator first;
     * endRecord clears it.
     */
    private boolean rowStarted;
        
    public DelimitedWriter(final PrintWriter out, final String separator) {
        this.out = out;
        this.separator = separator;
        this.rowStarted = false;
    }

    /**
     * @deprecated use {@link #write(Object)} instead
     */
    @Deprecated
    public DelimitedWriter writeString(final String field) {
        return write(field);
    }

    public DelimitedWriter write(final Object field) {
        // Example with a comma separator: write("a"), write(null), write("b"), endRecord() outputs
        // a,,b followed by CRLF.
        if (rowStarted) {
            out.print(separator);
        } else {
        	rowStarted = true;
        }
        // Non-null values are written through toString after escaping.
        if (field != null) {
        	out.print(escapeField(field.toString()));
        }
        return this;
    }
    
    /** 
     * Move onto the next field in the record. Shortcut for write(null).
     */
    public DelimitedWriter writeNull() {
        return write(null);
    }
    
    /**
     * @deprecated use {@link #endRecord()} instead
     */
    @Deprecated
    public DelimitedWriter newRecord() {
        return endRecord();
    }
    
    public DelimitedWriter endRecord() {
        // Any record still open is ended here, even if no field was written, giving an empty line.
        out.print(recordSeparator);
        rowStarted = false;
        return this;
    }
                
    public final void close() {
        // Closes the caller's PrintWriter as well, so nothing more can be written through it.
        out.close();
    }
    
    private String escapeField(final String field) {
    	final String escaped = escapeNewLines(field);
    	if (needsQuoting(escaped)) {
			return quote + Strings.replace(escaped, quote, escapedQuote) + quote;
    	} else {
    		return escaped;
    	}
    }
    
    private boolean needsQuoting(final String field) {
    	// Quoting is needed for any quote, separator, CR or LF: with a comma separator, x,y needs
    	// quotes and xy does not.
    	if (field.indexOf(quote) == -1 && field.indexOf(separator) == -1
    			&& field.indexOf(CR) == -1 && field.indexOf(LF) == -1) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    private String escapeNewLines(String field) {
    	return Strings.replace(Strings.normalizeLineEndings(field), "\n", recordSeparator);
    }
    
    /**
     * The separator used between values in a row.
     */
    private String getSeparator() { return separator; }
    private void setSeparator(String separator) { this.separator = separator; }
    
    /**
     * The quote placed around a field that needs quoting.
     */
    private String getQuote() { return quote; }
    private void setQuote(String quote) { this.quote = quote; }

    /**
     * How to represent escaped quotes within a field.
     */
    private String getEscapedQuote() { return escapedQuote; }
    private void setEscapedQuote(String escapedQuote) { this.escapedQuote = escapedQuote; }
    
    private String getRecordSeparator() { return recordSeparator; }
    private void setRecordSeparator(String recordSeparator) { this.recordSeparator = recordSeparator; }

}
