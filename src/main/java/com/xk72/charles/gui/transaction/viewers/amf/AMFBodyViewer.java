/*
 * Parses a transaction body as AMF and shows it as a tree table. buildView asks createView for the
 * parsed value. createView tries strict parsing, then lenient parsing, and returns null when there
 * is no body. An AmfMessage goes to the stream view, and any other value is wrapped under an "AMF
 * Object" node. Both views share configureTable for listeners, renderer and style, which the diff
 * viewer subclass also calls. A NotAMFException is shown as a plain label instead of the inherited
 * error view.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.evtavia.amf.AmfMessage;
import com.evtavia.amf.AmfParser;
import com.evtavia.amf.NotAMFException;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.EnumSet;

public class AMFBodyViewer
	extends AbstractAMFViewer
{
  public final String getTitle() {
    return "AMF";
  }

  /**
   * A null from createView means this slice has no body, and it gives a null result rather than an
   * error view.
   */
  public ViewResult buildView(final Transaction tx, final int txSliceIndex) {
    final Object v;
    try {
      v = createView(tx, txSliceIndex);
    } catch (IOException e) {
      return createErrorView(tx, txSliceIndex, e);
    }
    if (v != null) {
      if (v instanceof AmfMessage) {
        return buildStreamView((AmfMessage) v, tx);
      } else {
        return buildObjectView(v, tx);
      }
    } else {
      return null;
    }
  }

  /**
   * Only NotAMFException gets the custom message; any other Throwable falls through to the
   * inherited error view.
   */
  protected final ViewResult createErrorView(Transaction selTx, int viewOfs, Throwable e) {
    if (e instanceof NotAMFException) {
      return createLabelResult("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
    } else {
      return super.createErrorView(selTx, viewOfs, e);
    }
  }

  /**
   * Protected and final, so the diff subclass parses both of its transactions the same way.
   * Returns whatever the parser produced, which may be an AmfMessage or a bare AMF value.
   */
  protected final Object createView(final Transaction tx, int viewOfs)
      throws IOException
  {
    final byte[] body;
    if ( (body = getBody(tx, viewOfs)) != null) {
      final AmfParser p = new AmfParser();
      try {
        return p.parse(body);
      } catch (NotAMFException e) {
        // Fall back to lenient parsing; report the original error if that fails too
        try {
          return p.parseLenient(body);
        } catch (NotAMFException nse) {
          // Rethrowing e rather than nse means the reported error is the one from the strict
          // parse, not the lenient one.
          throw e;
        }
      }
    } else {
      return null;
    }
  }

  private ViewResult buildStreamView(final AmfMessage msg, final Transaction selTx) {
    final AMFTreeModel treeModel = new AMFTreeModel(msg);
    // On each layout pass, columns 0 and 1 grow by 5 and column 2 takes whatever width is left.
    JTreeTable treeTable = new JTreeTable(treeModel) {
      public void doLayout() {
        ContainerUtils.growColumnWidth(this, 0, 5);
        ContainerUtils.growColumnWidth(this, 1, 5);
        ContainerUtils.fitColumnToRemaining(this, 2);
        super.doLayout();
      }
    };
    configureTable(treeTable, treeModel, selTx);
    for (int i = treeTable.getTree().getRowCount() - 1; i >= 3; i--) {
      treeTable.getTree().expandRow(i);
      treeTable.getTree().expandRow(i + 3);
    }
    return new ViewResult(treeTable);
  }

  private ViewResult buildObjectView(Object v, Transaction selTx) {
    final AMFTreeModel treeModel = new AMFTreeModel(new NamedTreeNode("AMF Object", v));
    JTreeTable treeTable = new JTreeTable(treeModel) {
      public void doLayout() {
        ContainerUtils.growColumnWidth(this, 0, 5);
        ContainerUtils.growColumnWidth(this, 1, 5);
        ContainerUtils.fitColumnToRemaining(this, 2);
        super.doLayout();
      }
    };
    configureTable(treeTable, treeModel, selTx);
    return new ViewResult(treeTable);
  }

  /**
   * Static, so any tree table built over an AMFTreeModel can be set up this way. The expansion
   * listener is added before row 2 is expanded, so it is notified of that expansion too.
   */
  protected static void configureTable(JTreeTable jTreeTable, AMFTreeModel treeModel, Transaction selTx) {
    jTreeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
    jTreeTable.getTree().expandRow(2);
    jTreeTable.addMouseListener(new ReferenceMouseListener(treeModel, selTx));
    jTreeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
    ContainerUtils.applyTableStyleOptions(jTreeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
  }

}
