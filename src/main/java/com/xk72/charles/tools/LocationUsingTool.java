package com.xk72.charles.tools;

import com.xk72.net.Location;

/**
 * A tool whose entries refer to locations, offered in the session popup menu to add or edit the
 * entry for a location.
 */
public interface LocationUsingTool {

    String getName();

    /**
     * Adds an entry for the location, or opens the existing one for editing.
     */
    void useLocation(Location location);

    boolean isUsingLocation(Location location);
}
