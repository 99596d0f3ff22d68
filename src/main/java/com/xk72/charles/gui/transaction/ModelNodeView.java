/*
 * Contract for a panel that shows model nodes: it is given nodes, cleared, titled and asked
 * whether it can show, and it supplies its Swing component.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.ModelNode;

import java.awt.Component;

public interface ModelNodeView
{

    public abstract void setNodes(ModelNode amodelnode[]);

    public abstract void clear();

    public abstract Component getComponent();

    public abstract String getTitle();

    public abstract boolean canShow();

    public static final String CLIENT_PROPERTY = "myClientProperty";
}
