/*
 * Holds a display label, a value and an optional tag and extra object for one row in tree viewers.
 * toString returns the label, so tree renderers show it as the node text. The two-argument
 * constructor leaves the tag and extra null. setValue2 lets subclasses such as ValueNode refresh
 * the value shown.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

public class NamedTreeNode {
    protected String label;
    private String tag;
    private Object value;
    private Object extra;

    public NamedTreeNode(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public NamedTreeNode(String label, Object value, String tag, Object extra) {
        this.label = label;
        this.value = value;
        this.tag = tag;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return label;
    }

    public final Object getValue() {
        return value;
    }

    public final void setValue2(Object value) {
        this.value = value;
    }

    public final Object getExtra() {
        return extra;
    }

    private void setExtra(Object extra) {
        this.extra = extra;
    }

    public final String getTag() {
        return tag;
    }

    private void setTag(String tag) {
        this.tag = tag;
    }

    public final String getLabel() {
        return label;
    }

    private void setLabel(String label) {
        this.label = label;
    }
}
