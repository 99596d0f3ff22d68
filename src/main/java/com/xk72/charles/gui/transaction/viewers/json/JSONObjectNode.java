/*
 * Tree node wrapping an ordered JSON object; each child row is built on demand from the key at
 * that position. addProperty adds a key after the existing ones and insertProperty places a key at
 * a chosen position. Both first make the name unique through JSONTreeTableModel.uniqueName, then
 * update the object and fire an insertion event for the new child.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.logging.Level;

import com.xk72.json.OrderedJsonObject;
import com.xk72.json.JsonUtils;
import org.json.JSONException;

public final class JSONObjectNode extends JSONNode {
   private final OrderedJsonObject object;
   private JSONTreeTableModel model;

   public JSONObjectNode(JSONTreeTableModel model, String key, OrderedJsonObject object, JSONNode parent, int index) {
      super(model, key, parent, index);
      this.model = model;
      this.object = object;
   }

   public final OrderedJsonObject getObject() {
      return this.object;
   }

   @Override
   public final String getValueText() {
      return JsonUtils.valueToString(this.object);
   }

   @Override
   public final String getTypeName() {
      return "Object";
   }

   @Override
   public final Object getValue() {
      return null;
   }

   @Override
   public final int getChildCount() {
      return this.object.length();
   }

   @Override
   public final JSONNode createChild(int index) {
      try {
         // The index-th entry of names() picks the key, so child order follows the order of the
         // object's names.
         String key = (String)this.object.names().get(index);
         Object value = this.object.get(key);
         return this.model.createNode(this, index, key, value);
      } catch (JSONException e) {
         // The failure is logged as a warning and no node is returned.
         JSONTreeTableModel.log.log(Level.WARNING, e.toString(), e);
         return null;
      }
   }

   public final void addProperty(String name, Object value) {
      if(value != null) {
         // The length is read before put, which makes it the index the new key is reported at.
         int index = this.object.length();
         // The name is made unique first so an existing key with the same name is never
         // overwritten. Null values are ignored.
         this.object.put(JSONTreeTableModel.uniqueName(name, this.object.keys()), value);
         this.model.fireNodesInserted(this, this.getChildren(), new int[]{index}, new JSONNode[]{this.getChild(index)});
      }

   }

   public final void insertProperty(String name, int index, Object value) {
      if(value != null) {
         name = JSONTreeTableModel.uniqueName(name, this.object.keys());
         this.object.insertKey(name, index, value);
         // A mid-object insert shifts later children, so a slot is opened at that index before the
         // event fetches the new child.
         this.insertSlot(index);
         this.model.fireNodesInserted(this, this.getChildren(), new int[]{index}, new JSONNode[]{this.getChild(index)});
      }
   }
}
