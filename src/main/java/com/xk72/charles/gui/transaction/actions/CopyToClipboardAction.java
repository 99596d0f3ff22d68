package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Puts the subclass's Transferable on the system clipboard; a null body copies nothing.
 */
public abstract class CopyToClipboardAction extends AbstractAction
{
    protected CopyToClipboardAction(String command)
    {
        super(command);
    }

    protected abstract Transferable getBody() throws MalformedURLException;

    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            final Transferable copyObj = getBody();
            if (copyObj != null)
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copyObj, null);
        }
        catch (IOException ex)
        {
            // MalformedURLException is an IOException, so a bad URL from getBody() ends up in this
            // error dialog.
            ExtendedJOptionPane.showMessageDialog((Component)ev.getSource(), ex, "Copy To Clipboard Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
