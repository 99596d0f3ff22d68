/*
 * Shows one recorded session as a panel split in two: one side has tabs for a structure tree and a
 * sequence view (a tree or a table, by configuration), and the other side shows the view panel for
 * the selected nodes. The user-interface configuration decides the split orientation, divider
 * positions, selected tab, auto-scroll, regex filtering and the sequence size limit, and property
 * listeners keep the panel in step when it changes. The sequence view's filter is rebuilt from the
 * focus checkbox and the keyword field. Saving, the title and closing are tied to the session's
 * file, dirty flag and recording state.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ActionRegistry;
import com.xk72.charles.gui.lib.RegexFilter;
import com.xk72.charles.gui.lib.FileChooserUtil;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.DelegateAction;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.navigator.NavigatorTransferHandler;
import com.xk72.charles.gui.navigator.NavigatorView;
import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.session.actions.ExportSessionAction;
import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.session.popups.TransactionPopupMenu;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeContainer;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.renleto.util.BackgroundTasks;
import com.renleto.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
* Base class for session frames, showing the session's structure and sequence
* navigators beside the view of the selected nodes.
*/
public abstract class AbstractSessionFrame extends SavableJPanel implements com.xk72.charles.gui.session.cache.NodeSelectionListener {
	private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.session.AbstractSessionFrame");

	private static final String SEQUENCE_TAB_TITLE = "Sequence";
	private static final String STRUCTURE_TAB_TITLE = "Structure";

	/**
	 * Configuration keys for the divider position, stored separately for side-by-side and stacked
	 * layouts so that each orientation keeps its own position.
	 */
	private static final String DIVIDER_HORIZONTAL_KEY = "SessionFrame.splitPlane.dividerLocation.horizontal";
	private static final String DIVIDER_VERTICAL_KEY = "SessionFrame.splitPlane.dividerLocation.vertical";
	private static final String NAV_TABS_MODE_KEY = "SessionFrame.navTabs.mode";
	/**
	 * Configuration keys for whether sequence keywords are regular expressions and for the
	 * sequence size limit, read with defaults of false and 0.
	 */
	private static String FILTER_REGEX_KEY = "sequence.filterRegex";
    private static String MAX_TRANSACTIONS_KEY = "sequence.maxTransactions";
    /**
     * Copied from configuration during setup; the filter and auto-scroll helpers read these flags.
     */
    boolean autoScrollSequence;
    boolean sequenceFilterRegex;
    protected com.xk72.charles.gui.AppSettingsHolder ctx;
	private String name;
    /**
     * The view panel now shown in the right-hand area, or null when nothing is shown; replaced
     * through setCurrentViewPanel and cleared by clearViewer.
     */
    com.xk72.charles.gui.transaction.frames.TransactionFrameBase currentViewPanel;
	protected final Session session;
	private NavigatorView<ModelNode> structureNav;
    NavigatorView<ModelNode> sequenceNav;
    JTabbedPane navTabs;
    /**
     * Last orientation applied by updateOrientation, where 0 means side by side and any other
     * value means stacked; reported as the "orientation" property.
     */
    private int orientation;
    private JPanel rightPanel;
	JSplitPane splitPane;
	protected ActionRegistry actionSwitchboard;
	final JCheckBox sequenceFocusFilter = new JCheckBox("Focused");
	private final JTextField sequenceKeywordFilter = new JTextField(3);
	final JTextArea sequenceHelp = LayoutFactory.plainTextArea("");

	/**
	 * Nodes last given to the viewer; clearViewer strips their no-expire property before dropping
	 * them.
	 */
	ModelNode[] selectedNodes;
	private final LocationFilterRegistry hostFocusManager;
	/**
	 * A single refresher instance, so the listener that init registers with the focus manager can
	 * be removed again in setClosed.
	 */
	private final FilterChangeRefresher filterChangeRefresher = new FilterChangeRefresher(this);
	private final Action repeatTransactionAction = new RepeatSelectionAction(this, "Repeat");
	private final Action advancedRepeatTransactionAction = new AdvancedRepeatSelectionAction(this, "Advanced Repeat…");
    private final Action composeAction = new ComposeSelectionAction(this, "Compose");
	private final Action validateTransactionAction = new ValidateSelectionAction(this, "Validate");
	private final Action publishTransactionAction = new PublishSelectionAction(this, "Publish Gist");
	final AdvancedFindDialog findDialog;
    /**
     * Bumped on every filter refresh request, and the new value is passed to the background task
     * that reapplies the filter.
     */
    int sequenceFilterSequence;
	private final MouseAdapter popupMouseAdapter = new SessionPopupMouseListener(this);
	private final KeyAdapter keyAdapter = new NodeDeleteKeyAdapter(this);
	private JScrollPane sequenceNavPanel;

