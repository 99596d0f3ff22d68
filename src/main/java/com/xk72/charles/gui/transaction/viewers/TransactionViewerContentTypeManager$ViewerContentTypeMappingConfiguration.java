package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The XStream alias sets the element name for the saved mapping list.
 */
@XStreamAlias("viewerMappings")
public class TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
    /**
     * Starts empty rather than null, though it can still be set to null.
     */
    private List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings = new ArrayList<>(0);

    public List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> getMappings() {
        return mappings;
    }

    public void setMappings(final List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings) {
        this.mappings = mappings;
    }

    /**
     * Exposes the mappings as the locations in use, so location tooling can find them.
     */
    @Override
    public Collection<? extends ProxyHost> getUsedLocations() {
        return this.getMappings();
    }

    /**
     * Null old and new values still fire here, because firePropertyChange skips only equal
     * non-null values.
     */
    public void fireUpdated() {
        this.propertyChangeSupport.firePropertyChange("configuration", null, null);
    }
}
