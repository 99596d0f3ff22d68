/*
 * Shows one transaction in a vertical split pane holding two ValueFormatters, built from the first
 * and second viewer lists. setNodes casts the first node to Transaction and hands it to both
 * formatters, together with the subclass's header value. Clearing resets both formatters, and
 * canShow holds only if both can release their viewer. Search hits go to one side or the other
 * according to the hit's location code.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public abstract class SplitViewPanel extends TitledViewPanel implements ModelNodeHitListener {

   private final JSplitPane splitPane;

   private final ValueFormatter leftPanel;
   private final ValueFormatter rightPanel;

   Transaction transaction;

   public SplitViewPanel(String title, List<TransactionViewer> leftViewers, List<TransactionViewer> rightViewers, boolean editable) {

      this.title = title;

      // getDividerKey is an overridable call made inside this constructor, before any subclass
      // constructor body runs, so overrides may use only constants and not instance fields.
      splitPane = new MemoryJSplitPane(JSplitPane.VERTICAL_SPLIT, getDividerKey(), 100);
      UIUtils.setDividerThickness(splitPane);

      // Stores this panel on the split pane under the key, so it can be read back from the
      // component.
      splitPane.putClientProperty("myClientProperty", this);

      leftPanel = new ValueFormatter(leftViewers, editable);
      rightPanel = new ValueFormatter(rightViewers, editable);

      // With no constraints given, the first component added fills the top of the vertical split
      // and the second fills the bottom.
      splitPane.add(leftPanel.getComponent());
      splitPane.add(rightPanel.getComponent());

      PanelMouseListener mouseListener;
      mouseListener = new PanelMouseListener(this);

      // Only the second formatter receives this listener.
      rightPanel.addMouseListener(mouseListener);

   }

   @Override
   public final Component getComponent() {

      if (header != null) {

         final JPanel panel = new JPanel(new BorderLayout());
         panel.add(header, BorderLayout.NORTH);
         panel.add(splitPane, BorderLayout.CENTER);

         panel.putClientProperty("myClientProperty", this);

         return panel;

      } else {

         return splitPane;

      }

   }

   @Override
   public final void setNodes(ModelNode[] nodes) {
      // There is no SourceAware mapping here: a first node that is not a Transaction throws
      // ClassCastException, and an empty array throws ArrayIndexOutOfBoundsException.
      final Transaction transaction = (Transaction)nodes[getFirstIndex()];
      setTransaction(transaction, getHeader());
   }

   protected abstract int getHeader();

   protected abstract TransactionViewerPopupMenu createPopupMenu(Transaction transaction);

   protected abstract String getDividerKey();

   private void setTransaction(Transaction transaction, int header) {
      this.transaction = transaction;
      leftPanel.setTransaction(transaction, header);
      rightPanel.setTransaction(transaction, header);
   }

   @Override
   public final void onHit(ModelNodeHit hit) {
      // Location codes 16, 1 and 4 go to the first (top) formatter; every other code goes to the
      // second.
      if ((hit.getWhere() == 16) || (hit.getWhere() == 1) || (hit.getWhere() == 4)) {
         leftPanel.showHit(hit);
      } else {
         rightPanel.showHit(hit);
      }
   }

   @Override
   public final void clear() {
      leftPanel.reset();
      rightPanel.reset();
   }

   private void addMouseListener(MouseListener listener) {
      leftPanel.addMouseListener(listener);
      rightPanel.addMouseListener(listener);
   }

   @Override
   public final boolean canShow() {
      // Short-circuits, so the second formatter is not asked if the first cannot release its
      // viewer.
      if (!leftPanel.canReleaseViewer()) {
         return false;
      }
      if (!rightPanel.canReleaseViewer()) {
         return false;
      }
      return true;
   }

   private static int getFirstIndex() {
      return 0;
   }

}
