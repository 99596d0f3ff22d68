/*
 * Search hit stored as a child node of the node it was found in. It records which part matched (a
 * bit value for request or response header, body, or request URL), the character range, and short
 * HTML-escaped snippets around the match. The constructor builds every snippet once, so toString
 * only assembles the HTML label shown in the hits tree and table. Hits are leaves: adding or
 * removing a child, or asking for a location, throws UnsupportedOperationException.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.renleto.util.HtmlUtils;
import com.xk72.net.Location;

public class ModelNodeHit extends ModelNode {
    /**
     * Bit values for where. The label switches below test the same literals, so a combined value
     * such as 3 gets no part name and the label starts with ":".
     */
    private static int REQUEST_HEADER = 1;
    private static int REQUEST_BODY = 2;
    private static int RESPONSE_HEADER = 4;
    private static int RESPONSE_BODY = 8;
    private static int REQUEST_URL = 16;
    
    private final int where;
    
    private final int start;
    private final int end;
    
    private final int inputLength;
    
    private final String prefix;
    private final String match;
    private final String suffix;
    
    /**
     * Number of characters of context kept on each side of the match.
     */
    private static final int CONTEXT_LENGTH = 10;
    
    public ModelNodeHit(ModelNode parent, int where, int start, int end, String input) {
        this.parent = parent;
        
        this.where = where;
        
        this.start = start;
        this.end = end;
        // Only the length is kept, so toString can tell whether text follows the suffix without
        // holding the input.
        inputLength = input.length();
        
        // One builder is reused by every escapeRange call; each call clears it and returns a new
        // String, so the three snippets stay independent.
        StringBuilder escaped = new StringBuilder(20);
        // The prefix is at most 10 characters before start; for example, start 25 keeps
        // input[15,25) and start 4 keeps input[0,4).
        if(this.start > CONTEXT_LENGTH) {
            this.prefix = escapeRange(input, this.start - CONTEXT_LENGTH, this.start, escaped);
        } else {
            this.prefix = escapeRange(input, 0, this.start, escaped);
        }
        
        // A match longer than 20 characters is cut to its first 20 and gets no suffix; for
        // example, start 5 and end 40 keep input[5,25).
        if((this.end - this.start) > 20) {
            // Interning lets hits with equal match text share one string.
            this.match = escapeRange(input, start, start + 20, escaped).intern();
            this.suffix = "";
        } else {
            this.match = escapeRange(input, start, end, escaped).intern();
            
            // The suffix is at most 10 characters after end, clipped at the input length.
            if((this.end + CONTEXT_LENGTH) < inputLength) { 
                this.suffix = escapeRange(input, this.end, this.end + CONTEXT_LENGTH, escaped);
            } else {
                this.suffix = escapeRange(input, this.end, input.length(), escaped);
            }
        }
    }

    /**
     * @return the node
     */
    public ModelNode getNode() {
        return this.parent;
    }

    /**
     * @return the location
     */
    public int getWhere() {
        return where;
    }
    
    /**
     * @return the start index of the hit
     */
    public int getStart() {
        return this.start;
    }
    
    /**
     * @return the end index of the hit.
     */
    public int getEnd() {
        return this.end;
    }
    
    private String buildHtml() {
        StringBuilder html = new StringBuilder("<html>");
        
        switch(where) {
        case 1:
            html.append("Request Header");
            break;
        case 2:
            html.append("Request Body");
            break;
        case 4:
            html.append("Response Header");
            break;
        case 8:
            html.append("Response Body");
            break;
        case 16:
            html.append("Request URL");
            break;
        }
        html.append(":");
        html.append(this.start);
        html.append("&nbsp;&nbsp;&nbsp;<i>");
        
        if(this.start > CONTEXT_LENGTH) {
            html.append("...&nbsp;");
        }
        html.append(this.prefix);
        html.append("<b style='background-color: #ff8888;'>");
        html.append(this.match);
        html.append("</b>");
        html.append(this.suffix);
        
        if((end - start > 20) || ((end + CONTEXT_LENGTH) < inputLength)) {
            html.append("&nbsp;...");
        }
        
        html.append("</i></html>");
        
        return html.toString();
    }
    
    /**
     * Clears buffer, then HTML-escapes each character of string in [start, end) into it; the range
     * must lie inside the string or charAt throws.
     */
    private static String escapeRange(String string, int start, int end, StringBuilder buffer) {
        buffer.setLength(0);
        
        for(int ii = start; ii < end; ii++) {
            HtmlUtils.appendEscapedChar(string.charAt(ii), buffer);
        }
        return buffer.toString();
    }
    
    @Override
    public String toString() {
        StringBuilder html = new StringBuilder("<html>");
        
        // The label begins with the part name and the start offset, for example "Request Body:42".
        switch(where) {
        case 1:
            html.append("Request Header");
            break;
        case 2:
            html.append("Request Body");
            break;
        case 4:
            html.append("Response Header");
            break;
        case 8:
            html.append("Response Body");
            break;
        case 16:
            html.append("Request URL");
            break;
        }
        html.append(":");
        html.append(this.start);
        html.append("&nbsp;&nbsp;&nbsp;<i>");
        
        // A leading ellipsis shows that the prefix does not reach the start of the input.
        if(this.start > CONTEXT_LENGTH) {
            html.append("...&nbsp;");
        }
        html.append(this.prefix);
        html.append("<b style='background-color: #ff8888;'>");
        html.append(this.match);
        html.append("</b>");
        html.append(this.suffix);
        
        // A trailing ellipsis shows a cut match or text beyond the suffix; for example, end 30
        // with inputLength 50 shows one because 40 < 50, while inputLength 40 shows none.
        if((end - start > 20) || ((end + CONTEXT_LENGTH) < inputLength)) {
            html.append("&nbsp;...");
        }
        
        html.append("</i></html>");
        
        return html.toString();
    }
    
    @Override
    public Location toLocation() {
        // A hit has no location of its own.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void addChild(ModelNode child) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized boolean removeChild(ModelNode child) {
        throw new UnsupportedOperationException();
    }
}
