/*
 * Action listener that opens a directory-only chooser at the path now typed in the panel's text
 * field. Only when the user approves a choice is the chosen directory's absolute path written back
 * into that field.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class PathChooserListener implements ActionListener
{
    private MirrorTool.MySettingsPanel panel;

    PathChooserListener(MirrorTool.MySettingsPanel panel)
    {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent e)
    {
        JFileChooser jfc = new JFileChooser(panel.tfPath.getText());
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result;
        if ((result = jfc.showOpenDialog(panel)) == JFileChooser.APPROVE_OPTION)
        {
            panel.tfPath.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }
}
