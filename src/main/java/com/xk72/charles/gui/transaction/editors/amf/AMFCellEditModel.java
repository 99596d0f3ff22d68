/*
 * Tree model for the AMF editor that decides which cells may be edited and applies edits to the
 * underlying Property nodes. Column 0 holds a node's tag, column 1 its type name as picked from
 * the editor's combo box, and column 2 its value. A type change converts the old value to the new
 * type where it can and otherwise falls back to a default, while a value edit is converted from
 * text to the property's current type. Failures are reported through the CharlesContext error call
 * instead of being thrown to the table.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.evtavia.amf.AMFTypedObject;
import com.evtavia.amf.AmfDate;
import com.evtavia.amf.AmfReference;
import com.evtavia.amf.AmfReferenceBase;
import com.evtavia.amf.AmfUndefined;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.editors.EditorException;
import com.xk72.charles.gui.transaction.viewers.amf.AMFTreeModel;
import com.xk72.charles.gui.transaction.viewers.lib.Property;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.renleto.util.ConversionException;
import com.renleto.util.TextConverter;

import java.text.ParseException;
import java.util.Date;

public final class AMFCellEditModel extends AMFTreeModel {
    public AMFCellEditModel(Object root) {
        super(root);
    }

    @Override
    public final boolean isCellEditable(Object node, int column) {
        // Only Property nodes can be edited at all; any other node falls through to false.
        if (node instanceof Property) {
            Property property = (Property) node;
            Object value;
            if (column == 2) {
                // In the value column, references, dates, strings, numbers, booleans and typed
                // objects are editable, the last by class name; any other value stays read-only.
                if ((value = property.getValue()) instanceof AmfReferenceBase || value instanceof AmfDate || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof AMFTypedObject) {
                    return true;
                }
            } else if (column == 1) {
                // The type column needs the property itself to allow editing and a null or simple
                // scalar value, so a date value, for example, cannot be retyped here.
                if (property.isEditable() && ((value = property.getValue()) == null || value instanceof AmfReference || value instanceof String || value instanceof Number || value instanceof Boolean)) {
                    return true;
                }
            } else if (column == 0 && node instanceof ValueNode && ((ValueNode) node).isTagEditable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setValueAt(Object value, Object node, int column) {
        if (node instanceof Property) {
            if (column == 2) {
                Property property = (Property) node;
                Object oldValue;
                // For a typed object the entered text names its class, so the edit renames the
                // class instead of replacing the value.
                if ((oldValue = property.getValue()) instanceof AMFTypedObject) {
                    ((AMFTypedObject) oldValue).getClassDefinition().setClassName((String) value);
                } else {
                    try {
                        Class clazz = property.getType();
                        // TextConverter turns the text into the property's declared type; when
                        // there is no type, the value is stored exactly as given.
                        if (value instanceof String && clazz != null) {
                            try {
                                value = TextConverter.convert((String) value, clazz);
                            } catch (ConversionException e) {
                                // The cause is passed on when there is one, so the handler below
                                // can recognise a ParseException.
                                throw new EditorException("Failed to convert to the correct type", e.getCause() != null ? e.getCause() : e);
                            }
                        }
                        property.setValue(value);
                    } catch (EditorException e) {
                        // A parse failure gets a format message carrying the parser's text, and
                        // any other editor failure gets its own message.
                        if (e.getCause() != null && e.getCause() instanceof ParseException) {
                            CharlesContext.getInstance().error("The value is not in the correct format: " + e.getCause().getMessage());
                        } else {
                            CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                        }
                    }
                }
            } else if (column == 1) {
                String oldType;
                // Nothing happens when the chosen type equals the current one, so re-picking the
                // same type keeps the value; a null on either side always counts as a change.
                if ((oldType = (String) getValueAt(node, column)) == null || value == null || !oldType.equals(value)) {
                    Property property = (Property) node;
                    Object oldValue = property.getValue();
                    try {
                        // A null choice is handled like "Null", which clears both the value and
                        // the type.
                        if (value == null || value.equals("Null")) {
                            property.setValue((Object) null);
                            property.setType(null);
                        } else if (value.equals("Undefined")) {
                            property.setValue(new AmfUndefined());
                            property.setType(AmfUndefined.class);
                        } else if (value.equals("Boolean")) {
                            if (oldValue != null) {
                                // new Boolean(String) is true only for the text "true" in any
                                // letter case, so retyping the string "yes" yields false.
                                property.setValue(new Boolean(oldValue.toString()));
                            } else {
                                property.setValue(Boolean.FALSE);
                            }
                            property.setType(Boolean.class);
                        } else if (value.equals("Number")) {
                            if (oldValue != null) {
                                // For example, the string "12.5" becomes 12.5, while "abc" fails
                                // to parse and becomes 0.0.
                                try {
                                    property.setValue(new Double(oldValue.toString()));
                                } catch (NumberFormatException e) {
                                    property.setValue(new Double(0D));
                                }
                            } else {
                                property.setValue(new Double(0D));
                            }
                            property.setType(Double.class);
                        } else if (value.equals("String")) {
                            if (oldValue != null) {
                                // For example, the number 3.0 becomes the string "3.0".
                                property.setValue(oldValue.toString());
                            } else {
                                property.setValue("");
                            }
                            property.setType(String.class);
                        } else if (value.equals("Date")) {
                            // The old value's text is parsed as a date, and if it cannot be
                            // parsed, the current time is used.
                            if (oldValue != null) {
                                try {
                                    property.setValue(AmfDate.valueOf(oldValue.toString()));
                                } catch (ParseException e) {
                                    property.setValue(new AmfDate(new Date()));
                                }
                            } else {
                                property.setValue(new AmfDate(new Date()));
                            }
                            property.setType(AmfDate.class);
                        }
                    } catch (EditorException e) {
                        if (e.getCause() != null && e.getCause() instanceof ParseException) {
                            CharlesContext.getInstance().error("The value is not in the correct format: " + e.getCause().getMessage());
                        } else {
                            CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                        }
                    }
                }
            } else if (column == 0 && node instanceof ValueNode) {
                ((ValueNode) node).setTag((String) value);
            }
        }
    }
}
