/*
 * Redirects requests matching an enabled Map Remote mapping to the mapping's destination protocol,
 * host, port, path and query. Matching is tried first when the request address arrives, and only
 * protocol, host and port change then. When the URL arrives, the path and query are rewritten and
 * a note with the original URL is added. The matched mapping and the original URL parts are stored
 * as event attributes, the mapping keyed by this filter. receivedRequestHeader later rewrites the
 * Host header, and createContext passes the originals to a redirect-rewrite context; both are
 * skipped when the mapping preserves the Host header.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.app.proxy.Fields;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.reverse.RedirectRewriteAdapter;
import com.xk72.proxy.reverse.UrlRewriteContext;
import com.renleto.util.Patterns;
import com.renleto.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapRemoteFilter extends RedirectRewriteAdapter implements CharlesToolFilter
{
    /**
     * Attribute keys for the pre-mapping URL parts, read back for the note text and by
     * createContext.
     */
    private static final String ORIG_PROTOCOL_ATTR = "MapFilter.ORIG_PROTOCOL";
    private static final String ORIG_HOST_ATTR     = "MapFilter.ORIG_HOST";
    private static final String ORIG_PATH_ATTR     = "MapFilter.ORIG_PATH";
    private static final String ORIG_QUERY_ATTR    = "MapFilter.ORIG_QUERY";

    private List<MapTool.MapConfiguration.MapMapping> mappings;

    @Override
    public final void update(Configuration configuration)
    {
        List<MapTool.MapConfiguration.MapMapping> list = new ArrayList<MapTool.MapConfiguration.MapMapping>();
        // Mappings without a source or destination are dropped here, so matching and
        // applyDestination can use both locations without null checks.
        for (MapTool.MapConfiguration.MapMapping mapping : ((MapTool.MapConfiguration)configuration).getMappings())
            if (mapping.isEnabled() && mapping.getSourceLocation() != null && mapping.getDestLocation() != null)
                list.add(mapping);

        this.mappings = list;
    }

    private List<MapTool.MapConfiguration.MapMapping> getMappings()
    { return this.mappings; }

    private void setMappings(List<MapTool.MapConfiguration.MapMapping> theList)
    { this.mappings = theList; }

    @Override
    protected final boolean isEnabled()
    { return true; }

    @Override
    protected final UrlRewriteContext createContext(ProxyEvent event)
    {
        MapTool.MapConfiguration.MapMapping mapping = (MapTool.MapConfiguration.MapMapping)event.getAttribute(this);
        // Returning null means no redirect rewriting happens for unmapped requests or mappings
        // that keep the original Host header.
        if (mapping == null || mapping.isPreserveHostHeader())
            return null;

        String query = (String)event.getAttribute(ORIG_QUERY_ATTR);
        String path = (String)event.getAttribute(ORIG_PATH_ATTR);
        String host = (String)event.getAttribute(ORIG_HOST_ATTR);
        String protocol = (String)event.getAttribute(ORIG_PROTOCOL_ATTR);

        return new MapMappingReverseProxy(this, query, path, host, protocol, mapping);
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent event)
    {
        // Called before applyMapping, while the event still carries its unmapped address.
        Http2ProxyHandler.disablePushPromiseFor(event, this.mappings, "Push promise disabled due to matching Map Remote locations.");
        // With onlyHost true, only protocol, host and port change now; path, query and the note
        // wait for receivedRequestURL.
        applyMapping(event, true);
    }

    @Override
    public final void receivedRequestURL(ProxyEvent event)
    {
        MapTool.MapConfiguration.MapMapping mapping = (MapTool.MapConfiguration.MapMapping)event.getAttribute(this);

        // A stored mapping means the address stage already matched, so the path and query are
        // recorded as they are now and the full destination is applied; otherwise matching is
        // tried again on the full URL.
        if (mapping != null)
        {
            event.setAttribute(ORIG_PATH_ATTR, event.getPath());
            event.setAttribute(ORIG_QUERY_ATTR, event.getQuery());
            applyDestination(event, mapping, false);
        }
        else
            applyMapping(event, false);
    }

    private boolean applyMapping(ProxyEvent event, boolean onlyHost)
    {
        MapTool.MapConfiguration.MapMapping mapping = LocationMatcher.findMatch(event.toLocation(), this.mappings, true);
        if (mapping != null)
        {
            event.setAttribute(ORIG_PROTOCOL_ATTR, event.getProtocol());
            // The port is kept only when it differs from the default and is set; for example,
            // example.org on 8080 with default 80 gives "example.org:8080", while port 443 under
            // default 443 gives "example.org".
            event.setAttribute(ORIG_HOST_ATTR, event.getHost() + (event.getPort() != event.getDefaultPort() && event.getPort() != -1 ? ":" + event.getPort() : ""));
            event.setAttribute(ORIG_PATH_ATTR, event.getPath());
            event.setAttribute(ORIG_QUERY_ATTR, event.getQuery());
            // Keeps an original host set earlier rather than overwriting it with this stage's
            // host.
            if (event.getOriginalHost() == null)
                event.setOriginalHost(event.getHost());
            applyDestination(event, mapping, onlyHost);
            // Storing the mapping is what marks the event for the later URL, header and context
            // stages.
            event.setAttribute(this, mapping);
            return true;
        }

        return false;
    }

    private static void applyDestination(ProxyEvent event, MapTool.MapConfiguration.MapMapping mapping, boolean onlyHost)
    {
        Location destLocation = mapping.getDestLocation();

        String destProtocol = destLocation.getProtocol();
        String destPort = destLocation.getPort();

        String newHost = destLocation.getHost();

        if (!onlyHost)
            event.addToListAttribute("com.xk72.charles.NOTES", "Mapped from remote URL: " + event.getAttribute(ORIG_PROTOCOL_ATTR) + "://" + event.getAttribute(ORIG_HOST_ATTR) + event.getAttribute(ORIG_PATH_ATTR) + (event.getAttribute(ORIG_QUERY_ATTR) != null ? "?" + event.getAttribute(ORIG_QUERY_ATTR) : ""));

        if (destProtocol != null)
        {
            event.setProtocol(destProtocol);
            try
            {
                // An unsupported protocol leaves the default port unchanged, but the protocol
                // itself is still switched.
                event.setDefaultPort(ProtobufSupport.defaultPort(destProtocol));
                if (event.getPort() == -1)
                    event.setRemotePort(0);
            }
            catch (HttpUtils.UnsupportedProtocolException e)
            {
                // Nothing to do
            }
        }
        if (newHost != null)
        {
            event.setHost(newHost);
            // The remote address belonged to the old host, so it is cleared when the host changes.
            event.setRemoteAddress(null);
        }
        if (destPort != null)
        {
            try
            { event.setPort(Integer.parseInt(destPort)); }
            catch (NumberFormatException ex)
            { MapTool.log.warning("Invalid new port in: " + newHost); }
            event.setRemotePort(0);
        }
        else if (destProtocol != null && newHost != null)
        {
            // When protocol and host both change with no port given, -1 drops the source port so
            // the destination protocol's default applies.
            event.setPort(-1);
            event.setRemotePort(0);
        }
        if (!onlyHost)
        {
            Location srcLoc = mapping.getSourceLocation();
            String theFile = destLocation.getPath();
            if (theFile != null)
            {
                // The part of the request path that matchSuffix reports beyond the source pattern
                // is appended to the destination path; a null suffix leaves just the destination
                // path.
                String suffix = LocationMatcher.matchSuffix(srcLoc, LocationMatcher.toPattern(srcLoc), event.getPath());
                event.setPath(theFile + (suffix != null ? suffix : ""));
            }
            // A blank destination query counts as none, and "-" means strip the query.
            String query = destLocation.getQuery() == null || destLocation.getQuery().trim().isEmpty() ? null : destLocation.getQuery().trim();
            if (query != null)
                if (event.getQuery() == null)
                {
                    if (!"-".equals(query))
                        event.setQuery(query);
                }
                else
                {
                    String newQuery;
                    if (srcLoc.getQuery() == null)
                    {
                        // When the source has no query pattern, the destination query is appended;
                        // for example "a=1" plus "b=2" becomes "a=1&b=2".
                        newQuery = event.getQuery() + "&" + query;
                        event.setQuery(newQuery);
                    }
                    else
                    {
                        // Parts of the request query matching the source pattern are replaced by
                        // the destination query, or removed for "-". quoteReplacement keeps any $
                        // or \ literal, and a blank result clears the query.
                        Pattern pattern = Pattern.compile(Patterns.toRegex(srcLoc.getQuery()));

                        String replace = "-".equals(query) ? "" : Matcher.quoteReplacement(query);

                        newQuery = pattern.matcher(event.getQuery()).replaceAll(replace);
                        if (!Strings.isBlank(newQuery))
                            event.setQuery(newQuery);
                        else
                            event.setQuery(null);
                    }
                }
        }
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent event)
    {
        MapTool.MapConfiguration.MapMapping mapping = (MapTool.MapConfiguration.MapMapping)event.getAttribute(this);

        if (mapping != null && !mapping.isPreserveHostHeader())
        {
            Fields fields = event.getRequestHeader();
            if (fields != null)
            {
                String host;
                // Port -1 gives the bare host; otherwise, for example, "api.test:8443". The header
                // is written only when it differs.
                if (event.getPort() == -1)
                    host = event.getHost();
                else
                    host = event.getHost() + ":" + event.getPort();

                if (!host.equals(fields.getHost()))
                    fields.setHost(host);
            }
        }
    }

    @Override
    public final int getOrder()
    {
        return 10;
    }
}
