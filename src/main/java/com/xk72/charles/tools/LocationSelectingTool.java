package com.xk72.charles.tools;

import com.xk72.net.Location;

/**
 * A tool that can be limited to chosen locations, offered in the session popup menu.
 */
public interface LocationSelectingTool {

    String getName();

    /**
     * Switches the tool on for the selected locations only, unless it is already active.
     */
    void activatePreferSelectedHosts();

    /**
     * True when this location is among those the tool is currently limited to.
     */
    boolean isSelectedLocation(Location location);

    /**
     * Returns true when the selection changed.
     */
    boolean selectLocation(Location location);

    boolean deselectLocation(Location location);
}
