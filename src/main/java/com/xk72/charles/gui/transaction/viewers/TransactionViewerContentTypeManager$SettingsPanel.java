package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CheckColumnTableModel;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.settings.ImportExportPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.renleto.util.ObjectUtils;

/**
 * Settings page for the table of viewer mappings, with import and export.
 */
public class TransactionViewerContentTypeManager$SettingsPanel extends EnabledToolSettingsPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration> implements ImportExportPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration> {
    private final TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel tableModel;

    public TransactionViewerContentTypeManager$SettingsPanel() {
        super(
                TransactionViewerContentTypeManager.loadToolName(),
                CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.blurb"));

        // ctx is inherited from the base panel.
        this.setHelp(ctx.getBundle().getString("tools.ViewerContentType.help"));

        this.tableModel = new TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel(this);

        final EditableTablePanel table = new EditableTablePanel<>(
                new CheckColumnTableModel(this.tableModel),
                new TableColumnConfigurer(this));
        table.setFormPanel(new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(this));
        table.setImportExportPanel(this);
        this.pMode.setContent(table);

    }

    @Override
    protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getConfiguration() {
        return TransactionViewerContentTypeManager.getMappingConfiguration();
    }

    @Override
    protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration newConfiguration() {
        return new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
    }

    @Override
    protected void populate(final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
        // Writes the table rows into the configuration when it is saved.
        configuration.setMappings(this.tableModel.getRows());
    }

    @Override
    protected void configurationUpdated() {
        // Fires the event on the shared instance, so open listeners see the change.
        TransactionViewerContentTypeManager.getMappingConfiguration().fireUpdated();
    }

    @Override
    protected void importConfiguration(final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
        // Imported mappings are cloned so that table edits do not change the imported
        // configuration.
        this.tableModel.setRows(ObjectUtils.cloneList(configuration.getMappings()));
    }
}
