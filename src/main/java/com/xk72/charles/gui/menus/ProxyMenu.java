/*
 * Builds the proxy menu in a fixed order. It adds the recording, throttling and breakpoint
 * toggles, then the recording and throttle settings and the proxy tools. Next come the platform
 * and Firefox proxy check boxes, and last the proxy, SSL, access-control and external proxy
 * settings. Each toggle gets a click listener plus a second listener on the manager, tool or frame
 * whose state it reflects, so changes made outside the menu still reach the item. For each proxy
 * check box, the item's own listener is created first and handed to the sync listener along with
 * the item.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ProxyMenu extends JMenu {
    public ProxyMenu(String s, CharlesFrame f) {
        super(s);
        // The singleton context supplies the breakpoints tool, the proxy tools and the proxy
        // manager used below.
        final CharlesContext ctx = CharlesContext.getInstance();

        add(createRecordingItem(f));
        add(createThrottlingItem(ctx));

        // t is dereferenced right away, so the context must hold a breakpoints tool. Its active
        // state at build time picks the first label.
        IBreakpointsTool t = ctx.getTool(IBreakpointsTool.class);
        boolean breakpointEnabled = t.isActive();
        JMenuItem breakpointItem = new JMenuItem(breakpointEnabled ? "Disable Breakpoints" : "Enable Breakpoints");
        // getMenuShortcutKeyMask gives the platform's menu modifier, so the shortcut is that key
        // plus K.
        breakpointItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        breakpointItem.addActionListener(new BreakpointsToggleListener(this, t));
        // The listener on the tool gets the item, so breakpoint changes made outside this menu
        // also reach it.
        t.addToolListener(new BreakpointsToolListener(this, breakpointItem));
        add(breakpointItem);

        addSeparator();

        add(f.recordingSettingsAction);

        addThrottleSettingsItem(f);

        addProxyTools(ctx);

        addSeparator();

        // The Windows and macOS items are added only where their integration reports support, but
        // the Firefox item is always added. Both platform items use Shift plus the menu modifier
        // plus P.
        if (Win32ProxyManager.isSupported()) {
            addWindowsProxyItem();
        }
        if (MacOSIntegrations.isSupported()) {
            addMacOsProxyItem();
        }
        add(createFirefoxProxyItem());

        addSeparator();

        add(f.proxySettingsAction);
        add(f.sslSettingsAction);
        add(f.accessControlSettingsAction);

        // The check box replaces its button model, so its selected state comes from the
        // ExternalProxyEnabledModel rather than from the item itself.
        JCheckBoxMenuItem externalProxyItem = createExternalProxyItem(f, ctx);
        add(externalProxyItem);
    }

    private JCheckBoxMenuItem createExternalProxyItem(CharlesFrame f, CharlesContext ctx) {
        // Building from the action supplies the label and click handling before setModel swaps in
        // the custom model.
        JCheckBoxMenuItem externalProxyItem = new JCheckBoxMenuItem(f.externalProxySettingsAction);
        externalProxyItem.setModel(new ExternalProxyEnabledModel(this, ctx));
        return externalProxyItem;
    }

    private JCheckBoxMenuItem createFirefoxProxyItem() {
        JCheckBoxMenuItem firefoxItem = new JCheckBoxMenuItem("Mozilla Firefox Proxy");
        // The initial check state is set before the item listener is attached, so this setSelected
        // does not trigger MozillaProxyListener.
        firefoxItem.setSelected(MozillaProxySettings.isEnabled());
        firefoxItem.setMnemonic('f');
        firefoxItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        MozillaProxyListener listener = new MozillaProxyListener(this);
        firefoxItem.addItemListener(listener);
        // The settings listener receives both the item and its click listener.
        MozillaProxySettings.addListener(new ProxyCheckBoxSync(this, firefoxItem, listener));
        return firefoxItem;
    }

    private void addMacOsProxyItem() {
        JCheckBoxMenuItem macOsProxyItem = new JCheckBoxMenuItem("macOS Proxy");
        // The current proxy state is read before the listener is added, so this setSelected does
        // not trigger MacOsProxyListener.
        macOsProxyItem.setSelected(MacOSIntegrations.getInstance().isProxyEnabled());
        macOsProxyItem.setMnemonic('m');
        macOsProxyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        MacOsProxyListener listener = new MacOsProxyListener(this);
        macOsProxyItem.addItemListener(listener);
        MacOSIntegrations.getInstance().addPropertyChangeListener(new ProxyEnabledPropertyListener(this, macOsProxyItem, listener));
        add(macOsProxyItem);
    }

    private void addWindowsProxyItem() {
        JCheckBoxMenuItem windowsProxyItem = new JCheckBoxMenuItem("Windows Proxy");
        windowsProxyItem.setSelected(Win32ProxyManager.isEnabled());
        windowsProxyItem.setMnemonic('w');
        windowsProxyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        ProxyMenuItemListener listener = new ProxyMenuItemListener(this);
        windowsProxyItem.addItemListener(listener);
        // The listener registered with Win32ProxyManager gets the item and the click listener, the
        // same pairing the other proxy check boxes use.
        Win32ProxyManager.addListener(new EnabledPropertyListener(this, windowsProxyItem, listener));
        add(windowsProxyItem);
    }

    private void addProxyTools(final CharlesContext ctx) {
        // The order that getProxyTools returns is the order of the menu items.
        for (CharlesTool tool : ctx.getProxyTools()) {
            // a null entry marks a separator
            if (tool == null) {
                addSeparator();
                continue;
            }
            // A breakpoints tool becomes a plain item built from its action, using the tool's own
            // accelerator, and a separator always follows it.
            if (tool instanceof IBreakpointsTool) {
                JMenuItem toolItem = new JMenuItem(((IBreakpointsTool) tool).getAction());
                toolItem.setAccelerator(((IBreakpointsTool) tool).getAccelerator());
                add(toolItem);
                addSeparator();
                continue;
            }
            // Other GUI tools become check box items. A tool that is neither kind gets no item.
            if (tool instanceof CharlesGUITool) {
                final ToolCheckBoxMenuItem checkBoxMenuItem = new ToolCheckBoxMenuItem((CharlesGUITool) tool, true);
                add(checkBoxMenuItem);
            }
        }
    }

    private void addThrottleSettingsItem(final CharlesFrame f) {
        // add(Action) returns the item it creates, which gets Shift plus the menu modifier plus T.
        // The throttling toggle uses the same key without Shift.
        JMenuItem throttleSettingsItem = add(new ThrottleSettingsAction(this, "Throttle Settings…", f));
        throttleSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
    }

    private JMenuItem createBreakpointsItem(CharlesContext ctx) {
        // Builds the same breakpoints toggle that the constructor builds inline: the label comes
        // from isActive, the shortcut is the modifier plus K, and it gets a click listener and a
        // tool listener.
        IBreakpointsTool t = ctx.getTool(IBreakpointsTool.class);
        boolean breakpointEnabled = t.isActive();
        JMenuItem breakpointItem = new JMenuItem(breakpointEnabled ? "Disable Breakpoints" : "Enable Breakpoints");
        breakpointItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        breakpointItem.addActionListener(new BreakpointsToggleListener(this, t));
        t.addToolListener(new BreakpointsToolListener(this, breakpointItem));
        return breakpointItem;
    }

    private JMenuItem createThrottlingItem(CharlesContext ctx) {
        // The label always starts as Start Throttling. Only changes to the proxy manager's
        // "throttling" property reach ThrottlingMenuItemListener.
        JMenuItem throttle = new JMenuItem("Start Throttling");
        throttle.setMnemonic('t');
        throttle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        throttle.addActionListener(new ProxyEnabledToggleListener(this, ctx));
        ctx.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingMenuItemListener(this, throttle));
        return throttle;
    }

    public static void showInactiveProxyError() {
        // The method is static, so listeners such as MacOsProxyListener can report through the
        // context's error method without holding a menu.
        CharlesContext.getInstance().error("One or more of the required proxy servers are not currently active. Please check the Proxy Settings.");
    }

    private JMenuItem createRecordingItem(final CharlesFrame f) {
        JMenuItem recording = new JMenuItem("Start Recording");
        // The item starts disabled. The frame listener and the proxy manager listener registered
        // below receive the item.
        recording.setEnabled(false);
        recording.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        recording.addActionListener(new SelectedSessionProxyListener(this, f));
        f.addPropertyChangeListener(new SessionFrameEnabledListener(this, recording));
        // No property name is given here, so every proxy manager property change reaches
        // RecordingPropertyListener, which filters by name itself.
        CharlesContext.getInstance().getProxyManager().addPropertyChangeListener(new RecordingPropertyListener(this, recording, f));
        return recording;
    }
}
