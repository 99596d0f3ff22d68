/*
 * Exercises the rewrite filter directly on hand-built proxy events, without starting a proxy.
 * request builds a GET event for example.com, and filter wraps the given rules in one active set
 * with no host patterns and loads it with update. Each test calls the filter's stages in the order
 * a request passes through them: URL first, then request headers, then the response header. The
 * last test round-trips a set through the export file.
 */
package com.xk72.charles.tools.rewrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.proxy.ProxyAware;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpFields;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rule types as the rewrite filter applies them to a request and its response.
 */
class RewriteRulesTest {

    @Test
    void headerRegexModifyUsesGroups() throws Exception {
        // The group (\w+) captures "en" from "en-GB" and "$1-US" puts it back, giving "en-US".
        ProxyEvent event = request("/p", null);
        event.getRequestHeader().addField("Accept-Language", "en-GB");
        apply(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_HEADER_MODIFY).matchRequest(true)
                .matchHeader("Accept-Language").matchValue("(\\w+)-GB").matchValueRegex(true).newValue("$1-US"), event);
        assertEquals("en-US", event.getRequestHeader().getField("Accept-Language"));
    }

    @Test
    void queryParamIsRemovedAndPathRewritten() throws Exception {
        ProxyEvent event = request("/old/page", "a=1&token=secret&b=2");
        RewriteFilter filter = filter(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_URL_QUERY_REMOVE).matchHeader("token"),
                new RewriteRule().active(true).ruleType(RewriteRule.TYPE_URL_PATH).matchValue("/old/").newValue("/new/"));
        // Both rules act at the URL stage: the token pair is cut along with its separator, leaving
        // "a=1&b=2", and the matched "/old/" in "/old/page" becomes "/new/".
        filter.receivedRequestURL(event);
        assertEquals("a=1&b=2", event.getQuery());
        assertEquals("/new/page", event.getPath());
    }

    @Test
    void repeatedQueryParamIsRemovedEachTime() throws Exception {
        ProxyEvent event = request("/p", "a=1&a=2&b=3");
        filter(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_URL_QUERY_REMOVE).matchHeader("a")).receivedRequestURL(event);
        // Every occurrence of the name goes, not just the first: both a pairs are removed from
        // "a=1&a=2&b=3".
        assertEquals("b=3", event.getQuery());
    }

    @Test
    void hostRewriteSetsPortAndHostHeader() throws Exception {
        ProxyEvent event = request("/p", null);
        event.getRequestHeader().setHost("example.com");
        // The new value "other.test:8080" is split into host and port for the event, while the
        // Host header receives it whole.
        filter(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_URL_HOST).matchValue("example.com").newValue("other.test:8080")).receivedRequestURL(event);
        assertEquals("other.test", event.getHost());
        assertEquals(8080, event.getPort());
        assertEquals("other.test:8080", event.getRequestHeader().getHost());
    }

    @Test
    void responseStatusIsReplaced() throws Exception {
        ProxyEvent event = request("/p", null);
        HttpFields response = new HttpFields();
        response.setResponseStatus(200, "OK");
        event.setResponseHeader(response);
        RewriteFilter filter = filter(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_RESPONSE_STATUS).matchResponse(true).matchValue("200 OK").matchWholeValue(true).newValue("404 Not Found"));
        // The URL stage runs first, as for a real exchange, before the response header stage
        // applies the rule.
        filter.receivedRequestURL(event);
        filter.receivedResponseHeader(event);
        assertEquals(404, response.getResponseStatus());
        // The whole-value match on "200 OK" replaces the status line, and the change is also
        // written into the event's notes attribute.
        assertTrue(String.valueOf(event.getAttribute(ProxyEvent.NOTES_ATTRIBUTE)).contains("404 Not Found"));
    }

    @Test
    void setForAnotherHostLeavesTheRequestAlone() throws Exception {
        ProxyEvent event = request("/p", null);
        RewriteSet set = new RewriteSet().active(true);
        set.getHosts().addLocationPattern(new DefaultLocationMatch(new Location("*.other.test")));
        set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_HEADER_ADD).matchRequest(true).newHeader("X-Added").newValue("yes"));
        RewriteConfiguration configuration = new RewriteConfiguration();
        configuration.addSet(set);
        RewriteFilter filter = new RewriteFilter();
        filter.update(configuration);
        // The set's only host pattern is *.other.test, which example.com does not match, so the
        // added-header rule must not run.
        filter.receivedRequestURL(event);
        filter.receivedRequestHeader(event);
        assertNull(event.getRequestHeader().getField("X-Added"));
    }

    @Test
    void setsExportAndImportAsXml(@TempDir File dir) {
        RewriteSet set = new RewriteSet().name("Exported").active(true);
        set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_BODY).matchValue("a").newValue("b"));
        File file = new File(dir, "sets.xml");
        assertTrue(RewriteTool.saveSets(new RewriteSet[] { set }, file));
        // Reads back what saveSets wrote to the same file; the set name and the rule's new value
        // must survive the round trip.
        RewriteSet[] sets = RewriteTool.readSets(null, file);
        assertEquals("Exported", sets[0].getName());
        assertEquals("b", sets[0].getRules().get(0).getNewValue());
    }

    private static void apply(RewriteRule rule, ProxyEvent event) {
        RewriteFilter filter = filter(rule);
        // The URL stage runs before the header stage, the same sequence the other tests follow for
        // one request.
        filter.receivedRequestURL(event);
        filter.receivedRequestHeader(event);
    }

    private static RewriteFilter filter(RewriteRule... rules) {
        // The set has no host patterns, and the tests rely on such a set applying to the
        // example.com request.
        RewriteSet set = new RewriteSet().active(true);
        for (RewriteRule rule : rules) {
            set.addRule(rule);
        }
        RewriteConfiguration configuration = new RewriteConfiguration();
        configuration.addSet(set);
        RewriteFilter filter = new RewriteFilter();
        filter.update(configuration);
        return filter;
    }

    private static ProxyEvent request(String path, String query) {
        // A dynamic proxy answers every ProxyAware call with null, giving the event a source with
        // no running proxy behind it.
        ProxyAware source = (ProxyAware) java.lang.reflect.Proxy.newProxyInstance(ProxyAware.class.getClassLoader(), new Class<?>[] { ProxyAware.class }, (proxy, method, args) -> null);
        ProxyEvent event = new ProxyEvent(source);
        event.setProtocol("http");
        event.setHost("example.com");
        event.setPath(path);
        event.setQuery(query);
        HttpFields header = new HttpFields();
        // The header carries the same method, scheme, host and path as the event, so rules see
        // consistent request data whichever they read.
        header.setRequestFields("GET", "http", "example.com", -1, path, "HTTP/1.1", false);
        event.setRequestHeader(header);
        return event;
    }
}
