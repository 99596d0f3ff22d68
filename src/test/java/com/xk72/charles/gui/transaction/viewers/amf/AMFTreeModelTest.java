/*
 * Serializes an AMF3 message whose header carries a list holding a typed User object and a value
 * node pointing at that same object. It parses the bytes back with AmfParser and walks the result
 * through AMFTreeModel. The test checks the root's two children, the body part's three children
 * and their columns, the object's sealed members, and that findPath finds the row a reference
 * points to. In these assertions column 1 holds the row kind and column 2 the value or class name.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.evtavia.amf.AMFMessageSerializer;
import com.evtavia.amf.AMFTypedObject;
import com.evtavia.amf.AmfHeader;
import com.evtavia.amf.AmfList;
import com.evtavia.amf.AmfMessage;
import com.evtavia.amf.AmfParser;
import com.evtavia.amf.AmfValueNode;
import com.evtavia.amf.Traits;

import java.io.ByteArrayOutputStream;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * An AMF3 body decoded as the AMF viewer does, shown through its tree model.
 */
class AMFTreeModelTest {

    @Test
    void showsObjectTreeOfAmf3Body() throws Exception {
        // Sealed members fix the order as name then age, which the child indexes 0 and 1 below
        // rely on.
        Traits traits = new Traits("com.example.User", false, false);
        traits.addSealedMember("name");
        traits.addSealedMember("age");
        AMFTypedObject user = new AMFTypedObject(traits);
        user.put("name", "Ann");
        user.put("age", 42);
        AmfList data = new AmfList();
        data.add(user);
        // Wraps the same user as a second element; after the round trip it shows as a Reference
        // row rather than a second Object row.
        data.add(new AmfValueNode(0, user));
        AmfMessage message = new AmfMessage();
        message.setVersion(3);
        message.addHeader(new AmfHeader("users.save", "/1", data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AMFMessageSerializer().writeMessage(message, out);

        // The model is built from parsed output, not from the message object, so the assertions
        // cover the serializer and the parser together.
        Object parsed = new AmfParser().parse(out.toByteArray());
        AMFTreeModel model = new AMFTreeModel(parsed);
        Object root = model.getRoot();
        assertEquals(2, model.getChildCount(root));
        Object bodies = model.getChild(root, 1);
        assertEquals("Body", bodies.toString());
        Object part = model.getChild(bodies, 0);
        assertEquals("Body Part", model.getValueAt(part, 1));
        assertEquals(3, model.getChildCount(part));
        assertEquals("users.save", model.getValueAt(model.getChild(part, 0), 2));

        Object content = model.getChild(part, 2);
        Object userRow = model.getChild(content, 0);
        assertEquals("Object", model.getValueAt(userRow, 1));
        assertEquals("com.example.User", model.getValueAt(userRow, 2));
        assertEquals(2, model.getChildCount(userRow));
        assertEquals("name", model.getChild(userRow, 0).toString());
        assertEquals("Ann", model.getValueAt(model.getChild(userRow, 0), 2));
        // The integer 42 appears as the string "42" in the value column.
        assertEquals("42", model.getValueAt(model.getChild(userRow, 1), 2));

        // the second element refers back to the first; its row shows the target and finds it
        Object refRow = model.getChild(content, 1);
        assertEquals("Reference", model.getValueAt(refRow, 1));
        assertEquals("com.example.User", model.getValueAt(refRow, 2));
        // Reference rows are NamedTreeNode instances whose value is the parsed AmfValueNode, and
        // getReference gives the target that findPath searches for.
        AmfValueNode ref = (AmfValueNode) ((com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode) refRow).getValue();
        TreePath path = model.findPath(ref.getReference());
        assertNotNull(path);
        // assertSame proves that findPath returns the existing row instance, not an equal copy.
        assertSame(userRow, path.getLastPathComponent());
    }
}
