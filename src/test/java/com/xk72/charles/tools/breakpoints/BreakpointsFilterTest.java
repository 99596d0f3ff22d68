/*
 * Builds breakpoint lists by hand, feeds them to a BreakpointsFilter through update, and sends it
 * ProxyEvents built for each case. A stop shows up as the header callback asking for the request
 * or response body to be buffered. Other tests check selectLocation and deselectLocation on the
 * configuration. They also check that, with a context and no main window, a stopped request
 * returns from receivedRequest within ten seconds.
 */
package com.xk72.charles.tools.breakpoints;

import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.tools.breakpoints.BreakpointsTool.BreakpointsConfiguration;
import com.xk72.charles.tools.breakpoints.BreakpointsTool.BreakpointsConfiguration.Breakpoint;
import com.xk72.net.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Which requests and responses the breakpoint filter holds back, that one held with no main window
 * goes on, and how locations are added and removed from the breakpoint list.
 */
class BreakpointsFilterTest {

    @Test
    void onlyEnabledBreakpointsOfTheRightMethodAndDirectionStop() {
        // The arguments as used here are location, method (null for any), request flag and
        // response flag. This breakpoint stops requests only, and the lower-case post still
        // matches POST below.
        Breakpoint post = new Breakpoint(new Location("http://example.com/form/*"), "post", true, false);
        // This one matches requests and responses, but it is disabled before the filter sees it.
        Breakpoint off = new Breakpoint(new Location("http://example.com/off/*"), null, true, true);
        off.setEnabled(false);
        // This one stops only the response of /page.
        Breakpoint response = new Breakpoint(new Location("http://example.com/page"), null, false, true);
        BreakpointsConfiguration configuration = new BreakpointsConfiguration();
        configuration.getBreakpoints().add(post);
        configuration.getBreakpoints().add(off);
        configuration.getBreakpoints().add(response);
        // The filter is built with no tool; only its header callbacks run in this test.
        BreakpointsFilter filter = new BreakpointsFilter(null);
        // update must be called before the callbacks, since it hands the breakpoint list to the
        // filter.
        filter.update(configuration);

        assertTrue(stopsRequest(filter, "POST", "/form/send"));
        assertFalse(stopsRequest(filter, "GET", "/form/send"), "the method does not match");
        assertFalse(stopsRequest(filter, "GET", "/off/a"), "the breakpoint is disabled");
        assertFalse(stopsRequest(filter, "GET", "/page"), "only the response of /page stops");
        assertTrue(stopsResponse(filter, "GET", "/page"));
        // POST /form/send matches the post breakpoint, but that breakpoint has its response flag
        // off.
        assertFalse(stopsResponse(filter, "POST", "/form/send"));
    }

    @Test
    void selectingALocationTwiceAddsOneBreakpointAndDeselectRemovesOnlyAnExactMatch() {
        BreakpointsConfiguration configuration = new BreakpointsConfiguration();
        // A new location is added with both request and response on and no scheme, and
        // selectLocation returns true only when it adds one.
        assertTrue(configuration.selectLocation(new Location("http://example.com/*")));
        Breakpoint added = configuration.getBreakpoints().get(0);
        assertTrue(added.isRequest() && added.isResponse() && added.getScheme() == null);
        assertFalse(configuration.selectLocation(new Location("http://example.com/*")), "already in the list");
        // A narrower location that the wildcard covers removes nothing; only the exact same
        // location is removed.
        assertFalse(configuration.deselectLocation(new Location("http://example.com/page")));
        assertTrue(configuration.deselectLocation(new Location("http://example.com/*")));
        assertEquals(0, configuration.getBreakpoints().size());
    }

    @Test
    void requestStoppedWithNoMainWindowGoesOnAsReceived(@TempDir File dir) throws Exception {
        // Skipped where no display exists.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        System.setProperty("charles.data", new File(dir, "data").getPath());
        System.setProperty("charles.config", new File(dir, "test.config").getPath());
        // The context is initialised, but no main window is ever created, which is the case that
        // receivedRequest must get through.
        CharlesContext context = new CharlesContext() {
        };
        context.init();
        BreakpointsConfiguration configuration = new BreakpointsConfiguration();
        configuration.getBreakpoints().add(new Breakpoint(new Location("http://example.com/*"), null, true, false));
        BreakpointsFilter filter = new BreakpointsFilter(new BreakpointsTool());
        filter.update(configuration);
        ProxyEvent event = event("GET", "/page");
        // The header callback runs first, as it does in the proxy, so the event is already marked
        // as stopped when the body arrives.
        filter.receivedRequestHeader(event);
        // assertTimeoutPreemptively runs the call on another thread and fails if it has not
        // returned within 10 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> filter.receivedRequest(event), "the request waits for a window that is not there");
    }

    /**
     * True when the request header callback asked for the body to be buffered, meaning the request
     * stopped.
     */
    private static boolean stopsRequest(BreakpointsFilter filter, String method, String path) {
        ProxyEvent event = event(method, path);
        filter.receivedRequestHeader(event);
        return event.isBufferRequestBody();
    }

    /**
     * The same check for responses, through the response header callback and its buffer flag.
     */
    private static boolean stopsResponse(BreakpointsFilter filter, String method, String path) {
        ProxyEvent event = event(method, path);
        filter.receivedResponseHeader(event);
        return event.isBufferResponseBody();
    }

    private static ProxyEvent event(String method, String path) {
        // Builds a ProxyAware through a dynamic proxy whose every method returns null.
        ProxyAware source = (ProxyAware) java.lang.reflect.Proxy.newProxyInstance(ProxyAware.class.getClassLoader(), new Class<?>[] { ProxyAware.class }, (proxy, m, args) -> null);
        ProxyEvent event = new ProxyEvent(source);
        // Protocol and host are fixed at http and example.com, so the events differ only by method
        // and path.
        event.setMethod(method);
        event.setProtocol("http");
        event.setHost("example.com");
        event.setPath(path);
        return event;
    }
}
