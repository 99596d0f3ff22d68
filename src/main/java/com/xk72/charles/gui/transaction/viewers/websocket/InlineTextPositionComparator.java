/*
 * Orders rendered text fragments by their on-screen position, top to bottom and then left to
 * right, so a set of fragments can be sorted into reading order.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.util.Comparator;

import org.xhtmlrenderer.render.InlineLayoutBox;
import org.xhtmlrenderer.render.InlineText;

final class InlineTextPositionComparator implements Comparator
{
    private SelectAwareXHTMLPanel panel;

    InlineTextPositionComparator(final SelectAwareXHTMLPanel panel) {}

    /**
     * The row is the parent box's absolute Y plus its baseline, so every fragment on one line
     * shares it. The column is the parent's absolute X plus the fragment's own X. For example, row
     * 40 at x 10 sorts before row 40 at x 90, and row 52 sorts after both.
     */
    private static int comparePosition(final InlineText inlineText, final InlineText inlineText2) {
        final InlineLayoutBox parent = inlineText.getParent();
        final int n = parent.getAbsX() + inlineText.getX();
        final int n2 = parent.getAbsY() + parent.getBaseline();
        final InlineLayoutBox parent2 = inlineText2.getParent();
        final int n3 = parent2.getAbsX() + inlineText2.getX();
        final int n4 = parent2.getAbsY() + parent2.getBaseline();
        int n5;
        if (n2 < n4) {
            n5 = -1;
        } else if (n4 < n2) {
            n5 = 1;
        } else if (n < n3) {
            n5 = -1;
        } else if (n3 < n) {
            n5 = 1;
        } else {
            n5 = 0;
        }
        return n5;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        return comparePosition((InlineText)o, (InlineText)o2);
    }
}
