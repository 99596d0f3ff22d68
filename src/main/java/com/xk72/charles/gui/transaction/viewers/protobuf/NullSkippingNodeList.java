/*
 * Holds the child nodes of a field node and drops any null that is added, so callers can add
 * factory results without checking them.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import java.util.ArrayList;

// List that silently skips null nodes.
class NullSkippingNodeList extends ArrayList<ProtobufNode> {

    final ProtobufFieldNode owner;

    NullSkippingNodeList(ProtobufFieldNode owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean add(ProtobufNode protobufNode) {
        // A skipped null still returns true, so callers see the add as successful.
        if (protobufNode != null)
            return super.add(protobufNode);
        else
            return true;
    }

}
