/*
 * Supplies diff viewers for TransactionViewPanel's viewer hooks. The request and body slots each
 * get the same six body diff viewers, and the response and header slots each get only a headers
 * diff viewer. After each layout update it asks the owning frame to reselect.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.gui.transaction.diff.viewers.DiffHeadersViewer;
import com.xk72.charles.gui.transaction.diff.viewers.DiffTextViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.DiffAMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufDiffViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextDiffViewer;
import com.xk72.charles.gui.transaction.viewers.xml.DiffXMLTreeBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XmlDiffViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTabbedPane;

final class DiffViewerTabs extends TransactionViewPanel {
  private TransactionDiffViewFrame owner;

  DiffViewerTabs(TransactionDiffViewFrame owner, JTabbedPane tabbedPane) {
    super(tabbedPane);
    this.owner = owner;
  }

  @Override
  protected final void afterLayoutUpdate() {
    // Layout changes rebuild viewers, so the owner's selection is restored afterwards. The first
    // layout runs inside the super constructor, before the owner is set.
    if (owner != null) {
      owner.reselect();
    }
  }

  @Override
  protected final List<TransactionViewer> getRequestViewers() {
    // Every call builds new viewer instances.
    final List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new DiffTextViewer());
    viewers.add(new DiffXMLTreeBodyViewer());
    viewers.add(new XmlDiffViewer());
    viewers.add(new DiffAMFBodyViewer());
    viewers.add(new ProtobufDiffViewer());
    viewers.add(new ProtobufTextDiffViewer());
    return viewers;
  }

  @Override
  protected final List<TransactionViewer> getResponseViewers() {
    // Collections.singletonList is immutable, so callers cannot add viewers to it.
    return Collections.<TransactionViewer>singletonList(new DiffHeadersViewer());
  }

  @Override
  protected final List<TransactionViewer> createBodyViewers() {
    // These are the same six viewers as getRequestViewers, so a viewer added to one list normally
    // belongs in both.
    final List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new DiffTextViewer());
    viewers.add(new DiffXMLTreeBodyViewer());
    viewers.add(new XmlDiffViewer());
    viewers.add(new DiffAMFBodyViewer());
    viewers.add(new ProtobufDiffViewer());
    viewers.add(new ProtobufTextDiffViewer());
    return viewers;
  }

  @Override
  protected final List<TransactionViewer> createHeaderViewers() {
    // Header diffing uses one viewer, created anew on each call.
    return Collections.<TransactionViewer>singletonList(new DiffHeadersViewer());
  }
}
