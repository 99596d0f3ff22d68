/*
 * A JDialog whose pack also registers a PackedNotifier window listener, alongside an empty packed
 * hook for subclasses to override; packWithoutNotifier lets package code pack without adding that
 * listener.
 */
package com.xk72.charles.gui.lib;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

import javax.swing.JDialog;

public class PackAwareJDialog extends JDialog {
    public PackAwareJDialog() {
        super();
    }

    public PackAwareJDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public PackAwareJDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    public PackAwareJDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PackAwareJDialog(Dialog owner, String title) {
        super(owner, title);
    }

    public PackAwareJDialog(Dialog owner) {
        super(owner);
    }

    public PackAwareJDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public PackAwareJDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    public PackAwareJDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PackAwareJDialog(Frame owner, String title) {
        super(owner, title);
    }

    public PackAwareJDialog(Frame owner) {
        super(owner);
    }

    @Override
    public void pack() {
        super.pack();
        // A new listener is added on every call, after the superclass has sized the dialog.
        addWindowListener(new PackedNotifier(this));
    }

    protected void packed() {}

    /**
     * Goes through super$pack because a static method cannot call super.pack, and calling
     * dialog.pack would run this class's override and add a listener.
     */
    static void packWithoutNotifier(PackAwareJDialog dialog) {
        dialog.super$pack();
    }

    private void super$pack() {
        super.pack();
    }
}
