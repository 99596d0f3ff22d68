/*
 * Decorates another GlyphPainter: metrics, view/model mapping and span queries pass straight
 * through, while paint and getBoundedPosition are reworked for very long lines. Both share one
 * FontMetrics cached per painter. Both also reuse a per-thread Segment for document reads, so text
 * from getText3 is only valid until the next read on the same thread.
 */
package com.xk72.charles.gui.lib;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

// Wraps another glyph painter. When a line is more than 10x wider than the clip, the painted
// range is narrowed to the visible characters plus a margin of 1000 chars on each side, found
// by a binary search over the text width. Everything else is delegated.
final class LongLineGlyphPainter extends GlyphView.GlyphPainter
{
    private final GlyphView.GlyphPainter delegate;
    /**
     * Metrics for the last font seen; updateMetrics must run before any width computation so this
     * matches the view's current font.
     */
    private FontMetrics metrics;

    private static final int CHUNK_SIZE = 1000;
    /**
     * One Segment per thread avoids allocating on every read; a caller must finish with it before
     * reading again.
     */
    private static final ThreadLocal<Segment> SEGMENT_CACHE = new SegmentThreadLocal();

    LongLineGlyphPainter(GlyphView.GlyphPainter delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final int viewToModel(GlyphView glyphView, float f1, float f2, Shape shape, Position.Bias[] biases)
    {
        return delegate.viewToModel(glyphView, f1, f2, shape, biases);
    }

    @Override
    public final Shape modelToView(GlyphView glyphView, int i, Position.Bias b, Shape shape) throws BadLocationException
    {
        return delegate.modelToView(glyphView, i, b, shape);
    }

    @Override
    public final float getSpan(GlyphView glyphView, int i, int i1, TabExpander te, float f)
    {
        return delegate.getSpan(glyphView, i, i1, te, f);
    }

    @Override
    public final float getHeight(GlyphView glyphView)
    {
        return delegate.getHeight(glyphView);
    }

    @Override
    public final float getDescent(GlyphView glyphView)
    {
        return delegate.getDescent(glyphView);
    }

    @Override
    public final float getAscent(GlyphView glyphView)
    {
        return delegate.getAscent(glyphView);
    }

    private void updateMetrics(GlyphView glyphView)
    {
        Font font = glyphView.getFont();
        // Recomputes only when there are no metrics yet or the view's font differs from the cached
        // one.
        if (metrics == null || (!font.equals(metrics.getFont())))
        {
            Container c = glyphView.getContainer();
            // A view not attached to a container falls back to the default toolkit's metrics.
            metrics = (c != null) ? c.getFontMetrics(font) : Toolkit.getDefaultToolkit().getFontMetrics(font);
        }
    }

    @Override
    public final int getBoundedPosition(GlyphView glyphView, int p0, float x, float len)
    {
        // A length that casts to Integer.MAX_VALUE means unbounded, so the whole rest of the view
        // fits.
        if (((int) len) == Integer.MAX_VALUE)
        {
            return glyphView.getEndOffset();
        }

        updateMetrics(glyphView);

        // scan forward in steps of len + 1 chars until the position falls inside the scanned text
        TabExpander expander = glyphView.getTabExpander();
        // Long arithmetic clamps the first window end to Integer.MAX_VALUE, so a huge len cannot
        // overflow.
        int p1 = (int) Math.min(p0 + (long) (len + 1), Integer.MAX_VALUE);
        int testP1, result;
        while (true)
        {
            testP1 = Math.min(p1, glyphView.getEndOffset());
            // getTabbedTextOffset returns how many characters of the segment fit between x and x +
            // len; adding p0 turns that count into a document offset.
            result = p0 + Utilities.getTabbedTextOffset(getText3(glyphView, p0, testP1), metrics, (int) x, (int) (x + len), expander, p0, false);
            // Stopping before the scanned end means the true boundary was found, and reaching the
            // view end also stops. Otherwise all scanned text fit, so the window grows by another
            // len + 1 characters. Example: p0=0, len=50, end=500 scans 0..51; if 40 characters
            // fit, 40 is returned.
            if (result < testP1 || result == glyphView.getEndOffset())
            {
                return result;
            }
            p1 = testP1 + ((int) (len + 1));
        }
    }

    /**
     * Binary search for the character offset whose prefix width from the view start reaches a
     * pixel distance. It stops once the range is under CHUNK_SIZE and returns the midpoint, so the
     * result is only near the true offset, and paint's margin of CHUNK_SIZE characters covers the
     * gap. Example: start=0, end=10000 first measures 0..5000; if that is narrower than offset,
     * the search continues in 5000..10000.
     */
    private int findOffset(GlyphView glyphView, int start, int end, int offset, int x, TabExpander expander)
    {
        int nextEnd;
        while (true)
        {
            nextEnd = (start + end) / 2;
            if (end - start < CHUNK_SIZE)
            {
                // the range is narrow enough; return its midpoint
                return nextEnd;
            }

            // Width is always measured from the view start, not from start, so offset must be a
            // pixel distance from the line's left edge; x is the starting x used for tab
            // expansion.
            int tmp = Utilities.getTabbedTextWidth(getText3(glyphView, glyphView.getStartOffset(), nextEnd), metrics, x, expander, glyphView.getStartOffset());
            if (tmp < offset)
            {
                start = nextEnd;
            }
            else
            {
                end = nextEnd;
            }
        }
    }

    @Override
    public final void paint(GlyphView glyphView, Graphics graphics, Shape allocation, int p0, int p1)
    {
        final Rectangle clip = graphics.getClipBounds();
        final Rectangle alloc = allocation instanceof Rectangle ? (Rectangle) allocation : allocation.getBounds();
        // Example: a clip 800 px wide against a 20000 px allocation gives 8000 < 20000, so
        // narrowing applies; against a 5000 px line, the range is painted unchanged.
        if ((clip.width * 10) < alloc.width)
        {
            // do the "quick scan" if the line is more than 10x wider than the clip
            updateMetrics(glyphView);

            TabExpander expander = glyphView.getTabExpander();
            // find a position for the left endpoint
            final int offsetOfClipLeft = findOffset(glyphView, glyphView.getStartOffset(), glyphView.getEndOffset(), clip.x - alloc.x, alloc.x, expander) - CHUNK_SIZE;

            // find a position for the right endpoint
            final int offsetOfClipRight = findOffset(glyphView, Math.max(offsetOfClipLeft, glyphView.getStartOffset()), glyphView.getEndOffset(), clip.width + clip.x - alloc.x, alloc.x, expander) + CHUNK_SIZE;

            // These checks only narrow the caller's range and never widen it.
            if (p0 < offsetOfClipLeft)
            {
                p0 = offsetOfClipLeft;
            }

            if (p1 > offsetOfClipRight)
            {
                p1 = offsetOfClipRight;
            }
        }

        // otherwise the full range is painted
        delegate.paint(glyphView, graphics, allocation, p0, p1);
    }

    /**
     * Fills the shared per-thread Segment with document text from start up to end; a
     * BadLocationException is rethrown unchecked.
     */
    private static Segment getText3(GlyphView view, int start, int end)
    {
        Segment seg = SEGMENT_CACHE.get();
        try
        {
            view.getDocument().getText(start, end - start, seg);
        }
        catch (BadLocationException bl)
        {
            throw new RuntimeException(bl);
        }
        return seg;
    }

    /**
     * The byte argument is ignored; this delegates to the one-argument constructor.
     */
    LongLineGlyphPainter(GlyphView.GlyphPainter delegate, byte ignored)
    {
        this(delegate);
    }
}
