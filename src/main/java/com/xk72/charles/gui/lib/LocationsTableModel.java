/*
 * Table model with one String column that shows each ProxyHost's Location, backed by clones of the
 * given entries. New rows start as empty DefaultLocationMatch objects.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;

public class LocationsTableModel
extends AbstractRowsTableModel<ProxyHost>
{
  /**
   * The caller's list is only read: each entry is cloned into rows, which is sized up front to the
   * list's length, so table edits act on the copies.
   */
  public LocationsTableModel(List<ProxyHost> list)
  {
    // clone the list of locations
    super(new ArrayList<ProxyHost>(list.size()));

    for (ProxyHost location : list)
    {
      rows.add( (ProxyHost)location.clone());
    }
  }

  public int getColumnCount()
  {
    return 1;
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    switch(columnIndex)
    {
      case 0:
      {
        ProxyHost location = rows.get(rowIndex);
        Location loc = location.getLocation();
        // A row with no Location shows an empty cell rather than failing.
        return loc != null ? loc.toString() : null;
      }
      default: return null;
    }
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    switch(columnIndex)
    {
      case 0: return String.class;
      default: return null;
    }
  }

  @Override
  public String getColumnName(int column)
  {
    switch(column)
    {
      case 0: return "Location";
      default: return null;
    }
  }

  @Override
  public ProxyHost newRow()
  {
    return new DefaultLocationMatch();
  }
}
