/*
 * Installs and tunes the Swing look and feel, and supplies static helpers that style components to
 * match it. installLookAndFeel maps the system look and feel class name to a replacement (Violet
 * Aqua or Quaqua for the Apple Aqua classes, JGoodies for the Sun Windows class) and installs it,
 * falling back to the system class if the replacement is missing. When MacOSIntegrations reports
 * support, it then adjusts MigLayout platform defaults and finishes with applyEditorFont, which
 * writes font, color and border entries into the UIManager defaults. The styling helpers read
 * those defaults and the user interface configuration from CharlesContext, and many of them branch
 * on isVioletAqua or isQuaqua, which test the class actually installed. Install the look and feel
 * before components are styled, because the styling helpers depend on its result; the static
 * usingAppleAquaLaf flag is set while names are mapped and read when they are mapped back.
 */
package com.xk72.charles.gui.lib;

import com.jgoodies.looks.HeaderStyle;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.wrapping.XMLEditorKit;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.lib.VersionChecker;

import de.sciss.syntaxpane.DefaultSyntaxKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

/**
 * This class provides general UI utilities: i.e. styling for particular look and feels and platforms
 */
@SuppressWarnings("UnusedDeclaration")
public final class UIUtils {
    /**
     * Receives warnings when installing a look and feel fails, and the FINER-level listing of
     * every UIDefaults key after installation.
     */
    private static final Logger logger = Logger.getLogger(UIUtils.class.getName());

    static {
        // Runs once, when the class is first loaded, so the syntax-highlighting kits are
        // initialised before any editor pane set up through these helpers uses them.
        DefaultSyntaxKit.initKit();
    }

    /**
     * Fully qualified class names, compared by string against
     * UIManager.getSystemLookAndFeelClassName() and the installed look and feel's class name; none
     * of these classes is referenced directly.
     */
    private static String jgoodiesWindowsLookAndFeel = "com.jgoodies.looks.windows.WindowsLookAndFeel";

    private static String sunWindowsLookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

    private static String appleLegacyLookAndFeel = "apple.laf.AquaLookAndFeel";

    private static String appleLookAndFeel = "com.apple.laf.AquaLookAndFeel";

    private static String quaquaLookAndFeel = "ch.randelshofer.quaqua.QuaquaLookAndFeel";

    /**
     * Holds the same string as violetAquaLookAndFeel, so the first branch of unmapLookAndFeelName
     * also matches the current Violet Aqua name.
     */
    private static String violetAquaLookAndFeelLegacy = "org.violetlib.aqua.AquaLookAndFeel";

    private static final String violetAquaLookAndFeel = "org.violetlib.aqua.AquaLookAndFeel";

    private static final String quaquaLookAndFeelName = "ch.randelshofer.quaqua.QuaquaLookAndFeel";

    /**
     * The Java and OS version checkers gate the mapping: Violet Aqua needs at least 1.8 and 10.10,
     * Quaqua and JGoodies need at least 1.4, and applyEditorFont checks for 10.11.
     */
    private static VersionChecker javaVersion = VersionChecker.forJava();

    private static VersionChecker osVersion = VersionChecker.forOs();

    /**
     * Set to true whenever the system class name was the com.apple one and a replacement was
     * chosen, and never reset. unmapLookAndFeelName reads it to decide which Apple name to return
     * for Quaqua.
     */
    private static boolean usingAppleAquaLaf;

