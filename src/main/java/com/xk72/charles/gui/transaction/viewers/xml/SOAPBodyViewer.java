/*
 * Presents a SOAP request and its response as a tree table of RPC calls, pairing each request
 * operation with a response element. acceptsTransaction admits a request that carries a SOAPAction
 * header, or an XML request whose text contains the SOAP envelope namespace. buildView parses both
 * bodies namespace-aware, runs cleanDocument on each, finds the Body under each Envelope, and
 * pairs their children by position into RpcMethod objects shown through RPCMethodTreeModel.
 * cleanDocument and cleanNode share nodesById and hrefNodes: cleanNode strips namespace and
 * encodingStyle attributes and records id and href carriers, and cleanDocument then inlines each
 * "#id" reference.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.gui.transaction.viewers.rpc.RpcMethod;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SOAPBodyViewer extends AbstractXMLViewer {
  @Override
  public final String getTitle() {
    return "SOAP";
  }

  @Override
  public final int getTabOrder() {
    return 110;
  }

  @Override
  public final boolean acceptsTransaction(Transaction transaction, int i) {
    byte[] requestBody;
    // A request body that cannot be decoded rejects the transaction before any header is examined.
    try { requestBody = transaction.getDecodedRequestBody(); } catch (IOException e) { return false; }

    Fields header = transaction.getRequestHeader();
    // A SOAPAction header alone is enough, even when the body would not be accepted as XML.
    if (header != null && header.get("SOAPAction") != null) {
      return true;
    }

    // The parent check always uses format 1, which buildView pairs with the request header,
    // whatever format was asked for; a null request body also ends in false.
    boolean accepted = super.acceptsTransaction(transaction, 1);
    if (accepted && requestBody != null) {
      String s = BodyDecoder.decodeText(transaction.getRequestHeader(), requestBody);
      // The body is decoded to text using the request headers and searched for the SOAP envelope
      // namespace URI, so a match anywhere in the text counts.
      if (s.indexOf("http://schemas.xmlsoap.org/soap/envelope/") != -1) {
        return true;
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * Both are filled during cleanDocument: elements keyed by their id attribute value, and elements
   * carrying an href attribute, in visit order. Each cleanDocument call replaces both.
   */
  private Map<String, Node> nodesById;
  private List<Node> hrefNodes;

  @Override
  public final ViewResult buildView(Transaction transaction, int i) {
    try {
      // With no request body or no request header there is nothing to show, so no view is
      // returned; format 1 goes with the request header and format 2 with the response header.
      if (!hasBody(transaction, 1) || transaction.getRequestHeader() == null) {
        return null;
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        // Coalescing merges CDATA into the adjacent text, and namespace awareness matters because
        // every check below uses getLocalName, which is null for nodes built without namespace
        // support.
        factory.setCoalescing(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EmptyEntityResolver());
        try {
          Document requestDoc = builder.parse(getBodyStream(transaction, 1));
          Document responseDoc = null;
          if (hasBody(transaction, 2) && transaction.getResponseHeader() != null) {
            // A response that fails to parse leaves responseDoc null, so the methods get no result
            // instead of the whole view failing.
            try {
              responseDoc = builder.parse(getBodyStream(transaction, 2));
            } catch (SAXException e) {
              // response not XML - we'll treat it as empty
            } catch (IOException e) {
              // response not XML - we'll treat it as empty
            }
          }

          // cleanDocument runs before the Envelope check and the Body walk, so href references are
          // already inlined; the request's maps are replaced when the response is cleaned.
          cleanDocument(requestDoc);
          if (!requestDoc.getDocumentElement().getLocalName().equals("Envelope")) {
            throw new SAXException("Request is not a SOAP Envelope");
          } else {
            Node mainBody = findSoapBody(requestDoc.getDocumentElement());
            Node responseBody = null;
            if (responseDoc != null) {
              cleanDocument(responseDoc);
              if (!responseDoc.getDocumentElement().getLocalName().equals("Envelope")) {
                throw new SAXException("Response is not a SOAP Envelope");
              } else {
                responseBody = findSoapBody(responseDoc.getDocumentElement());
              }
            }

            RPCMethodList rpcMethodList = new RPCMethodList();
            // Operations are matched by position: the first request child pairs with the first
            // response child, and so on. Extra response children are ignored, and once the
            // response children run out, later requests get no result.
            Node requestNode = mainBody.getFirstChild();
            Node responseNode = responseBody != null ? responseBody.getFirstChild() : null;

            while (requestNode != null) {
              RpcMethod rpcMethod = new RpcMethod();
              rpcMethod.setName(requestNode.getLocalName());
              rpcMethod.setParameters(requestNode.getChildNodes());

              if (responseNode != null) {
                // A response child whose local name is Fault is stored as the fault instead of the
                // result.
                if (responseNode.getLocalName().equals("Fault")) {
                  rpcMethod.setFault(responseNode);
                } else {
                  rpcMethod.setResult(responseNode);
                }
                responseNode = responseNode.getNextSibling();
              }

              rpcMethodList.add(rpcMethod);
              requestNode = requestNode.getNextSibling();
            }

            RPCMethodTreeModel rpcMethodTreeModel = new RPCMethodTreeModel(rpcMethodList);
            JTreeTable t = new JTreeTable(rpcMethodTreeModel) {
              public void doLayout() {
                ContainerUtils.growColumnWidth(this, 0, 5);
                ContainerUtils.fitColumnToRemaining(this, 2);
                super.doLayout();
              }
            };
            // The root is hidden, so each RpcMethod appears as a top-level row with its own expand
            // handle.
            t.getTree().setRootVisible(false);
            t.getTree().setShowsRootHandles(true);
            t.getTree().addTreeExpansionListener(new TreeExpansionHandler());
            t.getTree().setCellRenderer(new XMLTreeCellRenderer(true));
            ContainerUtils.applyTableStyleOptions(t, EnumSet.noneOf(TableOptions.class));
            // Rows are walked from the last one upward, because expanding a row only inserts rows
            // below it, which leaves the indexes still to be visited unchanged. Each step expands
            // row i, then i+3, i+2 and i+1, which now hold i's first children. For example, with
            // rows 0 and 1, i=1 opens row 1 and any children at rows 2 to 4, and then i=0 does the
            // same for row 0. JTree.expandRow ignores indexes past the last row.
            for (int i1 = t.getTree().getRowCount() - 1; i1 >=0; i1--) {
              t.getTree().expandRow(i1);
              t.getTree().expandRow(i1 + 3);
              t.getTree().expandRow(i1 + 2);
              t.getTree().expandRow(i1 + 1);
            }
            t.addMouseListener(new TableClickListener(2));
            return new ViewResult(t);
          }
        } catch (SAXException e) {
          // Parse failures, and the SAXExceptions thrown for a missing Envelope or Body, become an
          // error view.
          return createErrorView(transaction, i, e);
        }
      } catch (ParserConfigurationException e) {
        return createErrorView(transaction, i, e);
      }
    } catch (IOException e) {
      return createErrorView(transaction, i, e);
    }
  }

  /**
   * Returns the first direct child whose local name is Body, whatever its namespace; if there is
   * none, a SAXException is thrown, which buildView turns into an error view.
   */
  private static Node findSoapBody(Node node) throws SAXException {
    Node child = node.getFirstChild();
    while (child != null) {
      if (child.getLocalName().equals("Body")) {
        break;
      }
      child = child.getNextSibling();
    }
    if (child != null) {
      return child;
    } else {
      throw new SAXException("Could not find SOAP Body element");
    }
  }

  /**
   * Builds the same RPC tree as buildView from already parsed documents, throwing SAXException
   * when either root is not an Envelope or has no Body; a null responseDoc gives methods without
   * results.
   */
  private ViewResult buildSoapView(Document requestDoc, Document responseDoc) throws SAXException {
    cleanDocument(requestDoc);
    if (!requestDoc.getDocumentElement().getLocalName().equals("Envelope")) {
      throw new SAXException("Request is not a SOAP Envelope");
    } else {
      Node requestBody = findSoapBody(requestDoc.getDocumentElement());
      Node responseBody = null;
      if (responseDoc != null) {
        cleanDocument(responseDoc);
        if (!responseDoc.getDocumentElement().getLocalName().equals("Envelope")) {
          throw new SAXException("Response is not a SOAP Envelope");
        } else {
          responseBody = findSoapBody(responseDoc.getDocumentElement());
        }
      }

      final RPCMethodList rpcMethodList = new RPCMethodList();
      Node requestNode = requestBody.getFirstChild();
      Node responseNode = responseBody != null ? responseBody.getFirstChild() : null;

      while (requestNode != null) {
        RpcMethod rpcMethod = new RpcMethod();
        rpcMethod.setName(requestNode.getLocalName());
        rpcMethod.setParameters(requestNode.getChildNodes());

        if (responseNode != null) {
          if (responseNode.getLocalName().equals("Fault")) {
            rpcMethod.setFault(responseNode);
          } else {
            rpcMethod.setResult(responseNode);
          }
          responseNode = responseNode.getNextSibling();
        }

        rpcMethodList.add(rpcMethod);
        requestNode = requestNode.getNextSibling();
      }

      RPCMethodTreeModel rpcMethodTreeModel = new RPCMethodTreeModel(rpcMethodList);
      JTreeTable t = new JTreeTable(rpcMethodTreeModel) {
        public final void doLayout() {
          ContainerUtils.growColumnWidth(this, 0, 5);
          ContainerUtils.fitColumnToRemaining(this, 2);
          super.doLayout();
        }
      };
      t.getTree().setRootVisible(false);
      t.getTree().setShowsRootHandles(true);
      t.getTree().addTreeExpansionListener(new TreeExpansionHandler());
      t.getTree().setCellRenderer(new XMLTreeCellRenderer(true));
      ContainerUtils.applyTableStyleOptions(t, EnumSet.noneOf(TableOptions.class));
      for (int i = t.getTree().getRowCount() - 1; i >=0; i--) {
        t.getTree().expandRow(i);
        t.getTree().expandRow(i + 3);
        t.getTree().expandRow(i + 2);
        t.getTree().expandRow(i + 1);
      }
      t.addMouseListener(new TableClickListener(2));
      return new ViewResult(t);
    }
  }

  @Override
  protected final void cleanDocument(Document d) {
    // The maps are created before super.cleanDocument because cleanNode fills them, and starting
    // fresh keeps ids from an earlier document from resolving references in this one.
    nodesById = new HashMap<String, Node>();
    hrefNodes = new ArrayList<Node>();
    super.cleanDocument(d);

    // replace each href="#id" reference with the attributes and children of the referenced node
    for (Node node : hrefNodes) {
      Node referrer = node;
      String s = referrer.getAttributes().getNamedItem("href").getNodeValue();
      // Only fragment references are handled, and an href to an id that was not recorded stays in
      // place. For example, <item href="#x"/> with <multiRef id="x" type="t"><a/></multiRef>
      // becomes <item type="t"><a/></item>, because id and root are not copied.
      if (s.startsWith("#")) {
        node = nodesById.get(s.substring(1));
        if (node != null) {
          referrer.getAttributes().removeNamedItem("href");
          NamedNodeMap attributes = node.getAttributes();
          for (int i1 = attributes.getLength() - 1; i1 >= 0; i1--) {
            Attr attr = (Attr) attributes.item(i1);
            if (!attr.getLocalName().equals("id") && !attr.getLocalName().equals("root")) {
              // setNamedItem replaces any attribute of the same name already on the referrer with
              // the one from the referenced node.
              referrer.getAttributes().setNamedItem(attr.cloneNode(true));
            }
          }
          NodeList children = node.getChildNodes();
          // Children are deep-cloned, so the referenced node stays in the tree. The clones are not
          // scanned again, so any href inside them stays unresolved.
          for (int i1 = 0; i1 < children.getLength(); i1++) {
            referrer.appendChild((children.item(i1)).cloneNode(true));
          }
        }
      }
    }
  }

  @Override
  protected final void cleanNode(Node node) {
    super.cleanNode(node);
    NamedNodeMap attributes = node.getAttributes();
    if (attributes != null) {
      // Attributes are visited from the end so that removing one does not move those still to be
      // visited.
      for (int i1 = attributes.getLength() - 1; i1 >= 0; i1--) {
        Attr attr = (Attr) attributes.item(i1);
        // Namespace declarations (a prefixed xmlns:x or a plain xmlns) and encodingStyle are
        // dropped from what is displayed.
        if ((attr.getPrefix() != null && attr.getPrefix().equals("xmlns")) || attr.getLocalName().equals("xmlns") || attr.getLocalName().equals("encodingStyle")) {
          attributes.removeNamedItem(attr.getName());
        }
        // Each attribute is checked on its own, so a node with both href and id lands in both
        // collections, and a later duplicate id replaces the earlier node in nodesById.
        if (attr.getLocalName().equals("href")) {
          hrefNodes.add(node);
        } else if (attr.getLocalName().equals("id")) {
          nodesById.put(attr.getValue(), node);
        }
      }
    }
  }
}
