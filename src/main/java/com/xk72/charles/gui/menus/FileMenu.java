/*
 * Builds the File menu from actions owned elsewhere: the new-session and quit actions come from
 * the frame, open and import come from the GUI file manager, and clear, close, save, save-as and
 * export come from the frame's action switchboard. Each item gets a mnemonic. Most items also get
 * an accelerator on the platform menu-shortcut modifier, but import and export get none. The quit
 * item and its separator are added only when MacOSIntegrations.isSupported() is false.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.CharlesGUIFileManager;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSIntegrations;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class FileMenu extends JMenu {

    public FileMenu(String title, final CharlesFrame frame) {
        super(title);

        JMenuItem menuItem;

        menuItem = add(frame.newSessionAction);
        menuItem.setMnemonic('n');
        // The platform menu-shortcut modifier from the AWT toolkit (Ctrl on Windows and Linux,
        // Command on macOS) is reused for every accelerator below.
        final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKeyMask));

        // The cast requires the context's file manager to be a CharlesGUIFileManager; any other
        // implementation throws ClassCastException while the menu is built.
        CharlesGUIFileManager fileActions = (CharlesGUIFileManager)CharlesContext.getInstance().getFileManager();
        menuItem = add(fileActions.openAction);
        menuItem.setMnemonic('o');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKeyMask));

        addSeparator();

        menuItem = add(frame.getActionSwitchboard().clearAction);
        menuItem.setMnemonic('c');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, menuShortcutKeyMask));

        menuItem = add(frame.getActionSwitchboard().closeAction);
        // Close takes 'l' because 'c' is already used by Clear, which keeps mnemonics distinct
        // within this menu.
        menuItem.setMnemonic('l');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcutKeyMask));

        addSeparator();

        menuItem = add(frame.getActionSwitchboard().saveAction);
        menuItem.setMnemonic('s');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask));

        menuItem = add(frame.getActionSwitchboard().saveAsAction);
        menuItem.setMnemonic('a');
        // This uses the same S key as Save; adding SHIFT_MASK to the mask, e.g. Ctrl+Shift+S
        // against Ctrl+S, keeps the two accelerators apart.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask | InputEvent.SHIFT_MASK));

        addSeparator();

        menuItem = add(fileActions.importAction);
        menuItem.setMnemonic('i');

        menuItem = add(frame.getActionSwitchboard().exportAction);
        menuItem.setMnemonic('x');

        if (!MacOSIntegrations.isSupported()) {
            addSeparator();

            menuItem = add(frame.quitAction);
            menuItem.setMnemonic('q');
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuShortcutKeyMask));
        }
    }
}
