/*
 * Builds a FileDescriptorProto with a name and two dependencies, wraps it in a ProtobufViewer, and
 * edits it through ProtobufEditorModel. It inserts a repeated entry, sets that entry's value and
 * clears a scalar field. It then parses the model's root content back to check that every edit
 * landed. Nodes are reached from the model's root, so the viewer has to exist before the model is
 * built.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.app.protobuf.DescriptorFileSet;
import com.app.protobuf.ExtensionRegistryWrapper;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Message;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufRepeatNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufViewer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Edits made through the protobuf editor's model end up in the message it writes back.
 */
class ProtobufEditorModelTest {

    /**
     * Searches a field node's children by display name and fails the test with the missing name
     * instead of returning null.
     */
    private static ProtobufNode child(ProtobufFieldNode message, String name) {
        for (int i = 0; i < message.getChildCount(); i++) {
            if (name.equals(message.getChild(i).getName())) {
                return message.getChild(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void editsRepeatsAndClearsValues() throws Exception {
        Message message = FileDescriptorProto.newBuilder().setName("a.proto").addDependency("d0").addDependency("d1").build();
        ProtobufViewer viewer = new ProtobufViewer(new DescriptorFileSet(), new ExtensionRegistryWrapper(), message.getDescriptorForType(), false, false, Collections.singletonList(message), null);
        ProtobufEditorModel model = new ProtobufEditorModel(viewer);
        ProtobufFieldNode root = (ProtobufFieldNode) model.getRoot();
        ProtobufRepeatNode dependencies = (ProtobufRepeatNode) child(root, "dependency");

        ((ProtobufEntryNode) dependencies.getChild(0)).insertAfter();
        // insertAfter on entry 0 puts the new entry at index 1, between d0 and d1, which is why
        // the expected list is d0, x, d1. Column 2 is the column that takes the value in both
        // edits here.
        model.setValueAt("x", dependencies.getChild(1), 2);
        // the editor's delete key sets null, which clears the field
        model.setValueAt(null, child(root, "name"), 2);

        // Serializing to bytes and parsing them back checks the written message, not just the
        // model's tree. A cleared proto string field reads back as the empty string.
        FileDescriptorProto written = FileDescriptorProto.parseFrom(((Message) model.getRootContent()).toByteArray());
        assertEquals("", written.getName());
        assertEquals(Arrays.asList("d0", "x", "d1"), written.getDependencyList());
    }
}
