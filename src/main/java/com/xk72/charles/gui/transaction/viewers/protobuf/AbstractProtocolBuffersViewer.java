/*
 * Decides whether a transaction body holds protobuf data and turns it into a view, leaving the
 * final panel to subclasses through createDescriptorPanel. buildView first resolves settings, then
 * parseMessage decodes the body, and any failure becomes an error strip with a Settings button.
 * Settings come from Content-Type parameters until onConfigChanged supplies a config; after that
 * they come from that config. Descriptor sets are read from two lazily built static registries
 * that every instance shares. Per-body settings live in transaction properties, keyed by request
 * or response.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.transaction.viewers.ConfigChangeListener;
import com.xk72.charles.gui.transaction.viewers.ContentTypeOptions;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.protobuf.FileSetResolver;
import com.app.protobuf.DescriptorRegistry;
import com.app.protobuf.DescriptorFileSet;
import com.app.protobuf.MessageCodec;
import com.app.protobuf.NoSuchMessageTypeException;
import com.renleto.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import net.miginfocom.swing.MigLayout;

public abstract class AbstractProtocolBuffersViewer extends AbstractScrollPaneTransactionViewer implements ConfigChangeListener {

    /**
     * Created on the first call to getDescriptorLoader and then reused by every viewer instance.
     */
    private static DescriptorRegistry descriptorLoader;
    /**
     * Built on the first call to getDescriptorRegistry around the loader above, so that call also
     * creates the loader.
     */
    private static FileSetResolver descriptorRegistry;

    /**
     * Where the settings for viewing a body came from.
     */
    public enum ConfigLocation {
        /**
         * Chosen by getConfigLocation: HEADER while no config has been received, VIEW_AS_TYPE when
         * the body carries its own stored config, and VIEWER_MAPPING otherwise.
         */
        HEADER, VIEWER_MAPPING, VIEW_AS_TYPE
    }

    private static String protobufMimeType = "application/x-protobuf";
    private static String googleProtobufMimeType = "application/x-google-protobuf";

    public static DescriptorRegistry getDescriptorLoader() {
        if (descriptorLoader == null) {
            descriptorLoader = new ConfiguredDescriptorRegistry();
        }
        return descriptorLoader;
    }

    public static FileSetResolver getDescriptorRegistry() {
        if (descriptorRegistry == null) {
            descriptorRegistry = new FileSetResolver(getDescriptorLoader());
        }
        return descriptorRegistry;
    }

    private TransactionViewerContentTypeManager.ViewerContentTypeConfig contentTypeConfig;

    @Override
    public final TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.PROTOBUF;
    }

    @Override
    public boolean acceptsTransaction(Transaction transaction, int selection) {
        // A JSON Content-Type counts as protobuf only when isProtobufContentType finds a protobuf
        // marker in it.
        if (isProtobufContentType(BodyDecoder.getContentType(getHeaders(transaction, selection)))) {
            return true;
        }
        // Second test: the header text must equal one of the two protobuf MIME strings exactly and
        // case-sensitively, so a value with parameters does not match here.
        String mimeType = FieldsProvider.getHeaderText(transaction, selection);
        if (mimeType != null && (mimeType.equals(protobufMimeType) || mimeType.equals(googleProtobufMimeType))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for a base type that BodyDecoder treats as JSON and that is
     * application/json+protobuf or carries a type_url or messageType parameter. An unparseable
     * value gives false instead of an exception.
     */
    private static boolean isProtobufContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        try {
            MimeType mimeType = new MimeType(contentType);
            if (BodyDecoder.isJson(mimeType.getBaseType())) {
                if ("application/json+protobuf".equals(mimeType.getBaseType()) || mimeType.getParameter("type_url") != null || mimeType.getParameter("messageType") != null) {
                    return true;
                }
            }
        } catch (MimeTypeParseException e) {
            // ignore
        }
        return false;
    }

    @Override
    public final void onConfigChanged(TransactionViewerContentTypeManager.ViewerContentTypeConfig contentTypeConfig) {
        this.contentTypeConfig = contentTypeConfig;
    }

    /**
     * On success the descriptor panel is the main view, with an optional sliding strip. That strip
     * is the error view when the decode fell back to an untyped codec with a recorded exception,
     * or a notice when per-body settings are in use. Any thrown exception instead yields an error
     * strip plus an optional JSON hint. context stays null if resolveMessageSettings threw.
     */
    @Override
    public ViewResult buildView(Transaction transaction, int selection) {
        ProtoViewerSettings context = null;

        try {
            context = resolveMessageSettings(transaction, selection);
            ProtobufViewer pbv = parseMessage(transaction, selection, context);

            ViewResult content = createDescriptorPanel(pbv, transaction);
            Component slidingPanel = null;
            if (pbv.getException() != null) {
                slidingPanel = createErrorView(transaction, selection, context, pbv.getException()).getMainView();
            } else if (context.getLocation() == ConfigLocation.VIEW_AS_TYPE) {
                // Bit 0 of selection set means the request and clear means the response; the
                // property helpers below use the same convention.
                String what = (0 != (selection & 1)) ? "request" : "response";
                slidingPanel = createMessagePanel(transaction, selection, context, "Viewer settings have been customised for this " + what + ".").getMainView();
            }
            if (slidingPanel != null) {
                return new ViewResult(content.getMainView(), content.getRowHeader(), slidingPanel);
            } else {
                return content;
            }
        } catch (Exception e) {
            ViewResult content = createErrorView(transaction, selection, context, e);
            JPanel slidingPanel = new JPanel();
            slidingPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
            slidingPanel.setOpaque(false);
            if (context != null) {
                if (context.isJson()) {
                    slidingPanel.add(LayoutFactory.wrappedTextArea("We cannot parse JSON encoded messages to protobuf " +
                        "(even partially) without the correct message type.", 640));
                }
            }
            // On failure the hint panel is passed as the main view and the error view goes into
            // the sliding slot.
            return new ViewResult(slidingPanel, null, content.getMainView());
        }
    }

    protected abstract ViewResult createDescriptorPanel(ProtobufViewer pbv, Transaction transaction);

    /**
     * With no config, a type_url parameter is split at its last slash. For example,
     * "type.googleapis.com/pkg.Msg" gives descriptor URL "type.googleapis.com" and type "pkg.Msg",
     * while a value with no slash is taken whole as the type. Otherwise the desc and messageType
     * parameters are used. On the config branch the descriptor URL stays null. An unparseable
     * header throws MimeTypeParseException.
     */
    protected final ProtoViewerSettings resolveMessageSettings(Transaction transaction, int selection) throws MimeTypeParseException {
        String descriptorUrl = null;
        String protoMessageType = null;
        boolean json;
        Boolean protoDelimited;

        if (contentTypeConfig == null) {
            MimeType mimeType = new MimeType(BodyDecoder.getContentType(getHeaders(transaction, selection)));
            json = BodyDecoder.isJson(mimeType.getBaseType());
            if (mimeType.getParameter("type_url") != null) {
                String typeUrl = mimeType.getParameter("type_url");
                int lastIndex = typeUrl.lastIndexOf('/');
                if (lastIndex < 0) {
                    descriptorUrl = null;
                    protoMessageType = typeUrl;
                } else {
                    descriptorUrl = typeUrl.substring(0, lastIndex);
                    protoMessageType = typeUrl.substring(lastIndex + 1);
                }
            } else {
                descriptorUrl = mimeType.getParameter("desc");
                protoMessageType = mimeType.getParameter("messageType");
            }
            // JSON forces non-delimited. A missing delimited parameter leaves null, which
            // parseMessage takes as "try both". Boolean.valueOf turns any value other than a
            // case-insensitive "true" into false.
            protoDelimited = json ? Boolean.FALSE : (mimeType.getParameter("delimited") == null ? null : Boolean.valueOf(mimeType.getParameter("delimited")));
        } else {
            protoMessageType = contentTypeConfig.getProtobufMessageType();
            json = contentTypeConfig.isJson();
            protoDelimited = contentTypeConfig.isProtobufDelimited();
        }
        // The location is worked out separately from the branch above, so VIEW_AS_TYPE can occur
        // only once a config has been received.
        ConfigLocation configLocation = getConfigLocation(transaction, selection);
        return new ProtoViewerSettings(configLocation, json, descriptorUrl, protoMessageType, protoDelimited);
    }

    @SneakyThrows
    protected final ProtobufViewer parseMessage(Transaction transaction, int selection, ProtoViewerSettings context) {
        Exception initialException = null;
        DescriptorFileSet descriptorSet;
        try {
            descriptorSet = loadDescriptor(context.getDescriptorUrl(), getDescriptorRegistry());
        } catch (DescriptorMissingException e) {
            descriptorSet = getDescriptorRegistry().getSource();
        } catch (Exception e) {
            initialException = e;
            descriptorSet = getDescriptorRegistry().getSource();
        }
        String messageType = context.getMessageType();
        boolean json = context.isJson();
        Boolean protoDelimited = context.getDelimited();
        try {
            if (messageType == null || messageType.isEmpty()) {
                // A null or empty type goes straight to the untyped fallback below, and
                // MessageTypeMissingException becomes the reported cause.
                throw new MessageTypeMissingException();
            }
            MessageCodec messageDecoder = descriptorSet.getMessageType(messageType);
            // When delimited mode is unknown, a single non-delimited message is tried first and
            // the delimited form only if that throws.
            if (protoDelimited == null) {
                try {
                    return decodeMessage(transaction, selection, descriptorSet, messageDecoder, json, false, initialException);
                } catch (Exception e) {
                    // Only the earliest failure is kept, so later retries do not hide the first
                    // cause.
                    if (initialException == null) {
                        initialException = e;
                    }
                    return decodeMessage(transaction, selection, descriptorSet, messageDecoder, json, true, initialException);
                }
            } else {
                return decodeMessage(transaction, selection, descriptorSet, messageDecoder, json, protoDelimited, initialException);
            }
        } catch (Exception e) {
            if (initialException == null) {
                initialException = e;
            }
            // try without a message type
            try {
                // getMessageType(null) is asked for the untyped codec, while descriptorSet is
                // still passed on to decodeMessage.
                MessageCodec messageDecoder = getDescriptorRegistry().getSource().getMessageType(null);
                if (protoDelimited == null) {
                    try {
                        return decodeMessage(transaction, selection, descriptorSet, messageDecoder, json, false, initialException);
                    } catch (Exception ex) {
                        // A failure of the non-delimited untyped attempt is not recorded; only the
                        // delimited retry decides the outcome.
                        return decodeMessage(transaction, selection, descriptorSet, messageDecoder, json, true, initialException);
                    }
                } else {
                    return decodeMessage(transaction, selection, descriptorSet, messageDecoder, json, protoDelimited, initialException);
                }
            } catch (Exception innerE) {
                // innerE is dropped so the user sees the failure from the typed path or from
                // descriptor loading.
                throw initialException;
            }
        }
    }

    /**
     * Only a non-empty URL other than the "type.googleapis.com" Any prefix is loaded, using the
     * global cache and TTL settings. Anything else throws DescriptorMissingException, which
     * parseMessage handles as "use the registry".
     */
    private static DescriptorFileSet loadDescriptor(String descriptorUrl, FileSetResolver descriptorLoader) throws DescriptorMissingException {
        if (descriptorUrl != null && !descriptorUrl.isEmpty() && !descriptorUrl.equals("type.googleapis.com")) {
            ProtobufConfiguration pbConfig = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
            return descriptorLoader.loadFromPaths(descriptorLoader.getSource(), pbConfig.isCacheDescriptors(), pbConfig.getHeuristicTTL(), descriptorUrl);
        } else {
            throw new DescriptorMissingException();
        }
    }

    /**
     * JSON yields exactly one message, while binary input may yield several through parse(input,
     * delimited). The earlier exception is attached to the result only for an untyped codec, so a
     * successful typed decode drops a descriptor-load failure.
     */
    @SneakyThrows
    private ProtobufViewer decodeMessage(Transaction transaction, int selection, DescriptorFileSet descriptorSet, MessageCodec messageDecoder, boolean json, boolean delimited, Exception initialException) {

        List<Message> messages;
        if (json) {
            if (delimited) {
                // JSON has no delimited form; when delimited mode is unknown, this rejects the
                // second attempt after a failed JSON parse.
                throw new IllegalArgumentException();
            }
            try (
                Reader input = new StringReader(getBodyText(transaction, selection));
            ) {
                // The type registry built from the whole descriptor set lets the JSON parser
                // resolve Any fields.
                JsonFormat.TypeRegistry typeRegistry = buildTypeRegistry(descriptorSet);
                messages = Collections.singletonList(messageDecoder.parseJson(typeRegistry, input));
            }
        } else {
            try (
                InputStream input = getBodyStream(transaction, selection);
            ) {
                messages = messageDecoder.parse(input, delimited);
            }
        }
        return new ProtobufViewer(descriptorSet, messageDecoder.getRegistry(), messageDecoder.getDescriptor(), json, delimited, messages,
            messageDecoder.isUntyped() ? initialException : null);
    }

    /**
     * Branches are tested in order. InvalidProtocolBufferException extends IOException, so it must
     * come before the generic IO branch. cert may be null when settings could not be resolved,
     * which happens with a MimeTypeParseException.
     */
    private ViewResult createErrorView(Transaction transaction, int selection, ProtoViewerSettings cert, Throwable e) {
        if (e instanceof DescriptorMissingException) {
            return createMessagePanel(transaction, selection, cert, "No descriptor specified");
        } else if (e instanceof MimeTypeParseException) {
            return createMessagePanel(transaction, selection, cert,
                "Error parsing Content-Type header: " + e.getMessage());
        } else if (e instanceof URISyntaxException) {
            return createMessagePanel(transaction, selection, cert,
                "Invalid descriptor URL '" + cert.getDescriptorUrl() + "': " + e.getMessage());
        } else if (e instanceof IllegalArgumentException && "URI is not absolute".equals(e.getMessage())) {
            return createMessagePanel(transaction, selection, cert,
                "Invalid descriptor URL '" + cert.getDescriptorUrl() + "', it must start with a valid " +
                    "protocol (usually 'http:' or 'https:')");
        } else if (e instanceof Descriptors.DescriptorValidationException) {
            return createMessagePanel(transaction, selection, cert,
                "Error parsing the descriptor file retrieved from '" + cert.getDescriptorUrl() + "': " + e.getMessage());
        } else if (e instanceof MessageTypeMissingException) {
            return createMessagePanel(transaction, selection, cert, "No message type specified.");
        } else if (e instanceof InvalidProtocolBufferException) {
            return createMessagePanel(transaction, selection, cert,
                "Error parsing message: " + e.getMessage() + "  Check the correct message type has been specified.");
        } else if (e instanceof NoSuchMessageTypeException) {
            return createMessagePanel(transaction, selection, cert, "The specified message type (" +
                ((NoSuchMessageTypeException) e).getMessageType() + ") could not be found in " +
                (Strings.isBlank(cert.getDescriptorUrl()) ? "" : "the specified descriptor file or ") +
                "the descriptor registry.");
        } else if (e instanceof IOException) {
            return createMessagePanel(transaction, selection, cert,
                "IO exception retrieving the descriptor file from '" + cert.getDescriptorUrl() + "': " + e.getMessage());
        }
        return createMessagePanel(transaction, selection, cert, "Failed to parse data (" + e + ")");
    }

    /**
     * A per-body property wins over a viewer mapping, but only once onConfigChanged has supplied a
     * non-null config.
     */
    private ConfigLocation getConfigLocation(Transaction transaction, int selection) {
        if (contentTypeConfig == null) {
            return ConfigLocation.HEADER;
        } else {
            TransactionViewerContentTypeManager.ViewerContentTypeConfig config = getContentTypeConfig(transaction, selection);
            if (config != null) {
                return ConfigLocation.VIEW_AS_TYPE;
            } else {
                return ConfigLocation.VIEWER_MAPPING;
            }
        }
    }

    /**
     * Builds a strip with the message text and a Settings button. The button opens a dialog
     * prefilled from cert and hands the chosen options, with transaction and selection, to
     * ViewerContentExportListener. A null cert gives empty defaults with JSON off.
     */
    private ViewResult createMessagePanel(final Transaction transaction, final int selection, final ProtoViewerSettings cert, String error) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        // Insets are 5 6 5 6; the first column fills and grows so the text takes the spare width,
        // and the second column holds the button.
        panel.setLayout(new MigLayout("ins 5 6 5 6", "[fill,grow][]"));

        Component messageArea = LayoutFactory.wrappedTextArea(error, 200);
        panel.add(messageArea);

        JButton configure = new JButton(new AbstractAction("Settings") {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPanel panel = new JPanel(LayoutFactory.labelLayout("hidemode 3"));

                final ContentTypeOptions contentTypeOptions = new ContentTypeOptions();
                contentTypeOptions.setMessageType(cert == null ? null : cert.getMessageType());

                contentTypeOptions.setDelimitedMode(cert == null ? null : cert.getDelimited());
                contentTypeOptions.setJsonSelected(cert == null ? false : cert.isJson());
                contentTypeOptions.addToPanel(panel);

                panel.add(LayoutFactory.wrappedText(settingsText()), "span,left,growx");

                DialogPlacement.showDialog("View Settings", panel, null,
                    new ViewerContentExportListener(transaction, selection, contentTypeOptions),
                    CharlesFrame.getFrame());
            }

            private String settingsText() {
                String what = (0 != (selection & 1)) ? "request" : "response";
                // Requests go "to" a location and responses come "from" it, hence the two
                // wordings.
                return "This dialog changes the settings for viewing this " + what + ".  " +
                    "To change the default view settings for all " + what + "s " +
                    (0 != (selection & 1) ? "to" : "from") +
                    " this location please configure a Viewer Mapping.";
            }
        });
        panel.add(configure, "wmin button");

        JPanel slidingPanel = new JPanel(new BorderLayout());
        slidingPanel.setOpaque(false);
        slidingPanel.add(panel, BorderLayout.CENTER);
        slidingPanel.add(new JSeparator(), BorderLayout.SOUTH);
        // The 2-pixel bottom inset leaves room below the separator.
        slidingPanel.setBorder(new EmptyBorder(0, 0, 2, 0));

        return new ViewResult(slidingPanel);
    }

    /**
     * Reads the config saved by storeContentTypeConfig; the property keys must match exactly, or a
     * stored setting is never found.
     */
    private static TransactionViewerContentTypeManager.ViewerContentTypeConfig getContentTypeConfig(Transaction transaction, int selection) {
        TransactionViewerContentTypeManager.ViewerContentTypeConfig contentTypeConfiguration;
        if (0 != (selection & 1)) {
            contentTypeConfiguration = (TransactionViewerContentTypeManager.ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
        } else {
            contentTypeConfiguration = (TransactionViewerContentTypeManager.ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
        }
        return contentTypeConfiguration;
    }

    /**
     * Saves a per-body config under the request or response key, chosen by bit 0 of selection;
     * getConfigLocation then reports VIEW_AS_TYPE for that body.
     */
    static void storeContentTypeConfig(Transaction transaction, int selection, TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
        if (0 != (selection & 1)) {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        } else {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
    }

    /**
     * The type registry lets the printer expand Any fields whose types are in the descriptor set.
     */
    protected final String printMessageAsJson(DescriptorFileSet descriptorSet, Message message) throws InvalidProtocolBufferException {
        JsonFormat.TypeRegistry typeRegistry = buildTypeRegistry(descriptorSet);
        JsonFormat.Printer printer = JsonFormat.printer().usingTypeRegistry(typeRegistry);
        return printer.print(message);
    }

    /**
     * Adds every descriptor in the set to a new JsonFormat.TypeRegistry; the registry is rebuilt
     * on each call instead of being cached.
     */
    private static JsonFormat.TypeRegistry buildTypeRegistry(DescriptorFileSet descriptorSet) {
        final Iterable<Descriptors.Descriptor> descriptors = descriptorSet.getDescriptors();
        JsonFormat.TypeRegistry.Builder typeRegistryBuilder = JsonFormat.TypeRegistry.newBuilder();
        for (Descriptors.Descriptor descriptor : descriptors) {
            typeRegistryBuilder.add(descriptor);
        }
        JsonFormat.TypeRegistry typeRegistry = typeRegistryBuilder.build();
        return typeRegistry;
    }
}
