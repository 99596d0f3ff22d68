/*
 * Pairs a `Location` with an enabled flag as a `ProxyHost`, serialized by XStream under the alias
 * "locationMatch". The deprecated pattern-based constructors and `setPattern` turn a pattern
 * string into a new `Location`, while `getPattern` returns null. `equals` and `hashCode` both use
 * the enabled flag and the location, so two matches on the same location are unequal when one is
 * disabled. `clone` is the shallow `Object.clone`, so a copy shares its `Location` with the
 * original.
 */
package com.xk72.charles.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.renleto.util.TypeAnnotation;
import com.renleto.util.DeclarationAnnotation;

@XStreamAlias("locationMatch")
@DeclarationAnnotation
@TypeAnnotation
public class DefaultLocationMatch implements ProxyHost, Cloneable
{
    private Location location;
    /**
     * Defaults to true, so every constructor that does not take a flag yields an enabled match.
     */
    private boolean enabled = true;

    public DefaultLocationMatch()
    {
    }

    public DefaultLocationMatch(Location location)
    {
        super();
        this.location = location;
    }

    public DefaultLocationMatch(Location location, boolean enabled)
    {
        super();
        this.location = location;
        this.enabled = enabled;
    }

    @Deprecated
    public DefaultLocationMatch(String pattern)
    {
        super();
        setPattern(pattern);
    }

    /**
     * A null pattern leaves location null, since setPattern ignores null.
     */
    @Deprecated
    public DefaultLocationMatch(String pattern, boolean enabled)
    {
        super();
        this.enabled = enabled;
        setPattern(pattern);
    }

    public DefaultLocationMatch(String protocol, String host)
    {
        super();
        this.location = new Location(protocol, host);
    }

    @Override
    public DefaultLocationMatch clone()
    {
        try
        {
            // The class implements Cloneable, so the catch branch is not reached in practice; the
            // copy shares the same Location object.
            return (DefaultLocationMatch)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Deprecated
    public String getPattern()
    {
        // Returns null whatever location is set.
        return null;
    }

    @Deprecated
    public void setPattern(String pattern)
    {
        // A null pattern keeps the current location instead of clearing it.
        if (pattern != null)
        {
            this.location = new Location(pattern);
        }
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a
        // DefaultLocationMatch.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DefaultLocationMatch other = (DefaultLocationMatch)obj;
        if (enabled != other.enabled)
        {
            return false;
        }
        if (location == null)
        {
            if (other.location != null)
            {
                return false;
            }
        }
        else if (!location.equals(other.location))
        {
            return false;
        }
        return true;
    }

}
