/*
 * Builds a remoting request by hand and a response through AMFMessageSerializer, parses both with
 * one shared AmfContext, and checks how AMFRPC.buildMethodList pairs them. The request's body
 * array holds references to earlier strings and objects, so parsing has to resolve them against
 * tables filled from the whole request. The response is tried both as a typed acknowledge object
 * and as a small externalized message, and a call with no response is checked to have a null
 * result.
 */
package com.xk72.amf.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtavia.amf.AMFExternalizedObject;
import com.evtavia.amf.AMFMessageSerializer;
import com.evtavia.amf.AMFMixedArray;
import com.evtavia.amf.AMFTypedObject;
import com.evtavia.amf.AmfBody;
import com.evtavia.amf.AmfContext;
import com.evtavia.amf.AmfHeader;
import com.evtavia.amf.AmfMessage;
import com.evtavia.amf.AmfStream;
import com.evtavia.amf.AmfValueNode;
import com.evtavia.amf.Traits;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A Flex remoting call, hand-encoded in AMF3, paired with a response written by the project's
 * serializer, as the AMF RPC viewer does.
 */
class AMFRPCTest {

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Writes the length shifted left one bit with the low bit set, so "echo" (4 bytes) gives
        // 9. Because write keeps only the low eight bits, this works only for strings of at most
        // 127 UTF-8 bytes.
        out.write(b.length << 1 | 1);
        out.write(b, 0, b.length);
    }

    private static byte[] request() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 0, 3, 0, 0, 0, 1, 0, 4, 'n', 'u', 'l', 'l', 0, 2, '/', '1', -1, -1, -1, -1 });
        out.writeBytes(new byte[] { 0x0a, 0, 0, 0, 1, 0x11 });
        out.write(0x0a);
        out.write(0x33); // inline traits, 3 sealed members, not dynamic
        // The class name and the three member names follow as inline strings, in this order. The
        // three values written next fill operation, destination and body in that same order.
        string(out, "flex.messaging.messages.RemotingMessage");
        string(out, "operation");
        string(out, "destination");
        string(out, "body");
        out.write(0x06);
        string(out, "echo");
        out.write(0x06);
        string(out, "svc");
        out.writeBytes(new byte[] { 0x09, 0x07, 0x01 }); // dense array of 3
        out.writeBytes(new byte[] { 0x06, 0x08 }); // string reference 4: "echo"
        out.writeBytes(new byte[] { 0x04, -1, -1, -1, -1 }); // integer -1
        out.writeBytes(new byte[] { 0x0a, 0x00 }); // object reference 0: the message
        return out.toByteArray();
    }

    private static byte[] response() throws Exception {
        Traits traits = new Traits("flex.messaging.messages.AcknowledgeMessage", false, false);
        traits.addSealedMember("body");
        AMFTypedObject ack = new AMFTypedObject(traits);
        ack.put("body", "ok");
        AmfMessage message = new AmfMessage();
        message.setVersion(3);
        message.addBody(new AmfBody("AppendToGatewayUrl", false, ";id=1"));
        message.addHeader(new AmfHeader("/1/onResult", "null", ack));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AMFMessageSerializer().writeMessage(message, out);
        return out.toByteArray();
    }

    @Test
    void pairsFlexCallWithItsResult() throws Exception {
        AmfContext context = new AmfContext();
        // One AmfContext serves both parses, and parseResponse is also given the parsed request.
        AmfMessage request = AMFRPC.parseRequest(request(), context);
        AmfMessage response = AMFRPC.parseResponse(response(), request, context);

        // The single method is named by the destination and the operation joined with a dot; here
        // that is "svc.echo".
        AMFRPC.AMFMethodList methods = AMFRPC.buildMethodList(null, request, response);
        assertEquals(1, methods.size());
        AMFMethod method = methods.get(0);
        assertEquals("svc.echo", method.getName());
        assertEquals("echo", method.getParameters().get(0));
        // The string reference resolves to "echo", and the integer is read back as -1.
        assertEquals(-1, method.getParameters().get(1));
        AmfValueNode ref = (AmfValueNode) method.getParameters().get(2);
        // assertSame requires the reference to resolve to the very object parsed as the first
        // element of the request header's data, not to a copy of it.
        assertSame(((java.util.List<?>) request.getHeaders().get(0).getData()).get(0), ref.getReference());
        assertEquals("ok", method.getResult());
        // The gateway body written into the response comes back unchanged.
        assertEquals(";id=1", response.getBodies().get(0).getContent());
    }

    @Test
    void smallAcknowledgeMessageGivesItsBody() throws Exception {
        AMFMixedArray fields = new AMFMixedArray();
        fields.put("body", "ok");
        fields.put("messageId", "m1");
        fields.put("correlationIdBytes", new AmfStream(new byte[] { 1, 2 }));
        AmfMessage message = new AmfMessage();
        message.setVersion(3);
        message.addHeader(new AmfHeader("/1/onResult", "null", new AMFExternalizedObject(new Traits("DSK", false, true), fields)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AMFMessageSerializer().writeMessage(message, out);

        AmfContext context = new AmfContext();
        AmfMessage request = AMFRPC.parseRequest(request(), context);
        AmfMessage response = AMFRPC.parseResponse(out.toByteArray(), request, context);
        // The result is taken from the body field of the externalized message, just as it is from
        // the typed acknowledge object in the test above.
        assertEquals("ok", AMFRPC.buildMethodList(null, request, response).get(0).getResult());
        AMFMixedArray parsed = (AMFMixedArray) ((AMFExternalizedObject) response.getHeaders().get(0).getData()).getData();
        // The parsed fields keep the order in which they were put, including the byte-array field.
        assertEquals(java.util.Arrays.asList("body", "messageId", "correlationIdBytes"), parsed.getKeysInOrder());
    }

    @Test
    void callWithoutResponseHasNoResult() throws Exception {
        AmfMessage request = AMFRPC.parseRequest(request(), new AmfContext());
        // With null for the response, the method is still built from the request alone.
        AMFMethod method = AMFRPC.buildMethodList(null, request, null).get(0);
        assertEquals(null, method.getResult());
        assertTrue(method.getParameters().size() == 3);
    }
}
