/*
 * Lets a tree model supply the display text that HighlightTree renders for each node.
 */
package com.xk72.charles.gui.lib.tree;

public interface TreeTextProvider
{
    String convertValue(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);
}
