/*
 * Proxy filter that removes cache validators from traffic whose location the tool has selected. On
 * requests it drops the conditional headers and adds no-cache directives. On responses it drops
 * expiry and validator headers and marks the response as already expired. update does nothing, so
 * whether a message is changed depends only on the tool's location match when the header arrives.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.app.proxy.Fields;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

public final class NoCachingFilter extends ProxyAdapter implements CharlesToolFilter
{
    public NoCachingFilter(NoCachingTool tool)
    {
        this.tool = tool;
    }

    public final void update(Configuration configuration)
    {
    }

    public final void receivedResponseHeader(ProxyEvent pe)
    {
        if (tool.matchesSelectedLocations(pe))
        {
            Fields headers = pe.getResponseHeader();
            if (headers == null)
            {
                return;
            }
            // Removing first means the response ends with a single Expires header of 0, not a
            // second one next to the server's own.
            headers.removeField(EXPIRES);
            headers.removeField(LAST_MODIFIED);
            headers.removeField(ETAG);

            headers.addField(EXPIRES, "0");
            // The substring test stops a second Cache-Control header when the existing one already
            // contains no-cache, such as "private, no-cache". Any other existing value gets an
            // extra header beside it.
            if (headers.getField(CACHE_CONTROL) == null || headers.getField(CACHE_CONTROL).indexOf(NO_CACHE) == -1)
            {
                headers.addField(CACHE_CONTROL, NO_CACHE);
            }
        }
    }

    public final void receivedRequestHeader(ProxyEvent pe)
    {
        if (tool.matchesSelectedLocations(pe))
        {
            Fields headers = pe.getRequestHeader();
            if (headers == null)
            {
                return;
            }

            // With If-Modified-Since and If-None-Match gone, the server has no validator to answer
            // with 304 Not Modified, so it sends a full response.
            headers.removeField(IF_MODIFIED_SINCE);
            headers.removeField(IF_NONE_MATCH);
            if (headers.getField(PRAGMA) == null || headers.getField(PRAGMA).indexOf(NO_CACHE) == -1)
            {
                headers.addField(PRAGMA, NO_CACHE);
            }
            if (headers.getField(CACHE_CONTROL) == null || headers.getField(CACHE_CONTROL).indexOf(NO_CACHE) == -1)
            {
                headers.addField(CACHE_CONTROL, NO_CACHE);
            }
        }
    }

    public final int getOrder()
    {
        return 100;
    }

    private static final String IF_NONE_MATCH = "If-None-Match";
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String ETAG = "ETag";
    private static final String LAST_MODIFIED = "Last-Modified";
    private static final String PRAGMA = "Pragma";
    private static final String EXPIRES = "Expires";
    private static final String NO_CACHE = "no-cache";
    private static final String CACHE_CONTROL = "Cache-Control";

    private NoCachingTool tool;
}
