/*
 * Handles the change event fired when the mapping edit dialog saves. It takes the form's mapping
 * and enables it, appends it to the shared configuration only if it is new, and switches the tool
 * on if it was off. It then fires the configuration's update and saves the whole application
 * config.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MappingSaveListener implements ChangeListener {
    private TransactionViewerContentTypeManager.ViewerContentTypeMappingFormPanel formPanel;
    private boolean isNewMapping;
    private TransactionViewerContentTypeManager manager;

    MappingSaveListener(TransactionViewerContentTypeManager manager, TransactionViewerContentTypeManager.ViewerContentTypeMappingFormPanel formPanel, boolean isNewMapping) {
        this.manager = manager;
        this.formPanel = formPanel;
        this.isNewMapping = isNewMapping;
    }

    @Override
    public final void stateChanged(final ChangeEvent e) {
        final TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration = this.manager.configuration;
        final TransactionViewerContentTypeManager.ViewerContentTypeMapping mapping = this.formPanel.getValue();
        // A saved mapping is always enabled, even if the user had disabled it in the table before.
        mapping.setEnabled(true);

        // An existing mapping is already the object inside the list, and the form's save has
        // changed it in place, so adding it again would put a duplicate in the list.
        if (this.isNewMapping) {
            configuration.getMappings().add(mapping);
        }

        // Saving a mapping turns the whole tool on, so the new mapping takes effect at once.
        if (!configuration.isToolEnabled()) {
            configuration.setToolEnabled(true);
        }

        configuration.fireUpdated();
        CharlesContext.getInstance().saveConfig();
    }
}
