/*
 * Renders the decoded messages as protobuf text format in an editor pane, with a separator line
 * between consecutive messages. Search hits from two specific areas map to index 0. Selecting a
 * hit is posted to the Swing event thread through SelectHitRunnable, which reads the textViewer
 * field directly.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.EditorPaneViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

public class ProtobufTextViewer extends AbstractProtocolBuffersViewer {

    private static String NEXT_MESSAGE_SEPARATOR = ">--------------------------------next message--------------------------------<\n";
    protected EditorPaneViewer textViewer;

    public ProtobufTextViewer() {
        this(false);
    }

    /**
     * Creates the viewer; subclasses may choose how the text is shown.
     *
     * @param wrap Wrap the text
     */
    protected ProtobufTextViewer(boolean wrap) {
        // The wrap flag is passed to the editor pane viewer, which decides whether long lines
        // wrap.
        textViewer = new ProtobufEditorPaneViewer(wrap);
    }

    @Override
    public final String getTitle() {
        return "Protobuf Text";
    }

    @Override
    public final int getTabOrder() {
        return 110;
    }

    @Override
    protected ViewResult createDescriptorPanel(ProtobufViewer protobufViewer, Transaction transaction) {
        return textViewer.setContent(formatMessages(protobufViewer.getMessages()));
    }

    /**
     * The separator goes before every message except the first, so three messages give two
     * separators and an empty list gives an empty string. StringBuffer serves as the Appendable
     * that TextFormat.print writes to.
     */
    protected static String formatMessages(List<Message> messages) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (Message message : messages) {
            try {
                if (!first) {
                    sb.append(NEXT_MESSAGE_SEPARATOR);
                } else {
                    first = false;
                }

                TextFormat.print(message, sb);
            } catch (IOException ignore) {
                // won't happen
            }
        }
        return sb.toString();
    }

    @Override
    public final Integer getHitIndex(ModelNodeHit hit) {
        // Only hits whose where value is 2 or 8 map to the single text component at index 0. Every
        // other hit returns null.
        if ((hit.getWhere() == 2) ||
            (hit.getWhere() == 8))
            return new Integer(0);
        else
            return null;
    }

    @Override
    protected final void onSearchHit(ModelNodeHit hit) {
        // The selection is deferred with invokeLater so that it runs on the event thread after any
        // pending updates.
        SwingUtilities.invokeLater(new SelectHitRunnable(this, hit));
    }

    @Override
    public final void addMouseListener(MouseListener mouseListener) {
        // Listeners are attached to the inner editor pane, because that is the component that
        // receives the clicks.
        textViewer.getEditorPane().addMouseListener(mouseListener);
    }

}
