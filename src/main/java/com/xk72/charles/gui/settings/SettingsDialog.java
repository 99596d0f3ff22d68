/*
 * Hosts one or more SettingsPanel instances in a dialog whose layout is built each time it goes
 * from hidden to shown: a single panel sits alone, several go into tabs in array order. OK, Apply
 * and Cancel lead into save or closeDialog. Save validates every panel with preSave before any
 * panel's save runs, then may persist the application configuration, close, and notify change
 * listeners. A state value guarded by stateMutex lets showAndWait block its caller until save,
 * closeDialog or dispose moves it off STATE_PENDING. Import and export read and write one panel's
 * configuration as XML through ConfigurationFiles.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport.Option;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.network.LocalNetworkAddress;
import com.renleto.util.ConfigurationFiles;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;
import java.awt.Component;
import java.awt.Container;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

public class SettingsDialog extends PackAwareJDialog {

    private static final Logger logger = Logger.getLogger(SettingsDialog.class.getName());
    /**
     * Dialog result codes kept in state and returned by showAndWait and getState.
     */
    private static int STATE_PENDING = 1;
    private static int STATE_SAVED = 2;
    private static int STATE_CLOSED = 3;
    /**
     * Starts at 0, matching none of the codes, until showAndWait sets STATE_PENDING; written only
     * under stateMutex.
     */
    private int state;
    /**
     * Kept by reference as given; null or empty is only rejected when the layout is built.
     */
    private final SettingsPanel[] panels;
    /**
     * When true, a successful save also calls CharlesContext.saveConfig().
     */
    private boolean saveConfig = true;
    /**
     * Read only in buildLayout, so it must be set before the dialog is first shown.
     */
    private boolean showApply;
    /**
     * Stays null when there is a single panel; getCurrentPanel and addHelpButton rely on that to
     * tell the two layouts apart.
     */
    private JTabbedPane tabPane;
    /**
     * Created on the first addChangeListener call, so it stays null while nobody has registered.
     */
    private EventListenerList listeners;
    private final Object stateMutex = new Object();

    public SettingsDialog(Frame owner, SettingsPanel panel) {
        this(owner, panel.getTitle(), panel);
    }

    public SettingsDialog(Frame owner, String title, SettingsPanel panel) {
        this(owner, title, new SettingsPanel[]{panel});
    }

    public SettingsDialog(Dialog owner, String title, SettingsPanel panel) {
        this(owner, title, new SettingsPanel[]{panel});
    }

    /**
     * The panels array is not checked here; buildLayout throws if it is null or empty.
     */
    public SettingsDialog(Dialog owner, String title, SettingsPanel[] panels) {
        super(owner, title);
        this.panels = panels;
        setFocusTraversalPolicy(new SettingsDialog.MyFocusTraversalPolicy());
    }

    public SettingsDialog(Frame owner, String title, SettingsPanel[] panels) {
        super(owner, title);
        this.panels = panels;
        setFocusTraversalPolicy(new SettingsDialog.MyFocusTraversalPolicy());
    }

    @Override
    public void setVisible(boolean b) {
        // The layout is built and the dialog centred on its owner only when going from hidden to
        // shown, so hiding an already hidden dialog, or showing a visible one, does neither.
        if (b && !isVisible()) {
            buildLayout();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(b);
    }

    /**
     * Blocks the calling thread until save or close moves the state off STATE_PENDING, then
     * returns the state seen on waking. An interrupt breaks the wait and returns the current
     * state, which may still be STATE_PENDING.
     */
    public int showAndWait() {
        setState(STATE_PENDING);
        setVisible(true);
        synchronized (stateMutex) {
            while (getState() == STATE_PENDING) {
                try {
                    stateMutex.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            return getState();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Waiters are woken only when the value actually changes, so setting the same state twice is
     * silent.
     */
    private void setState(int state) {
        synchronized (stateMutex) {
            if (this.state != state) {
                this.state = state;
                stateMutex.notifyAll();
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The title-bar close (DISPOSE_ON_CLOSE) disposes without closeDialog(), so a pending
        // showAndWait is ended here as closed.
        synchronized (stateMutex) {
            if (state == STATE_PENDING) {
                setState(STATE_CLOSED);
            }
        }
    }

    /**
     * Both listener methods synchronize on the dialog itself, not on stateMutex.
     */
    public synchronized void addChangeListener(ChangeListener l) {
        if (listeners == null) {
            listeners = new EventListenerList();
        }
        listeners.add(ChangeListener.class, l);
    }

    public synchronized void removeChangeListener(ChangeListener l) {
        if (listeners != null) {
            listeners.remove(ChangeListener.class, l);
        }
    }

    private void buildLayout() {
        // The title-bar close disposes the dialog, which the dispose override turns into
        // STATE_CLOSED.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(LayoutFactory.dialogLayout());
        if (panels == null || panels.length == 0) {
            throw new IllegalArgumentException("SettingsDialog must have at least one panel");
        }
        // Every panel is initialised before any is added, so a panel's components exist before the
        // layout packs them.
        for (SettingsPanel panel : panels) {
            panel.init();
        }
        // A single panel gets no tab pane; its wrapper uses no insets because the content pane
        // already supplies the dialog margins.
        if (panels.length == 1) {
            JPanel p = new JPanel(new MigLayout("wrap, fill, ins 0"));
            UIUtils.enableLcdText(p);
            p.add(panels[0], "push, grow");
            getContentPane().add(p, "push, grow");
        } else {
            tabPane = new JTabbedPane();
            UIUtils.enableLcdText(tabPane);
            UIUtils.addAquaContainerListener(tabPane);
            for (SettingsPanel panel : panels) {
                JPanel p = new JPanel(new MigLayout("wrap, fill"));
                p.add(panel, "push, grow");
                tabPane.add(panel.getTitle(), p);
            }
            getContentPane().add(tabPane, "push, grow");
        }

        JPanel ctrlPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
        UIUtils.enableLcdText(ctrlPanel);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setRequestFocusEnabled(true);
        cancelButton.addActionListener(new SettingsDialogActionListener(this));
        ctrlPanel.add(cancelButton, "tag cancel,split");

        if (showApply) {
            JButton applyButton = new JButton("Apply");
            applyButton.setRequestFocusEnabled(true);
            applyButton.addActionListener(new SettingsSaveListener(this));
            ctrlPanel.add(applyButton, "tag apply");
        }

        JButton okButton = new JButton("OK");
        okButton.setRequestFocusEnabled(true);
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new SettingsDialogSaveAction(this));
        ctrlPanel.add(okButton, "tag ok");

        // Help is offered if any panel has non-empty help text; Import and Export appear if any
        // panel is an ImportExportPanel, and are then shown only while such a panel is current.
        boolean hasHelp = false, showImport = false;
        for (SettingsPanel panel : panels) {
            if (panel.getHelp() != null && panel.getHelp().length() > 0) {
                hasHelp = true;
            }
            if (panel instanceof ImportExportPanel) {
                showImport = true;
            }
        }

        if (hasHelp) {
            addHelpButton(ctrlPanel);
        }
        if (showImport) {
            // Import / export stuff
            JButton importButton = new JButton("Import");
            JButton exportButton = new JButton("Export");

            importButton.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // The action works on whichever panel is selected when clicked, not on the
                    // panel current when the button was built.
                    SettingsPanel panel = getCurrentPanel();
                    if (panel instanceof ImportExportPanel) {
                        ImportExportPanel ie = (ImportExportPanel) panel;
                        JFileChooser fc = createXmlFileChooser();
                        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        int result = fc.showOpenDialog(SettingsDialog.this);
                        if (result == JFileChooser.APPROVE_OPTION) {
                            // A file that fails to parse gives null, which falls through to the
                            // wrong-type error below.
                            Object o = readConfigFile(fc.getSelectedFile());
                            // A full configuration or export holds many sections; the Option
                            // registered under the panel's title picks out this panel's section.
                            // With no Option for that title the whole object is left to the type
                            // check.
                            if (o instanceof CharlesConfiguration) {
                                Option option = ConfigurationImportExport.getInstance().getOption(panel.getTitle());
                                if (option != null) {
                                    o = option.get((CharlesConfiguration) o);
                                }
                            } else if (o instanceof CharlesExport) {
                                Option option = ConfigurationImportExport.getInstance().getOption(panel.getTitle());
                                if (option != null) {
                                    o = option.get((CharlesExport) o);
                                }
                            }
                            // Set only when the read object is an instance of the panel's
                            // configuration type; otherwise an error names the file and the
                            // expected type.
                            boolean okay = false;
                            // The configuration class is the panel's type argument for ImportExportPanel
                            java.lang.reflect.Type cType = LocalNetworkAddress.resolveTypeArgument(ie.getClass(), ImportExportPanel.class, 0);
                            Class<?> origClazz = cType instanceof Class ? (Class<?>) cType : null;
                            if (o != null && origClazz.isInstance(o)) {
                                @SuppressWarnings("unchecked") Configuration c = (Configuration) o;
                                ie.setImportedConfiguration(c);
                                okay = true;
                            }
                            if (!okay) {
                                CharlesContext.getInstance().error("Incorrect configuration type", String.format("The file '%s' did not contain configuration of type %s", fc.getSelectedFile(), origClazz.getSimpleName()));
                            }
                        }
                    }
                }

                /**
                 * Sets the imported configuration on the panel through an unchecked cast
                 */
                @SuppressWarnings("unchecked")
                private <T extends Configuration> void applyImportedConfiguration(SettingsPanel panel, T configuration) {
                    ImportExportPanel<T> ie = (ImportExportPanel<T>) panel;
                    ie.setImportedConfiguration(configuration);
                }

            });

            exportButton.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    SettingsPanel panel = getCurrentPanel();
                    if (panel instanceof ImportExportPanel) {
                        ImportExportPanel ie = (ImportExportPanel) panel;
                        JFileChooser fc = createXmlFileChooser();
                        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        // Proposes the panel title as the file name; e.g. a panel titled "Rewrite"
                        // suggests "Rewrite.xml".
                        fc.setSelectedFile(new File(panel.getTitle() + ".xml"));
                        int result = fc.showSaveDialog(SettingsDialog.this);
                        if (result == JFileChooser.APPROVE_OPTION) {
                            File f = fc.getSelectedFile();
                            // A chosen name without the extension gets it appended, so "rules" is
                            // written as "rules.xml" in the same folder.
                            if (!f.getName().endsWith(".xml")) {
                                f = new File(f.getParentFile(), f.getName() + ".xml");
                            }
                            Configuration configuration = ie.getExportConfiguration();
                            SettingsDialog.writeConfigFile(configuration, f);
                        }
                    }
                }
            });

            // Holds Import and Export together so one visibility change shows or hides both
            // buttons.
            JPanel impExpPanel = new EnableAwareJPanel(new MigLayout("fill,ins 0", "[center]"));
            impExpPanel.add(importButton, "split,wmin button");
            impExpPanel.add(exportButton, "wmin button");

            if (tabPane != null) {
                // With tabs, the listener is handed this panel so its visibility can follow tab
                // selection; with one panel the setting below is final.
                tabPane.addChangeListener(new SettingsPanelVisibilityListener(this, impExpPanel));
            }

            impExpPanel.setVisible(getCurrentPanel() instanceof ImportExportPanel);
            // MigLayout hidemode 2 gives the hidden panel zero size and zero gaps, so the control
            // row does not keep an empty slot.
            ctrlPanel.add(impExpPanel, "hidemode 2");
        }

        getContentPane().add(ctrlPanel, "gaptop u");

        // Command+W or Escape to close Dialog
        if (MacOSIntegrations.isSupported()) {
            // The menu shortcut key is Command on macOS, so Command+W closes like the window's
            // close button.
            getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
        }
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        // Escape and the shortcut above both run closeDialog, which disposes the dialog and marks
        // it closed without saving.
        getRootPane().getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        getRootPane().setFocusable(true);

        setResizable(true);
        // Packing here sizes the dialog to the newly built content before setLocationRelativeTo
        // centres it.
        pack();
    }

    private void addHelpButton(JPanel ctrlPanel) {
        // Help stuff
        JButton helpButton = new JButton("Help");
        // Client properties asking the Quaqua and Aqua look and feels to draw the round help-style
        // button.
        helpButton.putClientProperty("Quaqua.Button.style", "help");
        helpButton.putClientProperty("JButton.buttonType", "help");
        ctrlPanel.add(helpButton, "tag help");

        helpButton.addActionListener(new SettingsHelpListener(this));
        // With one panel the enabled state is fixed now; with tabs a listener on tab changes gets
        // the button to update it.
        if (panels.length == 1) {
            // no tabs
            helpButton.setEnabled(panels[0].getHelp() != null);
        } else {
            tabPane.addChangeListener(new HelpButtonStateListener(this, helpButton));
        }
    }

    /**
     * Tabs are added in panels order, so the selected tab index is also the index into panels.
     */
    final SettingsPanel getCurrentPanel() {
        SettingsPanel panel;
        if (tabPane != null) {
            int selectedIndex = tabPane.getSelectedIndex();
            panel = panels[selectedIndex];
        } else {
            panel = panels[0];
        }
        return panel;
    }

    private JFileChooser createXmlFileChooser() {
        final JFileChooser fc = FileChooserUtil.configuredFileChooser();

        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xml");
        // The filter description uses the dialog title; e.g. "Proxy Settings" gives "Proxy
        // Settings XML Files".
        filter.setDescription(getTitle() + " XML Files");
        fc.addChoosableFileFilter(filter);

        return fc;
    }

    /**
     * Any exception while reading is logged and turned into null, so callers see no exception.
     */
    private static Object readConfigFile(File f) {
        try {
            return ConfigurationFiles.readFromFile(f);
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
        }
        return null;
    }

    /**
     * Returns false instead of throwing; the failure is only logged.
     */
    static boolean writeConfigFile(Configuration c, File f) {
        try {
            ConfigurationFiles.writeToFile(f, c);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
        }
        return false;
    }

    /**
     * @param close this "commits" the dialog's changes and, if true, disposes the Dialog too
     */
    protected boolean save(boolean close) {
        // Runs in two passes: every panel's preSave must succeed before any save runs, so a
        // validation error leaves all panels unsaved. A false from save stops the loop, though
        // panels earlier in the array have already saved.
        try {
            for (SettingsPanel panel : panels) {
                try {
                    // A false from preSave aborts the whole save without a message from this
                    // dialog.
                    if (!panel.preSave()) {
                        return false;
                    }
                } catch (SettingsException e) {
                    // The field, if given, prefixes the message; e.g. field "Port" and message
                    // "must be a number" show "Port: must be a number".
                    String field = e.getField();
                    ExtendedJOptionPane.showMessageDialog(
                            this,
                            (field != null ? (field + ": ") : "") + e.getMessage(),
                            panel.getTitle() + " Error",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            for (SettingsPanel panel : panels) {
                if (!panel.save()) {
                    return false;
                }
            }

            // The application configuration is written only after every panel has saved, and never
            // when saveConfig is false.
            if (saveConfig) {
                CharlesContext.getInstance().saveConfig();
            }

            // Closing comes before listeners are notified and before STATE_SAVED is set, so the
            // state passes through STATE_CLOSED first.
            if (close) {
                closeDialog();
            }

            fireChangeEvent(new ChangeEvent(this));
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, e.toString(), e);
            ExtendedJOptionPane.showMessageDialog(this, e, "Charles Settings", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        setState(STATE_SAVED);
        return true;
    }

    private void fireChangeEvent(ChangeEvent evt) {
        if (listeners != null) {
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(evt);
            }
        }
    }

    final void closeDialog() {
        // dispose already ends a pending wait as closed; the setState here then finds no change
        // and stays silent, while other states are still moved to closed.
        dispose();
        setState(STATE_CLOSED);
    }

    public boolean isSaveConfig() {
        return saveConfig;
    }

    public void setSaveConfig(boolean saveConfig) {
        this.saveConfig = saveConfig;
    }

    public boolean isShowApply() {
        return showApply;
    }

    public void setShowApply(boolean showApply) {
        this.showApply = showApply;
    }

    // While the default component is looked up, only buttons, combo boxes, text components and toggle buttons are accepted
    static class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
        /**
         * Per-thread flag that is true only while getDefaultComponent is running, so accept
         * filters only during that lookup.
         */
        private static final ThreadLocal<boolean[]> defaultLookupActive = new BooleanArrayThreadLocal();

        @Override
        public Component getDefaultComponent(Container container) {
            defaultLookupActive.get()[0] = true;
            try {
                // The finally block clears the flag even if the lookup throws. If no button, combo
                // box, text component or toggle button qualifies, e.g. a panel holding only a
                // list, the unfiltered lookup after it picks the component.
                Component c = super.getDefaultComponent(container);
                if (c != null) {
                    return c;
                }
            } finally {
                defaultLookupActive.get()[0] = false;
            }
            return super.getDefaultComponent(container);
        }

        @Override
        protected boolean accept(Component aComponent) {
            // Outside a default-component lookup, ordinary Tab traversal accepts whatever the
            // layout policy accepts.
            boolean accept = super.accept(aComponent);
            if (defaultLookupActive.get()[0]) {
                return accept && isFocusableControl(aComponent);
            } else {
                return accept;
            }
        }

        private static boolean isFocusableControl(Component c) {
            return (c instanceof JButton ||
                    c instanceof JComboBox ||
                    c instanceof JTextComponent ||
                    c instanceof JToggleButton);
        }
    }

    /**
     * Edits one item, such as a table row, for a settings panel. It is modal over the dialog the
     * component is in; saving tells the change listeners and leaves the configuration file to that
     * dialog.
     */
    public static class SubSettingsDialog extends SettingsDialog {

        public SubSettingsDialog(Component parent, String title, SettingsPanel panel) {
            // The owner is the nearest Dialog enclosing parent; a null parent, or one with no
            // Dialog ancestor, gives a dialog with no owner.
            super(parent != null ? (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, parent) : null, title, panel);
            setModal(true);
            // Saving here updates the panel and notifies listeners but does not write the
            // application configuration.
            setSaveConfig(false);
        }
    }
}
