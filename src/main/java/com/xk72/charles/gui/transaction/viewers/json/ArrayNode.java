/*
 * Tree node wrapping a JSONArray whose child nodes are created on demand by createChild, keyed
 * "[0]", "[1]" and so on, through the shared model. insert and append change the array and the
 * child slots together and fire an insertion event. setIndex then relabels the siblings that
 * shifted and reports them as changed.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JsonUtils;
import org.json.JSONArray;
import org.json.JSONException;

public final class ArrayNode extends JSONNode {
   private final JSONArray array;
   private JSONTreeTableModel model;

   public ArrayNode(JSONTreeTableModel model, String key, JSONArray array, JSONNode parent, int index) {
      super(model, key, parent, index);
      this.model = model;
      this.array = array;
   }

   public final JSONArray getArray() {
      return this.array;
   }

   @Override
   public final String getValueText() {
      return JsonUtils.valueToString(this.array);
   }

   @Override
   public final String getTypeName() {
      return "Array";
   }

   @Override
   public final Object getValue() {
      // The model's formatValue reads this, so an array row has no value of its own in that
      // column.
      return null;
   }

   @Override
   public final int getChildCount() {
      return this.array.length();
   }

   @Override
   public final JSONNode createChild(int index) {
      try {
         JSONTreeTableModel treeModel = this.model;
         String key = "[" + index + "]";
         Object value = this.array.get(index);
         return treeModel.createNode(this, index, key, value);
      } catch (JSONException e) {
         return null;
      }
   }

   public final void append(Object value) {
      // Appending is an insert at the current length, so it goes through the same event path.
      this.insert(this.array.length(), value);
   }

   public final void insert(int index, Object value) {
      // A null value is ignored: nothing is inserted and no event fires.
      if(value != null) {
         JsonUtils.insertElement(this.array, index, value);
         // The array is changed first and the slot opened second, so the node fetched by getChild
         // for the event matches the inserted value.
         this.insertSlot(index);
         this.model.fireNodesInserted(this, this.getChildren(), new int[]{index}, new JSONNode[]{this.getChild(index)});
         // Every later sibling moved up by one; inserting at 1 into a three-element array renames
         // the old [1] and [2] to [2] and [3].
         this.setIndex(index + 1);
      }
   }

   // relabels the children from the given position on with their new "[n]" keys
   public final void setIndex(int start) {
      int length = this.array.length();
      // When start is at or past the end, nothing is relabeled and no event fires.
      if(start < length) {
         int[] indices = new int[length - start];
         JSONNode[] nodes = new JSONNode[length - start];

         for(int i = 0; i < indices.length; ++i) {
            indices[i] = start + i;
            nodes[i] = this.getChild(start + i);
            nodes[i].setKey("[" + (start + i) + "]");
         }

         this.model.fireNodesChanged(this, this.getChildren(), indices, nodes);
      }

   }
}