    // Called to create a session frame for an existing Session, e.g. a saved session
	public AbstractSessionFrame(Session session, File file) {
        // A saved session must have a file, so a null file fails here before any other setup runs.
        if (file == null) throw new NullPointerException("File is null");
        // ctx and hostFocusManager are set before init runs, because init reads both.
        this.ctx = com.xk72.charles.gui.AppSettingsHolder.getInstance();
        this.session = session;
        this.hostFocusManager = ctx.getHostFocusManager();
		// Sets the frame name from the file name; this runs before init installs the save action.
		setFile(file);
        this.findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);
        // Runs last, after the find dialog exists and the session is stored.
        init();
    }

    // Called to create a session frame for a new, un-saved session
	public AbstractSessionFrame(Session session, String name) {
        // Unsaved sessions have no file yet, so the given name alone becomes the frame name and
        // title.
        this.ctx = com.xk72.charles.gui.AppSettingsHolder.getInstance();
        this.session = session;
        this.hostFocusManager = ctx.getHostFocusManager();
		setName(name);
        this.findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);
        init();
	}

    @Override
    public void removeNotify() {
		// The find dialog is owned by this frame, so it is disposed of when the frame leaves the
		// component hierarchy.
		findDialog.dispose();
		super.removeNotify();
    }

    /**
     * A closed frame stops following the focused hosts, which outlive it.
     */
    @Override
    public void setClosed(boolean closed) throws PropertyVetoException {
        super.setClosed(closed);
        if (closed) {
            hostFocusManager.removeFilterListener(filterChangeRefresher);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs at FINER level, which makes it possible to check that closed frames are being
        // collected.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Finalised instance of AbstractSessionFrame");
        }
        super.finalize();
    }

    protected void init() {
        // The selection listener field is initialised before the constructor body runs, so it is
        // already set here even though it is declared further down.
        session.addModelDescendantListener(selectionListener);

        final AbstractSessionFrame frame = this;
        final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

        // The same handler type listens to both layout keys, since either key can change the split
        // orientation, depending on which tab is selected.
        uiConfig.addPropertyChangeListener("sessionNavSequenceLayout", new OrientationPropertyHandler(uiConfig, frame));
        uiConfig.addPropertyChangeListener("sessionNavStructureLayout", new OrientationPropertyHandler(uiConfig, frame));

        this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        UIUtils.setDividerThickness(splitPane);
        add(this.splitPane, BorderLayout.CENTER);

        // The structure navigator is built before the sequence navigator, and both must exist
        // before the sequence controls below read the sequence data source.
        createStructureNav();
        createSequenceNav();

        // Set sequence controls from config
        frame.autoScrollSequence = uiConfig.isAutoScroll();
        frame.sequenceFilterRegex = uiConfig.getBooleanProperty(FILTER_REGEX_KEY, false);
        ((com.xk72.charles.gui.session.cache.NodeCache) frame.sequenceNav.getDataSource()).setMaxSize(uiConfig.getIntProperty(MAX_TRANSACTIONS_KEY, 0));
        frame.sequenceFocusFilter.setSelected(uiConfig.isSequenceFocused());

        // Registered for every property, not only named ones, so it can follow any configuration
        // change that affects the sequence.
        uiConfig.addPropertyChangeListener(new SessionPropertyHandler(uiConfig, frame, (byte)0));


        JPanel sequenceNavigationPanel = new JPanel();
        sequenceNavigationPanel.setLayout(new BorderLayout());
        sequenceNavPanel = new JScrollPane(frame.sequenceNav.getComponent());
        UIUtils.removeBorder(sequenceNavPanel);
        sequenceNavigationPanel.add(sequenceNavPanel, BorderLayout.CENTER);

        JPanel helpPanel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        sequenceKeywordFilter.getDocument().addDocumentListener(new SessionFrameDocumentListener(frame));
        sequenceFocusFilter.addItemListener(new SequenceFocusListener(frame, uiConfig));
        // This listener is the one removed in setClosed, so the shared focus manager does not keep
        // calling a closed frame.
        hostFocusManager.addFilterListener(filterChangeRefresher);
        helpPanel.add(new JLabel("Filter:"));
        helpPanel.add(sequenceKeywordFilter, "push, grow");
        helpPanel.add(sequenceFocusFilter);

        JButton settingsButton = new JButton("Settings");
        settingsButton.addActionListener(new SequenceSettingsAction(frame));
        helpPanel.add(settingsButton, "wmin button, wrap");
        // The help area starts hidden and is drawn in red when shown.
        frame.sequenceHelp.setForeground(Color.red);
        frame.sequenceHelp.setVisible(false);
        helpPanel.add(frame.sequenceHelp, "push, grow");
        sequenceNavigationPanel.add(helpPanel, BorderLayout.SOUTH);


        frame.navTabs = new JTabbedPane(JTabbedPane.TOP);
        UIUtils.setScopeBarStyle(frame.navTabs);

        JScrollPane structureNavigationPanel = new JScrollPane(frame.structureNav.getComponent());
        UIUtils.removeBorder(structureNavigationPanel);

        // Tab order is a contract: index 0 is Structure and 1 is Sequence, and activeNavigator,
        // updateOrientation, toggleNavTab and the restore step below all rely on those indices.
        frame.navTabs.add(STRUCTURE_TAB_TITLE, structureNavigationPanel);
        frame.navTabs.add(SEQUENCE_TAB_TITLE, sequenceNavigationPanel);
        frame.splitPane.add(frame.navTabs);

        // Restore the selected nav tab
        String selectedNavTab = uiConfig.getStringProperty(NAV_TABS_MODE_KEY, null);
        // Restores the tab by its title; an unknown or missing value leaves the first tab,
        // Structure, selected.
        if (selectedNavTab != null) {
            if (selectedNavTab.equals(STRUCTURE_TAB_TITLE)) {
                frame.navTabs.setSelectedIndex(0);
            } else if (selectedNavTab.equals(SEQUENCE_TAB_TITLE)) {
                frame.navTabs.setSelectedIndex(1);
            }
        }

        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        frame.splitPane.add(rightPanel);

        // Must come after the tabs and the sequence scroll pane exist, because it reads the
        // selected tab and may swap the navigator inside that scroll pane.
        updateOrientation();
        splitPane.validate();
        // Added after updateOrientation has set the divider, so restoring the stored position does
        // not reach this listener; later orientation changes do.
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new SplitDividerListener(frame, uiConfig));

        frame.navTabs.addChangeListener(new NavTabsModeListener(frame, uiConfig));
        // Gives the shared focus manager the focused hosts from the focus configuration.
        hostFocusManager.setConfiguration(ctx.getConfiguration().getFocusConfiguration().getHosts());

        // The save actions are set at the end of init, so setFile in the file constructor ran
        // while getSaveAction could still return null.
        setSaveAction(new SaveSessionAction(this));

        setSaveAsAction(new SaveSessionAsAction(this));

        setCloseAction(new CloseSessionAction(this));
    }

    @Override
    protected boolean isPromptToSave() {
        // Whether closing asks to save follows a user preference; setPromptToSave writes that
        // preference back and saves the configuration at once.
        return ctx.getConfiguration().getUserInterfaceConfiguration().isPromptToSaveSessions();
    }

    @Override
    protected boolean showDontShowPrompt() {
        return true;
    }

    @Override
    protected void setPromptToSave(boolean promptToSave) {
        ctx.getConfiguration().getUserInterfaceConfiguration().setPromptToSaveSessions(promptToSave);
        ctx.saveConfig();
    }


    // Focus the navigator of the currently visible tab
    @Override
    public Component getInitialFocusComponent() {
        // Uses whichever navigator the selected tab shows.
        return activeNavigator().getComponent();
    }

    // Stops recording into this session, if it is the recording session, then closes the frame
    @Override
    protected boolean close() {
        // A session that is still recording is detached from the proxy first, so closing does not
        // leave the proxy recording into a closed frame.
        if (ctx.getProxyManager().getRecordingSession() == session) {
            ctx.getProxyManager().setRecordingSession((Session) null);
        }
        return super.close();
    }

    @Override
    public void switchActions(ActionRegistry actionSwitchboard) {
        super.switchActions(actionSwitchboard);

        actionSwitchboard.getAction("clear").setDelegate(new ClearSessionFrameAction(this));
        // Export suggests the file name without its extension as a name, for example "trace" for
        // trace.chls, or null for a session that was never saved.
        actionSwitchboard.getAction("export").setDelegate(new ExportSessionAction(session, getFile() != null ? Strings.removeExtension(getFile().getName()) : null));
        actionSwitchboard.getAction("find").setDelegate(new ShowFindDialogAction(this));
        actionSwitchboard.getAction("findNext").setDelegate(new FindNextAction(this));
        actionSwitchboard.getAction("findPrevious").setDelegate(new FindPreviousAction(this));
        actionSwitchboard.getAction("compose").setDelegate(composeAction);
        actionSwitchboard.getAction("composeNew").setDelegate(new ComposeNewAction(session));

        // Stored before the two calls below, because both read this field.
        this.actionSwitchboard = actionSwitchboard;

        populateViewMenu();
        switchSelectionActions();
    }

    private void populateViewMenu() {
        // Only the selected frame may rebuild the shared View menu; the menu is reset on each call
        // and then refilled.
        if (!actionSwitchboard.isFrameSelected(this)) return;
        ViewMenu viewMenu = (ViewMenu) actionSwitchboard.getMenu("view");
        viewMenu.reset();
        // Command or Ctrl with 9 selects the Structure tab and with 0 selects Sequence, using the
        // platform's menu shortcut modifier.
        viewMenu.add(new ShowStructureTabAction(this, "Structure"))
                .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        viewMenu.add(new ShowSequenceTabAction(this, "Sequence"))
                .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        viewMenu.addSeparator();

        // If a transaction frame is active, then switch its view actions here!
        com.xk72.charles.gui.transaction.frames.TransactionFrameBase transactionFrame = getCurrentViewPanel();
        if (transactionFrame != null) {
            // The active transaction view adds its own items to the menu between the two
            // separators.
            transactionFrame.switchActions(actionSwitchboard);
        }
        // Avoids two separators in a row when the transaction view added nothing or ended with a
        // separator.
        if (!viewMenu.isLastIsSeparator()) viewMenu.addSeparator();
        viewMenu.addDefaultItems();
    }

    protected void switchSelectionActions() {
        // Requires actionSwitchboard to be set, which switchActions does before calling this.
        if (!actionSwitchboard.isFrameSelected(this)) return;
        DelegateAction repeatAction = actionSwitchboard.getAction("repeatTransactionAction");
        DelegateAction advancedRepeatAction = actionSwitchboard.getAction("advancedRepeatTransactionAction");
        DelegateAction validateAction = actionSwitchboard.getAction("validateTransactionAction");
        DelegateAction publishAction = actionSwitchboard.getAction("publishTransactionAction");

        // A null selection clears all four shared delegates; otherwise this frame's repeat,
        // advanced repeat, validate and publish actions act on the selection.
        ModelNode[] mns = activeNavigator().getSelectedNodes();
        if (mns != null) {
            repeatAction.setDelegate(repeatTransactionAction);
            advancedRepeatAction.setDelegate(advancedRepeatTransactionAction);
            validateAction.setDelegate(validateTransactionAction);
            publishAction.setDelegate(publishTransactionAction);
        } else {
            repeatAction.setDelegate(null);
            advancedRepeatAction.setDelegate(null);
            validateAction.setDelegate(null);
            publishAction.setDelegate(null);
        }
    }

    @Override
    public boolean isDirty() {
        // The dirty flag belongs to the session, not to the panel, so both of these calls pass
        // straight through to it.
        return session.isDirty();
    }

    @Override
    public void setDirty(boolean dirty) {
        session.setDirty(dirty);
    }

    @Override
    public void setFile(File file) {
        super.setFile(file);

        // Set the name of the frame to be the file name without its extension
        if (file != null) {
            // Only the last extension is cut, for example "archive.tar.chls" becomes
            // "archive.tar", while a name with no dot is kept whole.
            String name = file.getName();
            int ix = name.lastIndexOf(".");
            if (ix != -1) {
                name = name.substring(0, ix);
            }
            setName(name);
        }

        // The label loses its ellipsis once a file exists, because saving then needs no file
        // dialog.
        if (getSaveAction() != null) {
            getSaveAction().putValue(Action.NAME, file != null ? "Save Session" : "Save Session…");
        }
    }

	@Override
	public String getName() {
		return name;
	}

    @Override
    public void setName(String name) {
		// The name is kept in this class's own field, which getName returns.
		String oldName = this.name;
		this.name = name;

		// Fires a change when the two names differ or when either is null, so setting null over
		// null still fires; the title is updated in every case.
		if (oldName != name || oldName == null || name == null || !oldName.equals(name)) {
			firePropertyChange("name", oldName, name);
		}
		setTitleFromName(name);
	}

	protected void setTitleFromName(String name) {
		if (name != null) {
            // A " *" suffix marks the session that is being recorded into, for example "Session 1
            // *".
            boolean isRecording = ctx.getProxyManager().getRecordingSession() == session;
			setTitle(name + (isRecording ? " *" : ""));
		} else {
            setTitle(null);
        }
	}

    public void updateName() {
		// Sets the same name again so the title picks up a change in recording state.
		setName(name);
	}

	@Override
	protected File approveFile(File file) {
		// Add the session file extension when the name has none.
		String fileName = file.getName();
		// Only a name with no dot at all gets ".chls", so "trace" becomes "trace.chls" while
		// "trace.txt" and ".hidden" stay as they are.
		int ix = fileName.lastIndexOf(".");
		if (ix == -1) {
			return new File(file.getParentFile(), fileName + ".chls");
		} else {
			return file;
		}
	}

	@Override
	protected JFileChooser fileChooser() {
		// Adds a .chls filter to the chooser's list of choosable filters.
		JFileChooser chooser = FileChooserUtil.configuredFileChooser();
		ExtensionFileFilter sessionFilter = new ExtensionFileFilter();
		sessionFilter.addExtension("chls");
		sessionFilter.setDescription("Charles Session File");
		chooser.addChoosableFileFilter(sessionFilter);

		return chooser;
	}

	/**
	 * Builds the same split layout as init, but wires the structure navigator inline and builds
	 * the sequence controls through createSequencePanel; unlike init it does not set the focus
	 * configuration or the save and close actions.
	 */
	private void buildUi() {
		final AbstractSessionFrame frame = this;
		final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();

		uiConfig.addPropertyChangeListener("sessionNavSequenceLayout", new OrientationPropertyHandler(uiConfig, frame));
		uiConfig.addPropertyChangeListener("sessionNavStructureLayout", new OrientationPropertyHandler(uiConfig, frame));
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		UIUtils.setDividerThickness(splitPane);
		add(splitPane, BorderLayout.CENTER);

		structureNav = new com.xk72.charles.gui.session.trees.StructureTreeNavigator(new com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder(session, hostFocusManager));
		structureNav.addChangeListener(new NavigatorChangeListener(frame));
		structureNav.addActionListener(new NavigatorActionListener(frame, (byte)0));
		structureNav.getComponent().addMouseListener(popupMouseAdapter);
		structureNav.getComponent().addKeyListener(keyAdapter);
		structureNav.getComponent().setTransferHandler(new NavigatorTransferHandler(structureNav.getComponent().getTransferHandler(), session));

		// The sequence navigator must exist before createSequencePanel, which reads its data
		// source and wraps its component.
		createSequenceNav();

		// Create the sequence panel
		JPanel sequenceNavigationPanel = createSequencePanel(uiConfig);


		navTabs = new JTabbedPane(JTabbedPane.TOP);
        UIUtils.setScopeBarStyle(navTabs);

		JScrollPane structureNavigationPanel = new JScrollPane(structureNav.getComponent());
		UIUtils.removeBorder(structureNavigationPanel);

		navTabs.add(STRUCTURE_TAB_TITLE, structureNavigationPanel);
		navTabs.add(SEQUENCE_TAB_TITLE, sequenceNavigationPanel);
		splitPane.add(navTabs);

        // Restore the selected nav tab
        String selectedNavTab = uiConfig.getStringProperty(NAV_TABS_MODE_KEY, null);
        if (selectedNavTab != null) {
			if (selectedNavTab.equals(STRUCTURE_TAB_TITLE)) {
                navTabs.setSelectedIndex(0);
            } else if (selectedNavTab.equals(SEQUENCE_TAB_TITLE)) {
                navTabs.setSelectedIndex(1);
            }
        }

		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		splitPane.add(rightPanel);

		updateOrientation();
        splitPane.validate();
		splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new SplitDividerListener(frame, uiConfig));

		navTabs.addChangeListener(new NavTabsModeListener(frame, uiConfig));
    }


    private void refreshSequenceNav() {
        UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();
        // Layout 0 expects the tree navigator and any other value expects the table navigator; the
        // navigator is rebuilt only when the current one is the wrong kind.
        boolean needsRefresh = uiConfig.getSessionNavSequenceLayout() == 0 ? !(sequenceNav instanceof com.xk72.charles.gui.session.trees.SequenceTreeNavigator) : !(sequenceNav instanceof com.xk72.charles.gui.session.tables.ModelNodeNavigator);
        if (needsRefresh) {
            createSequenceNav();
            // The rebuilt navigator replaces the old one inside the existing scroll pane, so the
            // surrounding panel and filter controls stay in place.
            sequenceNavPanel.setViewportView(sequenceNav.getComponent());
        }
    }

    private void createSequenceNav() {
        // Each call builds a new navigator with a new auto-scroll listener, so the popup, key,
        // change and action listeners are attached again below.
        AutoScrollSelectionListener sequenceListener = new AutoScrollSelectionListener(this);
        UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();
		if (uiConfig.getSessionNavSequenceLayout() == 0) {
			// Layout 0 builds a tree over the session; any other value builds a table.
			com.xk72.charles.gui.session.trees.SessionSequenceTree sequenceTree = new com.xk72.charles.gui.session.trees.SessionSequenceTree(session, sequenceListener);
			sequenceNav = new com.xk72.charles.gui.session.trees.SequenceTreeNavigator(sequenceTree);
		} else {
			com.xk72.charles.gui.session.tables.SessionSequenceTable sequenceTable = new com.xk72.charles.gui.session.tables.SessionSequenceTable(session, sequenceListener);
			sequenceNav = new com.xk72.charles.gui.session.tables.ModelNodeNavigator(sequenceTable);
		}
		sequenceNav.addChangeListener(new NavigatorChangeListener(this));
		sequenceNav.addActionListener(new NavigatorActionListener(this, (byte)0));
		sequenceNav.getComponent().addMouseListener(popupMouseAdapter);
		sequenceNav.getComponent().addKeyListener(keyAdapter);
		// Wraps the component's existing transfer handler so that drag and drop goes through the
		// session.
		sequenceNav.getComponent().setTransferHandler(new NavigatorTransferHandler(sequenceNav.getComponent().getTransferHandler(), session));

		((com.xk72.charles.gui.session.cache.NodeCache) sequenceNav.getDataSource()).setFilter(createTransactionFilter());
	}

	private void createStructureNav() {
		// Builds the structure tree with the focus manager, then wires it like the sequence
		// navigator: change and action listeners, the popup menu, the delete key and session-aware
		// drag and drop.
		structureNav = new com.xk72.charles.gui.session.trees.StructureTreeNavigator(new com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder(session, hostFocusManager));
		structureNav.addChangeListener(new NavigatorChangeListener(this));
		structureNav.addActionListener(new NavigatorActionListener(this, (byte)0));
		structureNav.getComponent().addMouseListener(popupMouseAdapter);
		structureNav.getComponent().addKeyListener(keyAdapter);
		structureNav.getComponent().setTransferHandler(new NavigatorTransferHandler(structureNav.getComponent().getTransferHandler(), session));
    }


    // ======== UI helpers ========
    final void updateOrientation() {
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        int oldOrientation = orientation;
        int newOrientation;
        // The Structure tab uses the structure layout setting and the Sequence tab uses the
        // sequence one; with no tab selected (index -1) the layout is 0, which is side by side.
        switch (navTabs.getSelectedIndex()) {
            case 0:
                newOrientation = userInterfaceConfiguration.getSessionNavStructureLayout();
                break;
            case 1:
                newOrientation = userInterfaceConfiguration.getSessionNavSequenceLayout();
                break;
            default:
                newOrientation = 0;
        }
        // For example, a sequence layout of 1 while the Sequence tab is selected stacks the panes,
        // and the divider then goes to the stored vertical position, or 200 if none is stored.
        splitPane.setOrientation(newOrientation == 0 ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            splitPane.setDividerLocation(userInterfaceConfiguration.getIntProperty(DIVIDER_HORIZONTAL_KEY, 300));
        } else {
            splitPane.setDividerLocation(userInterfaceConfiguration.getIntProperty(DIVIDER_VERTICAL_KEY, 200));
        }
        // A change of the sequence layout setting also changes the navigator kind, so the
        // navigator is checked here as well.
        refreshSequenceNav();
        // The field is updated before the event fires, so listeners that read getOrientation see
        // the new value.
        orientation = newOrientation;
        firePropertyChange("orientation", oldOrientation, newOrientation);
    }


    private JPanel createSequencePanel(UserInterfaceConfiguration uiConfig) {
        // ===== Set sequence controls from config =====

        this.autoScrollSequence = uiConfig.isAutoScroll();
        this.sequenceFilterRegex = uiConfig.getBooleanProperty(FILTER_REGEX_KEY, false);
        ((com.xk72.charles.gui.session.cache.NodeCache) this.sequenceNav.getDataSource()).setMaxSize(uiConfig.getIntProperty(MAX_TRANSACTIONS_KEY, 0));
        sequenceFocusFilter.setSelected(uiConfig.isSequenceFocused());

        uiConfig.addPropertyChangeListener(new SessionPropertyHandler(uiConfig, this, (byte)0));


        // ===== Layout sequense panel =====
        JPanel sequenceNavigationPanel = new JPanel();
        sequenceNavigationPanel.setLayout(new BorderLayout());
        sequenceNavPanel = new JScrollPane(this.sequenceNav.getComponent());
        UIUtils.removeBorder(sequenceNavPanel);
        sequenceNavigationPanel.add(sequenceNavPanel, BorderLayout.CENTER);

        JPanel helpPanel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        sequenceKeywordFilter.getDocument().addDocumentListener(new SessionFrameDocumentListener(this));
        sequenceFocusFilter.addItemListener(new SequenceFocusListener(this, uiConfig));
        // Registers a new refresher here rather than the field, so setClosed does not remove this
        // one.
        hostFocusManager.addFilterListener(new FilterChangeRefresher(this));
        helpPanel.add(new JLabel("Filter:"));
        helpPanel.add(sequenceKeywordFilter, "push, grow");
        helpPanel.add(sequenceFocusFilter);

        JButton settingsButton = new JButton("Settings");
        settingsButton.addActionListener(new SequenceSettingsAction(this));
        helpPanel.add(settingsButton, "wmin button, wrap");
        sequenceHelp.setForeground(Color.red);
        sequenceHelp.setVisible(false);
        helpPanel.add(sequenceHelp, "push, grow");

        sequenceNavigationPanel.add(helpPanel, BorderLayout.SOUTH);
        return sequenceNavigationPanel;
	}

    void refreshSequenceFilter() {
        // Incremented on the calling thread before the background task is queued, so each request
        // carries a larger number than the ones before it.
        final int curSeq = ++sequenceFilterSequence;
        BackgroundTasks.execute(new SequenceFilterDelay(this, curSeq));
    }

    final com.xk72.charles.model.ModelNodeFilter createTransactionFilter() {
        // The focus manager acts as a filter only while the Focused box is ticked.
        com.xk72.charles.model.ModelNodeFilter hostFilter = sequenceFocusFilter.isSelected() ? hostFocusManager : null;

        com.xk72.charles.model.ModelNodeFilter keywordFilter = null;
        final String kwValue;
        // An empty keyword field adds no keyword filter; otherwise the text is treated as a
        // regular expression or as a plain search term, depending on the regex setting.
        if ((kwValue = sequenceKeywordFilter.getText()).length() > 0) {
            if (sequenceFilterRegex) {
                keywordFilter = new RegexFilter(kwValue);
            } else {
                keywordFilter = new TransactionSearchFilter(kwValue);
            }
        }

        // Create a final filter, based on focus and keyword
        if (hostFilter != null) {
            if (keywordFilter != null) {
                return new CombinedFilter(this, hostFilter, keywordFilter);
            } else {
                return hostFilter;
            }
        } else {
            return keywordFilter;
        }
    }

    private com.xk72.charles.model.ModelNodeFilter createFocusFilter() {
        // Gives the same focus part that createTransactionFilter builds, on its own.
        return sequenceFocusFilter.isSelected() ? hostFocusManager : null;
    }


    private com.xk72.charles.model.ModelNodeFilter createKeywordFilter() {
        // Gives the same keyword part that createTransactionFilter builds; an empty field gives
        // null.
        com.xk72.charles.model.ModelNodeFilter keywordFilter = null;
        final String kwValue;
        if ((kwValue = sequenceKeywordFilter.getText()).length() > 0) {
            if (sequenceFilterRegex) {
                keywordFilter = new RegexFilter(kwValue);
            } else {
                keywordFilter = new TransactionSearchFilter(kwValue);
            }
        }
        return keywordFilter;
    }


    // ======== Session Mgmt ========
    public void clear() {
		// The session is emptied first, then the right-hand view and the held selection are reset.
		session.clear();
        clearViewer();
	}

	protected void clearViewer() {
		// Let the previously selected nodes expire again
		if (selectedNodes != null) {
			for (ModelNode mn : selectedNodes) {
				mn.removeProperty("RecordingLimitListener.DontExpire");
			}
		}
		selectedNodes = null;

		// The right-hand area is emptied and laid out again before the old view panel is refreshed
		// and dropped.
		rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();
        if (currentViewPanel != null) {
            currentViewPanel.refresh();
            currentViewPanel = null;
        }
    }

    public com.xk72.charles.gui.transaction.frames.TransactionFrameBase getCurrentViewPanel() {
        return currentViewPanel;
    }

    public void setCurrentViewPanel(com.xk72.charles.gui.transaction.frames.TransactionFrameBase currentViewPanel) {
        // Setting the panel already shown does nothing, so the menu is not rebuilt and the area is
        // not redrawn.
        if (this.currentViewPanel == currentViewPanel) return;

        // A panel that reports it is not ready blocks the change with an exception, and the
        // current panel stays in place.
        if (this.currentViewPanel != null && !this.currentViewPanel.isReady()) {
            throw new ViewChangeFailedException();
        }
        this.currentViewPanel = currentViewPanel;
        // The field is assigned first, because populateViewMenu reads the new panel to add its
        // actions.
        populateViewMenu();

        rightPanel.removeAll();
        rightPanel.add(currentViewPanel.getComponent(), BorderLayout.CENTER);
		rightPanel.validate();
		rightPanel.repaint();
	}

	@Override
	protected void saveToFile(File file) {
		// Saving writes the session through the session file exporter.
		new com.xk72.charles.export.SessionFileExporter().exportToFile(session, file);
	}

    public Session getSession() {
		return session;
	}

	// ======== Session Frame Integration ========
    @Override
    public boolean select(ModelNode mn) {
        // Selects the node in the visible navigator.
        return activeNavigator().selectItems(new ModelNode[] { mn });
	}

    public boolean select(ModelNode[] mns) {
		// Selects the nodes in the navigator on the visible tab and returns what that navigator
		// reports.
		return activeNavigator().selectItems(mns);
	}

	@Override
	public void select(ModelNodeHit mnh) {
		select(mnh.getNode());
	}

	public NavigatorView<ModelNode> activeNavigator() {
		// Any index other than 0, including -1 when no tab is selected, gives the sequence
		// navigator.
		if (navTabs.getSelectedIndex() == 0) {
			return structureNav;
		} else {
			return sequenceNav;
		}
	}

    private void toggleNavTab() {
        // Switches from Structure to Sequence, and from any other tab to Structure.
        if (navTabs.getSelectedIndex() == 0) {
            navTabs.setSelectedIndex(1);
        } else {
            navTabs.setSelectedIndex(0);
        }
    }

    public ModelNode getSelectedModelNode() {
        ModelNode[] mns = activeNavigator().getSelectedNodes();
		// Returns the first selected node; assumes a non-null selection is never an empty array.
		return (mns != null) ? mns[0] : null;
	}

	// ======== Listeners and helpers ========
    protected abstract void viewModelNode(ModelNode metadata);
    protected abstract void viewModelNodes(ModelNode[] nodes);

	protected boolean showPopup(ModelNode[] nodes, NavigatorView<ModelNode> navigator, MouseEvent evt) {
		// We possibly have to expand nodes here if the user selected a group
		for (int i = 0; i < nodes.length; i++) {
			ModelNode node = nodes[i];
			if (node instanceof NodeContainer) {
				final List contained = ((NodeContainer) node).getContained();
				ModelNode[] newArray = new ModelNode[nodes.length + contained.size() - 1];
				System.arraycopy(nodes, 0, newArray, 0, i);
				int ix = i;
				for (Object o : contained) {
					newArray[ix] = (ModelNode) o;
					ix++;
				}
				System.arraycopy(nodes, i + 1, newArray, ix, nodes.length - (i + 1));
				// Moves i to the last inserted node, so the loop goes on with the next original
				// node and the inserted nodes are not themselves expanded; an empty container
				// shrinks the array, and the same index is checked again.
				i += contained.size() - 1;
				nodes = newArray;
			}
		}

		// An empty result counts as handled without showing a menu.
		if (nodes.length == 0) {
			return true;
		} else if (nodes.length == 1) {
			ModelNode node = nodes[0];
			// A single node gets a menu for its kind; a kind with no menu returns false, while two
			// or more nodes get the multi-node menu.
			if (node instanceof Transaction) {
				new TransactionPopupMenu((Transaction) node, navigator, hostFocusManager, findDialog).show(evt);
				return true;
			} else if (node instanceof Host) {
				new HostPopupMenu((Host) node, navigator, hostFocusManager, findDialog).show(evt);
				return true;
			} else if (node instanceof Path) {
				new PathPopupMenu((Path) node, navigator, hostFocusManager, findDialog).show(evt);
				return true;
			} else {
				return false;
			}
		} else {
			new MultipleNodePopupMenu(nodes, navigator, hostFocusManager, findDialog).show(evt);
			return true;
		}
	}

	private List<ModelNode> getUnfocusedHosts() {
		List<ModelNode> unfocusedHosts = new ArrayList<ModelNode>();
		// Looks only at the session's top-level children and keeps those hosts that the focus
		// manager does not match.
		for (ModelNode node : session.getChildren()) {
			if (node instanceof Host) {
				final Host host = (Host) node;
				if (!hostFocusManager.matches(host)) {
					unfocusedHosts.add(host);
				}
			}
		}
		return unfocusedHosts;
	}

    public int getOrientation() {
        return orientation;
    }

	/**
	 * Listens for nodes added below the session; init registers it with the session.
	 */
	private final com.xk72.charles.model.ModelDescendantListener selectionListener = new SelectOnAddListener(this);

	static boolean saveSession(AbstractSessionFrame frame, boolean z) {
		// saveSession calls save with false and saveSessionAs calls it with true; the boolean
		// parameter of each is not read.
		return frame.save(false);
	}

	static boolean saveSessionAs(AbstractSessionFrame frame, boolean z) {
		return frame.save(true);
	}

	/**
	 * These static helpers let other classes in the package call private or package-level methods
	 * of a given frame.
	 */
	static void refreshSequenceFilter(AbstractSessionFrame frame) {
		frame.refreshSequenceFilter();
	}

	static void toggleNavTab(AbstractSessionFrame frame) {
		frame.toggleNavTab();
	}
}
