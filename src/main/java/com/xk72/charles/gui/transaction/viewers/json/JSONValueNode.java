/*
 * Holds one primitive value and exposes it as a single child row keyed "value", which createChild
 * builds through the model's createNode with this node as the parent.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.json.JsonUtils;

/**
 * Root node for a top-level primitive JSON value. JSONTreeTableModel.createNode makes one only when there is
 * no parent.
 */
public final class JSONValueNode extends JSONNode {
   private Object value;
   private JSONTreeTableModel model;

   public JSONValueNode(JSONTreeTableModel model, Object value) {
      super(model, (String)null, (JSONNode)null, -1);
      this.model = model;
      this.value = value;
   }

   @Override
   public final String getValueText() {
      return JsonUtils.valueToString(this.value);
   }

   public final void setValue(Object value) {
      this.value = value;
   }

   @Override
   public final String getTypeName() {
      return "Primitive Value";
   }

   @Override
   public final Object getValue() {
      return this.value;
   }

   @Override
   public final JSONNode createChild(int index) {
      switch(index) {
      case 0:
         // With this node as the parent, createNode returns a NullJsonNode or a ValueNode rather
         // than another JSONValueNode.
         return this.model.createNode(this, 0, "value", this.value);
      default:
         // Any index other than 0 throws, in line with the fixed child count of 1.
         throw new IllegalArgumentException();
      }
   }

   @Override
   public final int getChildCount() {
      return 1;
   }
}
