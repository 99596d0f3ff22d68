/*
 * Shows an AMF remoting exchange as a list of methods, pairing each request call with its
 * response. buildView parses the decoded request body, then parses the response using the request
 * message and a shared AmfContext, and passes both to AMFRPC.buildMethodList. The resulting tree
 * table is kept in the treeTable field. The viewer accepts a transaction only when the request
 * slice is AMF and the response is either absent or AMF too.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.evtavia.amf.AmfContext;
import com.evtavia.amf.AmfMessage;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.amf.rpc.AMFRPC.AMFMethodList;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.io.EOFException;
import java.io.IOException;

public final class AMFRPCBodyViewer
    extends AbstractAMFViewer
{

  private JTreeTable treeTable;

  public final String getTitle() {
    return "AMF RPC";
  }

  /**
   * The txSliceIndex argument is not used: slice 1 and slice 2 are always checked. A transaction
   * with no response header yet is accepted on its request alone.
   */
  public final boolean acceptsTransaction(final Transaction tx, final int txSliceIndex) {
    return (super.acceptsTransaction(tx, 1)
                && (tx.getResponseHeader() == null
                        || super.acceptsTransaction(tx, 2)));
  }

  public final ViewResult buildView(final Transaction tx, final int txSliceIndex) {
    final byte[] rq;
    final byte[] rs;
    try {
      rq = tx.getDecodedRequestBody();
      rs = tx.getDecodedResponseBody();
      if (rq != null) {
        // One context spans both parses, so the response parse can use state left by the request
        // parse.
        final AmfContext context = new AmfContext();
        final AmfMessage rqMsg = AMFRPC.parseRequest(rq, context);
        AmfMessage rsMsg;
        try {
          rsMsg = (rs != null) ? AMFRPC.parseResponse(rs, rqMsg, context) : null;
        } catch (EOFException e) {
          rsMsg = null;
        }
        final AMFMethodList methodList = AMFRPC.buildMethodList(tx, rqMsg, rsMsg);
        final AMFRPCTreeModel treeModel = new AMFRPCTreeModel(methodList);
        treeTable = new JTreeTable(treeModel) {
          public void doLayout() {
            ContainerUtils.growColumnWidth(this, 0, 5);
            ContainerUtils.growColumnWidth(this, 1, 5);
            ContainerUtils.fitColumnToRemaining(this, 2);
            super.doLayout();
          }
        };
        treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        // Rows are visited from last to first, so expanding a row does not shift the indices of
        // rows not yet visited. When there is more than one method, row i is collapsed after the
        // rows that follow it are expanded.
        for (int i = treeTable.getRowCount() - 1; i >= 0; i--) {
          treeTable.getTree().expandRow(i);
          treeTable.getTree().expandRow(i + 2);
          treeTable.getTree().expandRow(i + 1);
          if (methodList.size() > 1) {
            treeTable.getTree().collapseRow(i);
          }
        }
        treeTable.addMouseListener(new ReferenceMouseListener(treeModel, tx));
        treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
        ContainerUtils.applyTableStyle(treeTable);
        return new ViewResult(treeTable);
      } else {
        return null;
      }
    } catch (IOException e) {
      return createErrorView(tx, txSliceIndex, e);
    }
  }

}
