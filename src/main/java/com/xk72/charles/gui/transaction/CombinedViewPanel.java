/*
 * Shows one transaction through a single ValueFormatter whose tabs are the header viewers followed
 * by the body viewers. setNodes resolves the first selected node to a Transaction and forwards it
 * to the formatter, together with the subclass's header value, keeping it in a package-visible
 * field. getComponent places the formatter's component under the optional header and tags the
 * returned component with this panel. Search hits and clearing go straight to the formatter, and
 * canShow asks whether the formatter can release its viewer.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.SourceAware;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class CombinedViewPanel extends TitledViewPanel implements ModelNodeHitListener {

   private final ValueFormatter contentPanel;

   Transaction transaction;

   public CombinedViewPanel(String title, List<TransactionViewer> headerViewers, List<TransactionViewer> bodyViewers, boolean editable) {
      // Default active viewer is the first body viewer, else the first header viewer, else null,
      // in which case no default tab is set; for example, an empty body list with two header
      // viewers picks header viewer 0.
      this(title, headerViewers, bodyViewers, !bodyViewers.isEmpty() ? bodyViewers.get(0) : !headerViewers.isEmpty() ? headerViewers.get(0) : null, editable);
   }

   public CombinedViewPanel(String title, List<TransactionViewer> headerViewers, List<TransactionViewer> bodyViewers, TransactionViewer activeViewer, boolean editable) {

      this.title = title;

      // Header viewers must come first, because the default tab index below is the header
      // position, or the body position plus the header count.
      final List<TransactionViewer> panels = new ArrayList<>(headerViewers.size() + bodyViewers.size());
      panels.addAll(headerViewers);
      panels.addAll(bodyViewers);

      contentPanel = new ValueFormatter(panels, editable);

      if (activeViewer != null) {
         // The header list is searched first, so a viewer found in both lists gets its header
         // index.
         int index = headerViewers.indexOf(activeViewer);
         if (index != -1) {
            contentPanel.setDefaultTabIndex(index);
         } else {
            index = bodyViewers.indexOf(activeViewer);
            if (index != -1) {
               // With 4 header viewers, a body viewer at position 2 becomes tab 6.
               contentPanel.setDefaultTabIndex(index + headerViewers.size());
            }
         }
      }

      // Each viewer gets its own listener, bound to this panel and to that viewer.
      for (TransactionViewer viewPane : panels) {
         viewPane.addMouseListener(new ViewerMouseListener(this, viewPane));
      }

   }

   private void addMouseListener(MouseListener mouseListener) {
      contentPanel.addMouseListener(mouseListener);
   }

   @Override
   public final void clear() {
      contentPanel.reset();
   }

   @Override
   public final Component getComponent() {

      // When a header is set, each call builds a new wrapper panel around the same formatter
      // component.
      final JComponent body;
      body = contentPanel.getComponent();

      if (header != null) {

         final JPanel panel;
         panel = new JPanel(new BorderLayout());
         panel.add(header, BorderLayout.NORTH);
         panel.add(body, BorderLayout.CENTER);

         // Stores this panel on the returned component under the key, so it can be read back with
         // getClientProperty.
         panel.putClientProperty("myClientProperty", this);

         return panel;

      } else {

         body.putClientProperty("myClientProperty", this);

         return body;

      }

   }

   private static int getFirstIndex() {
      return 0;
   }

   protected abstract int getHeader();

   @Override
   public final void setNodes(ModelNode[] nodes) {
      // Only nodes[0] is examined; an empty array throws ArrayIndexOutOfBoundsException, and a
      // null first element falls through to the else branch and throws NullPointerException from
      // getClass.
      if (nodes[getFirstIndex()] instanceof Transaction) {
         final Transaction transaction = (Transaction)nodes[getFirstIndex()];
         setTransaction(transaction, getHeader());
      } else if (nodes[getFirstIndex()] instanceof SourceAware) {
         // A node that is not itself a Transaction but implements SourceAware is shown through the
         // transaction returned by getSource.
         final Transaction transaction = ((SourceAware)nodes[getFirstIndex()]).getSource();
         setTransaction(transaction, getHeader());
      } else {
         throw new IllegalArgumentException("TransactionCombinedPanel received incompatible node: " + nodes[getFirstIndex()].getClass().getName());
      }
   }

   public final void setTransaction(Transaction transaction, int header) {
      contentPanel.setTransaction(transaction, header);
      this.transaction = transaction;
   }

   @Override
   public final void onHit(ModelNodeHit hit) {
      contentPanel.showHit(hit);
   }

   @Override
   public final boolean canShow() {
      return contentPanel.canReleaseViewer();
   }

}
