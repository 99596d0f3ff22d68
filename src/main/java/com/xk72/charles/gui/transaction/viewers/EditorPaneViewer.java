/*
 * Base for text viewers that wrap an anti-aliased editor pane with an optional line-number margin.
 * Subclasses set up the pane once in configureEditor and choose syntax styling in configureSyntax,
 * which runs before each non-null setContent. setContent loads the text and falls back to plain
 * text if syntax handling throws. It returns a ViewResult pairing the pane with the margin when
 * line numbers are on in the user interface settings.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;

import de.sciss.syntaxpane.DefaultSyntaxKit;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public abstract class EditorPaneViewer {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.EditorPaneHelper");

    protected abstract void configureEditor(JEditorPane pane);

    protected abstract void configureSyntax(JEditorPane pane); 

    private final JEditorPane editorPane;
    private final LineNumberMargin lineNumberMargin;

    /**
     * Defaults to a read-only pane with a line-number margin.
     */
    public EditorPaneViewer() {
        this(false, true);
    }

    public EditorPaneViewer(boolean editable, boolean showLineNumbers) { 
        this.editorPane = new AntiAliasingJEditorPane();
        this.editorPane.setEditable(editable);
        UIUtils.setTextComponentMargins(this.editorPane);

        if (showLineNumbers) {
            lineNumberMargin = new LineNumberMargin(editorPane);

            if (UIUtils.isQuaqua()) {
                lineNumberMargin.setBackground(new Color(0xd6d6d6));
            }
        } else {
            lineNumberMargin = null;
        }

        // Runs inside this constructor, before any subclass field initializers, so overrides
        // cannot rely on subclass fields.
        configureEditor(editorPane); 
    }

    public final JEditorPane getEditorPane() {
        return editorPane;
    }

    public final ViewResult setContent(String content) {
        if (content != null) {
            configureSyntax(editorPane);
            UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

            // The kit is checked after configureSyntax, so it reflects the subclass's choice for
            // this content.
            if (editorPane.getEditorKit() instanceof DefaultSyntaxKit) {
                try {
                    final Document document = editorPane.getDocument();

                    // Clear the document
                    document.remove(0, document.getLength());

                    // Finally set the content
                    if (!content.isEmpty())
                        document.insertString(0, content, null);

                } catch (BadLocationException e) {
                    // ignored, just continue
                } catch (Throwable t) {
                    // fall back to plain rendering
                    logger.log(Level.WARNING, "Unexpected error parsing content, falling back to plain text rendering", t);
                    UIUtils.setEditorContentType(editorPane, "text/plain");
                    editorPane.setText(content);
                }
            } else {
                editorPane.setText(content);
            }

            // A zero-length selection at offset 0 puts the caret at the start so the view opens at
            // the top.
            editorPane.setSelectionStart(0);
            editorPane.setSelectionEnd(0);
            editorPane.invalidate();

            // The margin is null when built without line numbers, so the result then has none even
            // if the setting is on.
            return new ViewResult(editorPane, uiConfig.isShowLineNumbers() ? lineNumberMargin : null);
        } else {
            // Clear the content
            editorPane.setText("");
            return null;
        }
    }
}
