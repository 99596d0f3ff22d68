package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.RepeatTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AdvancedRepeatAction extends AbstractAction
{
    final RepeatTask repeater;

    /**
     * These are static, so the last saved settings carry over to the next dialog in the same run.
     * The panel reads them and writes them back.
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
        // A null node array leaves repeater null, and that turns actionPerformed into a no-op.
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
            // The panel starts the repeat from its save() method.
            final SettingsDialog dialog = new SettingsDialog(CharlesFrame.getMainFrame(), "Advanced Repeat", new AdvancedRepeatAction$MySettingsPanel(this));
            dialog.setModal(true);
            dialog.setVisible(true);
        }
    }

}
