/*
 * Gives each thread its own new Segment on first get; LongLineGlyphPainter reuses it as a text
 * buffer.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Segment;

final class SegmentThreadLocal extends ThreadLocal
{
    private static Segment createSegment()
    {
        return new Segment();
    }

    @Override
    protected final Object initialValue()
    {
        return new Segment();
    }
}
