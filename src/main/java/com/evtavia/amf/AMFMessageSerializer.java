/*
 * Turns an AmfMessage into bytes. writeMessage writes the version, then each body and each header,
 * and writeWithLength encodes each body content or header data into a memory buffer so its byte
 * length can be written before it. Values go through writeAmf0, which hands AMF3 values to
 * writeAmf3 after an AVM+ marker; writeAmf3 in turn calls writeAmf3Object and writeSmallMessage
 * for class instances. The reference tables and the current output stream are instance fields,
 * reset for each body and header, so concurrent calls on one instance would share them.
 */
package com.evtavia.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an {@link AmfMessage} as read by {@link AMFDeserializer}. In a version 3 message
 * objects, mixed arrays and byte arrays are written as AMF3 values.
 */
public class AMFMessageSerializer implements AMFSerializer, AuthScheme
{
	/**
	 * Points at the buffer of the part being written; replaced in each writeWithLength call.
	 */
	private DataOutputStream out;
	/**
	 * True for version 3 messages, where mixed arrays, typed objects and byte streams are written
	 * as AMF3.
	 */
	private boolean avmPlus;
	/**
	 * AMF0 reference table keyed by identity: each list and mixed array maps to the order it was
	 * written, starting at 0.
	 */
	private final Map<Object, Integer> amf0Objects = new IdentityHashMap<Object, Integer>();
	/**
	 * AMF3 object table keyed by identity, so two equal but distinct values are each written in
	 * full.
	 */
	private final Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	/**
	 * AMF3 string table; indexOf matches by equals, so a later equal string is written as its
	 * index.
	 */
	private final List<String> strings = new ArrayList<String>();
	private final List<Traits> traits = new ArrayList<Traits>();

	public AMFMessageSerializer()
	{
	}

	@Override
	public void writeMessage(AmfMessage message, OutputStream os) throws IOException
	{
		final DataOutputStream dos = new DataOutputStream(os);
		this.avmPlus = message.getVersion() == 3;
		// Order: version, body count and bodies, then header count and headers.
		dos.writeShort(message.getVersion());
		dos.writeShort(message.getBodies().size());
		for (AmfBody body : message.getBodies())
		{
			writeUtf8(dos, body.getName());
			dos.writeByte(body.isMustUnderstand() ? 1 : 0);
			writeWithLength(dos, body.getContent());
		}
		dos.writeShort(message.getHeaders().size());
		for (AmfHeader header : message.getHeaders())
		{
			writeUtf8(dos, header.getTarget());
			writeUtf8(dos, header.getResponse());
			writeWithLength(dos, header.getData());
		}
		// Flushes but does not close, so the caller keeps the stream.
		dos.flush();
	}

