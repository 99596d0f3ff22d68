/*
 * Builds a View menu with three settings entries, each opening a settings dialog over the main
 * frame: focus settings, viewer content-type mapping shown as a check box, and protobuf settings.
 * The three items are created once and reused, so reset can clear the menu and add the same
 * instances again without new listeners. The add and addSeparator overrides record whether the
 * latest addition was a separator, which callers read through isLastIsSeparator.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.AppSettingsHolder;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.settings.FocusSettingsPanel;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ViewMenu extends SwitchingMenu {

    private final JMenuItem focusSettingsMenuItem;
    private final JCheckBoxMenuItem viewerSettingsMenuItem;
    private final JMenuItem protobufSettingsMenuItem;

    /**
     * True only right after addSeparator; each add overload sets it back to false. It starts false
     * for the empty menu.
     */
    private boolean lastIsSeparator = false;

    /**
     * The constructor only creates the items, so the menu stays empty until addDefaultItems or
     * reset is called.
     */
    public ViewMenu(final String label) {
        super(label);

        focusSettingsMenuItem = createFocusSettingsMenuItem();
        viewerSettingsMenuItem = createViewerSettingsMenuItem();
        protobufSettingsMenuItem = createProtobufSettingsMenuItem();
    }

    /**
     * Drops every entry, including items added by others, then restores the three defaults in the
     * fixed order focus, viewer, protobuf. The separator flag ends false because the adds clear
     * it.
     */
    public void reset() {
        removeAll();
        addDefaultItems();
    }

    public void addDefaultItems() {
        add(focusSettingsMenuItem);
        add(viewerSettingsMenuItem);
        add(protobufSettingsMenuItem);
    }

    /**
     * Both add overloads clear the flag before delegating, so any item appended after a separator
     * marks the end as a non-separator.
     */
    public JMenuItem add(Action action) {
        lastIsSeparator = false;
        return super.add(action);
    }

    public JMenuItem add(JMenuItem jmenuitem) {
        lastIsSeparator = false;
        return super.add(jmenuitem);
    }

    public void addSeparator() {
        lastIsSeparator = true;
        super.addSeparator();
    }

    /**
     * removeAll is not overridden, so clearing the menu by itself leaves this flag at its old
     * value.
     */
    public boolean isLastIsSeparator() {
        return lastIsSeparator;
    }

    private JMenuItem createFocusSettingsMenuItem() {
        // The menu label is the bundle string "settings.focussed.name" with an ellipsis appended,
        // while the dialog title uses the bare string.
        JMenuItem focusSettingsMenuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.focussed.name") + "\u2026") {
            public Window createDialog(ActionEvent e) {

                // The panel edits the host focus manager held by AppSettingsHolder.
                return new SettingsDialog(CharlesFrame.getMainFrame(), CharlesContext.getInstance().getBundle().getString("settings.focussed.name"),
                        new FocusSettingsPanel(AppSettingsHolder.getInstance().getHostFocusManager()));
            }
        });
        focusSettingsMenuItem.setMnemonic('f');
        // Shortcut is the platform menu key plus Shift plus H, while the mnemonic is 'f'.
        focusSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        return focusSettingsMenuItem;
    }

    private JCheckBoxMenuItem createViewerSettingsMenuItem() {
        // A check box item whose mark shows whether the viewer mapping tool is enabled, while a
        // click still runs the dialog action.
        JCheckBoxMenuItem viewerSettingsMenuItem = new JCheckBoxMenuItem(new CharlesShowDialogAction(TransactionViewerContentTypeManager.loadToolName() + "\u2026") {
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(CharlesFrame.getMainFrame(),
                        TransactionViewerContentTypeManager.loadToolName(),
                        new TransactionViewerContentTypeManager.SettingsPanel());
            }
        });
        // One configuration instance supplies the initial mark and both listeners, so every check
        // compares against the same source.
        ViewerContentTypeMappingConfiguration configuration = TransactionViewerContentTypeManager.getMappingConfiguration();
        viewerSettingsMenuItem.setSelected(configuration.isToolEnabled());
        viewerSettingsMenuItem.setMnemonic('v');
        viewerSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        // ToolEnabledItemListener undoes click toggles that disagree with the configuration, and
        // ToolEnabledPropertyListener applies changes made in the configuration itself.
        viewerSettingsMenuItem.addItemListener(new ToolEnabledItemListener(this, viewerSettingsMenuItem, configuration));
        configuration.addPropertyChangeListener(new ToolEnabledPropertyListener(this, viewerSettingsMenuItem));
        return viewerSettingsMenuItem;
    }

    private JMenuItem createProtobufSettingsMenuItem() {
        // Label and title are fixed English strings, not read from the bundle as the focus item's
        // are.
        JMenuItem protobufSettingsMenuItem = new JMenuItem(new CharlesShowDialogAction("Protobuf Settings\u2026") {
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(CharlesFrame.getMainFrame(),
                        "Protobuf Settings", new ProtobufSettingsPanel().getPanels());
            }
        });
        protobufSettingsMenuItem.setMnemonic('p');
        // The accelerator uses B with Shift and the menu key, while the mnemonic is 'p'.
        protobufSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        return protobufSettingsMenuItem;
    }
}