    /**
     * Replaces the value of every key whose current value is a FontUIResource with newFont. Fonts
     * stored as plain Font objects are left untouched, so fonts set explicitly by application code
     * survive.
     */
    private static void replaceFontsWith(FontUIResource newFont) {
        Enumeration<Object> e = UIManager.getDefaults().keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                UIManager.put(key, newFont);
            }
        }
    }

    /**
     * Multiplies the size of every FontUIResource default by newScale and keeps its family and
     * style, for example 13 points at 1.5 becomes 19.5. Each call scales the current values again,
     * so the scaling compounds.
     */
    private static void scaleAllFonts(float newScale) {
        Enumeration<Object> e = UIManager.getDefaults().keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                FontUIResource font = (FontUIResource) value;
                UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * newScale)));
            }
        }
    }

    /**
     * Sets every FontUIResource default to the same size and keeps each font's family and style.
     */
    private static void setAllFontSizes(float fontSize) {
        Enumeration<Object> e = UIManager.getDefaults().keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                FontUIResource font = (FontUIResource) value;
                UIManager.put(key, new FontUIResource(font.deriveFont(fontSize)));
            }
        }
    }

    /**
     * Attempts to install a Look and Feel suited to the platform
     * @param displayFontName The font specified in the configuration window
     * @param displayFontSize The size specified in the configuration window
     */
    public static void installLookAndFeel(String displayFontName, Integer displayFontSize) {
        // lookAndFeel keeps the original system class name as the fallback. lfName may be replaced
        // by the mapping below.
        String systemLookAndFeel = UIManager.getSystemLookAndFeelClassName();
        String lookAndFeel = systemLookAndFeel;

        String lfName = systemLookAndFeel;

        // Use Violet Aqua on Macs running OS version >= 10.10 and Java version >= 1.8
        if (lfName.equals(appleLegacyLookAndFeel) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            lfName = violetAquaLookAndFeel;
        } else if (lfName.equals(appleLookAndFeel) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            usingAppleAquaLaf = true;
            lfName = violetAquaLookAndFeel;
        } else if (lfName.equals(appleLegacyLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            lfName = quaquaLookAndFeelName;
        } else if (lfName.equals(appleLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            usingAppleAquaLaf = true;
            lfName = quaquaLookAndFeelName;
        } else if (lfName.equals(sunWindowsLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            lfName = jgoodiesWindowsLookAndFeel;
        }

        // Tracks the class that was really installed: it stays lfName unless the fallback runs.
        // The MigLayout adjustments below branch on it.
        String achievedLfName = lfName;

        // Set before the look and feel is installed, so the property is already in place when
        // Quaqua is chosen.
        System.setProperty("Quaqua.showNonEditableCaret", "false");

        try {
            // Only ClassNotFoundException, meaning the replacement is not on the classpath,
            // triggers the fallback to the system class. Any other failure, or a failing fallback,
            // reaches the outer catch and is only logged, and the previously installed look and
            // feel stays.
            try {
                // set look and feel (font sizes are set in applyEditorFont())
                UIManager.setLookAndFeel(lfName);
            } catch (ClassNotFoundException cnfe) {
                achievedLfName = systemLookAndFeel;
                UIManager.setLookAndFeel(lookAndFeel);		// i.e. fall back!
            }

            // Copies the new look and feel's defaults into the table returned by
            // UIManager.getDefaults(), so later lookups, enumerations and UIManager.put overrides
            // in this class work on the look and feel's values.
            UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
            UIManager.getDefaults().putAll(lookAndFeelDefaults);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.toString(), ex);
        }

        // The key dump only runs when FINER logging is enabled, because it walks every key in the
        // defaults.
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Current UIDefaults: ");
            UIDefaults uiDefaults = UIManager.getDefaults();

            Set<Object> keySet = uiDefaults.keySet();
            for (Object key : keySet) {
                logger.finer(String.valueOf(key));
            }
        }

        if (MacOSIntegrations.isSupported()) {
            if (achievedLfName.equals(quaquaLookAndFeelName)) {
                // note: here we offset values that may be particular to OS X look and feel
                PlatformDefaults.setRelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("related"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("related"), -6));
                PlatformDefaults.setUnrelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("unrelated"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("unrelated"), -6));
                PlatformDefaults.setGridCellGap(offsetUnitValue(PlatformDefaults.getGridGapX().getPreferred(), -3), offsetUnitValue(PlatformDefaults.getGridGapY().getPreferred(), -6));
                PlatformDefaults.setPanelInsets(offsetUnitValue(PlatformDefaults.getPanelInsets(0), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(1), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(2), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(3), -3));
            } else if (violetAquaLookAndFeel.equals(achievedLfName)) {
                // Under Violet Aqua these component types get zero visual padding, so MigLayout
                // does not add its own compensation around them.
                PlatformDefaults.setDefaultVisualPadding("TextField." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox.editable." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("CheckBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
            }

            // Applies under either Mac look and feel, and also after a fallback to the system
            // class.
            PlatformDefaults.setDefaultVisualPadding("TabbedPane." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});

            // Sets the order MigLayout uses to arrange tagged dialog buttons.
            PlatformDefaults.setButtonOrder("L_he+U+NYBXCOA_IR");
        }

        // Called last, so font and color overrides are written on top of the defaults the new look
        // and feel has just supplied.
        applyEditorFont(displayFontName, displayFontSize);
    }

    /**
     * Refreshes font settings
     * @param displayFontName The font specified in the configuration
     * @param displayFontSize The size specified in the configuration
     */
    public static void applyEditorFont(String displayFontName, Integer displayFontSize) {
        // Custom Font
        if ((displayFontName != null) && !displayFontName.equals("Default")) {

            // Custom-font branch: a font name other than null or "Default" is applied to the text
            // and editor panes. Style comes from TextArea.font, and size comes from it unless
            // displayFontSize is set; for example, with a 12-point TextArea font and a null size,
            // the panes get the named font at 12 points.
            Font f = UIManager.getDefaults().getFont("TextArea.font");
            if (f != null) {
                int fontSize = displayFontSize != null ? displayFontSize : f.getSize();

                UIManager.put("TextPane.font",    new FontUIResource(displayFontName, f.getStyle(), fontSize));
                UIManager.put("EditorPane.font",  new FontUIResource(displayFontName, f.getStyle(), fontSize));
            } else {
                // Without a TextArea.font to copy from, the style is plain (0) and the size falls
                // back to DEFAULT_FONT_SIZE (11) when none is configured.
                int fontSize = displayFontSize != null ? displayFontSize : DEFAULT_FONT_SIZE;
                UIManager.put("TextPane.font",    new FontUIResource(displayFontName, 0, fontSize));
                UIManager.put("EditorPane.font",  new FontUIResource(displayFontName, 0, fontSize));
            }

        } else {
            // Default branch: the label font's family is used in plain style for text areas, text
            // panes and editor panes, so text content matches the label font; only the size can
            // come from the configuration.
            Font f = UIManager.getDefaults().getFont("Label.font");
            int fontSize = displayFontSize != null ? displayFontSize : f.getSize();
            FontUIResource font = new FontUIResource(f.getName(), 0, fontSize);

            UIManager.put("TextArea.font",    font);
            UIManager.put("TextPane.font",    font);
            UIManager.put("EditorPane.font",  font);
        }

        // Tests the installed class, not a name computed here, so these fixes also apply when this
        // method is called on its own after a settings change.
        if (violetAquaLookAndFeel.equals(UIManager.getLookAndFeel().getClass().getName())) {
            // fixSystemFontFamilies is only attempted on OS 10.11 or later.
            if (osVersion.isAtLeast("10.11")) {
                fixSystemFontFamilies();
            }

            // Table, table header and tree text get one dark gray color, RGB 39,39,39.
            UIManager.put("Table.foreground", new ColorUIResource(0x27, 0x27, 0x27));
            UIManager.put("TableHeader.foreground", new ColorUIResource(0x27, 0x27, 0x27));
            UIManager.put("Tree.foreground", new ColorUIResource(0x27, 0x27, 0x27));
        }

        // inactive text areas use the normal text area background
        UIManager.put("TextArea.inactiveBackground", UIManager.getDefaults().get("TextArea.background"));

        // Tells the JGoodies look and feel not to draw narrow buttons.
        UIManager.put("jgoodies.useNarrowButtons", Boolean.FALSE);

        // supply table borders that the look and feel leaves out
        copyBorderIfMissing("TableHeader.cellBorder", "Table.cellNoFocusBorder");
        // Order matters: the first call may create Table.cellNoFocusBorder from the header border,
        // and these two calls can then copy from it. Each call only fills a key that is still
        // empty.
        copyBorderIfMissing("Table.cellNoFocusBorder", "Table.focusCellHighlightBorder");
        copyBorderIfMissing("Table.cellNoFocusBorder", "Table.focusSelectedCellHighlightBorder");

        // A click that closes an open popup menu is consumed and not passed to the component under
        // it.
        UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
    }

    /**
     * Replaces every Helvetica Neue font in the UI defaults with the .System font of the same size.
     */
    private static void fixSystemFontFamilies() {
        Object value;
        String key;

        // Iterates over a snapshot of the keys, because the loop writes entries back into the same
        // defaults table.
        Set<Object> copyOfKeys = new HashSet<>(UIManager.getDefaults().keySet());

        for (Object objectKey : copyOfKeys) {
            // Matches keys such as Label.font or TitledBorder.font. Keys that are not strings are
            // skipped.
            if (((value = objectKey) instanceof String) && ((key = (String)value).endsWith("font") || key.endsWith("Font"))) {
                // key looks like: Label.font

                // fix: get font object from the UIManager
                Font f = UIManager.getFont((String)(value));

                if ("Helvetica Neue".equals(f.getFamily())) {
                    // Builds a family name from the size, for example ".System.13" for a 13-point
                    // font, in plain style.
                    FontUIResource font = new FontUIResource(".System." + f.getSize(), Font.PLAIN, f.getSize());
                    // A font built from a name the platform cannot resolve reports a different
                    // family, so the entry is replaced only when the requested name was actually
                    // found. Otherwise the Helvetica Neue font stays.
                    if (font.getFamily().equals(".System." + f.getSize())) {
                        UIManager.getDefaults().put(key, font);
                    }
                }
            }
        }
    }

    /**
     * Replaces the font of the given key with the .System font of the same size if it is Helvetica Neue.
     * @param key
     */
    private static void fixSystemFont(String key) {
        // Single-key form of fixSystemFontFamilies: the same test and replacement, applied only to
        // the given key.
        Font f;

        // fix: get font object from the UIManager
        f = UIManager.getFont(key);
        if ("Helvetica Neue".equals(f.getFamily())) {
            FontUIResource font = new FontUIResource(".System." + f.getSize(), Font.PLAIN, f.getSize());
            if (font.getFamily().equals(".System." + f.getSize())) {
                UIManager.getDefaults().put(key, font);
            }
        }
    }

    /**
     * Fills target with an EmptyBorder that has the source border's insets, so the cell takes up
     * the same space but draws nothing. A fresh JLabel is passed because getBorderInsets needs a
     * component; for example, source insets of 1,2,1,2 give an empty border of 1,2,1,2.
     */
    private static void copyBorderIfMissing(String source, String target) {
        Border sourceBorder = (Border) UIManager.getDefaults().get(source);
        Border targetBorder = (Border) UIManager.getDefaults().get(target);

        if ((sourceBorder != null) && (targetBorder == null)) {
            UIManager.put(target, new EmptyBorder(sourceBorder.getBorderInsets(new JLabel())));
        }
    }

    /**
     * Performs the same mapping, installation, fallback, logging and MigLayout steps as
     * installLookAndFeel, but does not call applyEditorFont, so fonts and colors are left as the
     * look and feel set them.
     */
    private static void applyLookAndFeel() {
        String systemLookAndFeel = UIManager.getSystemLookAndFeelClassName();
        String lookAndFeel = systemLookAndFeel;
        String lfName = systemLookAndFeel;

        if (lfName.equals(appleLegacyLookAndFeel) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            lfName = violetAquaLookAndFeel;
        } else if (lfName.equals(appleLookAndFeel) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            usingAppleAquaLaf = true;
            lfName = violetAquaLookAndFeel;
        } else if (lfName.equals(appleLegacyLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            lfName = quaquaLookAndFeelName;
        } else if (lfName.equals(appleLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            usingAppleAquaLaf = true;
            lfName = quaquaLookAndFeelName;
        } else if (lfName.equals(sunWindowsLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            lfName = jgoodiesWindowsLookAndFeel;
        }

        String achievedLfName = lfName;

        System.setProperty("Quaqua.showNonEditableCaret", "false");

        try {
            try {
                // set look and feel (font sizes are set in applyEditorFont())
                UIManager.setLookAndFeel(lfName);
            } catch (ClassNotFoundException e) {
                achievedLfName = systemLookAndFeel;
                UIManager.setLookAndFeel(lookAndFeel);		// i.e. fall back!
            }

            UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
            UIManager.getDefaults().putAll(lookAndFeelDefaults);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.toString(), ex);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Current UIDefaults: ");

            UIDefaults uiDefaults = UIManager.getDefaults();
            Set<Object> keySet = uiDefaults.keySet();
            for (Object key : keySet) {
                logger.finer(String.valueOf(key));
            }
        }

        if (MacOSIntegrations.isSupported()) {
            if (achievedLfName.equals(quaquaLookAndFeelName)) {
                // note: here we offset values that may be particular to OS X look and feel
                PlatformDefaults.setRelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("related"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("related"), -6));
                PlatformDefaults.setUnrelatedGap(offsetUnitValue(PlatformDefaults.getUnitValueX("unrelated"), -3), offsetUnitValue(PlatformDefaults.getUnitValueY("unrelated"), -6));
                PlatformDefaults.setGridCellGap(offsetUnitValue(PlatformDefaults.getGridGapX().getPreferred(), -3), offsetUnitValue(PlatformDefaults.getGridGapY().getPreferred(), -6));
                PlatformDefaults.setPanelInsets(offsetUnitValue(PlatformDefaults.getPanelInsets(0), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(1), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(2), -3), offsetUnitValue(PlatformDefaults.getPanelInsets(3), -3));
            } else if (violetAquaLookAndFeel.equals(achievedLfName)) {
                PlatformDefaults.setDefaultVisualPadding("TextField." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("ComboBox.editable." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
                PlatformDefaults.setDefaultVisualPadding("CheckBox." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});
            }

            PlatformDefaults.setDefaultVisualPadding("TabbedPane." + PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[]{0, 0, 0, 0});

            PlatformDefaults.setButtonOrder("L_he+U+NYBXCOA_IR");
        }
    }

    /**
     * Returns a new UnitValue whose number is shifted by offset while keeping the unit and
     * constraint string, for example 7 pixels with offset -3 gives 4 pixels. The original value is
     * not changed.
     */
    private static UnitValue offsetUnitValue(UnitValue originalUnitValue, float offset) {
        return new UnitValue(
            originalUnitValue.getValue() + offset,
            originalUnitValue.getUnit(),
            originalUnitValue.getConstraintString()
        );
    }

    /**
     * Returns MigLayout layout insets. Under Violet Aqua they are explicit per side in logical
     * pixels (top, left, bottom, right, with 2 at the bottom); otherwise "panel" takes the
     * platform panel insets, which installLookAndFeel reduced under Quaqua.
     */
    public static String getDefaultLayoutConstraints() {
        String defaultLayoutConstraints;
        if (isVioletAqua()) {
            defaultLayoutConstraints = "1lp 1lp 2lp 1lp";
        } else {
            defaultLayoutConstraints = "panel";
        }
        return defaultLayoutConstraints;
    }

    // maps a system look and feel class name to the one that is actually installed
    private static String mapLookAndFeelName(String lfName) {
        // Same decision chain as in installLookAndFeel, returned as a value. It has the same side
        // effect of setting usingAppleAquaLaf when a com.apple name is mapped.
        if (lfName.equals(appleLegacyLookAndFeel) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            return violetAquaLookAndFeel;
        } else if (lfName.equals(appleLookAndFeel) && javaVersion.isAtLeast("1.8") && osVersion.isAtLeast("10.10")) {
            usingAppleAquaLaf = true;
            return violetAquaLookAndFeel;
        } else if (lfName.equals(appleLegacyLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            return quaquaLookAndFeelName;
        } else if (lfName.equals(appleLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            usingAppleAquaLaf = true;
            return quaquaLookAndFeelName;
        } else if (lfName.equals(sunWindowsLookAndFeel) && javaVersion.isAtLeast("1.4")) {
            return jgoodiesWindowsLookAndFeel;
        }

        return lfName;
    }

    // maps an installed look and feel class name back to the system one
    private static String unmapLookAndFeelName(String lfName) {
        // Reverse of mapLookAndFeelName. A Violet Aqua name always maps back to the legacy Apple
        // name, a Quaqua name depends on usingAppleAquaLaf from an earlier mapping, and unknown
        // names are returned unchanged.
        if (lfName.equals(violetAquaLookAndFeelLegacy)) {
            return appleLegacyLookAndFeel;
        } else if (lfName.equals(quaquaLookAndFeelName)) {
            return usingAppleAquaLaf ? appleLookAndFeel : appleLegacyLookAndFeel;
        } else if (lfName.equals(jgoodiesWindowsLookAndFeel)) {
            return sunWindowsLookAndFeel;
        }

        return lfName;
    }

    public static void styleTextComponent(JTextComponent component) {
        // The "tabSize" document property sets tab width for the text views; 4 here, while the XML
        // and content-type editors below use 2.
        Document document = component.getDocument();
        document.putProperty("tabSize", new Integer(4));

        // getFontFor applies the configured display font and size to the TextArea default. The top
        // margin (2) is smaller than the other sides (5).
        component.setFont(getFontFor("TextArea"));
        component.setMargin(new Insets(2, 5, 5, 5));
    }

    public static void setTextComponentMargins(JTextComponent component) {
        component.setMargin(new Insets(5, 5, 5, 5));
    }

    public static void setupXmlEditor(JEditorPane xmlPane, boolean lineWrapping) {
        // Wrapping is on only when both the caller and the user interface configuration ask for
        // it, so the configuration can always turn it off.
        XMLEditorKit xmlEditorKit = new XMLEditorKit();
        xmlEditorKit.setLineWrappingEnabled(
            lineWrapping
            && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isLineWrap()
        );
        xmlPane.setEditorKit(xmlEditorKit);

        Document document = xmlPane.getDocument();
        document.putProperty("tabSize", new Integer(2));

        // Each XML token type gets its own color, all in plain style. Element names and prefixes
        // share one teal color, and attribute names and prefixes share one purple color.
        xmlEditorKit.setStyle("element-name", new Color(0x3f, 0x7f, 0x7f), Font.PLAIN);
        xmlEditorKit.setStyle("element-value", Color.black, Font.PLAIN);
        xmlEditorKit.setStyle("element-prefix", new Color(0x3f, 0x7f, 0x7f), Font.PLAIN);
        xmlEditorKit.setStyle("attribute-name", new Color(0x7f, 0, 0x7f), Font.PLAIN);
        xmlEditorKit.setStyle("attribute-value", new Color(0x2a, 0, 0xff), Font.PLAIN);
        xmlEditorKit.setStyle("attribute-prefix", new Color(0x7f, 0, 0x7f), Font.PLAIN);
        xmlEditorKit.setStyle("namespace-name", new Color(102, 102, 102), Font.PLAIN);
        xmlEditorKit.setStyle("namespace-value", new Color(0, 51, 51), Font.PLAIN);
        xmlEditorKit.setStyle("namespace-prefix", new Color(0, 102, 102), Font.PLAIN);
        xmlEditorKit.setStyle("Entity", Color.GRAY, Font.PLAIN);
        xmlEditorKit.setStyle("Comment", Color.BLUE, Font.PLAIN);
        xmlEditorKit.setStyle("Special", Color.DARK_GRAY, Font.PLAIN);
    }

    public static void setEditorContentType(JEditorPane editorPane, String contentType) {
        // honorDisplayProperties makes the pane's styled text use the component's own font, so the
        // monospaced font set afterwards is what appears.
        Document document = editorPane.getDocument();
        document.putProperty("tabSize", new Integer(2));

        editorPane.setContentType(contentType);
        editorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

        editorPane.setFont(getMonospacedFont());
    }

    public static void setLineWrapping(JEditorPane xmlPane, boolean lineWrapping) {
        // The pane must already use an XMLEditorKit, for example one set by setupXmlEditor; the
        // cast fails otherwise. updateUI rebuilds the views only when the wrapping state actually
        // changes, which avoids needless relayouts.
        XMLEditorKit xmlEditorKit = (XMLEditorKit) xmlPane.getEditorKit();
        lineWrapping = lineWrapping && CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isLineWrap();

        boolean isLineWrapping = xmlEditorKit.isLineWrapping();
        if (lineWrapping != isLineWrapping) {
            xmlEditorKit.setLineWrappingEnabled(lineWrapping);
            xmlPane.updateUI();
        }
    }

    /**
     * Returns the font for the given UI element, using the configured display font and size where set.
     */
    public static Font getFontFor(final String elementName) {
        String fontName;
        int fontStyle;
        int fontSize;
        Font font = null;

        // The element's default font, looked up as elementName + ".font", supplies the style and
        // size, and the family too when no display font is configured. The values fall back to
        // plain style, 11 points and "Sans-serif" when that key is missing.
        UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        font = UIManager.getFont(elementName + ".font");
        if (uiConfig.getDisplayFont() != null && !uiConfig.getDisplayFont().equals("Default")) {
            // Use a specific font and style
            fontName = uiConfig.getDisplayFont();
            fontStyle = (font != null) ? font.getStyle() : Font.PLAIN;
            fontSize = (font != null) ? font.getSize() : DEFAULT_FONT_SIZE;
        } else {
            // Use Default
            if (font != null) {
                // We got the element font (use its attributes)
                fontName = font.getFamily();
                fontStyle = font.getStyle();
                fontSize = font.getSize();
            } else {
                // We failed getting the element font, use default values
                fontName = "Sans-serif";
                fontStyle = Font.PLAIN;
                fontSize = DEFAULT_FONT_SIZE;
            }
        }

        // A configured size overrides the size in both branches. For example, with no display
        // font, a configured size of 14 and a 12-point Dialog element font, the result is Dialog
        // at 14 points.
        if (uiConfig.getDisplayFontSize() != null) {
            fontSize = uiConfig.getDisplayFontSize();
        }

        return new FontUIResource(fontName, fontStyle, fontSize);
    }

    /**
     * This provides the monospaced font in the currently configured UI size
     */
    public static Font getMonospacedFont() {
        // Only the configured size is used; the configured font name is ignored, and the family is
        // always "Monospaced". With no configured size the result is 11 points.
        UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

        int fontSize;
        if (uiConfig.getDisplayFontSize() != null) {
            fontSize = uiConfig.getDisplayFontSize();
        } else {
            fontSize = DEFAULT_FONT_SIZE;
        }

        return new FontUIResource("Monospaced", Font.PLAIN, fontSize);
    }

    /**
     * Returns the line height (ascent, descent and leading) of the font as measured by the
     * component's font metrics.
     */
    public static int getFontHeight(JComponent component, Font font) {
        FontMetrics fontMetrics = component.getFontMetrics(font);
        return fontMetrics.getHeight();
    }

    /**
     * @return true if quaqua is used. false otherwise
     */
    public static boolean isQuaqua() {
        // Compares the exact class name, so a subclass of the Quaqua look and feel would not
        // count.
        return quaquaLookAndFeelName.equals(UIManager.getLookAndFeel().getClass().getName());
    }

    public static boolean isVioletAqua() {
        return violetAquaLookAndFeel.equals(UIManager.getLookAndFeel().getClass().getName());
    }

    /**
     * This method lightens a color by a given percent
     *
     * @param color          Color to be lightened
     * @param percentForLoss Percentage for lightening
     * @return A lighter color
     */
    private static Color lightenColor(final Color color, final float percentForLoss) {
        // Lightens a color by dividing each channel by percentForLoss, which is meant to lie
        // between 0 and 1, and capping the result at 255.
        final int red = color.getRed(),
            green = color.getGreen(),
            blue = color.getBlue();

        // Smallest channel value a nonzero channel is raised to before dividing, so dim channels
        // change visibly. For percentForLoss 0.8, 1/(1-0.8) gives 5.
        final int ceiling = (int) (1.0 / (1.0 - percentForLoss));

        // Pure black would stay black after dividing, so it becomes an even gray at the ceiling
        // level, for example 5,5,5 at 0.8.
        if (red == 0 && green == 0 && blue == 0) {
            return new Color(ceiling, ceiling, ceiling);
        } else {
            int r = red, g = green, b = blue;
            // Zero channels stay zero unless all three are zero. For example, 100,0,200 at 0.8
            // becomes 125,0,250.
            if ((r > 0) && (r < ceiling)) {
                r = ceiling;
            }
            if ((g > 0) && (g < ceiling)) {
                g = ceiling;
            }
            if ((b > 0) && (b < ceiling)) {
                b = ceiling;
            }

            final Color converted = new Color(
                Math.min((int) (r / percentForLoss), 255),  // i.e. 255 max
                Math.min((int) (g / percentForLoss), 255),
                Math.min((int) (b / percentForLoss), 255)
            );

            return converted;
        }
    }

    /**
     * This method adds darkness to a color by 15%
     *
     * @param color Color to be darkened
     * @param dimPercentage not used
     * @return a darker color
     */
    public static Color dimColor(Color color, float dimPercentage) {
        // Scales each channel by a fixed 0.85 and truncates, so 200 becomes 170; the dimPercentage
        // argument does not affect the result.
        return new Color(
            Math.max((int) (color.getRed() * 0.85f), 0),
            Math.max((int) (color.getGreen() * 0.85f), 0),
            Math.max((int) (color.getBlue() * 0.85f), 0)
        );
    }

    /**
     * Runs the given task on the event dispatch thread and waits for it to finish.
     *
     * @param r
     */
    public static void runOnEventThread(Runnable r) {
        // Runs the task inline when already on the event dispatch thread, because invokeAndWait
        // cannot be called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                // Blocks until the task finishes. An interruption, or an exception thrown by the
                // task (which arrives wrapped in InvocationTargetException), is rethrown as an
                // unchecked RuntimeException.
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void addAquaContainerListener(Container container) {
        if (isVioletAqua()) {
            // A container listener is attached only under Violet Aqua; under other look and feels
            // the container is left unchanged.
            container.addContainerListener(new AquaContainerListener());
        }
    }

    // under Violet Aqua the rectangle is made 22 pixels taller
    public static java.awt.Rectangle padRectangleHeight(java.awt.Rectangle rectangle) {
        if (isVioletAqua()) {
            return new java.awt.Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height + 22);
        } else {
            // Returns the same instance, not a copy, so changes the caller makes to the result
            // also affect the input rectangle.
            return rectangle;
        }
    }

    public static void setFillsViewport(JTable table) {
        if (isQuaqua()) {
            // do nowt
        } else {
            // Outside Quaqua, the table stretches to the full viewport height, so the empty space
            // below the last row belongs to the table.
            table.setFillsViewportHeight(true);
        }
    }

    public static void setGroupBoxTitle(JPanel panel, String title) {
        if (UIUtils.isVioletAqua()) {
            // Violet Aqua draws the group box and its title from these client properties; other
            // look and feels get a TitledBorder, which replaces any existing border.
            panel.putClientProperty("JPanel.style", "groupBox");
            panel.putClientProperty("Aqua.groupBoxTitle", title);
        } else {
            panel.setBorder(new TitledBorder(title));
        }
    }

    public static void setScopeBarStyle(JTabbedPane tabbedPane) {
        if (UIUtils.isVioletAqua()) {
            // A new ScopeBarTabbedPaneUI replaces the pane's UI. Setting the pane opaque, and
            // marking it with a client property, only happens under Violet Aqua.
            TabbedPaneUI ui = (TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(tabbedPane);
            tabbedPane.setUI(ui);
            tabbedPane.setOpaque(true);
            tabbedPane.putClientProperty("Charles.opaque", Boolean.TRUE);
        }
    }

    public static void setAttachedTabStyle(JTabbedPane tabbedPane) {
        if (UIUtils.isVioletAqua()) {
            TabbedPaneUI ui = (TabbedPaneUI) ScopeBarTabbedPaneUI.createUI(tabbedPane);
            tabbedPane.setUI(ui);
            // The "attached" client property is read by the scope bar UI installed just above.
            tabbedPane.putClientProperty("ScopeBar.tabStyle", "attached");
        }

        // These Quaqua client properties are set under every look and feel, not only under Quaqua.
        tabbedPane.putClientProperty("Quaqua.Component.visualMargin", new Insets(-2, -2, 6, -2));
        tabbedPane.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
    }

    public static void removeBorder(JScrollPane scrollPane) {
        // An empty border, rather than null, so the scroll pane draws no frame and keeps a
        // non-null border.
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
    }

    public static void setDividerThickness(JSplitPane splitPane) {
        if (isVioletAqua()) {
            // A 1-pixel divider under Violet Aqua, 2 pixels otherwise.
            splitPane.setDividerSize(1);
        } else {
            splitPane.setDividerSize(2);
        }
    }

    private static void dumpComponentTree(Component component) {
        // Starts the dump at the root, with depth 0 and index -1, so the root line has no "#index"
        // prefix.
        dumpComponentTree(component, null, 0, -1);
    }

    private static void dumpComponentTree(Component component, DumpOptions dumpOptions) {
        dumpComponentTree(component, null, 0, -1);
    }

    /**
     * Prints one line per component to standard output and then recurses depth first into its
     * children. For example, a line might read "  #0 JButton "OK" @ 10x5 80x24
     * EmptyBorder(2,4,2,4)": position and size are both written with an "x" separator, and border
     * insets are listed top, left, bottom, right.
     */
    private static void dumpComponentTree(Component component, DumpOptions dumpOptions, int indentLevel, int index) {
        String indent = indent(indentLevel);

        StringBuilder sb = new StringBuilder();
        sb.append(indent);
        if (index != -1) {
            sb.append("#" + index + " ");
        }
        sb.append(component.getClass().getSimpleName());
        if (component.getName() != null) {
            sb.append(" \"" + component.getName() + "\"");
        } else if (component instanceof JLabel) {
            sb.append(" \"" + ((JLabel) component).getText() + "\"");
        }
        Rectangle bounds = component.getBounds();
        sb.append(" @ " + bounds.x + "x" + bounds.y + " " + bounds.width + "x" + bounds.height);

        Insets insets = null;
        Border border = null;

        if (component instanceof JComponent) {
            border = ((JComponent) component).getBorder();
        }
        if (border != null) {
            sb.append(" " + border.getClass().getSimpleName());
            insets = border.getBorderInsets(component);
            if (insets != null) {
                sb.append("(" + insets.top + "," + insets.left + "," + insets.bottom + "," + insets.right + ")");
            }
        }
        System.out.println(sb.toString());

        if (component instanceof Container) {
            Container container = (Container) component;

            Component[] components = container.getComponents();
            for (int i = 0; i < components.length; i++) {
                Component child = components[i];
                dumpComponentTree(child, dumpOptions, indentLevel + 1, i);
            }
        }
    }

    private static String indent(int indentLevel) {
        StringBuilder sb = new StringBuilder();
        // Two spaces per level, because indentLevel << 1 doubles the level; level 3 gives 6
        // spaces.
        for (int j = 0; j < indentLevel << 1; j++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static void setFramesTabStyle(JTabbedPane tabbedPane) {
        if (isVioletAqua()) {
            // Only under Violet Aqua is the pane's UI replaced with FramesTabbedPaneUI.
            TabbedPaneUI ui = (TabbedPaneUI) FramesTabbedPaneUI.createUI(tabbedPane);
            tabbedPane.setUI(ui);
        }
    }

    public static void applyDesktopHints(Graphics2D g2) {
        // "awt.font.desktophints" is the toolkit desktop property holding the platform's
        // text-rendering hints. Copying each hint onto g2 makes custom-drawn text match native
        // text rendering.
        Map<RenderingHints.Key,?> desktopHints = (Map<RenderingHints.Key,?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        Set<RenderingHints.Key> keySet = desktopHints.keySet();
        for (RenderingHints.Key key : keySet) {
            g2.setRenderingHint(key, desktopHints.get(key));
        }
    }

    public static void enableLcdText(JComponent component) {
        setLcdTextRendering(component, Boolean.TRUE);
    }

    /**
     * Marks whether the component may render LCD text.
     */
    public static void setLcdTextRendering(JComponent component, Boolean isEnabled) {
        // Stores the flag as a client property, where rendering code can look it up. Passing null
        // removes the property.
        component.putClientProperty("xk72.canRenderLCDText", isEnabled);
    }

    /**
     * @return True if active. False otherwise.
     */
    public static boolean isWindowActive(javax.swing.JComponent component) {
        // With no component to ask, the method assumes the window is active.
        if (component == null) {
            // we can't determine whether the window is active, so assume it is
            return true;
        }

        Object activeProperty = component.getClientProperty("Frame.active");
        // Only an explicit Boolean.FALSE counts as inactive; a missing property or any other value
        // counts as active.
        if (Boolean.FALSE.equals(activeProperty)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The whole tree gets its UI delegates refreshed first; invalidate and validate then re-lay it
     * out with the new sizes, and repaint shows the result.
     */
    private static void refreshComponent(Component component) {
        updateComponentTree(component);
        component.invalidate();
        component.validate();
        component.repaint();
    }

    /**
     * Depth first, with children updated before their parent. For a JMenu, getMenuComponents is
     * used, because its items live in its popup menu and are not among its ordinary children.
     */
    private static void updateComponentTree(Component component) {
        Component[] menuComponents = null;

        if (component instanceof JMenu) {
            menuComponents = ((JMenu) component).getMenuComponents();
        } else if (component instanceof Container) {
            menuComponents = ((Container) component).getComponents();
        }

        if (menuComponents != null) {
            for (Component child : menuComponents) {
                updateComponentTree(child);
            }
        }

        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            jComponent.updateUI();
        }
    }

    private static void styleTreeWithOptions(JTree tree, EnumSet<TreeOptions> treeOptions) {
        // Turns off the tree's connecting lines whatever options are passed.
        tree.putClientProperty("JTree.lineStyle", "None");

        if (treeOptions.contains(TreeOptions.CustomFont)) {
            Font font = getFontFor("Tree");
            tree.setFont(font);
            // make sure the rows are tall enough for the font
            tree.setRowHeight(Math.max(tree.getRowHeight(), getFontHeight(tree, font)));
        }
    }

    public static void styleTree(JTree sessionsTree) {
        // An empty option set applies only the line style; the tree keeps its font.
        styleTreeWithOptions(sessionsTree, EnumSet.noneOf(TreeOptions.class));
    }

    public static void styleTreeTable(JTreeTable treeTable) {
        // The styling is applied to the JTree used by the tree table.
        JTree tree = treeTable.getTree();
        styleTree(tree);
    }

    public static void styleMenuBar(JMenuBar jmenu) {
        try {
            // Referring to HeaderStyle needs the JGoodies Looks classes. If they are absent, the
            // resulting NoClassDefFoundError is caught and the menu bar stays unstyled.
            jmenu.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        } catch (NoClassDefFoundError e) {
            // JGoodies Looks is not available
        }
    }

    public static void styleToolBar(JToolBar jtoolbar) {
        try {
            jtoolbar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        } catch (NoClassDefFoundError e) {
            // JGoodies Looks is not available
        }

        // Set even when the JGoodies property above could not be set.
        jtoolbar.putClientProperty("Quaqua.ToolBar.style", "title");
    }

    public static void styleMenu(JMenu fileMenu) {
        // Asks the JGoodies look and feel to draw this menu without icons.
        fileMenu.putClientProperty("jgoodies.noIcons", true);
    }

    /**
     * Size in points used by applyEditorFont, getFontFor and getMonospacedFont when neither the
     * configuration nor the look and feel supplies a size.
     */
    private static final int DEFAULT_FONT_SIZE = 11;

    /**
     * Option set accepted by styleTreeWithOptions. CustomFont is its only constant, and it makes
     * the tree take the configured font and enlarge its rows to fit.
     */
    public enum TreeOptions {
        CustomFont;
    }

}
