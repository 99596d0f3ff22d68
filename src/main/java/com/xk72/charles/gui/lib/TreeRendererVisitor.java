package com.xk72.charles.gui.lib;

/**
 * Single callback that is handed a CharlesTreeCellRenderer to work with.
 */
public interface TreeRendererVisitor
{
    public void renderWith(CharlesTreeCellRenderer r);
}
