/*
 * Registers the "Publish Gist" tool, which adds no behaviour of its own and uses the frame's
 * shared publish action as its action.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class PublishTool extends ActionOnlyCharlesTool
{
    public PublishTool()
    {
        super("Publish Gist");
    }

    @Override
    public Action getAction()
    {
        return CharlesFrame.getInstance().getActionSwitchboard().publishAction;
    }
}
