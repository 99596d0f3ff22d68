package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.gui.transaction.viewers.rpc.RpcMethod;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * {@link com.xk72.charles.gui.lib.treetable.TreeTableModel} for displaying one or more RPC methods, allowing for
 * proper display of arrays.
 */
final class RPCMethodTreeModel extends DomTreeAdapter {

    public RPCMethodTreeModel(RPCMethodList methods) {
        super(new NamedTreeNode("Methods", methods));
    }

    /**
     * Returns the type name for a value, used to show its data type in the type column. If the value is an RpcMethod, we
     * return "Method"; otherwise, we try to find a "type" or "arrayType" attribute and return its value. If either of
     * these methods fail, we pass the buck to our superclass.
     */
    @Override
    protected final String getTypeName(Object value) {
        if (value instanceof RpcMethod) {
            return "Method";
        } else if (value instanceof Element) {
            final String typeAttribute = getTypeAttribute((Node) value);
            if (typeAttribute != null) {
                return typeAttribute;
            }
        }
        return super.getTypeName(value);
    }

    /**
     * If the given node has an attribute called either 'type' or 'arrayType', we return its value; otherwise, we return
     * <code>null</code>.
     */
    private static String getTypeAttribute(Node node) {
        if (node.getAttributes() != null) {
            NamedNodeMap attr = node.getAttributes();
            // Scans from the last attribute backwards, so if both 'type' and 'arrayType' exist,
            // the later one in the map wins.
            for (int i = attr.getLength() - 1; i >=0 ; i --) {
                Attr a = (Attr) attr.item(i);
                // Local names can be null for attributes from a parser that is not namespace
                // aware, in which case this comparison throws.
                String localName = a.getLocalName();
                if (localName.equals("type") || localName.equals("arrayType")) {
                    return a.getNodeValue();
                }
            }
        }
        return null;
    }

    /**
     * We filter the 'type' and 'arrayType' because they are shown in the 'type' column anyway, so we don't want them
     * cluttering up the attributes view.
     */
    @Override
    protected final NamedNodeMap filterAttributes(NamedNodeMap attributes) {
        // Works on a copy so that hiding these attributes never removes them from the DOM element
        // itself.
        CopiedNamedNodeMap filtered = new CopiedNamedNodeMap(attributes);
        for (int i = 0; i < filtered.getLength(); i ++) {
            Attr attr = (Attr) filtered.item(i);
            String localName = attr.getLocalName();
            if (localName.equals("type") || localName.equals("arrayType")) {
                // Post-decrement steps the index back so that, after removal shifts the list, the
                // next loop pass checks the element now at this position.
                filtered.removeNode(i --);
            }
        }
        return filtered;
    }

    /**
     * Return an empty string as the value text if our value is an RpcMethod, since it has no value.
     */
    @Override
    protected final Object getValueText(Object value) {
        if (value instanceof RpcMethod) {
            return "";
        }
        return super.getValueText(value);
    }

    /**
     * Special case handling for RPCMethods and RPCMethodLists, allowing us to have the correct number of children.
     */
    @Override
    public final Object getChild(Object parent, int index) {
        if (parent instanceof RPCMethodList) {
            return ((RPCMethodList) parent).get(index);
        } else if (parent instanceof RpcMethod) {
            RpcMethod rpcMethod = (RpcMethod) parent;
            // Child 0 of a method is always its parameters; child 1 is the result if present,
            // otherwise the fault, otherwise an empty "Result" placeholder.
            if (index == 0) {
                return new NamedTreeNode("Parameters", rpcMethod.getParameters());
            } else if (index == 1 && rpcMethod.getResult() != null) {
                Node result = (Node) rpcMethod.getResult();
                // Unwraps a single "Result" child so the tree does not show two nested Result
                // levels.
                if (result.getChildNodes().getLength() == 1 && "Result".equals(result.getFirstChild().getLocalName())) {
                    return new NamedTreeNode("Result", result.getFirstChild());
                } else {
                    return new NamedTreeNode("Result", result);
                }
            } else if (index > 0 && rpcMethod.getFault() != null) {
                return new NamedTreeNode("Fault", rpcMethod.getFault());
            } else {
                return new NamedTreeNode("Result", null);
            }
        }
        return super.getChild(parent, index);
    }

    /**
     * Special case handling for RPCMethods and RPCMethodLists, allowing us to have the correct number of children.
     */
    @Override
    public final int getChildCount(Object parent) {
        if (parent instanceof RPCMethodList) {
            return ((RPCMethodList) parent).size();
        } else if (parent instanceof RpcMethod) {
            RpcMethod methodNode = (RpcMethod) parent;
            // Three children when both result and fault exist; otherwise two, with index 1 filled
            // by whichever exists or by the placeholder.
            if (methodNode.getResult() != null && methodNode.getFault() != null) {
                return 3;
            } else if (methodNode.getResult() == null && methodNode.getFault() == null) {
                return 2;
            } else {
                return 2;
            }
        }
        return super.getChildCount(parent);
    }
}
