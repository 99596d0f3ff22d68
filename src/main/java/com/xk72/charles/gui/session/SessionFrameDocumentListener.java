/*
 * Keeps the sequence filter live while its text is edited. Insertions, removals and attribute
 * changes in the watched document each make the frame reapply the filter.
 */
package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SessionFrameDocumentListener implements DocumentListener {

  private AbstractSessionFrame frame;

  SessionFrameDocumentListener(AbstractSessionFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void changedUpdate(DocumentEvent event) {
    frame.refreshSequenceFilter();
  }

  @Override
  public final void insertUpdate(DocumentEvent event) {
    frame.refreshSequenceFilter();
  }

  @Override
  public final void removeUpdate(DocumentEvent event) {
    frame.refreshSequenceFilter();
  }

}
