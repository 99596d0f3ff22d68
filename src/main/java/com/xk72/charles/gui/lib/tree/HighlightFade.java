/*
 * Tracks one node's highlight intensity, which a repeating Swing timer lowers step by step while
 * repainting the node's bounds.
 */
package com.xk72.charles.gui.lib.tree;

import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

final class HighlightFade
{
	private final JTree tree;
	public volatile float intensity = 0f;
    private javax.swing.Timer timer = null;

	public HighlightFade(JTree theTree)
	{
	    tree = theTree;
    }

    /**
     * Always resets intensity to full, but creates a timer only when none is running, so a repeat
     * call mid-fade reuses the running timer.
     */
    public final synchronized void startFade(TreePath theTreePath)
	{
		intensity = 1.0f;
		if (timer == null)
		{
			timer = new javax.swing.Timer(0, new HighlightFadeListener(this, theTreePath));
			timer.setDelay(50);
			timer.setRepeats(true);	
			timer.start();
		}
	}
	
	final synchronized void fadeStep(TreePath theTreePath)
	{
		if (intensity < 0.01)
		{
			intensity = 0;
			timer.stop();
			timer = null;
		}
        // Starting from 1.0, 40 steps of 0.025 at 50 ms each give 2000 ms.
        intensity -= 0.025f;    // about 2 seconds fade time
		Rectangle r = tree.getUI().getPathBounds(tree, theTreePath);
		if (r != null)
		{
			tree.repaint(r.x, r.y, r.width, r.height);
		}
	}
}
