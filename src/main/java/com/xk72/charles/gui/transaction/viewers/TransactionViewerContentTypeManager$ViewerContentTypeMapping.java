package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Toggleable;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;
import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;

/**
 * The XStream alias sets the element name in saved settings; renaming it breaks loading.
 */
@XStreamAlias("viewerMapping")
@Keep
@KeepBeanProperties
public class TransactionViewerContentTypeManager$ViewerContentTypeMapping implements Toggleable, ProxyHost, Cloneable {
    /**
     * New mappings start enabled.
     */
    private boolean enabled = true;
    private Location location;

    private TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType;
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType;

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping(
            final Location location,
            final TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType,
            final TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
        this.location = location;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    /**
     * Shallow clone: the location and both config objects stay shared with the original.
     */
    @Override
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping clone() {
        try {
            return (TransactionViewerContentTypeManager$ViewerContentTypeMapping) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class is Cloneable.
            return null;
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    public void setLocation(final Location location) {
        this.location = location;
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig getRequestType() {
        return requestType;
    }

    public void setRequestType(final TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType) {
        this.requestType = requestType;
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig getResponseType() {
        return responseType;
    }

    public void setResponseType(final TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
        this.responseType = responseType;
    }

    /**
     * 1231 and 1237 are the usual Boolean hash values for true and false.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((this.enabled) ? 1231 : 1237);
        result = PRIME * result + ((this.location == null) ? 0 : this.location.hashCode());
        result = PRIME * result + ((this.requestType == null) ? 0 : this.requestType.hashCode());
        result = PRIME * result + ((this.responseType == null) ? 0 : this.responseType.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (object instanceof TransactionViewerContentTypeManager$ViewerContentTypeMapping) {
            final TransactionViewerContentTypeManager$ViewerContentTypeMapping vm = (TransactionViewerContentTypeManager$ViewerContentTypeMapping) object;
            if (this.enabled != vm.enabled) {
                return false;
            }
            if (this.location == null) {
                if (vm.location != null) {
                    return false;
                }
            } else if (!this.location.equals(vm.location)) {
                return false;
            }
            // The request and response configs are compared by reference, not by content.
            if (this.requestType != vm.requestType) {
                return false;
            }
            if (this.responseType != vm.responseType) {
                return false;
            }
            return true;
        }
        return false;
    }
}
