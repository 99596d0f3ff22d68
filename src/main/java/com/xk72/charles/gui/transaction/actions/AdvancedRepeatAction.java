/*
 * Opens a modal settings dialog for repeating the selected requests with a chosen iteration count,
 * concurrency and delays, then starts the RepeatTask built from those nodes. The values entered
 * are kept in static fields shared by every instance, so each dialog opens with the last saved
 * settings. The panel copies those statics into text fields and hooks listeners to the concurrency
 * field and the ranges checkbox. On save it parses and checks the fields, stores them back into
 * the statics, passes them to the task and then executes it.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.repeat.RepeatTask;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AdvancedRepeatAction extends AbstractAction
{
    /**
     * Null when the action was built with a null node array, in which case actionPerformed does
     * nothing.
     */
    final RepeatTask repeater;

    /**
     * Last saved settings, shared by all instances and changed only by a save that passes its
     * checks. These initial values fill the first dialog shown.
     */
    static int iterations = 10;
    static int concurrency = 1;
    static int minRequestDelay = 0;
    static int maxRequestDelay = 0;
    static int minRepeatDelay = 0;
    static int maxRepeatDelay = 0;
    static boolean newSession = true;

    public AdvancedRepeatAction(ModelNode[] nodes)
    {
        super("Repeat Advanced\u2026");
        repeater = (nodes == null ? null : new RepeatTask(nodes));
    }

    public AdvancedRepeatAction(ModelNode node)
    {
        this(new ModelNode[]{node});
    }

    public void actionPerformed(ActionEvent ev)
    {
        if (repeater != null)
        {
            // The panel constructor calls repeater.getRequestCount, so the panel may only be built
            // once repeater is known to be non-null.
            final SettingsDialog dialog = new SettingsDialog(CharlesFrame.getMainFrame(), "Advanced Repeat", new MySettingsPanel(this));
            // Because the dialog is modal, setVisible blocks until the dialog is closed.
            dialog.setModal(true);
            dialog.setVisible(true);
        }
    }

    static class MySettingsPanel extends SettingsPanel
    {
        private static final int defaultIterations = 10;
        private final JTextField iterations = new JTextField();
        private final JTextField concurrency = new JTextField();
        private final JTextField minRequestDelay = new JTextField();
        final JTextField maxRequestDelay = new JTextField();
        private final JTextField minRepeatDelay = new JTextField();
        final JTextField maxRepeatDelay = new JTextField();

        private final JCheckBox newSession = new JCheckBox("Show results in new Session");

        /**
         * True when more than one request is repeated. It decides whether the intra-request delay
         * row is shown and whether the request-delay values reach the task.
         */
        private final boolean isMultipleRequests;

        final AdvancedRepeatAction owner;

        public MySettingsPanel(AdvancedRepeatAction owner)
        {
            super("Advanced Repeat");

            this.owner = owner;

            final int requestCount = owner.repeater.getRequestCount();
            isMultipleRequests = requestCount > 1;

            iterations.setText(String.valueOf(AdvancedRepeatAction.iterations));
            concurrency.setText(String.valueOf(AdvancedRepeatAction.concurrency));
            minRequestDelay.setText(String.valueOf(AdvancedRepeatAction.minRequestDelay));
            maxRequestDelay.setText(String.valueOf(AdvancedRepeatAction.maxRequestDelay));
            minRepeatDelay.setText(String.valueOf(AdvancedRepeatAction.minRepeatDelay));
            maxRepeatDelay.setText(String.valueOf(AdvancedRepeatAction.maxRepeatDelay));
            newSession.setSelected(AdvancedRepeatAction.newSession);

            final JTextArea notes = LayoutFactory.htmlTextArea("Charles will create a new connection for each concurrent iteration, so using a high Concurrency will cause a large number of simultaneous connections to be established.");
            // The warning is shown from a concurrency of 10 upward. ConcurrencyFieldListener keeps
            // it in step while the field is edited.
            notes.setVisible(AdvancedRepeatAction.concurrency >= 10);

            concurrency.getDocument().addDocumentListener(new ConcurrencyFieldListener(MySettingsPanel.this, owner, notes));

            // MigLayout hidemode 1 gives the hidden notes area zero size, so it takes no room
            // until it is shown.
            final JPanel settingsPanel = new JPanel(LayoutFactory.labelLayout("hidemode 1"));

            // For example, a count of 3 gives "Repeat 3 requests." and a count of 1 gives "Repeat
            // 1 request."
            final JLabel prompt = new JLabel("Repeat " + requestCount + (isMultipleRequests ? " requests." : " request."));
            settingsPanel.add(prompt, "span, left");

            settingsPanel.add(new JLabel("Iterations:"));
            settingsPanel.add(iterations);

            settingsPanel.add(new JLabel("Concurrency:"), "gap i");
            settingsPanel.add(concurrency);

            settingsPanel.add(notes, "skip");

            settingsPanel.add(newSession, "skip");

            LayoutFactory.addSeparator(settingsPanel);

            // Hidemode 0 keeps hidden maximum fields sized as if visible, so the layout does not
            // shift when ranges are toggled.
            final JPanel delayPanel = new JPanel(new MigLayout("hidemode 0,fill,ins 0", "[][fill,grow][][fill,grow]"));

            final JLabel msRequest = new JLabel("to");
            final JLabel msRepeat = new JLabel("to");
            // A single request has no gap between requests, so the intra-request row is left out
            // of the panel.
            if (isMultipleRequests)
            {
                delayPanel.add(new JLabel("Intra-Request delay (ms):"), "gap i, label");
                delayPanel.add(minRequestDelay);
                delayPanel.add(msRequest);
                delayPanel.add(maxRequestDelay, "wrap");
            }

            delayPanel.add(new JLabel("Repeat delay (ms):"), "gap i, label");
            delayPanel.add(minRepeatDelay);
            delayPanel.add(msRepeat);
            delayPanel.add(maxRepeatDelay, "wrap");

            // Ranges start enabled when a saved maximum is above zero. For example, a
            // maxRepeatDelay of 500 turns them on, while a maxRequestDelay of 500 counts only when
            // several requests are repeated.
            final boolean useRanges = AdvancedRepeatAction.maxRepeatDelay > 0 || (isMultipleRequests && AdvancedRepeatAction.maxRequestDelay > 0);
            final JCheckBox checkBox = new JCheckBox("Use ranges");
            checkBox.setSelected(useRanges);
            // Hidden maximum fields read as 0 in save, so saving with ranges off clears the
            // maximums.
            msRequest.setVisible(useRanges);
            maxRequestDelay.setVisible(useRanges);
            msRepeat.setVisible(useRanges);
            maxRepeatDelay.setVisible(useRanges);

            delayPanel.add(checkBox, "skip, span");

            checkBox.addItemListener(new RepeatSettingsItemListener(MySettingsPanel.this, owner, msRequest, msRepeat));

            settingsPanel.add(delayPanel, "span, left, grow, gaptop u");

            add(settingsPanel);
        }

        @Override public Dimension getPreferredSize()
        {
            // Widens the panel to at least 300 pixels and keeps its natural height.
            final Dimension dimension = super.getPreferredSize();
            if (dimension.width < 300)
                dimension.width = 300;
            return dimension;
        }

        @Override
        public boolean save()
        {
            try
            {
                // A field that fails to parse, or holds a negative number, throws
                // NumberFormatException. That happens before any static or task setting is
                // changed.
                final int iterations = parseIntField(MySettingsPanel.this.iterations);
                final int concurrency = parseIntField(MySettingsPanel.this.concurrency);
                final int minRequestDelay = parseIntField(MySettingsPanel.this.minRequestDelay);
                final int maxRequestDelay = parseIntField(MySettingsPanel.this.maxRequestDelay);
                final int minRepeatDelay = parseIntField(MySettingsPanel.this.minRepeatDelay);
                final int maxRepeatDelay = parseIntField(MySettingsPanel.this.maxRepeatDelay);

                // Zero iterations or zero concurrency returns false without a message and stores
                // nothing. An empty field parses as 0, so it lands here too.
                if (iterations <= 0 || concurrency <= 0)
                    return false;

                AdvancedRepeatAction.iterations = iterations;
                AdvancedRepeatAction.concurrency = concurrency;
                AdvancedRepeatAction.minRequestDelay = minRequestDelay;
                AdvancedRepeatAction.maxRequestDelay = maxRequestDelay;
                AdvancedRepeatAction.minRepeatDelay = minRepeatDelay;
                AdvancedRepeatAction.maxRepeatDelay = maxRepeatDelay;
                AdvancedRepeatAction.newSession = newSession.isSelected();

                owner.repeater.setIterations(iterations);
                owner.repeater.setThreadCount(concurrency);
                // With a single request, the request-delay values are still stored in the statics,
                // but the task gets 0 for both.
                owner.repeater.setRampUp(isMultipleRequests ? minRequestDelay : 0);
                owner.repeater.setTimeout(isMultipleRequests ? maxRequestDelay : 0);
                owner.repeater.setDelayMillis(minRepeatDelay);
                owner.repeater.setLoopLimit(maxRepeatDelay);

                // When the box is unchecked, no recording session is set on the task.
                if (newSession.isSelected())
                {
                    final Session recordingSession = CharlesContext.getInstance().getFileManager().createSession();
                    owner.repeater.setRecordingSession(recordingSession);
                }

                // Execution starts only after every setter above has run.
                owner.repeater.execute();
            }
            catch (NumberFormatException ex)
            {
                // The dialog title is the action's name, "Repeat Advanced…".
                ExtendedJOptionPane.showMessageDialog(MySettingsPanel.this, "Invalid input: " + ex.getMessage(), (String)owner.getValue(Action.NAME), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            return true;
        }

        private static int parseIntField(JTextField el)
        {
            // A hidden field counts as 0, so an unused maximum never takes effect.
            if (!el.isVisible())
                return 0;

            String text = el.getText();
            // Empty text gives 0 rather than an error.
            if (text == null || text.isEmpty())
                return 0;

            // Text such as "5a", or a number beyond int range, makes parseInt throw
            // NumberFormatException.
            int i = Integer.parseInt(text);
            // Negative numbers throw the same exception type, so save reports them in one place.
            // For example, "-5" shows "Invalid input: Negative value: -5".
            if (i < 0)
                throw new NumberFormatException("Negative value: " + text);

            return i;
        }

    }
}
