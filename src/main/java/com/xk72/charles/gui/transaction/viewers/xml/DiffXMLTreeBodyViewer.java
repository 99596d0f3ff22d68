/*
 * Shows the XML bodies of two transactions side by side as tree tables backed by a pair of diff
 * models. A transaction qualifies only when its "Transaction.Diff" property holds a second
 * transaction and the parent XML viewer accepts both. buildView parses both bodies and builds the
 * diff models, with DiffNodeComparator deciding when nodes match. It puts one table in each half
 * of the split pane and returns that pane. showResult then places the pane in the panel returned
 * by getComponent, and reset empties that panel.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ColumnStatesSyncListener;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class DiffXMLTreeBodyViewer extends XMLTreeBodyViewer {
  private final JPanel panel = new JPanel(new BorderLayout());
  /**
   * Orientation 1 is JSplitPane.HORIZONTAL_SPLIT, so the two trees sit left and right; this same
   * pane is refilled on every buildView.
   */
  private final JSplitPane splitPane = new JSplitPane(1);

  public DiffXMLTreeBodyViewer() {
    // A weight of 0.5 shares any extra width equally between the two sides.
    splitPane.setResizeWeight(0.5);
  }

  @Override
  public final boolean acceptsTransaction(Transaction t, int format) {
    Transaction rhs = (Transaction) t.getProperty("Transaction.Diff");
    return !(rhs == null || !super.acceptsTransaction(rhs, format) || !super.acceptsTransaction(t, format));
  }

  @Override
  public final ViewResult buildView(final Transaction t, int format) {
    try {
      final Transaction rhs = (Transaction) t.getProperty("Transaction.Diff");
      Document d1 = parseDocument(t, format);
      // A null parse result gives no view at all rather than an error view, and the second
      // document is parsed only after the first succeeds.
      if (d1 == null) return null;
      Document d2 = parseDocument(rhs, format);
      if (d2 == null) return null;
      // m[0] backs the left table and m[1] the right, matching the order in which the two adapters
      // are passed.
      DiffTreeTableModel[] m = DiffTreeTableModel.createDiffModels(new DomTreeAdapter(d1), new DomTreeAdapter(d2), new DiffNodeComparator());
      final DiffJTreeTable treeTable1 = new DiffJTreeTable(m[0]) {
        @Override
        public void doLayout() {
          // Column widths are adjusted through the ContainerUtils helpers before the normal layout
          // runs, so the adjustments take effect in the same pass.
          ContainerUtils.growColumnWidth(this, 0, 5);
          ContainerUtils.fitColumnToRemaining(this, 2);
          super.doLayout();
        }
      };
      configureTable(treeTable1);
      treeTable1.prepareStyle();

      final DiffJTreeTable treeTable2 = new DiffJTreeTable(m[1]) {
        @Override
        public void doLayout() {
          ContainerUtils.growColumnWidth(this, 0, 5);
          ContainerUtils.fitColumnToRemaining(this, 2);
          super.doLayout();
        }
      };
      configureTable(treeTable2);
      treeTable2.prepareStyle();

      JScrollPane leftPane = new JScrollPane(treeTable1);
      JScrollPane rightPane = new JScrollPane(treeTable2);

      ColumnStatesSyncListener.syncScrollBars(leftPane, rightPane);
      DontShowAgainOption.linkTrees(treeTable1.getTree(), treeTable2.getTree(), false);

      splitPane.setLeftComponent(leftPane);
      splitPane.setRightComponent(rightPane);
      // Only the left tree's first row is expanded, and only after linkTrees has joined the two
      // trees, so that link decides how the right tree follows.
      treeTable1.getTree().expandRow(0);
      return new ViewResult(splitPane);
    } catch (SAXException e) {
      return createErrorView(t, format, e);
    } catch (ParserConfigurationException e) {
      return createErrorView(t, format, e);
    } catch (IOException e) {
      return createErrorView(t, format, e);
    }
  }

  @Override
  public final JComponent getComponent() {
    return panel;
  }

  @Override
  protected final void showResult(Transaction t, ViewResult c) {
    // Old content is cleared first so repeated results never stack up; a null result leaves the
    // panel empty.
    panel.removeAll();
    if (c != null) {
      panel.add(c.getMainView(), BorderLayout.CENTER);
    }
  }

  @Override
  public final void reset() {
    super.reset();
    panel.removeAll();
  }
}
