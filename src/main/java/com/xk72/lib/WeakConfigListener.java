/*
 * Configuration listener that holds its target only weakly, so being registered does not keep the
 * target alive. Subclasses handle changes in onPropertyChanged. Once the target has been garbage
 * collected, the next event removes this listener from the configuration instead of being
 * forwarded.
 */
package com.xk72.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public abstract class WeakConfigListener<T>
    implements PropertyChangeListener
{
    private final AbstractConfiguration configuration;
    private final WeakReference<T> target;

    public WeakConfigListener(AbstractConfiguration configuration, T target)
    {
        this.configuration = configuration;
        this.target = new WeakReference<T>(target);
    }

    public abstract void onPropertyChanged(T target, PropertyChangeEvent event);

    public void propertyChange(final PropertyChangeEvent event)
    {
        T t = target.get();
        if (t != null)
        {
            onPropertyChanged(t, event);
        }
        else
        {
            // That event is dropped; removal waits for an event because nothing else notices the
            // collection.
            configuration.removePropertyChangeListener(this);
        }
    }
}
