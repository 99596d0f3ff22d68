/*
 * Leaf node of the JSON tree that holds one value under a fixed type name. It has no children and
 * rejects createChild.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JsonUtils;

public class ValueNode extends JSONNode
{
  private final Object value;
  private final String typeName;

  public ValueNode(JSONTreeTableModel model, String key, String typeName, Object value, JSONNode parent, int index)
  {
    super(model, key, parent, index);
    this.typeName = typeName;
    this.value = value;
  }

  @Override
  public final String getTypeName()
  {
    return typeName;
  }

  @Override
  public final String getValueText()
  {
    return JsonUtils.toText(value);
  }

  @Override
  public final String toJSONString()
  {
    // Unlike getValueText, this returns the value's JSON encoding through JsonUtils.valueToString.
    return JsonUtils.valueToString(value);
  }

  @Override
  public final Object getValue()
  {
    // Strings are returned as they are; any other value is returned as its display text.
    if (value instanceof String)
    {
      return value;
    } else
    {
      return getValueText();
    }
  }

  @Override
  public final JSONNode createChild(int child)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int getChildCount()
  {
    return 0;
  }
}
