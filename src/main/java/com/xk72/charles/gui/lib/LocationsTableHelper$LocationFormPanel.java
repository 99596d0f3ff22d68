package com.xk72.charles.gui.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.xk72.proxy.dns.DnsResolver;

import java.awt.Component;

/**
 * Form that edits one ProxyHost row through a LocationPanel and rebuilds the row on save.
 */
public class LocationsTableHelper$LocationFormPanel
extends AbstractSettingsFormPanel<ProxyHost>
{
  private final LocationPanel helper;

  private ProxyHost location;
  /**
   * This text goes inside a regex character class; the doubled backslash becomes one literal
   * backslash there, and ^ is literal because it is not first.
   */
  private static final String INVALID_CHARACTERS = ":;,!@#$%^&()+=|{}<>/\\\\'\"";

  public LocationsTableHelper$LocationFormPanel(Component parent)
  {
    this(parent, true, true);
  }

  public LocationsTableHelper$LocationFormPanel(Component parent, boolean editLocation, boolean allowLocationMatching)
  {
    super("Edit Location", parent);

    setHelp(CharlesContext.getInstance().getBundle().getString("lib.LocationsTableHelper.editor.help")); // NON-NLS

    this.helper = new LocationPanel(null, editLocation, allowLocationMatching);
    add(helper.getPanel());

    String blurb = CharlesContext.getInstance().getBundle().getString("lib.LocationsTableHelper.editor.blurb"); // NON-NLS
    if (blurb != null && blurb.length() > 0)
    {
      add(GuiUtils.htmlTextArea(blurb), "span,left,growx");
    }
  }

  @Override
  public void setValue(ProxyHost proxyHost)
  {
    this.location = proxyHost;
    // A null proxyHost throws here, and save relies on this call having set location.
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
    // The row is replaced by a new object built from the edited location; only the enabled flag is
    // carried over from the old one.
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
   * The first invalid field throws a SettingsException with its message, and super.preSave runs
   * only after protocol, host and port all pass.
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
    // IPv6 literals contain colons, so they are exempt from the host character check.
    if (location.getHost() != null && !DnsResolver.isIpv6Literal(location.getHost()))
    {
      if (location.getHost().matches(".*[" + INVALID_CHARACTERS + "].*")) // NON-NLS
      {
        throw new SettingsException("The host name contains invalid characters."); // NON-NLS
      }
    }
    if (location.getPort() != null)
    {
      // The port also rejects letters; an empty port matches nothing and passes.
      if (location.getPort().matches(".*[a-zA-Z" + INVALID_CHARACTERS + "].*")) // NON-NLS
      {
        throw new SettingsException("The port contains invalid characters."); // NON-NLS
      }
    }

    return super.preSave();
  }
}
