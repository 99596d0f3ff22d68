/*
 * Timer callback that forwards each tick to HighlightFade.fadeStep with the path given at
 * construction, so a fade always repaints that same path.
 */
package com.xk72.charles.gui.lib.tree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

final class HighlightFadeListener implements ActionListener
{
	private TreePath path;
    private HighlightFade fade;
    
    HighlightFadeListener(HighlightFade theFade, TreePath theTreePath)
    {
    	fade = theFade;
    	path = theTreePath;
    }
    
    @Override
    public final void actionPerformed(ActionEvent theEvent)
    {
    	fade.fadeStep(path);
    }
}
