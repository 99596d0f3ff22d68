/*
 * JTree that registers a model listener at construction and, when enabled, briefly highlights the
 * nearest visible collapsed node above a changed path. Each node object gets its own HighlightFade
 * held in a map, and getHighlightLevel exposes its current intensity for painting. Node text can
 * come from a model that implements TreeTextProvider.
 */
package com.xk72.charles.gui.lib.tree;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class HighlightTree extends JTree
{
    /**
     * Keyed by node object, so equal nodes share one fade.
     */
    final Map<Object, HighlightFade> highlights = new HashMap<Object, HighlightFade>();
    volatile boolean highlightingEnabled;

	public HighlightTree(TreeModel theModel, boolean highlight)
	{
	    super(theModel);
        highlightingEnabled = highlight;
	    theModel.addTreeModelListener(new HighlightModelListener(this));
	}

    public void setHighlightingEnabled(boolean enabled)
    {
        highlightingEnabled = enabled;
    }

    void highlightPath(TreePath theTreePath)
    {
        if (!highlightingEnabled)
        {
            return;
        }

        // Highlight the nearest visible, collapsed ancestor of the changed path.
        while (theTreePath != null)
		{
			// Example: a change at root > A > B with A collapsed finds B not visible, steps up to
			// A, sees that it is visible and collapsed, and fades A. A visible expanded node stops
			// the walk with no highlight.
			if (isVisible(theTreePath))
			{
				if (!isExpanded(theTreePath))
				{
					Object x = theTreePath.getLastPathComponent();
					HighlightFade fade = getFade(x);
					fade.startFade(theTreePath);
				}
				break;
			}
			theTreePath = theTreePath.getParentPath();
		}
	}
    
	private HighlightFade getFade(Object theObject)
	{
		HighlightFade fade = highlights.get(theObject);
		
		if (fade == null)
		{
			fade = new HighlightFade(this);
			highlights.put(theObject, fade);
		}
		
		return fade;
	}
    
	/**
	 * Nodes that were never highlighted report 0.
	 */
	public float getHighlightLevel(Object theObject)
	{
		HighlightFade fade = highlights.get(theObject);
		if (fade == null)
		{
			return 0.0f;
		}
		else
		{
			return fade.intensity;
		}
	}

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        if (treeModel instanceof TreeTextProvider)
        {
            TreeTextProvider provider = (TreeTextProvider)treeModel;
            return provider.convertValue(value, selected, expanded, leaf, row, hasFocus);
        }
        else
        {
            return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        }
    }

}
