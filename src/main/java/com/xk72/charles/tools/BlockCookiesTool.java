/*
 * Wraps BlockCookiesFilter as a simple filter tool: createFilter builds it with this tool, and the
 * class itself only supplies the name, blurb and help texts from the resource bundle and a
 * keyboard shortcut.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class BlockCookiesTool extends AbstractSimpleFilterTool {
    private static int defaultOrder = 100;

    public BlockCookiesTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.BlockCookies.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // Platform menu shortcut modifier plus Alt, with the C key.
        int inventory = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        inventory |= InputEvent.ALT_MASK;
        return KeyStroke.getKeyStroke(KeyEvent.VK_C, inventory);
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new BlockCookiesFilter(this);
    }

    @Override
    protected final String getBlurb() {
        return context.getBundle().getString("tools.BlockCookies.blurb");
    }

    @Override
    protected final String getHelp() {
        return context.getBundle().getString("tools.BlockCookies.help");
    }
}
