/*
 * Runnable queued on the Swing event thread after an upload ends, to clear the wait cursor on the
 * main frame.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;

final class CursorResetTask implements Runnable
{
    private GistUploader owner;
    
    CursorResetTask(GistUploader owner)
    {
    }
    
    @Override
    public final void run()
    {
        CharlesFrame.getInstance().setCursor(null);
    }
}
