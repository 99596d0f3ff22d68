package com.xk72.charles.handlers;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

/**
 * Applies the recording settings to each request once its URL is known: a request is left out of
 * the session when it matches an ignored location, or when record locations are set and it
 * matches none of them.
 */
public class RequestHandler extends ProxyAdapter {

    @Override
    public void receivedRequestURL(ProxyEvent event) {
        if (!isRecorded(event.toLocation())) {
            event.setAttribute(ProxyManager.DONT_RECORD, Boolean.TRUE);
        }
    }

    /**
     * Shared with ConnectHandler so that CONNECT requests and URL requests follow one rule.
     */
    static boolean isRecorded(Location location) {
        RecordingConfiguration configuration = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        // Ignored locations are checked first, so a location matching both lists is not recorded.
        if (LocationMatcher.matches(location, configuration.getIgnoreHosts().getLocationPatterns())) {
            return false;
        }
        // An empty record list records everything not ignored. Otherwise only locations matching a
        // record pattern are recorded.
        return configuration.getRecordHosts().isEmpty() || LocationMatcher.matches(location, configuration.getRecordHosts().getLocationPatterns());
    }
}
