/*
 * Keeps two scroll panes scrolled together. An adjustment on either pane's vertical or horizontal
 * bar copies its value to the matching bar of the other pane.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;

final class ScrollBarSyncListener
  implements AdjustmentListener
{
  private boolean syncing;
  private JScrollPane firstPane;
  private JScrollPane secondPane;

  ScrollBarSyncListener(JScrollPane pane1, JScrollPane pane2)
  {
    this.firstPane = pane1;
    this.secondPane = pane2;
  }

  public final void adjustmentValueChanged(AdjustmentEvent evt)
  {
    // Prevent recursion
    if (!syncing)
    {
      // Setting the other bar's value fires another adjustment event synchronously; while the flag
      // is set, that echo is ignored instead of bouncing back.
      syncing = true;
      Object o = evt.getSource();

      // Events from any other source change nothing. Values are copied raw, so when the panes
      // differ in range the target bar clamps the value to its own limits.
      if (o == firstPane.getVerticalScrollBar())
      {
        secondPane.getVerticalScrollBar().setValue(
          firstPane.getVerticalScrollBar().getValue());
      }
      else if (o == secondPane.getVerticalScrollBar())
      {
        firstPane.getVerticalScrollBar().setValue(
          secondPane.getVerticalScrollBar().getValue());
      }
      else if (o == firstPane.getHorizontalScrollBar())
      {
        secondPane.getHorizontalScrollBar().setValue(
          firstPane
          .getHorizontalScrollBar()
            .getValue());
      }
      else if (o == secondPane.getHorizontalScrollBar())
      {
        firstPane.getHorizontalScrollBar().setValue(
          secondPane.getHorizontalScrollBar()
            .getValue());
      }
      // The flag is cleared after every branch, including when no bar matches, so later events are
      // still handled.
      syncing = false;
    }
  }
}
