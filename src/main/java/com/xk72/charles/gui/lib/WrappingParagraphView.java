package com.xk72.charles.gui.lib;

import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

final class WrappingParagraphView extends ParagraphView {
  private BetterTextArea jTextArea;

  public WrappingParagraphView(BetterTextArea jTextArea, Element e) {
    super(e);
    this.jTextArea = jTextArea;
  }

  /**
   * The wrap flag is read on every layout, so changing it takes effect at the next layout.
   */
  protected final void layout(int width, int height) {
    if (jTextArea.wrap) {
      super.layout(width, height);
    } else {
      // Without wrapping, lines get unlimited width and never break, leaving the text area to
      // scroll horizontally.
      super.layout(Integer.MAX_VALUE, height);
    }
  }

  /**
   * The current concept of minimumsize clips the view content.
   * If not wrapping we want the max preferred, since we can scroll horizontally
   */
  public final float getMinimumSpan(int axis) {
    if (jTextArea.wrap) {
      return super.getMinimumSpan(axis);
    } else {
      return super.getPreferredSpan(axis);
    }
  }

}
