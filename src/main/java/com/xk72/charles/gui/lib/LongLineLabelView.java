/*
 * Label view for text runs that may be very long. It wraps the glyph painter in a
 * LongLineGlyphPainter and returns a fixed tab span for runs longer than 1000 characters. It also
 * caches its horizontal minimum span, which is the width of the widest stretch of text between
 * whitespace characters.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.LabelView;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.View;

final class LongLineLabelView extends LabelView {
  private BetterTextArea textArea;
  private float minimumSpan = -1;

  public LongLineLabelView(BetterTextArea textArea, Element elem) {
    super(elem);
    // checkPainter ensures a default glyph painter exists, so the wrapper has a painter to
    // delegate to.
    checkPainter();
    GlyphView.GlyphPainter painter = getGlyphPainter();
    setGlyphPainter(new LongLineGlyphPainter(painter));
  }

  @Override
  public float getTabbedSpan(float x, TabExpander e) {
    int start = getStartOffset();
    int end = getEndOffset();
    if((end - start) > 1000) {
      // very long runs get a fixed span instead of measuring the tabs
      return 10000;
    } else {
      return super.getTabbedSpan(x, e);
    }
  }

  @Override
  public float getMinimumSpan(int axis) {
    switch (axis) {
    case View.X_AXIS:
      // The span is computed on the first request and then cached; a negative value means it has
      // not been computed yet.
      if (minimumSpan < 0) {
      	minimumSpan = 0;
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        Segment s = getText(p0, p1);
        int lastBreak = p0;
        int idx = p0;
        char previousCharacter = 0;
        char character = s.first();
        boolean leadingSurrogate = false;
        // idx follows the document offset in step with the segment iterator. A high surrogate is
        // held until the next character arrives, so a supplementary code point is tested for
        // whitespace as a single character. For example, with "ab cd" at offset 0, the space at 2
        // measures the span from 0 to 2 and sets lastBreak to 3. The tail from 3 to 5 is measured
        // after the loop, and the result is the wider of "ab" and "cd".
        while (idx < p1) {
          if (leadingSurrogate) {
            leadingSurrogate = false;
            int codePoint = Character.toCodePoint(previousCharacter, character);
            if(Character.isWhitespace(codePoint)) {
              minimumSpan = Math.max(minimumSpan, getPartialSpan(lastBreak, idx));
              lastBreak = idx + 1;
            }
          } else {
            if(Character.isHighSurrogate(character)) {
              leadingSurrogate = true;
              previousCharacter = character;
            } else if (Character.isWhitespace(character)) {
              minimumSpan = Math.max(minimumSpan, getPartialSpan(lastBreak, idx));
              lastBreak = idx + 1;
            }
          }
          idx += 1;
          character = s.next();
        }
        if (lastBreak < p1) {
          // span of the text after the last whitespace
          minimumSpan = Math.max(minimumSpan, getPartialSpan(lastBreak, p1));
        }
      }
      return minimumSpan;
    case View.Y_AXIS:
      return super.getMinimumSpan(axis);
    default:
      // Only the X and Y axes are accepted.
      throw new IllegalArgumentException("Invalid axis: " + axis);
    }
  }
}
