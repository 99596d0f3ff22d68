/*
 * Breakpoint frame with a single editable request tab built from the search filter's request
 * editors and request body editors; responseEditor stays null, so the base frame's null checks
 * skip it.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.TransactionSearchFilter;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.CombinedRequestPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public final class BreakpointsSingleEditFrame extends BreakpointsBaseFrame {
  public BreakpointsSingleEditFrame(NodeSelectionListener selectionListener) {
    super(selectionListener);

    List<TransactionViewer> requestEditors = TransactionSearchFilter.requestEditors();
    // The first request editor is the panel's initial choice, so that list must not be empty.
    requestEditor = new CombinedRequestPanel(requestEditors, TransactionSearchFilter.requestBodyEditors(), requestEditors.get(0), true);

    tabbedPane.add(requestEditor.getComponent(), "Edit " + requestEditor.getTitle());
  }
}
