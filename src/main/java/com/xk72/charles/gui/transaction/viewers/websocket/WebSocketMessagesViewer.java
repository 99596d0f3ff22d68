/*
 * Shows one transaction's WebSocket messages as a styled XHTML conversation in a scrolling panel,
 * with a notice above it when older messages were dropped. setNodes treats the first node as the
 * transaction and fills the shared message list from it. It writes markup with date headers,
 * times, types and escaped content, then loads that markup into the panel with the bundled
 * stylesheet. Reloading the same transaction keeps the reader's place or follows the bottom; a new
 * transaction is not scrolled. The panel subclass adds a popup menu that copies the selected text.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.renleto.util.HtmlUtils;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.simple.xhtml.XhtmlNamespaceHandler;

public class WebSocketMessagesViewer implements ModelNodeView {
    private static final String RESOURCE_BASE = "resource://local/";
    private final JComponent messagesPanel;
    final SelectAwareXHTMLPanel htmlPanel;
    private final JComponent rootPanel;
    private Transaction transaction;
    /**
     * Scratch buffer that collectWebSocketMessages fills and that is cleared after each render, so
     * it is empty between calls.
     */
    private List<WebSocketMessage> messages = new ArrayList<WebSocketMessage>();
    /**
     * SimpleDateFormat is not thread-safe, so both formatters are used only inside synchronized
     * blocks.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public WebSocketMessagesViewer() {
        htmlPanel = new WebSocketPanelClosure2(this, new LocalResourceUserAgent(this));
        final JScrollPane scrollPane;
        UIUtils.removeBorder(scrollPane = new JScrollPane(htmlPanel));
        JTextPane notice;
        (notice = new JTextPane()).setText("Old messages have been dropped from this record because of the configured WebSocket message limit.");
        centerText(notice);
        notice.setEditable(false);
        notice.setFocusable(false);
        notice.setOpaque(false);
        JPanel noticePanel;
        (noticePanel = new JPanel(new GridLayout(1, 1))).add(notice);
        noticePanel.setBorder(LayoutFactory.titledBorder(""));
        JPanel outerPanel;
        (outerPanel = new JPanel(new GridLayout(1, 1))).add(noticePanel);
        // The outer panel is padded by the same insets as the scroll pane's border, so the notice
        // sits within the same margins as the message view below it.
        outerPanel.setBorder(new EmptyBorder(scrollPane.getBorder().getBorderInsets(scrollPane)));
        // setNodes shows or hides this panel on each render, depending on whether the transaction
        // dropped messages.
        this.messagesPanel = outerPanel;
        (this.rootPanel = new JPanel(new BorderLayout())).add(this.messagesPanel, "North");
        this.rootPanel.add(scrollPane, "Center");
        // Stores the viewer on its root component under a client property, so code holding the
        // component can look the viewer up.
        this.rootPanel.putClientProperty("myClientProperty", this);
    }

    private static void centerText(final JTextPane pane) {
        StyledDocument styledDocument = pane.getStyledDocument();
        SimpleAttributeSet set;
        // Alignment is set as a paragraph attribute over the current text length, so it has to run
        // after setText.
        StyleConstants.setAlignment(set = new SimpleAttributeSet(), StyleConstants.ALIGN_CENTER);
        styledDocument.setParagraphAttributes(0, styledDocument.getLength(), set, false);
    }

    @Override
    public final Component getComponent() {
        return this.rootPanel;
    }

    @Override
    public final void setNodes(ModelNode[] nodes) {
        Rectangle viewRect = null;
        boolean shouldScrollToBottom = false;
        Transaction transaction;
        // Only nodes[0] is read, and it is cast to Transaction. For the same transaction, the view
        // follows the bottom when the visible area ends within 50 pixels of the panel height. For
        // example, y 900 plus height 300 gives 1200, and 1200 >= 1240 - 50 = 1190, so the view
        // follows.
        if ((transaction = (Transaction) nodes[0]) == this.transaction) {
            if ((viewRect = this.htmlPanel.getVisibleRect()).y + viewRect.height >= this.htmlPanel.getHeight() - 50) {
                shouldScrollToBottom = true;
            }
        } else {
            // A different transaction leaves viewRect null, so neither scroll branch runs after
            // the document loads.
            this.transaction = transaction;
        }
        final Transaction localTransaction = this.transaction;
        String s;
        localTransaction.collectWebSocketMessages(WebSocketMessagesViewer.this.messages);
        final StringBuilder sb = new StringBuilder();
        sb.append("<html><head><link rel='stylesheet' type='text/css' href='websocket.css'/></head><body>");
        sb.append("<div class='messages'>");
        String date = null;
        Date lastKnownDate = null;
        // A message without a start time reuses the last known time, so it stays under the current
        // date header; before any known time, both date and time print NULL. A new date header is
        // written only when the formatted day differs from the previous one, so messages on one
        // day share a single header.
        for (final WebSocketMessage next : WebSocketMessagesViewer.this.messages) {
            if (next.getStart() != null) {
                lastKnownDate = next.getStart();
            }
            final String formatDate;
            if (!(formatDate = WebSocketMessagesViewer.this.formatDate(lastKnownDate)).equals(date)) {
                date = formatDate;
                sb.append("<div class='date'><p>").append(date).append("</p></div>");
            }
            s = next.getSource().name().toLowerCase();
            final String lowerCase;
            sb.append("<div class=\"message-wrapper\">");
            // The class holds the lowercased source and type names after a leading "message ",
            // which is the prefix SelectionMouseListener matches on a double click.
            sb.append("<div class='message ").append(s).append(" ").append(lowerCase = next.getType().name().toLowerCase()).append("'>");
            sb.append("<p class='time'>").append(WebSocketMessagesViewer.this.formatTime(lastKnownDate)).append("</p>");
            sb.append("<p class='type'>").append(next.getType().getDisplayName()).append("</p>");
            // Content is HTML-escaped so that message text cannot alter the markup the renderer
            // parses.
            sb.append("<p class='content'>").append(escapeHtml(next.getStringContent())).append("</p>");
            sb.append("</div>");
            sb.append("</div>");
        }
        sb.append("</div>");
        sb.append("</body></html>");
        // Clearing here leaves the shared list empty for the next render.
        WebSocketMessagesViewer.this.messages.clear();
        String html;
        this.htmlPanel.setDocumentFromString(html = sb.toString(), "resource://local/", new XhtmlNamespaceHandler());
        // A null or false flag hides the notice; only Boolean.TRUE shows it.
        this.messagesPanel.setVisible(Boolean.TRUE.equals(this.transaction.getWebSocketMessagesDropped()));
        if (shouldScrollToBottom) {
            // Asks to show a rectangle far below the content, then queues ScrollToBottomTask to
            // run later on the event thread.
            this.htmlPanel.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
            SwingUtilities.invokeLater(new ScrollToBottomTask(this));
        } else if (viewRect != null) {
            // Otherwise, for the same transaction, the earlier visible rectangle is scrolled back
            // into view after the document is replaced.
            this.htmlPanel.scrollRectToVisible(viewRect);
        }
    }

    /**
     * Builds the same markup as setNodes and also leaves the messages list cleared.
     */
    private String buildHtml(final Transaction transaction) {
        transaction.collectWebSocketMessages(this.messages);
        final StringBuilder sb = new StringBuilder();
        sb.append("<html><head><link rel='stylesheet' type='text/css' href='websocket.css'/></head><body>");
        sb.append("<div class='messages'>");
        String date = null;
        Date lastKnownDate = null;
        for (final WebSocketMessage next : this.messages) {
            if (next.getStart() != null) {
                lastKnownDate = next.getStart();
            }
            final String formatDate;
            if (!(formatDate = this.formatDate(lastKnownDate)).equals(date)) {
                date = formatDate;
                sb.append("<div class='date'><p>").append(date).append("</p></div>");
            }
            final String lowerCase = next.getSource().name().toLowerCase();
            final String lowerCase2;
            sb.append("<div class=\"message-wrapper\">");
            sb.append("<div class='message ").append(lowerCase).append(" ").append(lowerCase2 = next.getType().name().toLowerCase()).append("'>");
            sb.append("<p class='time'>").append(this.formatTime(lastKnownDate)).append("</p>");
            sb.append("<p class='type'>").append(next.getType().getDisplayName()).append("</p>");
            sb.append("<p class='content'>").append(escapeHtml(next.getStringContent())).append("</p>");
            sb.append("</div>");
            sb.append("</div>");
        }
        sb.append("</div>");
        sb.append("</body></html>");
        this.messages.clear();
        return sb.toString();
    }

    private String formatDate(final Date date) {
        String format;
        // A null date yields the literal text NULL instead of throwing.
        if (date == null) {
            format = "NULL";
        } else {
            synchronized (this.dateFormat) {
                format = this.dateFormat.format(date);
            }
        }
        return format;
    }

    private String formatTime(final Date date) {
        String format;
        if (date == null) {
            format = "NULL";
        } else {
            synchronized (this.timeFormat) {
                format = this.timeFormat.format(date);
            }
        }
        return format;
    }

    private static String escapeHtml(final String s) {
        return HtmlUtils.escapeHtml(s);
    }

    @Override
    public final void clear() {
        // Loads an empty document using the same base URI and namespace handler as a normal
        // render.
        this.htmlPanel.setDocumentFromString("<html></html>", "resource://local/", new XhtmlNamespaceHandler());
    }

    @Override
    public final String getTitle() {
        return "WebSocket";
    }

    @Override
    public final boolean canShow() {
        return true;
    }

    /**
     * Panel subclass whose popup menu gets a copy action built from the current selection.
     */
    static class WebSocketPanelClosure2 extends SelectAwareXHTMLPanel {
       final WebSocketMessagesViewer viewer;

       WebSocketPanelClosure2(final WebSocketMessagesViewer viewer, UserAgentCallback callback) {
          super(callback);
          this.viewer = viewer;
       }

       @Override
       protected SelectAwareXHTMLPopupMenu createPopupMenu() {
          return new SelectAwareXHTMLPopupMenu() {
             @Override
             protected void prepare(MouseEvent e) {
                // The selected text is read each time the menu is prepared, so the copy action
                // holds the selection as it is when the menu opens; viewer.htmlPanel refers to
                // this same panel instance.
                this.add(new CopyToClipboardAction.Text(WebSocketPanelClosure2.this.viewer.htmlPanel.getSelectedText()));
             }
          };
       }
    }
}
