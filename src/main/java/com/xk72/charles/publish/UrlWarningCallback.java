/*
 * Callback for the gist-published message: when it gets true, it marks the URL notice as seen in
 * the user interface configuration. GistUploader checks that flag before showing the message
 * again.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.lib.BooleanChangeCallback;

final class UrlWarningCallback implements BooleanChangeCallback
{
    private GistPublishedNotifier owner;
    
    UrlWarningCallback(GistPublishedNotifier owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void setSavePrompt(boolean newValue)
    {
        if (newValue)
        {
            owner.context.getConfiguration().getUserInterfaceConfiguration().changeWarned(
                    "publish.gist.url",
                    true);
        }
    }
}
