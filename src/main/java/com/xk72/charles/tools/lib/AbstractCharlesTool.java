/*
 * Shared base for tools. It keeps the tool's name, returns the tool's stored configuration from
 * the context and creates one on first use, and notifies listeners when the tool is activated or
 * deactivated. Subclasses supply the activation logic, the action and the configuration class, and
 * call fireToolActivated or fireToolDeactivated when their state changes. The listener list is
 * created lazily under the object's lock, and notification runs on a copy outside that lock.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.tools.gui.CharlesGUITool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

public abstract class AbstractCharlesTool implements CharlesGUITool {
    public CharlesContext context;
    private List<ToolListener> toolListeners;
    private final String name;

    public AbstractCharlesTool(String name) {
        this.name = name;
        // The context is captured once here, but getConfiguration looks it up again on each call.
        context = CharlesContext.getInstance();
    }

    public void init() {
    }

    public abstract boolean isSupportsActivate();

    public abstract boolean isActivatable();

    public abstract boolean isActive();

    public abstract void activate(boolean b);

    public abstract void update();

    public abstract Action getAction();

    public abstract Class<? extends Configuration> getConfigurationClass();

    public KeyStroke getAccelerator() {
        return null;
    }

    protected final String getLabel() {
        return getName();
    }

    public Configuration getConfiguration() {
        // The tool's name is the lookup key, so tools with the same name share one stored
        // configuration.
        ToolConfiguration tc = CharlesContext.getInstance().getConfiguration().getToolConfiguration();
        Configuration c;
        // When no entry exists for this name, a new instance of the configuration class is created
        // and passed to createConfig under the same name.
        if ((c = tc.getConfig(getName())) == null) {
            c = newConfigurationInstance();
            CharlesContext.getInstance().getConfiguration().getToolConfiguration().createConfig(getName(), c);
        }
        return c;
    }

    private Configuration newConfigurationInstance() {
        Class c;
        // Requires a public no-argument constructor; either reflection exception is rethrown
        // unchecked as IllegalStateException. A null configuration class gives null.
        if ((c = getConfigurationClass()) != null) {
            try {
                return (Configuration) c.newInstance();
            } catch (InstantiationException ex) {
                throw new IllegalStateException(ex);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public synchronized void addToolListener(ToolListener l) {
        // Created at the first registration, so a tool with no listeners keeps this null; the fire
        // methods treat null as having no listeners.
        if (toolListeners == null) {
            toolListeners = new ArrayList<ToolListener>();
        }
        toolListeners.add(l);
    }

    public synchronized void removeToolListener(ToolListener l) {
        if (toolListeners != null) {
            toolListeners.remove(l);
        }
    }

    protected final void fireToolActivated() {
        List tl;
        synchronized (this) {
            // The list is copied under the lock and notified outside it, so a callback can add or
            // remove listeners without a ConcurrentModificationException and without holding this
            // tool's lock.
            tl = toolListeners != null ? new ArrayList(toolListeners) : null;
        }
        if (tl != null) {
            for (int i = 0; i < tl.size(); i++) {
                ((ToolListener) tl.get(i)).toolActivated(this);
            }
        }
    }

    protected final void fireToolDeactivated() {
        List tl;
        synchronized (this) {
            // Uses the same snapshot as fireToolActivated.
            tl = toolListeners != null ? new ArrayList(toolListeners) : null;
        }
        if (tl != null) {
            for (int i = 0; i < tl.size(); i++) {
                ((ToolListener) tl.get(i)).toolDeactivated(this);
            }
        }
    }
}
