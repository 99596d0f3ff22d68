/*
 * Debounces edits to a Swing document. Each insert, remove or attribute change reads the whole
 * document text into an atomic slot and stamps the change time. Only the first change after the
 * slot empties schedules a background DelayedTaskRunner. flush() takes the latest text atomically
 * and empties the slot, so the next edit schedules again. It then queues a NamedCallback carrying
 * that text on the event dispatch thread. Subclasses implement onDebouncedText.
 */
package com.xk72.charles.gui.lib;

import com.renleto.util.BackgroundTasks;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public abstract class ActionTarget implements DocumentListener
{
    private static int DEFAULT_DELAY_MS = 300;
    final int delayMillis;

    /**
     * Holds the newest text not yet flushed; null means no task is pending, which is how
     * handleChange decides whether to schedule one.
     */
    private final AtomicReference<String> pendingText = new AtomicReference<String>();

    /**
     * Written on every change; volatile so a reader on another thread sees the latest stamp.
     */
    volatile long lastChangeTime = 0;

    public ActionTarget()
    {
        this(DEFAULT_DELAY_MS);
    }

    private ActionTarget(int delayMillis)
    {
        this.delayMillis = DEFAULT_DELAY_MS;
    }

    public abstract void onDebouncedText(String text);

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        handleChange(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        handleChange(e.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        handleChange(e.getDocument());
    }

    private static String getDocumentText(Document doc)
    {
        try
        {
            return doc.getText(0, doc.getLength());
        }
        catch (BadLocationException ex)
        {
            // text could not be read - return empty string
            return "";
        }
    }

    private void handleChange(Document doc)
    {
        final String latest = getDocumentText(doc);
        // getAndSet makes replace-and-check one atomic step, so two quick edits A then B schedule
        // a single runner and the slot ends up holding B.
        final String previous = pendingText.getAndSet(latest);
        this.lastChangeTime = System.currentTimeMillis();

        if (previous == null)
        {
            // No task was pending yet, so schedule one to handle this change
            BackgroundTasks.execute(new DelayedTaskRunner(this));
        }
    }

    protected final void flush()
    {
        // Clearing the slot here re-arms scheduling; if nothing was pending, no callback is
        // queued.
        final String pending = pendingText.getAndSet(null);
        if (pending != null)
        {
            // Deliver the latest text on the event dispatch thread
            SwingUtilities.invokeLater(new NamedCallback(this, pending));
        }
    }

}
