package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings-panel tool that runs the reverse proxies listed in its configuration and starts or
 * stops them as that configuration changes.
 */
public class ReverseProxiesTool extends SettingsPanelTool {
    static final Logger log = Logger.getLogger("com.xk72.charles.tools.ReverseProxiesTool");

    private final ReverseProxyController proxyRunner = new ReverseProxyController(this, (byte) 0);

    public ReverseProxiesTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.ReverseProxies.name"));
    }

    @Override
    public boolean isActive() {
        // True only while servers are running; this differs from the configuration's active flag,
        // which records whether the user switched the tool on.
        return proxyRunner.hasServers();
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        ReverseProxiesTool$ReverseProxiesConfiguration config = (ReverseProxiesTool$ReverseProxiesConfiguration) getConfiguration();
        // Activation needs at least one listed proxy; the entries' own enabled flags are not
        // checked here.
        return !config.getReverseProxies().isEmpty();
    }

    @Override
    public void activate(boolean activate) {
        ReverseProxiesTool$ReverseProxiesConfiguration config = (ReverseProxiesTool$ReverseProxiesConfiguration) getConfiguration();
        // Only a real change applies the servers and saves, so repeating the current state does
        // nothing.
        if (config.isActive() != activate) {
            config.setActive(activate);
            update();
            ctx.saveConfig();
        }
    }

    @Override
    public void update() {
        ReverseProxiesTool$ReverseProxiesConfiguration config = (ReverseProxiesTool$ReverseProxiesConfiguration) getConfiguration();
        // When switched on, any running servers are stopped first so that changed entries take
        // effect. A failed stop is logged and the restart still goes ahead.
        if (config.isActive()) {
            if (isActive()) {
                try {
                    proxyRunner.stopServers();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
                // pause for a second before restarting the servers
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex1) {
                    // ignore
                }
            }
            proxyRunner.startServers();
            fireActivated();
        } else {
            // A failed stop is logged and listeners are still told the tool is deactivated.
            if (isActive()) {
                try {
                    proxyRunner.stopServers();
                } catch (IOException ex) {
                    log.log(Level.WARNING, ex.toString(), ex);
                }
            }
            fireDeactivated();
        }
    }

    protected final ReverseProxiesTool$ReverseProxiesConfiguration getProxiesConfiguration() {
        return (ReverseProxiesTool$ReverseProxiesConfiguration) getConfiguration();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return ReverseProxiesTool$ReverseProxiesConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new ReverseProxiesTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

}
