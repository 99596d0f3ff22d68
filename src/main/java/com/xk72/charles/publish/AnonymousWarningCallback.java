/*
 * Callback given to the anonymous-publish confirmation dialog. When the dialog reports true, it
 * marks the anonymous-gist warning as seen in the user interface configuration, so GistPublisher
 * does not show that prompt again.
 */
package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BooleanChangeCallback;

final class AnonymousWarningCallback implements BooleanChangeCallback
{
    private GistPublisher owner;
    
    AnonymousWarningCallback(GistPublisher owner)
    {
    }
    
    @Override
    public final void setSavePrompt(boolean newValue)
    {
        if (newValue)
        {
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned(
                    "publish.gist.anonymous",
                    true);
        }
    }
}
