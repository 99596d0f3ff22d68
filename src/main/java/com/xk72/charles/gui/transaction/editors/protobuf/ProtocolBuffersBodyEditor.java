/*
 * Lets the user edit a protobuf body as text and writes the edited text back into the transaction.
 * buildView records the transaction and index, and createDescriptorPanel records the message
 * context and then clears the dirty flag. The document listeners set that flag on any edit.
 * setActive reparses only when the flag is set, either as several length-delimited messages split
 * on a separator line or as one message, and stores the result as binary or, for read-only
 * contexts, as JSON text. A parse or write failure is logged, reported unless silent, and makes
 * setActive return false.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufViewer;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public final class ProtocolBuffersBodyEditor extends ProtobufTextViewer {
  private static final Logger LOG = Logger.getLogger(ProtocolBuffersBodyEditor.class.getName());

  private Transaction transaction;
  private int index;
  private ProtobufViewer messageContext;
  /**
   * Set by DocumentChangeListener on any edit and cleared once new content is shown; only a true
   * value makes setActive write the body.
   */
  volatile boolean dirty = false;

  public ProtocolBuffersBodyEditor() {
    super(true);
    final DocumentChangeListener documentListener = new DocumentChangeListener(this);
    textViewer.getEditorPane().getDocument().addDocumentListener(documentListener);
    // The listener follows each replacement document; without this, edits in a document installed
    // later would never mark the editor dirty.
    textViewer.getEditorPane().addPropertyChangeListener("document", new DocumentSwapListener(this, documentListener));
  }

  private void markDirty() {
    dirty = true;
  }

  @Override
  public ViewResult buildView(final Transaction inTransaction, final int inIndex) {
    this.transaction = inTransaction;
    this.index = inIndex;
    return super.buildView(inTransaction, inIndex);
  }

  @Override
  protected ViewResult createDescriptorPanel(final ProtobufViewer inMessageContext, Transaction inTransaction) {
    this.messageContext = inMessageContext;
    ViewResult registry = super.createDescriptorPanel(inMessageContext, inTransaction);
    // Cleared after the superclass call, so any document events that call causes are not counted
    // as user edits.
    dirty = false;
    return registry;
  }


  @Override
  public boolean setActive(boolean silent) {
    if (!super.setActive(silent)) {
      return false;
    }
    if (transaction != null && dirty) {
      try {
        String text = textViewer.getEditorPane().getText();
        if (messageContext.isComplete()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          int i = 0;
          while (i < text.length()) {
            // Each chunk before a separator is one message, and the last chunk is whatever follows
            // the final separator; for "a\n" + separator + "b" the loop parses "a\n" and then "b".
            int index = text.indexOf(">--------------------------------next message--------------------------------<\n", i);
            String messageText;
            if (index < 0) {
              messageText = text.substring(i);
              i = text.length();
            } else {
              messageText = text.substring(i, index);
              // skip past the separator line
              i = index + 79;
            }
            Message.Builder builder = DynamicMessage.newBuilder(messageContext.getDescriptor());
            TextFormat.merge(messageText, messageContext.getRootNode().getRegistry(), builder);
            Message message = builder.build();
            message.writeDelimitedTo(out);
          }
          setBody(transaction, index, out.toByteArray());
        } else {
          Message.Builder builder = DynamicMessage.newBuilder(messageContext.getDescriptor());
          TextFormat.merge(text, messageContext.getRootNode().getRegistry(), builder);
          final Message message = builder.build();
          // Read-only contexts are stored as JSON text through setBodyText instead of protobuf
          // bytes.
          if (messageContext.isReadOnly()) {
            final String messageText = printMessageAsJson(messageContext.getContext(), message);
            setBodyText(transaction, index, messageText);
          } else {
            setBody(transaction, index, message.toByteArray());
          }
        }
      } catch (IOException e) {
        // TextFormat parse errors are IOExceptions too, so badly formed text also ends up here.
        LOG.log(Level.WARNING, e.toString(), e);
        if (!silent) {
          CharlesContext.getInstance().error("Failed to parse and serialise Protobuf message: " + e.getMessage());
        }
        return false;
      }
    }
    return true;
  }

}
