/*
 * Decodes AMF data read from a stream into Java values: a whole message with its version, headers
 * and bodies, or a single AMF0 or AMF3 value. Values are read recursively by marker byte, and AMF0
 * switches to AMF3 on the AVM+ marker. Complex values are recorded in the context's tables as they
 * are read, so later back-references return the same object; AMF3 also keeps string and traits
 * tables. The same AmfDataInputStream is reused while the caller passes the same stream.
 */
package com.evtavia.amf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads AMF messages and AMF0/AMF3 values. The reference tables live in the {@link AmfContext}
 * and are cleared for each header and body of a message.
 */
public class AMFDeserializer implements AuthScheme
{
	private final AmfContext context;
	private InputStream source;
	private AmfDataInputStream in;

	public AMFDeserializer()
	{
		this(new AmfContext());
	}

	public AMFDeserializer(AmfContext context)
	{
		this.context = context;
	}

	private AmfDataInputStream input(InputStream is)
	{
		// A new wrapper is made only when the stream changes, so getBytesRead keeps counting
		// across calls on the same stream.
		if (this.in == null || this.source != is)
		{
			this.source = is;
			this.in = new AmfDataInputStream(is);
		}
		return this.in;
	}

	/**
	 * Bytes read so far from the stream last passed in.
	 */
	public final long getBytesRead()
	{
		return this.in == null ? 0 : this.in.getBytesRead();
	}

	public AmfMessage readMessage(InputStream is) throws IOException
	{
		input(is);
		final AmfMessage message = new AmfMessage();
		final int version = this.in.readUnsignedShort();
		if (version != 0 && version != 1 && version != 3)
		{
			throw new NotAMFException("Unsupported AMF version: " + version);
		}
		message.setVersion(version);
		final int headerCount = this.in.readUnsignedShort();
		for (int i = 0; i < headerCount; i++)
		{
			final String name = readUtf8();
			final boolean mustUnderstand = this.in.readUnsignedByte() != 0;
			// A 32-bit field is read and not used; the value's extent comes from parsing the value
			// itself.
			this.in.readInt();
			// Reference tables start empty for each value, so a reference never points into an
			// earlier header or body.
			this.context.reset();
			message.addBody(new AmfBody(name, mustUnderstand, readAmf0Value()));
		}
		final int bodyCount = this.in.readUnsignedShort();
		for (int i = 0; i < bodyCount; i++)
		{
			final String target = readUtf8();
			final String response = readUtf8();
			this.in.readInt();
			this.context.reset();
			message.addHeader(new AmfHeader(target, response, readAmf0Value()));
		}
		return message;
	}

	public Object readAmf0(InputStream is) throws IOException
	{
		input(is);
		return readAmf0Value();
	}

	public Object readAmf3(InputStream is) throws IOException
	{
		input(is);
		return readAmf3Value();
	}

