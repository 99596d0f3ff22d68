/*
 * Settings page for the display font, tray, hotkey, window and view options. The constructor loads
 * every control from the live UserInterfaceConfiguration but adds some checkboxes only where the
 * platform supports them. save writes all controls back, hidden ones included, and asks for a
 * restart when the font or size has changed. A TrayIconStateListener keeps "minimise to tray" tied
 * to the tray-icon checkbox.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.win32.Win32Libraries;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UISettingsPanel extends SettingsPanel {

    /**
     * Entries mix the String "Default" with font names or Integer sizes, hence the Comparable<?>
     * item type.
     */
    private final JComboBox<Comparable<?>> cFont;
    private final JComboBox<Comparable<?>> cFontSize;

	/**
	 * The label depends on whether MacOSIntegrations reports support.
	 */
	final JCheckBox bShowTrayIcon = new JCheckBox(MacOSIntegrations.isSupported() ? "Show Charles icon in the menu bar" : "Show system tray icon");
	final JCheckBox bMinimiseToTray = new JCheckBox("Minimise to system tray");
    private final JCheckBox bShowMemoryUsage = new JCheckBox("Show memory usage");
	private final JCheckBox bEnableHotkeys = new JCheckBox("Enable global hotkeys");
    private final JCheckBox bAlwaysOnTop = new JCheckBox("Charles window always on top");
	private final JCheckBox bHighlightTreeChanges = new JCheckBox("Highlight changes in the Structure view");

    public UISettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.ui.name"));
        setHelp(ctx.getBundle().getString("settings.ui.help"));
        final UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        final String[] fontFamilies = filterFontFamilies(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        cFont = new JComboBox<>(fontFamilies);
        // "Default" is put at index 0 and selected, so it stays selected when no font is stored.
        cFont.insertItemAt("Default", 0);
        cFont.setSelectedIndex(0);
        if (userInterfaceConfiguration.getDisplayFont() != null) {
            // A non-editable JComboBox ignores an item it does not contain, so a stored font that
            // is no longer installed leaves "Default" selected.
            cFont.setSelectedItem(userInterfaceConfiguration.getDisplayFont());
        }

        cFontSize = new JComboBox<>();
        cFontSize.addItem("Default");
        // Sixteen Integer sizes, 9 to 24; a stored size outside this range leaves "Default"
        // selected.
        for (int i = 9; i <= 24; i++) {
            cFontSize.addItem(i);
        }

        if (userInterfaceConfiguration.getDisplayFontSize() != null) {
            cFontSize.setSelectedItem(userInterfaceConfiguration.getDisplayFontSize());
        }

	    bShowTrayIcon.setSelected(userInterfaceConfiguration.isShowTrayIcon());
	    bMinimiseToTray.setSelected(userInterfaceConfiguration.isMinimiseToTray());
	    // Minimising to the tray requires the tray icon, and TrayIconStateListener keeps this
	    // dependency in sync.
	    bMinimiseToTray.setEnabled(bShowTrayIcon.isSelected());
	    bShowTrayIcon.addChangeListener(new TrayIconStateListener(this));

        bShowMemoryUsage.setSelected(userInterfaceConfiguration.isShowMemoryUsage());
        bEnableHotkeys.setSelected(userInterfaceConfiguration.isEnableHotkeys());
        bAlwaysOnTop.setSelected(userInterfaceConfiguration.isAlwaysOnTop());
	    bHighlightTreeChanges.setSelected(userInterfaceConfiguration.isHighlightTreeChanges());

        final JPanel panel = new JPanel(LayoutFactory.labelLayout(null));
        panel.add(new JLabel("Display font:"));
        panel.add(cFont);
        panel.add(new JLabel("Display font size:"));
        panel.add(cFontSize);
        LayoutFactory.addSeparator(panel);
        // Checkboxes left out here keep their loaded values, and save writes them back unchanged.
        if (SystemTray.isSupported()) {
	        panel.add(bShowTrayIcon, "skip");
        }
        if (Win32Libraries.isWin32Loaded()) {
	        panel.add(bMinimiseToTray, "skip");
            panel.add(bEnableHotkeys, "skip");
        }
        if (CharlesContext.getJavaVersion() >= 15) {
            panel.add(bAlwaysOnTop, "skip");
        }

	    panel.add(bHighlightTreeChanges, "skip");
	    panel.add(bShowMemoryUsage, "skip");

        add(panel);
    }

	private static String[] filterFontFamilies(final String[] families) {
        // Copied into an ArrayList because the list from Arrays.asList does not support removal
        // through its iterator.
        final List<String> list = new ArrayList<>(Arrays.asList(families));
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            final String fontName = it.next();
            // Removes any family whose name begins with ".System".
            if (fontName.startsWith(".System")) {
                it.remove();
            }
        }
		return list.toArray(new String[list.size()]);
	}

	public static void main(String[] args) {
        new UISettingsPanel().test();
    }

    @Override
    public boolean save() {
        final UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        // determine whether the display font settings have changed

        String proposedFont = cFont.getSelectedItem().toString();
        // No stored font means "Default", so keeping "Default" is not a change.
        String currentFont = userInterfaceConfiguration.getDisplayFont() != null ? userInterfaceConfiguration.getDisplayFont() : "Default";
        // Choosing "Default" selects a String, not an Integer, so the proposed size becomes null.
        Integer proposedFontSize = (cFontSize.getSelectedItem() instanceof Integer) ? (Integer)cFontSize.getSelectedItem() : null;
        // Example: no stored font with "Default" still selected compares "Default" to "Default",
        // so nothing changed; a stored null size with 12 now selected counts as a change.
        boolean fontChanged = !valuesEqual(currentFont, proposedFont) || !valuesEqual(userInterfaceConfiguration.getDisplayFontSize(), proposedFontSize);

        // Choosing "Default" stores that literal string; on the next load setSelectedItem maps it
        // back to index 0.
        userInterfaceConfiguration.setDisplayFont(proposedFont);
        userInterfaceConfiguration.setDisplayFontSize(proposedFontSize);

        if (fontChanged) {
            // Only informs the user; the save still goes ahead and returns true.
            ctx.info("Display Font Changes", "Please restart Charles to complete the application of display font changes.");
        }

	    userInterfaceConfiguration.setShowTrayIcon(bShowTrayIcon.isSelected());
	    userInterfaceConfiguration.setMinimiseToTray(bMinimiseToTray.isSelected());
        userInterfaceConfiguration.setShowMemoryUsage(bShowMemoryUsage.isSelected());
        userInterfaceConfiguration.setEnableHotkeys(bEnableHotkeys.isSelected());
        userInterfaceConfiguration.setAlwaysOnTop(bAlwaysOnTop.isSelected());
	    userInterfaceConfiguration.setHighlightTreeChanges(bHighlightTreeChanges.isSelected());

        return true;
    }

	/**
	 * Null-safe equality: two nulls are equal, and one null is never equal to a non-null value.
	 */
	private static boolean valuesEqual(final Object a, final Object b) {
		return a == b || (a != null && b != null && a.equals(b));
	}
}
