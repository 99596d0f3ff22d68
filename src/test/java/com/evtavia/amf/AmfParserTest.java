/*
 * Tests the AMF parser on bytes written by the project's serializer and on hand-written byte
 * sequences. The checks cover four things: object references and key order surviving a round trip,
 * array and externalized-object layouts decoding, trailing bytes being an error unless
 * parseLenient is used, and unknown markers, truncated input and a bad version all raising
 * NotAMFException.
 */
package com.evtavia.amf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class AmfParserTest {

    @Test
    void amf0MessageRoundTripKeepsReferences() throws Exception {
        AMFTypedObject user = new AMFTypedObject(new Traits("com.example.User", true, false));
        user.put("name", "Ann");
        user.put("born", new AmfDate(new Date(86400000L)));
        AmfList params = new AmfList();
        params.add(user);
        // The second parameter is a reference node that points at the same user object. After
        // parsing, it must point at the parsed user itself, not at an equal copy.
        params.add(new AmfValueNode(1, user));
        AmfMessage message = new AmfMessage();
        message.addHeader(new AmfHeader("users.save", "/1", params));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AMFMessageSerializer().writeMessage(message, out);

        AmfMessage parsed = (AmfMessage) new AmfParser().parse(out.toByteArray());
        AmfHeader call = parsed.getHeaders().get(0);
        assertEquals("users.save", call.getTarget());
        List<?> data = (List<?>) call.getData();
        AMFTypedObject parsedUser = (AMFTypedObject) data.get(0);
        assertEquals("com.example.User", parsedUser.getName());
        // Keys keep the order in which they were put, not alphabetical order.
        assertEquals(Arrays.asList("name", "born"), parsedUser.getKeysInOrder());
        assertEquals(86400000L, ((AmfDate) parsedUser.get("born")).getDate().getTime());
        assertSame(parsedUser, ((AmfValueNode) data.get(1)).getReference());
    }

    @Test
    void bareAmf3ArrayWithNamedAndDenseEntries() throws Exception {
        // array: 1 dense entry, named "a" = true, then dense [0] = 1.5
        byte[] bytes = { 0x09, 0x03, 0x03, 'a', 0x03, 0x01, 0x05, 0x3f, (byte) 0xf8, 0, 0, 0, 0, 0, 0 };
        AMFMixedArray array = (AMFMixedArray) new AmfParser().parse(bytes);
        // The named entry is listed before the dense one, and dense index 0 appears under the
        // string key "0".
        assertEquals(Arrays.asList("a", "0"), array.getKeysInOrder());
        assertEquals(Boolean.TRUE, array.get("a"));
        assertEquals(1.5, array.get("0"));
    }

    @Test
    void flexSmallMessageWithTwoFlagBytesReadsAllFlagsBeforeValues() throws Exception {
        // DSK: flags 0x81 (body, more flags) 0x02 (messageIdBytes), body = 5, messageIdBytes = [1], empty async and own levels
        byte[] bytes = { 0x0a, 0x07, 0x07, 'D', 'S', 'K', (byte) 0x81, 0x02, 0x04, 0x05, 0x0c, 0x03, 0x01, 0x00, 0x00 };
        // getData of the externalized object returns its decoded fields as a mixed array.
        AMFMixedArray fields = (AMFMixedArray) ((AMFExternalizedObject) new AmfParser().parse(bytes)).getData();
        assertEquals(Arrays.asList("body", "messageIdBytes"), fields.getKeysInOrder());
        // The body value is read only after both flag bytes, so values are matched to flags
        // gathered from every flag byte, not just the first.
        assertEquals(5, fields.get("body"));
    }

    @Test
    void trailingDataIsRejectedUnlessLenient() throws Exception {
        byte[] bytes = { 0x06, 0x05, 'h', 'i', 'X' };
        assertThrows(NotAMFException.class, () -> new AmfParser().parse(bytes));
        // The stray trailing byte after the string makes the strict parse fail, while parseLenient
        // returns the value and ignores what follows it.
        assertEquals("hi", new AmfParser().parseLenient(bytes));
    }

    @Test
    void unknownMarkerAndTruncationAreNotAmf() {
        assertThrows(NotAMFException.class, () -> new AmfParser().parse(new byte[] { 0x7f }));
        assertThrows(NotAMFException.class, () -> new AmfParser().parse(new byte[] { 0, 0, 0, 1, 0, 3, 'a' }));
        // readMessage rejects an unsupported version, and its message names the version as the
        // cause.
        NotAMFException e = assertThrows(NotAMFException.class, () -> new AMFDeserializer().readMessage(new java.io.ByteArrayInputStream(new byte[] { 0, 9, 0, 0, 0, 0 })));
        assertTrue(e.getMessage().contains("version"));
    }
}
