/*
 * Swing action that, when triggered with a non-null node array, sends the navigator a new
 * ActionEvent from this action whose command string comes from the subclass. The nodes and
 * navigator are stored here and are only exposed to subclasses and callers through the getters.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class AbstractSwitchNavigatorAction extends AbstractAction
{
    private final ModelNode[] nodes;
    private final NavigatorView<?> navigator;

    public AbstractSwitchNavigatorAction(String name, ModelNode[] nodes, NavigatorView<?> navigator)
    {
        super(name);
        this.nodes = nodes;
        this.navigator = navigator;
    }

    public AbstractSwitchNavigatorAction(String name, ModelNode node, NavigatorView<?> navigator) { this(name, new ModelNode[]{node}, navigator); }

    public void actionPerformed(ActionEvent e)
    {
        // A null array disables the action. The single-node constructor always wraps its argument,
        // even a null node, so only the array constructor can produce this case.
        if (nodes != null)
            navigator.fireActionPerformed(new ActionEvent(this, 0, actionCommand()));
    }

    /**
     * Supplies the command string of the event fired at the navigator.
     */
    protected abstract String actionCommand();

    public ModelNode[] getNodes() { return nodes; }

    public NavigatorView<?> getNavigator() { return navigator; }

}
