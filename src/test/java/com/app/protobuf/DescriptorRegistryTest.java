/*
 * Tests the descriptor registry with a descriptor file built in code. In that file, Person refers
 * to Address and to the Timestamp type that ships with protobuf. Each test serializes the file as
 * a FileDescriptorSet and then either adds it to a registry or writes it to a temporary file. It
 * then decodes Person bytes built with DynamicMessage in one of three ways: by type name, as a
 * stream of length-prefixed messages, or with no type so that the fields come back unknown. A type
 * name that is not in the set is checked to throw.
 */
package com.app.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A descriptor set added to the registry (as the settings do) decodes a message by type name, and
 * without a type name as unknown fields.
 */
class DescriptorRegistryTest {

    /**
     * Builds an optional field. typeName is set only for message fields, and it takes the fully
     * qualified form with a leading dot, as FILE uses.
     */
    private static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type, String typeName) {
        FieldDescriptorProto.Builder b = FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL);
        return typeName == null ? b.build() : b.setTypeName(typeName).build();
    }

    /**
     * The timestamp dependency is declared because Person.seen refers to
     * .google.protobuf.Timestamp, so any descriptor built from FILE has to be given that file as
     * well.
     */
    private static final FileDescriptorProto FILE = FileDescriptorProto.newBuilder().setName("demo.proto").setPackage("demo")
            .addDependency("google/protobuf/timestamp.proto")
            .addMessageType(DescriptorProto.newBuilder().setName("Address")
                    .addField(field("city", 1, FieldDescriptorProto.Type.TYPE_STRING, null)))
            .addMessageType(DescriptorProto.newBuilder().setName("Person")
                    .addField(field("name", 1, FieldDescriptorProto.Type.TYPE_STRING, null))
                    .addField(field("id", 2, FieldDescriptorProto.Type.TYPE_INT32, null))
                    .addField(field("address", 3, FieldDescriptorProto.Type.TYPE_MESSAGE, ".demo.Address"))
                    .addField(field("seen", 4, FieldDescriptorProto.Type.TYPE_MESSAGE, ".google.protobuf.Timestamp")))
            .build();

    private static byte[] person(String name) throws Exception {
        // The Timestamp file descriptor is passed as the one dependency FILE declares; without it,
        // buildFrom cannot resolve the type of the seen field.
        FileDescriptor file = FileDescriptor.buildFrom(FILE, new FileDescriptor[] { com.google.protobuf.TimestampProto.getDescriptor() });
        Descriptor person = file.findMessageTypeByName("Person");
        Descriptor address = file.findMessageTypeByName("Address");
        // The seen field is left unset, so the encoded bytes hold only fields 1 to 3, with the
        // nested Address as field 3.
        return DynamicMessage.newBuilder(person)
                .setField(person.findFieldByName("name"), name)
                .setField(person.findFieldByName("id"), 7)
                .setField(person.findFieldByName("address"), DynamicMessage.newBuilder(address).setField(address.findFieldByName("city"), "Oslo").build())
                .build().toByteArray();
    }

    @Test
    void decodesByTypeAndAsUnknownFields() throws Exception {
        DescriptorRegistry registry = new DescriptorRegistry();
        registry.addDescriptorFile("demo.desc", new ByteArrayInputStream(FileDescriptorSet.newBuilder().addFile(FILE).build().toByteArray()));
        DescriptorFileSet set = registry.getFileSet();

        MessageCodec codec = set.getMessageType("demo.Person");
        assertFalse(codec.isUntyped());
        // false is passed here and true in the delimited test below; the first element of the list
        // is the decoded Person.
        Message message = codec.parse(new ByteArrayInputStream(person("Ann")), false).get(0);
        assertEquals("Ann", message.getField(codec.getDescriptor().findFieldByName("name")));
        assertEquals(7, message.getField(codec.getDescriptor().findFieldByName("id")));
        Message address = (Message) message.getField(codec.getDescriptor().findFieldByName("address"));
        // Address has a single field, so the only value that getAllFields returns is the city.
        assertEquals("Oslo", address.getAllFields().values().iterator().next());

        // With no type name, the codec is untyped and the bytes are returned as unknown fields
        // keyed by field number.
        MessageCodec unknown = set.getMessageType(null);
        assertTrue(unknown.isUntyped());
        UnknownFieldSet fields = unknown.parseBinary(new ByteArrayInputStream(person("Ann"))).getUnknownFields();
        // The string arrives as a length-delimited entry and the int32 id as a varint, which is
        // read back as a long.
        assertEquals(ByteString.copyFromUtf8("Ann"), fields.getField(1).getLengthDelimitedList().get(0));
        assertEquals(7L, fields.getField(2).getVarintList().get(0));
        // the nested Address is decoded into a group of its own fields
        UnknownFieldSet nested = fields.getField(3).getGroupList().get(0);
        assertEquals(ByteString.copyFromUtf8("Oslo"), nested.getField(1).getLengthDelimitedList().get(0));
    }

    @Test
    void delimitedStreamGivesEachMessage() throws Exception {
        DescriptorRegistry registry = new DescriptorRegistry();
        registry.addDescriptorFile("demo.desc", new ByteArrayInputStream(FileDescriptorSet.newBuilder().addFile(FILE).build().toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : new String[] { "Ann", "Bo" }) {
            byte[] b = person(name);
            // Writes the length as a single byte before each message. This is a valid varint
            // prefix only because each encoded Person is shorter than 128 bytes.
            out.write(b.length);
            out.write(b);
        }
        // The unqualified name Person is used here, while the first test uses demo.Person; both
        // names must find the type in the same set.
        List<Message> messages = registry.getFileSet().getMessageType("Person").parse(new ByteArrayInputStream(out.toByteArray()), true);
        assertEquals(2, messages.size());
    }

    @Test
    void loadsDescriptorSetFromUriAndRejectsUnknownType(@TempDir Path dir) throws Exception {
        Path desc = dir.resolve("demo.desc");
        Files.write(desc, FileDescriptorSet.newBuilder().addFile(FILE).build().toByteArray());
        FileSetResolver resolver = new FileSetResolver(new DescriptorRegistry());
        DescriptorFileSet loaded = resolver.loadFromPaths(resolver.getSource(), true, 60000, desc.toUri().toString());
        assertEquals("demo.Person", loaded.findDescriptor("demo.Person").getFullName());
        // Two files are expected although the written set holds only demo.proto, so the loaded set
        // also carries the timestamp file that demo.proto declares as a dependency.
        assertEquals(2, loaded.getFiles().length);
        // An unknown name throws instead of returning a codec, and the exception reports the name
        // that was asked for.
        NoSuchMessageTypeException e = assertThrows(NoSuchMessageTypeException.class, () -> loaded.getMessageType("demo.Nobody"));
        assertEquals("demo.Nobody", e.getMessageType());
    }
}
