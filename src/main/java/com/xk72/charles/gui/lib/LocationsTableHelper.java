package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;

public final class LocationsTableHelper
extends DialogPlacement<ProxyHost>
{
  public LocationsTableHelper()
  {
    // With no list given, the table starts empty and both flags are true.
    this(new ArrayList<ProxyHost>(), true, true);
  }

  public LocationsTableHelper(List<ProxyHost> strings)
  {
    this(strings, true, true);
  }

  public LocationsTableHelper(List<ProxyHost> strings, boolean editLocation, boolean allowLocationMatching)
  {
    // The table model works on clones of the entries, and the wrapper adds a checkbox column in
    // front of the location column.
    super(new CheckColumnTableModel(new LocationsTableModel(strings)));

    setTitle(CharlesContext.getInstance().getBundle().getString("lib.LocationsTableHelper.blurb")); // NON-NLS
    setRowHandler(new LocationsTableHelper$LocationFormPanel(getTable(), editLocation, allowLocationMatching));
  }
}
