/*
 * Presents one entry of a string-keyed map as a tree node whose label and key start as the map key
 * and whose value is read from the map. Writes go straight into the map and are then read back, so
 * the node and the map stay in step. Renaming moves the stored value to the new key. The reported
 * type comes from the first value unless setType replaces it.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.Map;

public final class ValueNode extends NamedTreeNode implements Property {
    private final Map<String, Object> values;
    private String key;
    private Class<?> valueClass;
    private boolean editable;

    public ValueNode(String key, Map<String, Object> values, boolean editable) {
        super(key, values.get(key));

        this.values = values;
        this.key = key;
        // A null initial value leaves the type null until setType is called.
        this.valueClass = getValue() != null ? getValue().getClass() : null;
        this.editable = editable;
    }

    private void refreshValue() {
        setValue2(values.get(key));
    }

    @Override
    public final void setValue(Object value) {
        // The value is read back from the map after the put instead of being stored directly, so
        // the node shows exactly what the map holds.
        values.put(key, value);
        refreshValue();
    }

    @Override
    public final Class<?> getType() {
        return valueClass;
    }

    private String getKey() {
        return key;
    }

    /**
     * Renames the entry in the backing map and updates the label.
     */
    public final void setTag(String tag) {
        // Renaming to the current key does nothing; otherwise the value is removed and put under
        // the new key, so renaming onto a key that already exists replaces that entry's value.
        if (!tag.equals(key)) {
            Object o = values.remove(key);
            this.key = tag;
            values.put(key, o);
            label = tag;
        }
    }

    public final boolean isTagEditable() {
        return editable;
    }

    private void setEditable(boolean value) {
        this.editable = value;
    }

    @Override
    public final boolean isEditable() {
        return true;
    }

    @Override
    public final void setType(Class<?> class1) {
        this.valueClass = class1;
    }
}
