/*
 * Supplies the table-and-form editor for a list of ProxyHost locations. The list is wrapped in a
 * LocationsTableModel, which is wrapped in turn in a CheckColumnTableModel and handed to the
 * DialogPlacement base. A LocationFormPanel edits one row at a time. The panel is loaded with
 * setValue, checks the edited Location in preSave, and on save replaces its row with a new
 * DefaultLocationMatch that keeps the old enabled flag; getValue then returns that new object.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.proxy.dns.DnsResolver;
import java.awt.Component;

public final class LocationsTableHelper
extends DialogPlacement<ProxyHost>
{
  /**
   * Starts with an empty list and both editing options turned on.
   */
  public LocationsTableHelper()
  {
    this(new ArrayList<ProxyHost>(), true, true);
  }

  public LocationsTableHelper(List<ProxyHost> strings)
  {
    this(strings, true, true);
  }

  /**
   * editLocation and allowLocationMatching are passed unchanged to the row form's LocationField,
   * and the table from getTable() becomes the form's parent component.
   */
  public LocationsTableHelper(List<ProxyHost> strings, boolean editLocation, boolean allowLocationMatching)
  {
    super(new CheckColumnTableModel(new LocationsTableModel(strings)));

    setTitle(CharlesContext.getInstance().getBundle().getString("lib.LocationsTableHelper.blurb")); // NON-NLS
    setRowHandler(new LocationFormPanel(getTable(), editLocation, allowLocationMatching));
  }

  /**
   * Form that edits one ProxyHost row through a LocationField and rebuilds the row on save.
   */
  public static class LocationFormPanel
  extends AbstractSettingsFormPanel<ProxyHost>
  {
    private final LocationField helper;

    private ProxyHost location;
    /**
     * The characters are placed inside a regex character class in preSave. The doubled backslash
     * in the literal becomes an escaped backslash in the class, so any single one of these
     * characters anywhere in a part fails the check.
     */
    private static final String INVALID_CHARACTERS = ":;,!@#$%^&()+=|{}<>/\\\\'\"";

    public LocationFormPanel(Component parent)
    {
      this(parent, true, true);
    }

    public LocationFormPanel(Component parent, boolean editLocation, boolean allowLocationMatching)
    {
      super("Edit Location", parent);

      setHelp(CharlesContext.getInstance().getBundle().getString("lib.LocationsTableHelper.editor.help")); // NON-NLS

      this.helper = new LocationField(null, editLocation, allowLocationMatching);
      add(helper.getComponent());

      String blurb = CharlesContext.getInstance().getBundle().getString("lib.LocationsTableHelper.editor.blurb"); // NON-NLS
      // The editor blurb is optional: a null or empty bundle string adds no text area.
      if (blurb != null && blurb.length() > 0)
      {
        add(LayoutFactory.htmlTextArea(blurb), "span,left,growx");
      }
    }

    @Override
    public void setValue(ProxyHost proxyHost)
    {
      this.location = proxyHost;
      helper.setLocation(proxyHost.getLocation());
    }

    @Override
    public ProxyHost getValue()
    {
      return location;
    }

    @Override
    public boolean save()
    {
      // Relies on setValue having run first, since the enabled flag is read from the row it
      // stored; the row object is replaced rather than changed in place.
      this.location = new DefaultLocationMatch(helper.getLocation(), location.isEnabled());
      return true;
    }

    private static void validateLocation(Location location) throws SettingsException
    {
      if (location.getProtocol() != null)
      {
        if (location.getProtocol().matches(".*[" + INVALID_CHARACTERS + "].*")) // NON-NLS
        {
          throw new SettingsException("The protocol contains invalid characters."); // NON-NLS
        }
      }
      if (location.getHost() != null && !DnsResolver.isIpv6Literal(location.getHost()))
      {
        if (location.getHost().matches(".*[" + INVALID_CHARACTERS + "].*")) // NON-NLS
        {
          throw new SettingsException("The host name contains invalid characters."); // NON-NLS
        }
      }
      if (location.getPort() != null)
      {
        if (location.getPort().matches(".*[a-zA-Z" + INVALID_CHARACTERS + "].*")) // NON-NLS
        {
          throw new SettingsException("The port contains invalid characters."); // NON-NLS
        }
      }
    }

    /**
     * Each check throws a SettingsException naming the bad part, so super.preSave() runs only when
     * all three pass; null parts are skipped.
     */
    @Override
    public boolean preSave() throws SettingsException
    {
      Location location = helper.getLocation();

      if (location.getProtocol() != null)
      {
        if (location.getProtocol().matches(".*[" + INVALID_CHARACTERS + "].*")) // NON-NLS
        {
          throw new SettingsException("The protocol contains invalid characters."); // NON-NLS
        }
      }
      // IPv6 literals are exempt from the host check because their colons are in the rejected set.
      if (location.getHost() != null && !DnsResolver.isIpv6Literal(location.getHost()))
      {
        if (location.getHost().matches(".*[" + INVALID_CHARACTERS + "].*")) // NON-NLS
        {
          throw new SettingsException("The host name contains invalid characters."); // NON-NLS
        }
      }
      if (location.getPort() != null)
      {
        // The port check also rejects letters, so "8080" passes while "80a" fails; characters
        // outside the set, such as '-', still pass.
        if (location.getPort().matches(".*[a-zA-Z" + INVALID_CHARACTERS + "].*")) // NON-NLS
        {
          throw new SettingsException("The port contains invalid characters."); // NON-NLS
        }
      }

      return super.preSave();
    }
  }
}
