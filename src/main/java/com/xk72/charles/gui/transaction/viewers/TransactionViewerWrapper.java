/*
 * Adapts an existing viewer so it reports a fixed tab position while delegating the rest of its
 * behaviour. Each TransactionViewer method forwards straight to the wrapped viewer except
 * getTabOrder. The two TransactionAwareViewer methods forward only when the wrapped viewer
 * implements that interface and otherwise do nothing.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Forwards every call to the wrapped viewer except getTabOrder, which reports the stored index.
 */
public final class TransactionViewerWrapper implements TransactionViewer, TransactionAwareViewer {
    /**
     * The delegate for every forwarded call; final, so a wrapper always targets the same viewer.
     */
    private final TransactionViewer viewer;
    /**
     * Tab position reported in place of the delegate's own.
     */
    private final int index;

    private TransactionViewerWrapper(TransactionViewer viewer, int index) {
        this.viewer = viewer;
        this.index = index;
    }

    @Override
    public final ViewerContentType getContentType() {
        return viewer.getContentType();
    }

    @Override
    public final void addMouseListener(MouseListener listener) {
        viewer.addMouseListener(listener);
    }

    @Override
    public final TransactionViewerPopupMenu getPopupMenu(Transaction transaction) {
        return viewer.getPopupMenu(transaction);
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int modelId) {
        return viewer.acceptsTransaction(transaction, modelId);
    }

    @Override
    public final Integer getHitIndex(ModelNodeHit hit) {
        return viewer.getHitIndex(hit);
    }

    @Override
    public final void reset() {
        viewer.reset();
    }

    @Override
    public final JComponent getComponent() {
        return viewer.getComponent();
    }

    @Override
    public final int getTabOrder() {
        // This is the index given at construction, not the wrapped viewer's own tab order.
        return index;
    }

    @Override
    public final String getTitle() {
        return viewer.getTitle();
    }

    @Override
    public final int getCapabilities() {
        return viewer.getCapabilities();
    }

    @Override
    public final void displayTransaction(Transaction transaction, int modelId) {
        viewer.displayTransaction(transaction, modelId);
    }

    @Override
    public final void selectHit(ModelNodeHit hit) {
        viewer.selectHit(hit);
    }

    @Override
    public final void clearTransaction(Transaction transaction) {
        // Viewers that are not transaction aware are skipped, so clearing has no effect on them.
        if (viewer instanceof TransactionAwareViewer) {
            ((TransactionAwareViewer) viewer).clearTransaction(transaction);
        }
    }

    @Override
    public final void populate(Transaction transaction) {
        // Same guard as clearTransaction: populate does nothing for viewers without
        // TransactionAwareViewer.
        if (viewer instanceof TransactionAwareViewer) {
            ((TransactionAwareViewer) viewer).populate(transaction);
        }
    }

    @Override
    public final boolean setActive(boolean active) {
        // Returns the delegate's result unchanged.
        return viewer.setActive(active);
    }
}
