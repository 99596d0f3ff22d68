/*
 * Tree-table model over parsed JSON that turns each value into a node for an object, an array, a
 * top-level primitive, JSON null or another value. Its type-name, value, child and count overrides
 * delegate to those nodes. uniqueName supplies names that do not collide with existing keys, for
 * the object node's add and insert operations.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractPropertyTreeModel;
import com.xk72.json.OrderedJsonObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTreeTableModel extends AbstractPropertyTreeModel {
   static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel");
   private static JSONNode[] nodePool;

   public static String uniqueName(String name, Iterator<String> keys) {
      // The keys iterator is drained into a set, so the caller's iterator is used up.
      Set<String> existing = new HashSet<>();
      while(keys.hasNext()) {
         existing.add(keys.next());
      }

      // A non-null name not already in use is returned unchanged.
      if(name != null && !existing.contains(name)) {
         return name;
      }

      // build a "<prefix>_<n>" name, continuing from a numeric suffix the name already has
      int counter = 0;
      String prefix;
      if(name == null) {
         // A null name tries new_prop_0, then new_prop_1, and so on.
         prefix = "new_prop_";
      } else {
         // A numeric part after the last underscore is continued: with "foo_3" taken, counter
         // starts at 4 and gives "foo_4" if free.
         int underscore = name.lastIndexOf('_');
         if(underscore < 0) {
            // A name without an underscore gets "_0" added, so a taken "foo" yields "foo_0".
            prefix = name + '_';
         } else {
            try {
               counter = Integer.parseInt(name.substring(underscore + 1)) + 1;
            } catch (NumberFormatException e) {
               // A non-numeric suffix leaves counter at 0, so with "foo_x" taken the result is
               // "foo_x_0"; a suffix of -1 also gives 0 and is handled the same way.
               counter = 0;
            }

            if(counter == 0) {
               prefix = name + '_';
            } else {
               prefix = name.substring(0, underscore + 1);
            }
         }
      }

      String candidate;
      // The counter rises until the candidate is not among the existing keys.
      for(candidate = prefix + counter; existing.contains(candidate); candidate = prefix + counter) {
         ++counter;
      }

      return candidate;
   }

   public JSONTreeTableModel(Object value) {
      // The superclass gets null and the real root is assigned right after.
      super((Object)null);
      this.root = this.createNode((JSONNode)null, -1, (String)null, value);
   }

   public final void setRoot(Object value) {
      this.root = this.createNode((JSONNode)null, -1, (String)null, value);
      Object newRoot = this.root;
      // The root is rebuilt before the event fires, so listeners see the new tree.
      this.fireStructureChanged(this.root, new Object[]{newRoot}, (int[])null, (Object[])null);
   }

   @Override
   protected String getTypeName(Object node) {
      JSONNode jsonNode = (JSONNode)node;
      return jsonNode.getTypeName();
   }

   @Override
   protected Object formatValue(Object node) {
      JSONNode jsonNode = (JSONNode)node;
      return jsonNode.getValue();
   }

   @Override
   protected Object getChildValue(Object node, int index) {
      JSONNode jsonNode = (JSONNode)node;
      return jsonNode.getChild(index);
   }

   @Override
   public boolean isLeaf(Object node) {
      // A JSONValueNode counts as a non-leaf because it always has one "value" child row.
      return !(node instanceof JSONObjectNode) && !(node instanceof ArrayNode) && !(node instanceof JSONValueNode);
   }

   protected final JSONNode createNode(JSONNode parent, int index, String key, Object value) {
      if(value instanceof JSONObject) {
         // Parsed objects must be OrderedJsonObject instances; any other JSONObject fails the
         // cast.
         return new JSONObjectNode(this, key, (OrderedJsonObject)value, parent, index);
      } else if(value instanceof JSONArray) {
         return new ArrayNode(this, key, (JSONArray)value, parent, index);
      } else if(parent == null) {
         // A primitive with no parent becomes a JSONValueNode, so a bare top-level value still
         // gets a child row.
         return new JSONValueNode(this, value);
      } else {
         // JSONObject.NULL gets its own node type; every other value becomes a ValueNode typed by
         // the superclass's getTypeName.
         return (JSONNode)(value == JSONObject.NULL?
               new NullJsonNode(this, key, value, parent, index) :
               new ValueNode(this, key, super.getTypeName(value), value, parent, index));
      }
   }

   @Override
   protected int countChildren(Object node) {
      return ((JSONNode)node).getChildCount();
   }
}