	private String readUtf8() throws IOException
	{
		final byte[] bytes = new byte[this.in.readUnsignedShort()];
		this.in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private Object readAmf0Value() throws IOException
	{
		final int marker = this.in.readUnsignedByte();
		switch (marker)
		{
			case AMF0_NUMBER_MARKER:
				return this.in.readDouble();
			case AMF0_BOOLEAN_MARKER:
				return this.in.readUnsignedByte() != 0;
			case AMF0_STRING_MARKER:
				return readUtf8();
			case AMF0_OBJECT_MARKER:
				// An anonymous object with an empty class name and dynamic traits, so every member
				// is stored by name.
				return readAmf0Members(new AMFTypedObject(new Traits("", true, false)));
			case AMF0_NULL_MARKER:
				return null;
			case AMF0_UNDEFINED_MARKER:
			case AMF0_UNSUPPORTED_MARKER:
				return new AmfUndefined();
			case AMF0_REFERENCE_MARKER:
				// The 16-bit index points into amf0Objects, which holds objects, ECMA arrays and
				// strict arrays in the order they were started.
				return reference(this.context.amf0Objects, this.in.readUnsignedShort());
			case AMF0_ECMA_ARRAY_MARKER:
				// The ECMA array's count is read and not used; its members run until the empty
				// name and end marker.
				this.in.readInt();
				return readAmf0Members(new AMFMixedArray());
			case AMF0_STRICT_ARRAY_MARKER:
			{
				final AmfList list = new AmfList();
				// Registered before its elements are read so that an element can refer back to the
				// list.
				this.context.amf0Objects.add(list);
				// The count is an unsigned 32-bit value; masking turns 0xFFFFFFFF into 4294967295
				// instead of -1.
				final long count = this.in.readInt() & 0xffffffffL;
				for (long i = 0; i < count; i++)
				{
					list.add(readAmf0Value());
				}
				return list;
			}
			case AMF0_DATE_MARKER:
			{
				final double time = this.in.readDouble();
				// Milliseconds come as a double truncated to long, followed by the signed 16-bit
				// time-zone field.
				return new AmfDate(new Date((long) time), this.in.readShort());
			}
			case 12: // long string
				return this.in.readUtf();
			case AMF0_XML_MARKER:
				return new XmlContent(this.in.readUtf());
			case AMF0_TYPED_OBJECT_MARKER:
				return readAmf0Members(new AMFTypedObject(new Traits(readUtf8(), true, false)));
			case AMF0_AVMPLUS_MARKER:
				// The AVM+ marker switches to AMF3 for this one value.
				return readAmf3Value();
			default:
				throw new NotAMFException("Unknown AMF0 type marker: " + marker);
		}
	}

	private AMFMixedArray readAmf0Members(AMFMixedArray object) throws IOException
	{
		// Registered before its members are read so that a member can refer back to the object.
		this.context.amf0Objects.add(object);
		for (String name = readUtf8(); ; name = readUtf8())
		{
			// An empty name ends the member list, and the next byte must then be the object end
			// marker.
			if (name.length() == 0)
			{
				final int end = this.in.readUnsignedByte();
				if (end == AMF0_OBJECT_END_MARKER)
				{
					return object;
				}
				throw new NotAMFException("Expected AMF0 object end marker, found " + end);
			}
			object.put(name, readAmf0Value());
		}
	}

	/**
	 * A reference to an earlier value; one that cannot be shown as a reference node is returned
	 * itself.
	 */
	private Object reference(List<Object> table, int index)
	{
		// An index past the table's end gives null here, and so an AmfValueNode with that index
		// and no target.
		final Object target = index < table.size() ? table.get(index) : null;
		if (target == null || target instanceof AmfReference)
		{
			return new AmfValueNode(index, (AmfReference) target);
		}
		return target;
	}

	/**
	 * Reads an AMF3 variable-length 29-bit integer: up to three bytes give 7 bits each while their
	 * high bit is set, and a fourth byte gives a full 8 bits. For example, 0x81 0x00 reads 1, then
	 * (1 << 7) | 0 = 128; four bytes give 7+7+7+8 = 29 bits.
	 */
	private int readU29() throws IOException
	{
		int result = 0;
		for (int i = 0; i < 3; i++)
		{
			final int b = this.in.readUnsignedByte();
			result = (result << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
			{
				return result;
			}
		}
		return (result << 8) | this.in.readUnsignedByte();
	}

	private String readAmf3String() throws IOException
	{
		final int ref = readU29();
		// Low bit 0 means the rest is an index into the string table; low bit 1 means the rest is
		// the byte length of an inline string, so 0x07 is an inline string of 3 bytes.
		if ((ref & 1) == 0)
		{
			final int index = ref >> 1;
			if (index >= this.context.strings.size())
			{
				throw new NotAMFException("Invalid AMF3 string reference: " + index);
			}
			return this.context.strings.get(index);
		}
		final String s = new String(readBytes(ref >> 1), StandardCharsets.UTF_8);
		// Empty strings are never added to the table, so its indices count only non-empty strings.
		if (s.length() > 0)
		{
			this.context.strings.add(s);
		}
		return s;
	}

	private byte[] readBytes(int length) throws IOException
	{
		final byte[] bytes = new byte[length];
		this.in.readFully(bytes);
		return bytes;
	}

	private Object readAmf3Value() throws IOException
	{
		final int marker = this.in.readUnsignedByte();
		switch (marker)
		{
			case AMF3_UNDEFINED_MARKER:
				return new AmfUndefined();
			case AMF3_NULL_MARKER:
				return null;
			case AMF3_FALSE_MARKER:
				return Boolean.FALSE;
			case AMF3_TRUE_MARKER:
				return Boolean.TRUE;
			case AMF3_INTEGER_MARKER:
			{
				int value = readU29();
				// Sign-extends the 29-bit value: with bit 28 set, subtracting 2^29 turns
				// 0x1FFFFFFF into -1.
				if ((value & 0x10000000) != 0)
				{
					value -= 0x20000000;
				}
				return value;
			}
			case AMF3_DOUBLE_MARKER:
				return this.in.readDouble();
			case AMF3_STRING_MARKER:
				return readAmf3String();
			case AMF3_XML_DOC_MARKER:
			case AMF3_XML_MARKER:
			{
				final int ref = readU29();
				// The same reference-or-inline rule as strings, but indices go to the shared
				// objects table.
				if ((ref & 1) == 0)
				{
					return reference(this.context.objects, ref >> 1);
				}
				final XmlContent xml = new XmlContent(new String(readBytes(ref >> 1), StandardCharsets.UTF_8));
				this.context.objects.add(xml);
				return xml;
			}
			case AMF3_DATE_MARKER:
			{
				final int ref = readU29();
				if ((ref & 1) == 0)
				{
					return reference(this.context.objects, ref >> 1);
				}
				final AmfDate date = new AmfDate(new Date((long) this.in.readDouble()));
				this.context.objects.add(date);
				return date;
			}
			case AMF3_ARRAY_MARKER:
				return readAmf3Array();
			case AMF3_OBJECT_MARKER:
				return readAmf3Object();
			case AMF3_BYTE_ARRAY_MARKER:
			{
				final int ref = readU29();
				if ((ref & 1) == 0)
				{
					return reference(this.context.objects, ref >> 1);
				}
				final AmfStream bytes = new AmfStream(readBytes(ref >> 1));
				this.context.objects.add(bytes);
				return bytes;
			}
			case 0x0d: // Vector.<int>
			case 0x0e: // Vector.<uint>
			case 0x0f: // Vector.<Number>
			case 0x10: // Vector.<Object>
				return readAmf3Vector(marker);
			case AmfConstants.DICTIONARY_MARKER:
			{
				final int ref = readU29();
				if ((ref & 1) == 0)
				{
					return reference(this.context.objects, ref >> 1);
				}
				final AMFMixedArray dictionary = new AMFMixedArray();
				this.context.objects.add(dictionary);
				// One byte after the header is read and not used.
				this.in.readUnsignedByte();
				// Here ref >> 1 is the number of key/value pairs.
				for (int i = 0; i < ref >> 1; i++)
				{
					final Object key = readAmf3Value();
					// Keys of any type become their string form; the integer key 1, for example,
					// becomes "1".
					dictionary.put(String.valueOf(key), readAmf3Value());
				}
				return dictionary;
			}
			default:
				throw new NotAMFException("Unknown AMF3 type marker: " + marker);
		}
	}

	/**
	 * An array with only a dense part becomes an {@link AmfList}; one with named entries an
	 * {@link AMFMixedArray} holding the named entries, then the dense ones under "0", "1", ...
	 */
	private Object readAmf3Array() throws IOException
	{
		final int ref = readU29();
		if ((ref & 1) == 0)
		{
			return reference(this.context.objects, ref >> 1);
		}
		// For an inline array, ref >> 1 counts the dense entries that follow the named ones.
		final int denseCount = ref >> 1;
		String key = readAmf3String();
		// An empty first key means there are no named entries.
		if (key.length() == 0)
		{
			final AmfList list = new AmfList();
			this.context.objects.add(list);
			for (int i = 0; i < denseCount; i++)
			{
				list.add(readAmf3Value());
			}
			return list;
		}
		final AMFMixedArray array = new AMFMixedArray();
		this.context.objects.add(array);
		// Named entries continue until an empty key.
		for (; key.length() > 0; key = readAmf3String())
		{
			array.put(key, readAmf3Value());
		}
		for (int i = 0; i < denseCount; i++)
		{
			array.put(String.valueOf(i), readAmf3Value());
		}
		return array;
	}

	private Object readAmf3Object() throws IOException
	{
		final int ref = readU29();
		if ((ref & 1) == 0)
		{
			return reference(this.context.objects, ref >> 1);
		}
		final Traits traits;
		// With bit 1 clear, the traits come from the traits table at index ref >> 2. With bit 1
		// set they are inline: bit 2 means externalizable, bit 3 dynamic, and ref >> 4 is the
		// sealed member count. For example, ref 0x0B is an inline dynamic object with no sealed
		// members.
		if ((ref & 2) == 0)
		{
			final int index = ref >> 2;
			if (index >= this.context.traits.size())
			{
				throw new NotAMFException("Invalid AMF3 traits reference: " + index);
			}
			traits = this.context.traits.get(index);
		}
		else
		{
			final boolean externalizable = (ref & 4) != 0;
			traits = new Traits(readAmf3String(), (ref & 8) != 0, externalizable);
			if (!externalizable)
			{
				for (int i = 0; i < ref >> 4; i++)
				{
					traits.addSealedMember(readAmf3String());
				}
			}
			// Inline traits are added even when externalizable, so later objects can reuse them by
			// index.
			this.context.traits.add(traits);
		}
		if (traits.isExternalizable())
		{
			// Known small message classes have their flag-driven fields read, and the listed
			// collection classes wrap a single AMF3 value; any other externalizable class cannot
			// be decoded.
			final String[][] fields = smallMessageFields(traits.getClassName());
			if (fields == null && !isCollectionClass(traits.getClassName()))
			{
				throw new NotAMFException("Unsupported externalizable class: " + traits.getClassName());
			}
			final AMFExternalizedObject object = new AMFExternalizedObject(traits, null);
			// Added before its data is read so that the data can refer back to this object.
			this.context.objects.add(object);
			object.setData(fields != null ? readSmallMessage(fields) : readAmf3Value());
			return object;
		}
		final AMFTypedObject object = new AMFTypedObject(traits);
		this.context.objects.add(object);
		// Sealed values follow in the order their names were listed in the traits; dynamic members
		// then follow as name/value pairs ending at an empty name.
		for (int i = 0; i < traits.getSealedMemberCount(); i++)
		{
			object.put(traits.getSealedMember(i), readAmf3Value());
		}
		if (traits.isDynamic())
		{
			for (String name = readAmf3String(); name.length() > 0; name = readAmf3String())
			{
				object.put(name, readAmf3Value());
			}
		}
		return object;
	}

	/**
	 * Externalizable classes whose data is one AMF3 value.
	 */
	static boolean isCollectionClass(String className)
	{
		return "flex.messaging.io.ArrayCollection".equals(className) || "mx.collections.ArrayCollection".equals(className)
				|| "flex.messaging.io.ArrayList".equals(className) || "mx.collections.ArrayList".equals(className)
				|| "flex.messaging.io.ObjectProxy".equals(className) || "mx.utils.ObjectProxy".equals(className);
	}

	/**
	 * The fields of a Flex small message class (DSA async, DSK acknowledge, DSC command): one group
	 * per class level from AbstractMessage down, each listing the fields of its flag bytes in bit
	 * order; null marks the end of a flag byte.
	 */
	static String[][] smallMessageFields(String className)
	{
		final String[] abstractMessage = { "body", "clientId", "destination", "headers", "messageId", "timestamp", "timeToLive", null, "clientIdBytes", "messageIdBytes" };
		final String[] asyncMessage = { "correlationId", "correlationIdBytes" };
		if ("DSA".equals(className))
		{
			return new String[][] { abstractMessage, asyncMessage };
		}
		if ("DSK".equals(className))
		{
			// DSK's third level lists no fields, so any values its flag bits mark are read to keep
			// the stream in step and then dropped.
			return new String[][] { abstractMessage, asyncMessage, {} };
		}
		if ("DSC".equals(className))
		{
			return new String[][] { abstractMessage, asyncMessage, { "operation" } };
		}
		return null;
	}

	private AMFMixedArray readSmallMessage(String[][] levels) throws IOException
	{
		final AMFMixedArray fields = new AMFMixedArray();
		for (String[] level : levels)
		{
			int field = 0;
			final List<Integer> flagBytes = new ArrayList<Integer>();
			// Flag bytes continue while the high bit (0x80) is set; the low 7 bits of each mark
			// which fields follow.
			for (int flags = 0x80; (flags & 0x80) != 0; )
			{
				flags = this.in.readUnsignedByte();
				flagBytes.add(flags);
			}
			for (int flagByte = 0; flagByte < flagBytes.size(); flagByte++)
			{
				final int flags = flagBytes.get(flagByte);
				for (int bit = 0; bit < 7; bit++)
				{
					// Each bit takes the next field name, and past the listed names a set bit's
					// value is still read but not stored. For AbstractMessage, flags 0x81 then
					// 0x01 read body from the first byte, skip the null separator, then read
					// clientIdBytes from the second byte.
					final String name = field < level.length ? level[field] : null;
					if (name != null)
					{
						field++;
					}
					if ((flags & (1 << bit)) != 0)
					{
						final Object value = readAmf3Value();
						if (name != null)
						{
							fields.put(name, value);
						}
					}
				}
				// A null marks the end of one flag byte's names; skipping it lines the next flag
				// byte up with its own fields.
				if (field < level.length && level[field] == null)
				{
					field++;
				}
			}
		}
		return fields;
	}

	private Object readAmf3Vector(int marker) throws IOException
	{
		final int ref = readU29();
		if ((ref & 1) == 0)
		{
			return reference(this.context.objects, ref >> 1);
		}
		final AmfList list = new AmfList();
		this.context.objects.add(list);
		// One byte after the count, the fixed-length flag, is read and not used.
		this.in.readUnsignedByte();
		if (marker == 0x10)
		{
			// An object vector carries a type name, which is read and discarded.
			readAmf3String();
		}
		for (int i = 0; i < ref >> 1; i++)
		{
			switch (marker)
			{
				case 0x0d:
					list.add(this.in.readInt());
					break;
				case 0x0e:
					// uint entries widen to long, so the int -1 becomes 4294967295.
					list.add(this.in.readInt() & 0xffffffffL);
					break;
				case 0x0f:
					list.add(this.in.readDouble());
					break;
				default:
					list.add(readAmf3Value());
			}
		}
		return list;
	}

	/**
	 * Malformed UTF-8 in a long string means the data is not AMF.
	 */
	static NotAMFException notAmf(IOException e)
	{
		if (e instanceof NotAMFException)
		{
			return (NotAMFException) e;
		}
		// An IOException that is already a NotAMFException is returned as is; any other is wrapped
		// with it as the cause.
		return new NotAMFException(e instanceof UTFDataFormatException ? "Invalid string data" : "Incomplete AMF data", e);
	}
}
