/*
 * Leaf node for JSON null, a ValueNode with the type name "Null".
 */
package com.xk72.charles.gui.transaction.viewers.json;

public final class NullJsonNode extends ValueNode
{
  public NullJsonNode(JSONTreeTableModel model, String key, Object value, JSONNode parent, int index)
  {
    super(model, key, "Null", value, parent, index);
  }
}
