/*
 * Runs on the Swing event thread after a gist is created, and shows its web URL in a message over
 * the active window. When the upload has forceNotify set, the dialog gets no callback. Otherwise a
 * UrlWarningCallback is attached, so the user's choice can mark the URL notice as seen; that
 * callback reaches the configuration through the context field.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BooleanChangeCallback;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;

final class GistPublishedNotifier implements Runnable
{
    private GistUploader uploader;
    final CharlesContext context;
    private Gist gist;
    
    GistPublishedNotifier(GistUploader uploader, CharlesContext context, Gist gist)
    {
        this.uploader  = uploader;
        this.context = context;
        this.gist = gist;
    }
    
    @Override
    public final void run()
    {
        BooleanChangeCallback c;
        
        if (uploader.forceNotify)
            c = null;
        else
            c = new UrlWarningCallback(this);
        
        ExtendedJOptionPane.showMessageDialogWithCallback(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                "Gist published at " + gist.getHtmlUrl(),
                "Gist Published", JOptionPane.INFORMATION_MESSAGE, c);
    }
}
