package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.event.EventListenerList;

/**
 * An implementation of Action that passes actionPerformed to a delegate, and forwards the delegate's property changes to
 * its own listeners.
 */
public final class DelegateAction implements PropertyChangeListener, Action
{
    private Action delegate;
    /**
     * Created on the first addPropertyChangeListener; firing with no listeners registered does
     * nothing.
     */
    private EventListenerList listeners = null;

    /**
     * Values from putValue; changing them fires nothing. NAME and SHORT_DESCRIPTION are announced
     * only when the delegate is replaced.
     */
    @SuppressWarnings("rawtypes")
	private final Map<String, Object> values = new HashMap();

    private DelegateAction(final String title)
    {
        this(title, null, null, null);
    }

    private DelegateAction(final String title,
        final Icon icon)
    {
        this(title, null, icon, null);
    }

    public DelegateAction(final String title,
        final String shortDescription)
    {
        this(title, null, null, shortDescription);
    }

    private DelegateAction(final String title,
        Icon icon,
        final String shortDescription)
    {
        this(title, null, icon, shortDescription);
    }

    private DelegateAction(final String title,
        final Action delegate)
    {
        this(null, delegate, null, null);
    }

    private DelegateAction(final String title,
        final Action delegate,
        final Icon icon)
    {
        this(title, delegate, icon, null);
    }

    private DelegateAction(final String title,
        final Action delegate,
        final Icon icon,
        final String shortDescription)
    {
        // These are stored locally, but getValue prefers any non-null delegate value, so they show
        // only where the delegate has none.
        this.putValue(Action.NAME, title);
        this.delegate = delegate;
        this.putValue(Action.SMALL_ICON, icon);
        this.putValue(Action.SHORT_DESCRIPTION, shortDescription);

        if (delegate != null)
        {
            // This action listens to the delegate so that its own listeners receive the delegate's
            // changes.
            delegate.addPropertyChangeListener(this);
        }
    }

    private DelegateAction(final Action delegate)
    {
        this(null, delegate);
    }

    /**
     * Returns whether the object is currently enabled. Returns false if no delegate is set.
     */
    @Override
    public final boolean isEnabled()
    {
        return (this.delegate != null) ? this.delegate.isEnabled() : false;
    }

    /**
     * Invokes the action handler with the specified ActionEvent. Does nothing if no delegate is set.
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if (this.delegate != null)
        {
            this.delegate.actionPerformed(e);
        }
    }

    /**
     * Sets the value of a property.
     */
    @Override
    @SuppressWarnings("unchecked")
	public final void putValue(String key,
        Object newValue)
    {
        this.values.put(key, newValue);

        // no property change is fired for locally stored values
    }

    /**
     * Gets the value associated with a specific property. The delegate's value is used when it is set; otherwise the value
     * from the <code>values</code> map is returned.
     */
    @Override
    public final Object getValue(String key)
    {
        return lookupValue(key, this.delegate);
    }

    @SuppressWarnings("unchecked")
	private Object lookupValue(final String key,
        final Action delegate)
    {
        Object delegateVal = null;

        // A non-null delegate value wins. A null from the delegate falls back to the local map, so
        // a delegate cannot hide a local value.
        if (delegate != null)
        {
            delegateVal = delegate.getValue(key);

            if (delegateVal != null)
            {
                return delegateVal;
            }
        }

        return this.values.get(key);
    }

    /**
     * Sets the object enabled state. Does nothing if no delegate is set.
     */
    @Override
    public final void setEnabled(boolean newValue)
    {
        if (this.delegate != null)
        {
            // If the delegate fires an "enabled" change, it reaches listeners here through
            // propertyChange.
            this.delegate.setEnabled(newValue);
        }
    }

    private Action getDelegate()
    {
        return this.delegate;
    }

    public final void setDelegate(final Action newDelegate)
    {
        // Kept so the old values can still be read through it after the switch.
        Action oldDelegate = this.delegate;

        // The old delegate is unhooked first, so it stops forwarding its changes here.
        if (this.delegate != null)
        {
            this.delegate.removePropertyChangeListener(this);
        }

        this.delegate = newDelegate;

        if (this.delegate != null)
        {
            this.delegate.addPropertyChangeListener(this);
        }
        else if (oldDelegate == null)
        {
            // Replacing null with null changes nothing, so no events fire.
            return;
        }

        // A missing delegate counts as disabled, matching isEnabled. Replacing null with a
        // disabled delegate still fires, with false as both old and new value.
        if (newDelegate == null || oldDelegate == null || (newDelegate.isEnabled() != oldDelegate.isEnabled()))
        {
            // For example, replacing an enabled delegate with a disabled one fires true to false.
            // Two enabled delegates fire nothing here.
            firePropertyChange(new PropertyChangeEvent(this, "enabled", oldDelegate != null ? new Boolean(oldDelegate.isEnabled()) : Boolean.FALSE,
                this.delegate != null ? new Boolean(this.delegate.isEnabled()) : Boolean.FALSE));
        }

        // the name and description may now come from the new delegate
        fireValueChanged(Action.NAME, oldDelegate);
        // Other keys, such as SMALL_ICON, are not announced even when they differ between the
        // delegates.
        fireValueChanged(Action.SHORT_DESCRIPTION, oldDelegate);
    }

    /**
     * Fires a change event for the given key, from the value seen through the old delegate to the current value.
     */
    private void fireValueChanged(final String key,
        final Action oldDelegate)
    {
        // The old value goes through the old delegate with the same fallback as getValue. Events
        // fire even when old and new values are equal.
        Object oldValue = lookupValue(key, oldDelegate);
        // getValue reads through the new delegate, which is already installed by now.
        Object newValue = getValue(key);

        firePropertyChange(new PropertyChangeEvent(this, key, oldValue, newValue));
    }

    @Override
    public final synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // EventListenerList does not check for duplicates, so a listener added twice is notified
        // twice.
        if (this.listeners == null)
        {
            this.listeners = new EventListenerList();
        }

        this.listeners.add(PropertyChangeListener.class, listener);
    }

    @Override
    public final synchronized void removePropertyChangeListener(PropertyChangeListener listener)
    {
        this.listeners.remove(PropertyChangeListener.class, listener);
    }

    private void firePropertyChange(PropertyChangeEvent evt)
    {
        if (this.listeners == null)
        {
            return;
        }

        // add and remove replace this array rather than change it, so the loop works on a
        // snapshot.
        Object[] listeners = this.listeners.getListenerList();

        // The list holds class and listener pairs. Walking from the end notifies the most recently
        // added listener first, as Swing does.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == PropertyChangeListener.class)
            {
                ((PropertyChangeListener)listeners[i + 1]).propertyChange(evt);
            }
        }
    }

    /**
     * Invoked when a bound property is changed.
     *
     * @param event A PropertyChangeEvent object describing the event source and the property that has changed.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        // The event is reissued with this action as its source, not the delegate.
        firePropertyChange(new PropertyChangeEvent(this, event.getPropertyName(), event.getOldValue(), event.getNewValue()));
    }
}
