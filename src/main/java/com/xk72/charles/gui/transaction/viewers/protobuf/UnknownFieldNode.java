/*
 * Tree node for a field that no descriptor explains, built from the raw values a protobuf
 * UnknownFieldSet keeps per field number. The constructor computes the type label and the value
 * text once, and the getters return them. A single scalar value is shown inline; several values,
 * or group values, become child nodes. A single group is expanded into its own fields as nested
 * UnknownFieldNodes, and several groups become one UnknownFieldSetNode each.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class UnknownFieldNode extends AbstractProtoNode {
    private final UnknownFieldSet.Field unknownField;
    private final String typeLabel;
    private final String valueText;
    /**
     * Kept so child nodes built by createChildren share this node's model.
     */
    private ProtobufTreeTableModel model;

    /**
     * The type label comes from checking the lists in the order varint, 32-bit, 64-bit,
     * length-delimited, group. A single kind gives a name such as "Varint", or "Repeating Varint"
     * when it has several values. A second non-empty kind makes the label "Mixed types".
     */
    public UnknownFieldNode(ProtobufTreeTableModel model, ProtobufNode protobufNode, String s, UnknownFieldSet.Field field) {
        super(model, protobufNode, s);
        this.model = model;
        this.unknownField = field;

        // cache typeLabel
        List<Long> varintList = unknownField.getVarintList();
        List<Integer> fixed32List = unknownField.getFixed32List();
        List<Long> fixed64List = unknownField.getFixed64List();
        List<ByteString> lengthDelimitedList = unknownField.getLengthDelimitedList();
        List<UnknownFieldSet> groupList = unknownField.getGroupList();
        String tempTypeLabel = null;
        if (!varintList.isEmpty()) {
            tempTypeLabel = (varintList.size() > 1) ? "Repeating Varint" : "Varint";
        }
        if (!fixed32List.isEmpty()) {
            // When a second scalar kind appears, later checks cannot change the label. The label
            // is fixed, the value text is computed here and the constructor returns. For example,
            // varint 5 plus fixed32 7 gives a count of 2 and the text "2 repeats".
            if (tempTypeLabel != null) {
                tempTypeLabel = "Mixed types";
                typeLabel = tempTypeLabel;
                if (valueCount() == 0) {
                    int repeatedCount = unknownField.getGroupList().size();
                    if (repeatedCount > 1) {
                        valueText = repeatedCount + " repeats";
                    } else {
                        valueText = "";
                    }
                } else {
                    int totalCount = valueCount();
                    if (totalCount == 1) {
                        if (unknownField.getVarintList().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_VARINT, unknownField.getVarintList().get(0));
                        } else if (unknownField.getFixed32List().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_FIXED32, unknownField.getFixed32List().get(0));
                        } else if (unknownField.getFixed64List().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_FIXED64, unknownField.getFixed64List().get(0));
                        } else if (unknownField.getLengthDelimitedList().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_LENGTH_DELIMITED, unknownField.getLengthDelimitedList().get(0));
                        } else {
                            valueText = "";
                        }
                    } else {
                        valueText = totalCount + " repeats";
                    }
                }
                return;
            }
            tempTypeLabel = (fixed32List.size() > 1) ? "Repeating 32-bit" : "32-bit";
        }
        if (!fixed64List.isEmpty()) {
            // This is the same early exit as the 32-bit case, reached when fixed64 values follow
            // an earlier kind.
            if (tempTypeLabel != null) {
                tempTypeLabel = "Mixed types";
                typeLabel = tempTypeLabel;
                if (valueCount() == 0) {
                    int repeatedCount2 = unknownField.getGroupList().size();
                    if (repeatedCount2 > 1) {
                        valueText = repeatedCount2 + " repeats";
                    } else {
                        valueText = "";
                    }
                } else {
                    int totalCount2 = valueCount();
                    if (totalCount2 == 1) {
                        if (unknownField.getVarintList().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_VARINT, unknownField.getVarintList().get(0));
                        } else if (unknownField.getFixed32List().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_FIXED32, unknownField.getFixed32List().get(0));
                        } else if (unknownField.getFixed64List().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_FIXED64, unknownField.getFixed64List().get(0));
                        } else if (unknownField.getLengthDelimitedList().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_LENGTH_DELIMITED, unknownField.getLengthDelimitedList().get(0));
                        } else {
                            valueText = "";
                        }
                    } else {
                        valueText = totalCount2 + " repeats";
                    }
                }
                return;
            }
            tempTypeLabel = (fixed64List.size() > 1) ? "Repeating 64-bit" : "64-bit";
        }
        if (!lengthDelimitedList.isEmpty()) {
            // This is the same early exit again, for length-delimited values after an earlier
            // kind.
            if (tempTypeLabel != null) {
                tempTypeLabel = "Mixed types";
                typeLabel = tempTypeLabel;
                if (valueCount() == 0) {
                    int repeatedCount3 = unknownField.getGroupList().size();
                    if (repeatedCount3 > 1) {
                        valueText = repeatedCount3 + " repeats";
                    } else {
                        valueText = "";
                    }
                } else {
                    int totalCount3 = valueCount();
                    if (totalCount3 == 1) {
                        if (unknownField.getVarintList().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_VARINT, unknownField.getVarintList().get(0));
                        } else if (unknownField.getFixed32List().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_FIXED32, unknownField.getFixed32List().get(0));
                        } else if (unknownField.getFixed64List().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_FIXED64, unknownField.getFixed64List().get(0));
                        } else if (unknownField.getLengthDelimitedList().size() == 1) {
                            valueText = formatValue(WireFormat.WIRETYPE_LENGTH_DELIMITED, unknownField.getLengthDelimitedList().get(0));
                        } else {
                            valueText = "";
                        }
                    } else {
                        valueText = totalCount3 + " repeats";
                    }
                }
                return;
            }
            tempTypeLabel = (lengthDelimitedList.size() > 1) ? "Repeating length-delimited" : "Length-delimited";
        }
        if (!groupList.isEmpty()) {
            // Groups alongside any scalar kind also give "Mixed types". There is no early return,
            // so the shared value text code below runs.
            if (tempTypeLabel != null) {
                tempTypeLabel = "Mixed types";
            } else {
                tempTypeLabel = (groupList.size() > 1) ? "Repeating sub-message" : "Sub-message";
            }
        }

        // If all five lists are empty, the label stays null and the value text below becomes "".
        typeLabel = tempTypeLabel;
        // The value count leaves groups out. A field with only groups shows "N repeats" when N is
        // more than 1, and "" for a single group, whose fields appear as children instead.
        if (valueCount() == 0) {
            int repeatedCount4 = unknownField.getGroupList().size();
            if (repeatedCount4 > 1) {
                valueText = repeatedCount4 + " repeats";
            } else {
                valueText = "";
            }
        } else {
            int totalCount4 = valueCount();
            // Exactly one scalar value is printed inline with its own wire type; a single varint
            // 150 shows as "150".
            if (totalCount4 == 1) {
                if (unknownField.getVarintList().size() == 1) {
                    valueText = formatValue(WireFormat.WIRETYPE_VARINT, unknownField.getVarintList().get(0));
                } else if (unknownField.getFixed32List().size() == 1) {
                    valueText = formatValue(WireFormat.WIRETYPE_FIXED32, unknownField.getFixed32List().get(0));
                } else if (unknownField.getFixed64List().size() == 1) {
                    valueText = formatValue(WireFormat.WIRETYPE_FIXED64, unknownField.getFixed64List().get(0));
                } else if (unknownField.getLengthDelimitedList().size() == 1) {
                    valueText = formatValue(WireFormat.WIRETYPE_LENGTH_DELIMITED, unknownField.getLengthDelimitedList().get(0));
                } else {
                    valueText = "";
                }
            } else {
                // For example, two length-delimited values plus one fixed64 value give "3
                // repeats".
                valueText = totalCount4 + " repeats";
            }
        }
    }

    private String computeTypeLabel() {
        List<Long> varintList = unknownField.getVarintList();
        List<Integer> fixed32List = unknownField.getFixed32List();
        List<Long> fixed64List = unknownField.getFixed64List();
        List<ByteString> lengthDelimitedList = unknownField.getLengthDelimitedList();
        List<UnknownFieldSet> groupList = unknownField.getGroupList();
        String tempTypeLabel = null;
        if (!varintList.isEmpty()) {
            tempTypeLabel = (varintList.size() > 1) ? "Repeating Varint" : "Varint";
        }
        if (!fixed32List.isEmpty()) {
            if (tempTypeLabel != null) {
                return "Mixed types";
            }
            tempTypeLabel = (fixed32List.size() > 1) ? "Repeating 32-bit" : "32-bit";
        }
        if (!fixed64List.isEmpty()) {
            if (tempTypeLabel != null) {
                return "Mixed types";
            }
            tempTypeLabel = (fixed64List.size() > 1) ? "Repeating 64-bit" : "64-bit";
        }
        if (!lengthDelimitedList.isEmpty()) {
            if (tempTypeLabel != null) {
                return "Mixed types";
            }
            tempTypeLabel = (lengthDelimitedList.size() > 1) ? "Repeating length-delimited" : "Length-delimited";
        }
        if (!groupList.isEmpty()) {
            if (tempTypeLabel != null) {
                return "Mixed types";
            }
            return (groupList.size() > 1) ? "Repeating sub-message" : "Sub-message";
        }
        return tempTypeLabel;
    }

    /**
     * Counts the scalar values across the four value lists, with groups excluded. The constructor,
     * createChildren, isLeafNode and getChildCount all branch on this count.
     */
    private int valueCount() {
        return unknownField.getVarintList().size()
                + unknownField.getFixed32List().size()
                + unknownField.getFixed64List().size()
                + unknownField.getLengthDelimitedList().size();
    }

    private String buildValueText() {
        String s;
        int valueCount = valueCount();
        if (valueCount == 0) {
            int repeatedCount = unknownField.getGroupList().size();
            if (repeatedCount > 1) {
                s = repeatedCount + " repeats";
            } else {
                s = "";
            }
        } else if (valueCount == 1) {
            if (unknownField.getVarintList().size() == 1) {
                s = formatValue(WireFormat.WIRETYPE_VARINT, unknownField.getVarintList().get(0));
            } else if (unknownField.getFixed32List().size() == 1) {
                s = formatValue(WireFormat.WIRETYPE_FIXED32, unknownField.getFixed32List().get(0));
            } else if (unknownField.getFixed64List().size() == 1) {
                s = formatValue(WireFormat.WIRETYPE_FIXED64, unknownField.getFixed64List().get(0));
            } else if (unknownField.getLengthDelimitedList().size() == 1) {
                s = formatValue(WireFormat.WIRETYPE_LENGTH_DELIMITED, unknownField.getLengthDelimitedList().get(0));
            } else {
                s = "";
            }
        } else {
            s = valueCount + " repeats";
        }
        return s;
    }

    /**
     * TextFormat prints the value for the given wire type into the builder. An IOException is
     * declared for a general Appendable, but appending to a StringBuilder does not raise one.
     */
    private static String formatValue(int i, Object obj) {
        StringBuilder sb = new StringBuilder();
        try {
            TextFormat.printUnknownFieldValue(i, obj, sb);
        } catch (IOException e) {
        }
        return sb.toString();
    }

    @Override
    public final String getTypeName() {
        return this.typeLabel;
    }

    @Override
    public final String getValueText() {
        return this.valueText;
    }

    @Override
    public final String getText() {
        return getValueText();
    }

    @Override
    public final void clear() {
    }

    /**
     * The children take one of three shapes, chosen by the number of groups. This must stay
     * consistent with getChildCount and isLeafNode, which compute the same sizes without building
     * the nodes.
     */
    @Override
    protected final ProtobufNode[] createChildren() {
        if (this.unknownField.getGroupList().size() == 0) {
            int valueCount = valueCount();
            // A single value is already shown as this node's value text, so it gets no child. A
            // count of 0 yields a zero-length array.
            if (valueCount == 1) {
                return ProtobufTreeTableModel.EMPTY_CHILDREN;
            }
            ProtobufNode[] children = new ProtobufNode[valueCount];
            int i = 0;
            // One index runs across all lists, in the order varint, 64-bit, length-delimited, then
            // 32-bit. For example, one varint, one fixed64 and one fixed32 become "[0]" Varint,
            // "[1]" 64-bit and "[2]" 32-bit.
            for (Long varint : this.unknownField.getVarintList()) {
                children[i] = new StringFieldNode(this.model, this, "[" + i + "]", "Varint", formatValue(WireFormat.WIRETYPE_VARINT, varint));
                i++;
            }
            for (Long fixed64 : this.unknownField.getFixed64List()) {
                children[i] = new StringFieldNode(this.model, this, "[" + i + "]", "64-bit", formatValue(WireFormat.WIRETYPE_FIXED64, fixed64));
                i++;
            }
            for (ByteString bytes : this.unknownField.getLengthDelimitedList()) {
                children[i] = new StringFieldNode(this.model, this, "[" + i + "]", "Length-delimited", formatValue(WireFormat.WIRETYPE_LENGTH_DELIMITED, bytes));
                i++;
            }
            for (Integer fixed32 : this.unknownField.getFixed32List()) {
                children[i] = new StringFieldNode(this.model, this, "[" + i + "]", "32-bit", formatValue(WireFormat.WIRETYPE_FIXED32, fixed32));
                i++;
            }
            return children;
        } else if (this.unknownField.getGroupList().size() == 1) {
            Map<Integer, UnknownFieldSet.Field> asMap = this.unknownField.getGroupList().get(0).asMap();
            ProtobufNode[] fieldChildren = new ProtobufNode[asMap.size()];
            int index = 0;
            for (Map.Entry<Integer, UnknownFieldSet.Field> next : asMap.entrySet()) {
                int nextIndex = index + 1;
                fieldChildren[index] = new UnknownFieldNode(this.model, this, String.valueOf(next.getKey()), next.getValue());
                index = nextIndex;
            }
            return fieldChildren;
        } else {
            // Several groups each become one UnknownFieldSetNode, named "[0]", "[1]" and so on.
            int size = this.unknownField.getGroupList().size();
            ProtobufNode[] groupChildren = new ProtobufNode[size];
            int groupIndex = 0;
            for (UnknownFieldSet unknownFieldSet : this.unknownField.getGroupList()) {
                groupChildren[groupIndex] = new UnknownFieldSetNode(this.model, this, "[" + groupIndex + "]", "Sub-message", unknownFieldSet);
                groupIndex++;
            }
            return groupChildren;
        }
    }

    /**
     * A node is a leaf only when it has no groups and at most one scalar value, matching the cases
     * where createChildren returns no children.
     */
    @Override
    public final boolean isLeafNode() {
        if (this.unknownField.getGroupList().size() == 0) {
            return valueCount() <= 1;
        }
        return false;
    }

    /**
     * The counts match createChildren: 0 for at most one value, the value count otherwise, the
     * field count of a single group, or the number of groups.
     */
    @Override
    public final int getChildCount() {
        if (this.unknownField.getGroupList().size() == 0) {
            int valueCount = valueCount();
            if (valueCount <= 1) {
                return 0;
            }
            return valueCount;
        } else if (this.unknownField.getGroupList().size() == 1) {
            return this.unknownField.getGroupList().get(0).asMap().size();
        } else {
            return this.unknownField.getGroupList().size();
        }
    }
}
