/*
 * Tree-table model that lets the user edit the JSON tree in place. Column 0 holds a node's key and
 * column 2 its value. Each edit is written into the backing JSON object or array first. The
 * parent's cached child is then updated, and listeners get a nodes-changed event. Errors are
 * logged and reported through the application context rather than thrown, so a rejected edit
 * leaves the tree unchanged.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.json.ArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONValueNode;
import com.xk72.charles.gui.transaction.viewers.json.ValueNode;
import com.xk72.json.JsonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EditableJSONTreeTableModel extends JSONTreeTableModel {
  private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.transaction.editors.json.EditableJSONTreeTableModel");

  public EditableJSONTreeTableModel(Object object) {
    super(object);
  }

  @Override
  public boolean isCellEditable(Object node, int column) {
    // Keys can be edited only for children of an object node; column 0 of any other node stays
    // read-only.
    if (column == 0) {
      JSONNode jsonNode = ((JSONNode) node).getParent();
      return (jsonNode instanceof JSONObjectNode);
    } else if (column == 2 && node instanceof ValueNode) {
      return true;
    }
    return false;
  }

  @Override
  public void setValueAt(Object aValue, Object node, int column) {
    // The cell editor supplies a String; surrounding whitespace is dropped before the key is
    // checked or the value is parsed.
    String inValue = ((String)aValue).trim();
    if (column == 0) {
      try {
        // An empty key throws, and the catch below turns that into a user-visible error.
        if ("".equals(inValue)) {
          throw new IllegalArgumentException("Key values must not be empty");
        }
        JSONNode childNode = (JSONNode) node;
        JSONNode parentNode = childNode.getParent();
        int index = childNode.getIndex();
        if (!(parentNode instanceof JSONObjectNode)) {
          throw new Exception("A parent node must be an ObjectNode");
        } if (!childNode.getKey().equals(inValue)) {
          JsonUtils.renameKey(((JSONObjectNode) parentNode).getObject(), childNode.getKey(), inValue);
          childNode.setKey(inValue);
        }
        // Fired even when the key is unchanged, so the tree repaints the row after the edit ends.
        fireTreeNodesChanged(parentNode, parentNode.getChildren(), new int[]{index}, new JSONNode[]{childNode});
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, e.toString(), e);
        CharlesContext.getInstance().error("An error occurred changing the name: " + e.getMessage());
      }
    }

    // This is a separate check rather than an else branch, but column 0 and column 2 never both
    // match, so at most one branch runs per call.
    if (node instanceof ValueNode && column == 2) {
      try {
        // The edited text is parsed into a JSON value, so that typing 42 stores a number rather
        // than the string "42".
        Object jsonObject = JsonUtils.stringToValue(inValue);
        ValueNode vn1 = (ValueNode) node;
        JSONNode vn = vn1.getParent();
        int index = vn1.getIndex();
        // The new value goes into the parent's backing container at the edited child's position.
        // Object, array and single-value parents each store it their own way.
        if (vn instanceof JSONObjectNode) {
          ((JSONObjectNode) vn).getObject().insertKey(vn1.toString(), index, jsonObject);
        } else if (vn instanceof ArrayNode) {
          ((ArrayNode) vn).getArray().put(index, jsonObject);
        } else if (vn instanceof JSONValueNode) {
          ((JSONValueNode) vn).setValue(jsonObject);
        } else {
          throw new Exception("A parent node must be either an ObjectNode or ArrayNode");
        }

        // The old child at this index is discarded so the child fetched next reflects the new
        // value. The event carries that fresh node.
        vn.clearChildAt(index);
        JSONNode child = vn.getChild(index);
        fireTreeNodesChanged(vn, vn.getChildren(), new int[]{index}, new JSONNode[]{child});
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, e.toString(), e);
        CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
      }
    }
  }
}
