/*
 * Immutable pair naming the parent node and the child index at which dropped or pasted nodes are
 * inserted. The index may equal the parent's child count, which means the nodes are appended.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONNode;

class InsertionPoint {
  final JSONNode node;
  final int index;

  public InsertionPoint(JSONNode e, int index) {
    this.node = e;
    this.index = index;
  }

  public JSONNode getNode() {
    return node;
  }

  public int getIndex() {
    return index;
  }
}
