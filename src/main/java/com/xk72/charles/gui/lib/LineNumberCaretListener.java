/*
 * On each caret move, compares the margin's current line count with its cached lines field. Only
 * when they differ does it revalidate and repaint the margin and update the cache.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

final class LineNumberCaretListener implements CaretListener {

   private LineNumberMargin margin;

   LineNumberCaretListener(LineNumberMargin margin) {
      this.margin = margin;
   }

   @Override
   final public void caretUpdate(CaretEvent evt) {
      if(margin.getLineCount() != margin.lines) {
         margin.revalidate();
         margin.repaint();
         // Updated after the repaint request so later caret events with an unchanged count do
         // nothing.
         margin.lines = margin.getLineCount();
      }
   }
}
