/*
 * Calls the tool's update method on every property change it receives, whatever the property or
 * its new value.
 */
package com.xk72.charles;

import com.xk72.charles.tools.lib.CharlesTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ToolUpdateListener implements PropertyChangeListener {

    private CharlesTool tool;
    private CharlesContext context;

    ToolUpdateListener(CharlesContext context, CharlesTool tool) {
        this.tool = tool;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        tool.update();
    }

}
