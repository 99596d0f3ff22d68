/*
 * Answers AbstractPropertyTreeModel's callbacks to build a tree table over RPC methods.
 * countChildren and getChildValue walk the method list, each method's labelled sections, and
 * org.json objects and arrays. getTypeName and formatValue supply the type column and the value
 * text. Section and member values are wrapped in NamedTreeNode so each row carries its label.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractPropertyTreeModel;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.gui.transaction.viewers.rpc.RpcMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tree over a list of RPC methods. Each method shows Parameters, then Result if present, then
 * Error if present. The JSON values below them are walked as plain org.json values.
 */
public final class RpcTreeModel extends AbstractPropertyTreeModel
{
  public RpcTreeModel(RPCMethodList headerMethods)
  {
    super(new NamedTreeNode("Methods", headerMethods));
  }

  @Override
  protected final String getTypeName(Object value)
  {
    if (value instanceof RpcMethod)
    {
      return "Method";
    } else if (value instanceof JSONObject)
    {
      return "Object";
    } else if (value instanceof JSONArray)
    {
      return "Array";
    } else if (value == JSONObject.NULL)
    {
      return "Null";
    } else
    {
      return super.getTypeName(value);
    }
  }

  @Override
  protected final Object formatValue(Object value)
  {
    // Method rows show empty value text and containers show null, so only leaf values get their
    // value text from the superclass.
    if (value instanceof RpcMethod)
    {
      return "";
    } else if (value instanceof JSONObject || value instanceof JSONArray)
    {
      return null;
    } else
    {
      return super.formatValue(value);
    }

  }

  @Override
  protected final Object getChildValue(Object parent, int index)
  {
    if (parent instanceof RPCMethodList)
    {
      return ((RPCMethodList) parent).get(index);
    } else if (parent instanceof RpcMethod)
    {
      RpcMethod method = (RpcMethod) parent;
      // Index 0 is always Parameters, even when params is null. Index 1 is Result when there is
      // one, otherwise Error; index 2 is reached only when both exist, and falls through to Error.
      // For example, a fault without a result gives a count of 2, and index 1 returns Error.
      if (index == 0)
      {
        return new NamedTreeNode("Parameters", method.getParameters());
      } else if (index == 1 && method.getResult() != null)
      {
        return new NamedTreeNode("Result", method.getResult());
      } else if (index > 0 && method.getFault() != null)
      {
        return new NamedTreeNode("Error", method.getFault());
      } else
        return null;
    } else if (parent instanceof JSONObject)
    {
      // Children are taken by their position in names(). An empty object has length 0, so it never
      // reaches this line.
      String key = ((JSONObject) parent).names().optString(index);
      return new NamedTreeNode(key, ((JSONObject) parent).opt(key));
    } else if (parent instanceof JSONArray)
    {
      return new NamedTreeNode("[" + index + "]", ((JSONArray) parent).opt(index));
    } else
    {
      return null;
    }
  }

  @Override
  protected final int countChildren(Object parent)
  {
    if (parent instanceof RPCMethodList)
    {
      return ((RPCMethodList) parent).size();
    } else if (parent instanceof RpcMethod)
    {
      RpcMethod method = (RpcMethod) parent;
      // Counts mirror getChildValue: one for Parameters, plus one each for a result and an error
      // that are present.
      if (method.getResult() != null && method.getFault() != null)
      {
        return 3;
      } else
      if (method.getResult() == null && method.getFault() == null)
      {
        return 1;
      } else
      {
        return 2;
      }
    }
    else if (parent instanceof JSONObject)
    {
      return ((JSONObject) parent).length();
    } else if (parent instanceof JSONArray)
    {
      return ((JSONArray) parent).length();
    } else
    {
      return 0;
    }
  }

}
