/*
 * Callback interface that is handed a viewer content type config whenever that config changes.
 */
package com.xk72.charles.gui.transaction.viewers;

public interface ConfigChangeListener {
    void onConfigChanged(TransactionViewerContentTypeManager.ViewerContentTypeConfig config);
}
