/*
 * Decodes text supplied by the subclass as standard Base64 and shows the bytes in a read-only
 * hex/ASCII pane. The pane appears in a popup placed relative to the source component. A decode
 * failure is reported through the application context instead, and no popup is shown.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

public abstract class Base64DecodeAction extends AbstractAction
{
    private final Component source;

    protected Base64DecodeAction(Component source)
    {
        super("Base 64 Decode");
        this.source = source;
    }

    protected abstract String getBody();

    public void actionPerformed(ActionEvent ev)
    {
        final byte[] bytes;
        try
        {
            // The basic decoder rejects characters outside the standard alphabet, such as line
            // breaks or the URL-safe '-' and '_'. A null body also throws, so every one of these
            // cases ends in the catch below.
            bytes = Base64.getDecoder().decode(getBody());
        }
        catch (Exception ex)
        {
            CharlesContext.getInstance().error("Failed to decode Base 64. Probably not valid Base 64 input.");
            return;
        }
        final HexAsciiTextPane textPane = new HexAsciiTextPane();
        textPane.setEditable(false);
        textPane.setBytes(bytes);

        final JScrollPane scrollPane = new JScrollPane(textPane);
        // A fixed 700x200 preferred size makes long output scroll instead of growing the popup.
        scrollPane.setPreferredSize(new Dimension(700, 200));

        DialogPlacement.showPopupDialog(scrollPane, source, null);
    }

}
