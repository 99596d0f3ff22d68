/*
 * Summarises one transaction in eight labelled rows ahead of the rows NodeDetailPanel adds.
 * addNodes creates and attaches the rows, then lets the superclass add its own. setNodes fills
 * them from the first selected node, or blanks them. addNodes must run before setNodes, because
 * setNodes writes to the row fields without checking them for null.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.net.MalformedURLException;

/**
 * Overview rows of a single transaction: URL, status, protocol and addresses, ahead of the
 * timing and size rows of NodeDetailPanel.
 */
public class TransactionOverviewPanel extends NodeDetailPanel
{
  private DefaultTreeTableNode urlNode;
  private DefaultTreeTableNode statusNode;
  private DefaultTreeTableNode responseCodeNode;
  private DefaultTreeTableNode protocolNode;
  private DefaultTreeTableNode methodNode;
  private DefaultTreeTableNode contentTypeNode;
  private DefaultTreeTableNode clientAddressNode;
  private DefaultTreeTableNode remoteAddressNode;

  @Override
  protected void addNodes()
  {
    urlNode = new DefaultTreeTableNode("URL");
    statusNode = new DefaultTreeTableNode("Status");
    responseCodeNode = new DefaultTreeTableNode("Response Code");
    protocolNode = new DefaultTreeTableNode("Protocol");
    methodNode = new DefaultTreeTableNode("Method");
    contentTypeNode = new DefaultTreeTableNode("Content-Type");
    clientAddressNode = new DefaultTreeTableNode("Client Address");
    remoteAddressNode = new DefaultTreeTableNode("Remote Address");
    // The order of these add calls is the order the rows are shown in.
    rootNode.add(urlNode);
    rootNode.add(statusNode);
    rootNode.add(responseCodeNode);
    rootNode.add(protocolNode);
    rootNode.add(methodNode);
    rootNode.add(contentTypeNode);
    rootNode.add(clientAddressNode);
    rootNode.add(remoteAddressNode);
    // The superclass adds its rows last, so they come after these eight.
    super.addNodes();
  }

  @Override
  public void setNodes(ModelNode[] nodes)
  {
    // Only the first node is shown; a diff without a paired transaction passes a null node.
    Transaction transaction = nodes != null && nodes.length > 0 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null;
    if (transaction != null)
    {
      urlNode.setValue(formatUrl(transaction));
      // The status text is the described status; when the transaction has an exception, " - " and
      // the exception's message are appended, for example "Failed - Connection refused".
      String status = Transaction.describeStatus(transaction.getStatus());
      if (transaction.getException() != null)
        status += " - " + transaction.getException().getMessage();
      statusNode.setValue(status);
      // A transaction with no response header has no status code, so the row shows "-" instead.
      responseCodeNode.setValue(transaction.getResponseHeader() != null ? String.valueOf(transaction.getResponseStatus()) : "-");
      protocolNode.setValue(transaction.getProtocolVersion());
      methodNode.setValue(transaction.getMethod());
      // Content-Type is read from the response header, and stays null when there is no response
      // header yet.
      contentTypeNode.setValue(transaction.getResponseHeader() != null ? transaction.getResponseHeader().getField("Content-Type") : null);
      clientAddressNode.setValue(transaction.getClientAddress() != null ? transaction.getClientAddress().getHostAddress() + ":" + transaction.getClientPort() : null);
      // The remote column uses the remote address's string form plus the actual port, not the
      // client port.
      remoteAddressNode.setValue(transaction.getRemoteAddress() != null ? transaction.getRemoteAddress() + ":" + transaction.getActualPort() : null);
      // The superclass gets an array holding only this transaction, so any other selected nodes
      // are ignored there too.
      super.setNodes(new ModelNode[] { transaction });
    }
    else
    {
      // Rows are blanked with empty strings rather than null, and null is passed on to the
      // superclass.
      urlNode.setValue("");
      statusNode.setValue("");
      responseCodeNode.setValue("");
      protocolNode.setValue("");
      methodNode.setValue("");
      contentTypeNode.setValue("");
      clientAddressNode.setValue("");
      remoteAddressNode.setValue("");
      super.setNodes(null);
    }
  }

  /**
   * Uses the transaction's URL form; if that throws MalformedURLException, it joins protocol,
   * "://", host and path instead, with no port.
   */
  private static String formatUrl(Transaction transaction)
  {
    try
    {
      return String.valueOf(transaction.toURL());
    }
    catch (MalformedURLException e)
    {
      return transaction.getProtocol() + "://" + transaction.getHost() + transaction.getPath();
    }
  }
}
