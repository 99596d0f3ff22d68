/*
 * When run, gives focus to the owning TextViewer's text area and selects the characters from the
 * find hit's start offset to its end offset.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

final class HighlightRunnable
  implements Runnable
{
  private ModelNodeHit hit;
  private TextViewer owner;

  HighlightRunnable(TextViewer owner, ModelNodeHit hit) {
    this.owner = owner;
    this.hit = hit;
  }

  @Override
  public final void run() {
    owner.textArea.grabFocus();
    owner.textArea.select(hit.getStart(), hit.getEnd());
  }
}