	private void writeWithLength(DataOutputStream dos, Object value) throws IOException
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		this.out = new DataOutputStream(buffer);
		// Tables are cleared per part, so a reference index never points into an earlier body or
		// header.
		this.amf0Objects.clear();
		this.objects.clear();
		this.strings.clear();
		this.traits.clear();
		writeAmf0(value);
		// Four-byte length of the encoded value, then the bytes themselves.
		dos.writeInt(buffer.size());
		buffer.writeTo(dos);
	}

	private static void writeUtf8(DataOutputStream dos, String s) throws IOException
	{
		// A null string is written as the text null, with a two-byte length prefix.
		final byte[] bytes = (s == null ? "null" : s).getBytes(StandardCharsets.UTF_8);
		dos.writeShort(bytes.length);
		dos.write(bytes);
	}

	private void writeAmf0(Object value) throws IOException
	{
		if (value instanceof AmfValueNode)
		{
			// A node whose target was already written in this part becomes a two-byte AMF0
			// reference; otherwise its target is written inline.
			final AmfReference target = ((AmfValueNode) value).getReference();
			final Integer index = this.amf0Objects.get(target);
			if (index != null)
			{
				this.out.writeByte(AMF0_REFERENCE_MARKER);
				this.out.writeShort(index);
				return;
			}
			value = target;
		}
		// Checked before the other branches: in version 3 a mixed array, typed object or byte
		// stream leaves AMF0 here, while lists stay AMF0 strict arrays.
		if (this.avmPlus && (value instanceof AMFMixedArray || value instanceof AmfStream))
		{
			this.out.writeByte(AMF0_AVMPLUS_MARKER);
			writeAmf3(value);
		}
		else if (value == null)
		{
			this.out.writeByte(AMF0_NULL_MARKER);
		}
		else if (value instanceof AmfUndefined)
		{
			this.out.writeByte(AMF0_UNDEFINED_MARKER);
		}
		else if (value instanceof Boolean)
		{
			this.out.writeByte(AMF0_BOOLEAN_MARKER);
			this.out.writeByte(((Boolean) value) ? 1 : 0);
		}
		else if (value instanceof Number)
		{
			this.out.writeByte(AMF0_NUMBER_MARKER);
			this.out.writeDouble(((Number) value).doubleValue());
		}
		else if (value instanceof String)
		{
			final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			// Over 65535 UTF-8 bytes the length no longer fits two bytes, so the long form with a
			// four-byte length is used.
			if (bytes.length > 0xffff)
			{
				this.out.writeByte(12);
				this.out.writeInt(bytes.length);
			}
			else
			{
				this.out.writeByte(AMF0_STRING_MARKER);
				this.out.writeShort(bytes.length);
			}
			this.out.write(bytes);
		}
		else if (value instanceof AmfDate)
		{
			this.out.writeByte(AMF0_DATE_MARKER);
			// Milliseconds as a double, then the two-byte offset.
			this.out.writeDouble(((AmfDate) value).getDate().getTime());
			this.out.writeShort(((AmfDate) value).getOffset());
		}
		else if (value instanceof XmlContent)
		{
			final byte[] bytes = ((XmlContent) value).getText().getBytes(StandardCharsets.UTF_8);
			this.out.writeByte(AMF0_XML_MARKER);
			this.out.writeInt(bytes.length);
			this.out.write(bytes);
		}
		else if (value instanceof List)
		{
			// Registered before its elements, with the next index, so the first list or mixed
			// array gets 0.
			this.amf0Objects.put(value, this.amf0Objects.size());
			this.out.writeByte(AMF0_STRICT_ARRAY_MARKER);
			this.out.writeInt(((List<?>) value).size());
			for (Object element : (List<?>) value)
			{
				writeAmf0(element);
			}
		}
		else if (value instanceof AMFMixedArray)
		{
			this.amf0Objects.put(value, this.amf0Objects.size());
			// A typed object is also a mixed array; an empty or null class name gives an anonymous
			// object, which carries no count, unlike the ECMA array below.
			if (value instanceof AMFTypedObject)
			{
				final String name = ((AMFTypedObject) value).getName();
				if (name == null || name.length() == 0)
				{
					this.out.writeByte(AMF0_OBJECT_MARKER);
				}
				else
				{
					this.out.writeByte(AMF0_TYPED_OBJECT_MARKER);
					writeUtf8(this.out, name);
				}
			}
			else
			{
				this.out.writeByte(AMF0_ECMA_ARRAY_MARKER);
				this.out.writeInt(((AMFMixedArray) value).size());
			}
			for (Map.Entry<String, Object> entry : ((AMFMixedArray) value).entrySet())
			{
				writeUtf8(this.out, entry.getKey());
				writeAmf0(entry.getValue());
			}
			// An empty key followed by the end marker closes the member list.
			this.out.writeShort(0);
			this.out.writeByte(AMF0_OBJECT_END_MARKER);
		}
		else
		{
			// Everything else, for example a byte stream in a version 0 message, is tried as AMF3;
			// writeAmf3 throws for unknown types.
			this.out.writeByte(AMF0_AVMPLUS_MARKER);
			writeAmf3(value);
		}
	}

	private void writeU29(int value) throws IOException
	{
		// Keeps the low 29 bits, so a negative int such as -1 becomes 0x1fffffff and takes four
		// bytes, all 0xff.
		value &= 0x1fffffff;
		if (value < 0x80)
		{
			this.out.writeByte(value);
		}
		else if (value < 0x4000)
		{
			// Example: 300 is 0x12C, written as 0x82 then 0x2C.
			this.out.writeByte(value >> 7 | 0x80);
			this.out.writeByte(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			this.out.writeByte(value >> 14 | 0x80);
			this.out.writeByte(value >> 7 & 0x7f | 0x80);
			this.out.writeByte(value & 0x7f);
		}
		else
		{
			// The last byte carries eight bits, so 7+7+7+8 covers all 29.
			this.out.writeByte(value >> 22 | 0x80);
			this.out.writeByte(value >> 15 & 0x7f | 0x80);
			this.out.writeByte(value >> 8 & 0x7f | 0x80);
			this.out.writeByte(value & 0xff);
		}
	}

	private void writeAmf3String(String s) throws IOException
	{
		// The empty string is never put in the table and is always written inline as the single
		// byte 0x01.
		if (s.length() > 0)
		{
			final int index = this.strings.indexOf(s);
			if (index >= 0)
			{
				// References have low bit 0; inline strings have low bit 1 with the byte length
				// above it.
				writeU29(index << 1);
				return;
			}
			this.strings.add(s);
		}
		final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeU29(bytes.length << 1 | 1);
		this.out.write(bytes);
	}

	/**
	 * Writes the reference when the value was written before, else registers it and returns false.
	 */
	private boolean writeObjectReference(Object value) throws IOException
	{
		final Integer index = this.objects.get(value);
		if (index != null)
		{
			writeU29(index << 1);
			return true;
		}
		// Registered before the caller writes the contents, so a value that contains itself is
		// written as a reference.
		this.objects.put(value, this.objects.size());
		return false;
	}

	private void writeAmf3(Object value) throws IOException
	{
		if (value instanceof AmfValueNode)
		{
			value = ((AmfValueNode) value).getReference();
		}
		if (value == null)
		{
			this.out.writeByte(AMF3_NULL_MARKER);
		}
		else if (value instanceof AmfUndefined)
		{
			this.out.writeByte(AMF3_UNDEFINED_MARKER);
		}
		else if (value instanceof Boolean)
		{
			this.out.writeByte(((Boolean) value) ? AMF3_TRUE_MARKER : AMF3_FALSE_MARKER);
		}
		else if ((value instanceof Integer || value instanceof Short || value instanceof Byte)
				&& ((Number) value).intValue() >= -0x10000000 && ((Number) value).intValue() <= AMF3_INT_MAX)
		{
			// Only Integer, Short and Byte within the U29 range use this form; Long and other
			// numbers go to the double branch.
			this.out.writeByte(AMF3_INTEGER_MARKER);
			writeU29(((Number) value).intValue());
		}
		else if (value instanceof Number)
		{
			this.out.writeByte(AMF3_DOUBLE_MARKER);
			this.out.writeDouble(((Number) value).doubleValue());
		}
		else if (value instanceof String)
		{
			this.out.writeByte(AMF3_STRING_MARKER);
			writeAmf3String((String) value);
		}
		else if (value instanceof AmfDate)
		{
			this.out.writeByte(AMF3_DATE_MARKER);
			if (!writeObjectReference(value))
			{
				// Value 1 marks an inline date; only the milliseconds follow, with no time zone.
				writeU29(1);
				this.out.writeDouble(((AmfDate) value).getDate().getTime());
			}
		}
		else if (value instanceof XmlContent)
		{
			this.out.writeByte(AMF3_XML_MARKER);
			if (!writeObjectReference(value))
			{
				final byte[] bytes = ((XmlContent) value).getText().getBytes(StandardCharsets.UTF_8);
				writeU29(bytes.length << 1 | 1);
				this.out.write(bytes);
			}
		}
		else if (value instanceof AmfStream)
		{
			this.out.writeByte(AMF3_BYTE_ARRAY_MARKER);
			if (!writeObjectReference(value))
			{
				final byte[] bytes = ((AmfStream) value).getBytes();
				writeU29(bytes.length << 1 | 1);
				this.out.write(bytes);
			}
		}
		else if (value instanceof List)
		{
			this.out.writeByte(AMF3_ARRAY_MARKER);
			if (!writeObjectReference(value))
			{
				// Dense count shifted left with the inline bit, then an empty string, since a list
				// has no named entries.
				writeU29(((List<?>) value).size() << 1 | 1);
				writeAmf3String("");
				for (Object element : (List<?>) value)
				{
					writeAmf3(element);
				}
			}
		}
		else if (value instanceof AMFTypedObject)
		{
			// Tested before AMFMixedArray because typed objects subclass it.
			writeAmf3Object((AMFTypedObject) value);
		}
		else if (value instanceof AMFMixedArray)
		{
			this.out.writeByte(AMF3_ARRAY_MARKER);
			if (!writeObjectReference(value))
			{
				final AMFMixedArray array = (AMFMixedArray) value;
				int denseCount = 0;
				// Counts keys 0, 1, 2 and so on while they are contiguous. Example: keys 0, 1, 3
				// and name give 2; 3 and name are written as named pairs, then the empty string,
				// then the values of 0 and 1.
				while (array.containsKey(String.valueOf(denseCount)))
				{
					denseCount++;
				}
				writeU29(denseCount << 1 | 1);
				for (Map.Entry<String, Object> entry : array.entrySet())
				{
					if (!isDenseKey(entry.getKey(), denseCount))
					{
						writeAmf3String(entry.getKey());
						writeAmf3(entry.getValue());
					}
				}
				writeAmf3String("");
				for (int i = 0; i < denseCount; i++)
				{
					writeAmf3(array.get(String.valueOf(i)));
				}
			}
		}
		else
		{
			throw new IOException("Cannot write " + value.getClass().getName() + " as AMF");
		}
	}

	private static boolean isDenseKey(String key, int denseCount)
	{
		// Exact string match, so a key such as 01 is not dense.
		for (int i = 0; i < denseCount; i++)
		{
			if (key.equals(String.valueOf(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the flag bytes of each class level, then the values of the fields present, as read by
	 * the deserializer.
	 */
	private void writeSmallMessage(String[][] levels, Map<?, ?> fields) throws IOException
	{
		// A null name in a level closes one flag byte and starts the next; each other name takes
		// the next bit, set when the field's value is non-null. Example: a, b, null, c with a and
		// c present gives flag bytes 1 and 1, written as 0x81 and 0x01, then the values of a and
		// c.
		for (String[] level : levels)
		{
			final List<Integer> flagBytes = new ArrayList<Integer>();
			final List<Object> values = new ArrayList<Object>();
			int flags = 0;
			int bit = 0;
			for (String name : level)
			{
				if (name == null)
				{
					flagBytes.add(flags);
					flags = 0;
					bit = 0;
					continue;
				}
				if (fields.get(name) != null)
				{
					flags |= 1 << bit;
					values.add(fields.get(name));
				}
				bit++;
			}
			flagBytes.add(flags);
			// Trailing zero bytes are dropped, keeping at least one; with only a present above,
			// just 0x01 is written.
			while (flagBytes.size() > 1 && flagBytes.get(flagBytes.size() - 1) == 0)
			{
				flagBytes.remove(flagBytes.size() - 1);
			}
			for (int i = 0; i < flagBytes.size(); i++)
			{
				// Every byte but the last carries 0x80, marking that another follows.
				this.out.writeByte(flagBytes.get(i) | (i < flagBytes.size() - 1 ? 0x80 : 0));
			}
			for (Object value : values)
			{
				writeAmf3(value);
			}
		}
	}

	private void writeAmf3Object(AMFTypedObject object) throws IOException
	{
		this.out.writeByte(AMF3_OBJECT_MARKER);
		if (writeObjectReference(object))
		{
			return;
		}
		final Traits definition = object.getClassDefinition();
		// Traits seen before in this part are written as a reference: index shifted left two, low
		// bits 01.
		final int index = this.traits.indexOf(definition);
		if (index >= 0)
		{
			writeU29(index << 2 | 1);
		}
		else
		{
			this.traits.add(definition);
			if (definition.isExternalizable())
			{
				// 7 marks an inline object with inline, externalizable traits and no sealed
				// members.
				writeU29(7);
			}
			else
			{
				// Example: two sealed members, dynamic: 2<<4 | 8 | 3 = 43.
				writeU29(definition.getSealedMemberCount() << 4 | (definition.isDynamic() ? 8 : 0) | 3);
			}
			writeAmf3String(definition.getClassName() == null ? "" : definition.getClassName());
			for (int i = 0; !definition.isExternalizable() && i < definition.getSealedMemberCount(); i++)
			{
				writeAmf3String(definition.getSealedMember(i));
			}
		}
		if (definition.isExternalizable())
		{
			final String[][] levels = AMFDeserializer.smallMessageFields(definition.getClassName());
			// Only an AMFExternalizedObject whose class has a field layout or is a collection
			// class can be written.
			if (!(object instanceof AMFExternalizedObject) || (levels == null && !AMFDeserializer.isCollectionClass(definition.getClassName())))
			{
				throw new IOException("Cannot write externalizable class " + definition.getClassName());
			}
			final Object data = ((AMFExternalizedObject) object).getData();
			// With a layout and a map of field values the flag format is used; otherwise the data
			// is written as one AMF3 value.
			if (levels != null && data instanceof Map)
			{
				writeSmallMessage(levels, (Map<?, ?>) data);
			}
			else
			{
				writeAmf3(data);
			}
			return;
		}
		for (int i = 0; i < definition.getSealedMemberCount(); i++)
		{
			// Sealed values in the traits' order; a missing member makes get return null, which is
			// written as null.
			writeAmf3(object.get(definition.getSealedMember(i)));
		}
		if (definition.isDynamic())
		{
			for (Map.Entry<String, Object> entry : object.entrySet())
			{
				if (!definition.hasSealedMember(entry.getKey()))
				{
					writeAmf3String(entry.getKey());
					writeAmf3(entry.getValue());
				}
			}
			// An empty name ends the dynamic members.
			writeAmf3String("");
		}
	}
}
