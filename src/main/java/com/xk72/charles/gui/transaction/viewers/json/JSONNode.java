/*
 * Base node of an editable JSON tree table. Each node keeps its key, its position in its parent,
 * and a lazily filled cache of child nodes that subclasses build through createChild and
 * getChildCount. Edits such as insertBefore, remove and the move methods first change the
 * underlying JSON object or array. They then shift or swap the cached nodes so the stored indices
 * stay in step, and finally notify the JSONTreeTableModel, passing the root-to-node path from
 * getChildren.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class JSONNode
{
  private int index;
  /**
   * Cache indexed by child position. It is null until the first getChild, and may hold null slots
   * for children not yet created or dropped.
   */
  private JSONNode[] children;
  private String key;
  private final JSONNode parent;
  private JSONTreeTableModel model;

  public JSONNode(JSONTreeTableModel model, String key, JSONNode parent, int index)
  {
    this.model = model;
    this.children = null;
    this.key = key;
    this.parent = parent;
    this.index = index;
  }

  /**
   * Returns the path from the root down to and including this node, not its child nodes; called on
   * b in root→a→b it gives [root, a, b]. It serves as the tree path passed in model events.
   */
  public final JSONNode[] getChildren()
  {
    List list = new ArrayList();
    addPathTo(list);
    return (JSONNode[]) list.toArray(new JSONNode[list.size()]);
  }

  private void addPathTo(List list)
  {
    if (parent != null)
      parent.addPathTo(list);
    list.add(this);
  }

  public final String getKey()
  {
    return key;
  }

  public final void setKey(String key)
  {
    this.key = key;
  }

  public final JSONNode getParent()
  {
    return parent;
  }

  public final int getIndex()
  {
    return index;
  }

  private void setIndex(int index)
  {
    this.index = index;
  }

  public abstract String getTypeName();

  public abstract Object getValue();

  public abstract String getValueText();

  /**
   * The JSON text of this node's value.
   */
  public String toJSONString()
  {
    return getValueText();
  }

  public abstract JSONNode createChild(int child);

  /**
   * Sizes the cache to the current child count, and grows it, keeping created nodes in their
   * slots, when the count has increased, for example after an insert. Positions outside the count
   * return null.
   */
  public final JSONNode getChild(int child)
  {
    int childCount = getChildCount();
    if (child >= 0 && child < childCount)
    {
      JSONNode node;
      if (children == null)
      {
        children = new JSONNode[childCount];
      } else if (children.length <= child)
      {
        JSONNode[] temp = new JSONNode[childCount];
        System.arraycopy(children, 0, temp, 0, children.length);
        children = temp;
      }
      if ((node = children[child]) == null)
      {
        children[child] = node = createChild(child);
      }
      return node;
    } else
    {
      return null;
    }

  }

  /**
   * Dropping a cached node makes the next getChild rebuild it from the current value.
   */
  public final void clearChildAt(int index)
  {
    if (children == null || index < 0 || index >= children.length)
      return;
    children[index] = null;
  }

  /**
   * Removes a child from the child set, leaving empty slots
   */
  private void removeChild(int index)
  {
    if (children == null || index < 0 || index >= children.length)
      return;
    // The new array is sized from getChildCount, so the JSON must already have lost the element.
    // With a cache of 4 and index 1, the new array has 3 slots: slot 0 is kept, and old slots 2
    // and 3 move to 1 and 2 with their indices decremented.
    JSONNode[] temp = new JSONNode[getChildCount()];
    assert (temp.length >= children.length - 1);
    System.arraycopy(children, 0, temp, 0, index);
    System.arraycopy(children, index + 1, temp, index, children.length - (index + 1));
    for (int i = index + 1; i < children.length; i++)
    {
      JSONNode child;
      if ((child = children[i]) != null)
      {
        child.setIndex(i - 1);
      }
    }
    children = temp;
  }

  /**
   * Expects a value to have been inserted already, so getChildCount is one larger. It opens a null
   * slot at index, shifting later cached nodes right and incrementing their indices. If index lies
   * past the cache nothing changes, and getChild grows the cache later.
   */
  protected final void insertSlot(int index)
  {
    if (children == null || index < 0 || index >= children.length)
      return;
    JSONNode[] temp = new JSONNode[getChildCount()];
    assert (temp.length > children.length);
    System.arraycopy(children, 0, temp, 0, index);
    System.arraycopy(children, index, temp, index + 1, children.length - index);
    for (int i = index; i < children.length; i++)
    {
      JSONNode child;
      if ((child = children[i]) != null)
      {
        child.setIndex(i + 1);
      }
    }
    children = temp;
  }

  public abstract int getChildCount();

  /**
   * Delegates to the parent's container. When the parent is an object, the new property gets a
   * null key.
   */
  public final void insertBefore(Object value)
  {
    if (parent instanceof ArrayNode)
    {
      ((ArrayNode) parent).insert(index, value);
    } else if (parent instanceof JSONObjectNode)
    {
      ((JSONObjectNode) parent).insertProperty(null, index, value);
    } else
    {
      throw new UnsupportedOperationException();
    }
  }

  public final void insertAfter(Object value)
  {
    if (parent instanceof ArrayNode)
    {
      ((ArrayNode) parent).insert(index + 1, value);
    } else if (parent instanceof JSONObjectNode)
    {
      ((JSONObjectNode) parent).insertProperty(null, index + 1, value);
    } else
    {
      throw new UnsupportedOperationException();
    }
  }

  public final void remove()
  {
    int index = this.index;
    // The JSON value is removed before the cache, so removeChild sees the reduced child count.
    // Object children are removed by key and array children by position.
    if (parent instanceof JSONObjectNode)
    {
      ((JSONObjectNode) parent).getObject().remove(key);
    } else if (parent instanceof ArrayNode)
    {
      try
      {
        JsonUtils.removeIndex(((ArrayNode) parent).getArray(), index);
      } catch (JSONException e)
      {
        throw new RuntimeException(e);
      }
    } else
    {
      throw new UnsupportedOperationException();
    }
    parent.removeChild(index);
    // The event carries the parent's root path and this node's old index.
    model.fireNodesRemoved(parent, parent.getChildren(), new int[]{index}, new JSONNode[]{this});
    if (parent instanceof ArrayNode)
    {
      ((ArrayNode) parent).setIndex(this.index);
    }
  }

  public final void moveUp()
  {
    // Swaps with the previous sibling through the parent, which updates the JSON, the cache and
    // the listeners together.
    parent.swapChildren(index, index - 1);
  }

  public final void moveDown()
  {
    parent.swapChildren(index, index + 1);
  }

  /**
   * Swaps two children in both the cache and the underlying JSON. It then reports the move as a
   * removal at index1, an insertion at index2 and a change at index1.
   */
  private void swapChildren(int index1, int index2)
  {
    // swap in child set
    if (children != null)
    {
      // When only one of the two positions lies inside the cache, that slot is cleared instead, so
      // it is rebuilt lazily after the swap.
      if (index2 < children.length)
      {
        if (index1 < children.length)
        {
          JSONNode temp = children[index1];
          children[index1] = children[index2];
          children[index2] = temp;
          if (children[index1] != null)
          {
            children[index1].setIndex(index1);
            if (this instanceof ArrayNode)
            {
              // Array element keys are their bracketed positions, so swapped nodes get keys
              // matching their new slots, for example "[2]".
              children[index1].setKey("[" + index1 + "]");
            }
          }
          if (children[index2] != null)
          {
            children[index2].setIndex(index2);
            if (this instanceof ArrayNode)
            {
              children[index2].setKey("[" + index2 + "]");
            }
          }
        } else
        {
          children[index2] = null;
        }
      } else if (index1 < children.length)
      {
        children[index1] = null;
      }
    }
    // swap in element set
    if (this instanceof JSONObjectNode)
    {
      ((JSONObjectNode) this).getObject().swapKeys(index1, index2);
    } else if (this instanceof ArrayNode)
    {
      try
      {
        JsonUtils.swapElements(((ArrayNode) this).getArray(), index1, index2);
      } catch (JSONException e)
      {
        throw new RuntimeException(e);
      }
    } else
    {
      throw new UnsupportedOperationException();
    }
    // This is the node that sat at index1 before the swap.
    JSONNode child1 = getChild(index2);
    JSONNode[] newPath = getChildren();
    model.fireNodesRemoved(this, newPath, new int[]{index1}, new JSONNode[]{child1});
    model.fireNodesInserted(this, newPath, new int[]{index2}, new JSONNode[]{child1});
    model.fireNodesChanged(this, newPath, new int[]{index1}, new JSONNode[]{getChild(index1)});
  }

  @Override
  public String toString()
  {
    return key;
  }

}
