/*
 * Displays a google.protobuf.Timestamp message as a long-style date and time in UTC, built from
 * its seconds field. A node that is not a container falls back to the superclass description.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.app.protobuf.ExtensionRegistryWrapper;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Node for `google.protobuf.Timestamp`.
 *
 * <p>Shows the `seconds` field as a date and time in UTC.
 */
public final class TimestampNode extends ProtoNumberNode {

    private final FieldDescriptor secondsField;
    private final FieldDescriptor nanosField;

    private ProtobufTreeTableModel tree;

    public TimestampNode(ProtobufTreeTableModel tree, ExtensionRegistryWrapper context, FieldHolderNode parent, FieldDescriptor field, String fieldName, boolean isSet, Message message) {
        super(tree, context, parent, field, fieldName, isSet, message);

        Descriptor type = message.getDescriptorForType();
        secondsField = findScalarField(FieldDescriptor.Type.INT64, type.findFieldByName("seconds"));
        nanosField = findScalarField(FieldDescriptor.Type.INT32, type.findFieldByName("nanos"));
    }

    @Override
    protected final String describeValue() {
        if (!isContainer())
            return super.describeValue();

        // A missing seconds value counts as 0. For example, seconds = 86400 becomes 86,400,000 ms,
        // which formats as 2 January 1970 in UTC.
        Number seconds = getNumberValue(secondsField);
        Number nanos = getNumberValue(nanosField);
        long s = (seconds == null) ? 0L : seconds.longValue();
        if (nanos != null)
            nanos.intValue();
        return formatSeconds(s);
    }

    private static String formatSeconds(long seconds) {
        // Seconds are multiplied by 1000 because Date takes milliseconds since the epoch.
        Date date = new Date(seconds * 1000L);
        // The LONG date and time styles follow the default locale, so the exact wording varies by
        // locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

}
