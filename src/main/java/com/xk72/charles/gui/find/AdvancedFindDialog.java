/*
 * Runs a text search over a session's model in the background and lists the hits in a tree the
 * user can step through or open. buildOptions turns the combo text, option checkboxes, scope radio
 * buttons and path field into a FindOptions. search hands those options and a start node to a
 * SearchTask that reports back through the SearchResultListener callback. addToHistory keeps past
 * searches as FindSummary items in the combo, and applyOptions puts a saved FindOptions back into
 * the controls. Next and Previous walk the hits tree depth-first, wrapping at the root, and stop
 * only on leaves; session removal events are passed to the event thread as ModelNodeRemovalTask.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.find.FindOptions.Scope;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.LayoutFactory;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.tree.TreeTextProvider;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.trees.SessionTreeCellRenderer;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class AdvancedFindDialog extends JDialog implements ModelDescendantListener, ModelListener {
	
	/**
	 * Upper bound on combo history entries; addToHistory drops the last item once the count goes
	 * above it.
	 */
	private static final int MAX_HISTORY = 50;

	private final CharlesFrame owner;
	
	/**
	 * Package-visible so the listener and action classes in this package can read the controls,
	 * the tree and its model directly.
	 */
	final AbstractSessionFrame sessionFrame;
	final JButton findButton;
	final JButton nextButton, previousButton;
	final JComboBox input;
	/**
	 * The where* boxes map to the bit flags 1, 2, 4, 8 and 16 in buildOptions and applyOptions.
	 */
	final JCheckBox caseSensitive, wholeWords, regEx, whereRequestHeader, whereRequestBody, whereResponseHeader, whereResponseBody, whereURL;
	final JRadioButton scopeSession, scopeSelection, scopePath;
	final JTextField path;
	final JLabel statusLabel;
	final JTree tree;
	final HitsTreeModel hitsTreeModel;
	
	/**
	 * Shared by every SearchTask this dialog starts; results come back to the dialog through it.
	 */
	private final SearchCallback callback = new SearchResultListener(this);

	public AdvancedFindDialog(CharlesFrame owner, AbstractSessionFrame sessionFrame) {
		// Built with a null owner frame, so the dialog is not tied to the CharlesFrame; its
		// position is set from the owner's location at the end of the constructor.
		super((Frame)null, "Find in " + sessionFrame.getName());
		this.owner = owner;
		this.sessionFrame = sessionFrame;

		owner.addComponentListener(new OwnerMoveListener(this));
		Session session = sessionFrame.getSession();
		// Registered for both descendant and child events; the child callbacks forward to the
		// descendant ones, so removals at any depth reach modelDescendantRemoved.
		session.addModelDescendantListener(this);
		session.addModelListener(this);

		input = new JComboBox();
		input.setEditable(true);
		// Items are FindSummary entries, while typed text arrives as a String; buildOptions
		// handles both.
		input.setEditor(new HistoryComboEditor(this));
		input.addItemListener(new HistorySelectionListener(this));
		
		caseSensitive = new AdvancedFindDialog.MyCompactCheckBox("Case sensitive");
		wholeWords = new AdvancedFindDialog.MyCompactCheckBox("Whole words only");
		regEx = new AdvancedFindDialog.MyCompactCheckBox("Regular expression");

		ButtonGroup scopeGroup = new ButtonGroup();
		scopeSession = new JRadioButton("Session");
		scopeSelection = new JRadioButton("Selected");
		scopePath = new JRadioButton("Path");
		path = new JTextField(20);
		// Disabled at first because Session scope is the default; PathToggleListener is attached
		// to the Path button's item events.
		path.setEnabled(false);
		scopeGroup.add(scopeSession); scopeGroup.add(scopeSelection); scopeGroup.add(scopePath);
		scopeSession.setSelected(true);
		scopePath.addItemListener(new PathToggleListener(this));

		whereRequestHeader = new JCheckBox("Request Header");
		whereRequestBody = new JCheckBox("Request Body");
		whereResponseHeader = new JCheckBox("Response Header");
		whereResponseBody = new JCheckBox("Response Body");
		whereURL = new JCheckBox("Request URL");
		// All five areas start selected, giving a where mask of 1|2|4|8|16 = 31.
		whereRequestHeader.setSelected(true);
		whereRequestBody.setSelected(true);
		whereResponseHeader.setSelected(true);
		whereResponseBody.setSelected(true);
		whereURL.setSelected(true);
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new MigLayout("wrap,fill", "[]"));
		
		contentPane.add(new JLabel("Text to find:"), "aligny top,label,split 3");
		
		JPanel temp = new JPanel(new GridLayout(2, 1));
		temp.add(input);
		temp.add(LayoutFactory.plainTextArea("* matches any string, ? matches any character, \\ escapes *, ? and \\"));
		contentPane.add(temp, "aligny top,growx");
		
		temp = new JPanel(new MigLayout("wrap,ins 0", "[]"));
		temp.add(regEx); temp.add(caseSensitive); temp.add(wholeWords);
		contentPane.add(temp, "aligny top");
		
		temp = new JPanel(new MigLayout("ins r", "[][][][fill,grow]"));
		temp.setBorder(LayoutFactory.titledBorder("Scope"));
		temp.add(scopeSession); temp.add(scopeSelection); temp.add(scopePath); temp.add(path);
		contentPane.add(temp, "growx");
		temp = new JPanel(new MigLayout("ins r", "[fill,grow]"));
		temp.setBorder(LayoutFactory.titledBorder("Search In"));
		temp.add(whereURL); temp.add(whereRequestHeader); temp.add(whereRequestBody); temp.add(whereResponseHeader); temp.add(whereResponseBody);
		contentPane.add(temp, "growx");
		
		// Menu shortcut key plus G, which is Cmd-G on macOS and Ctrl-G elsewhere; the tooltip text
		// is built from the same stroke so it matches the binding.
		KeyStroke nextStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		Action nextAction = new CharlesAction("Next", null, "Next (" + KeyEvent.getKeyModifiersText(nextStroke.getModifiers()) + KeyEvent.getKeyText(nextStroke.getKeyCode()) + ")") {
			@Override
			public void actionPerformed(ActionEvent e) {
				advanceToNextHit();
			}
		};
		KeyStroke previousStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK);
		Action previousAction = new CharlesAction("Previous", null, "Previous (" + KeyEvent.getKeyModifiersText(previousStroke.getModifiers()) + KeyEvent.getKeyText(previousStroke.getKeyCode()) + ")") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				advanceToPreviousHit();
			}
		};
		
		statusLabel = new JLabel("");
		nextButton = new JButton(nextAction);
		previousButton = new JButton(previousAction);
		// Disabled until there are hits to step through; search turns them off again while a task
		// runs.
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		
		findButton = new JButton("Find");
		JButton cancelButton = new JButton("Cancel");
		
		contentPane.add(statusLabel, "split 5,growx");
		contentPane.add(nextButton, "wmin button");
		contentPane.add(previousButton, "wmin button");
		contentPane.add(cancelButton, "tag cancel");
		contentPane.add(findButton, "tag ok,gaptop u,gapbottom u");
		
		cancelButton.addActionListener(new CancelButtonListener(this));
		findButton.addActionListener(new SearchActionListener(this));
		
		hitsTreeModel = new HitsTreeModel(session);
		// Label text comes from the model when it implements TreeTextProvider, otherwise from the
		// default JTree conversion.
		tree = new JTree(hitsTreeModel) {
			@Override
			public String convertValueToText(Object node, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				if (treeModel instanceof TreeTextProvider) {
					return ((TreeTextProvider)treeModel).convertValue(node, sel, expanded, leaf, row, hasFocus);
				} else {
					return super.convertValueToText(node, sel, expanded, leaf, row, hasFocus);
				}
			}
		};
		tree.setShowsRootHandles(true);
		// Root hidden with root handles shown, so the top-level nodes appear with expand handles.
		tree.setRootVisible(false);
		tree.setCellRenderer(new SessionTreeCellRenderer());
		tree.addTreeExpansionListener(new TreeExpansionHandler());
		tree.addMouseListener(new ResultsMouseAdapter(this));

		contentPane.add(new JScrollPane(tree), "push,grow");

		getRootPane().setDefaultButton(findButton);
		// Root-pane bindings under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire whichever control in
		// the dialog has focus.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(nextStroke, "next");
		getRootPane().getActionMap().put("next", nextAction);
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(previousStroke, "previous");
		getRootPane().getActionMap().put("previous", previousAction);

		KeyStroke keyS = KeyStroke.getKeyStroke("ESCAPE");
		Action hideAction = new HideFindDialogAction(this);
		if (MacOSIntegrations.isSupported()) {
			// On macOS the menu shortcut plus W closes the dialog as well as Escape.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
		}
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyS, "close");
		getRootPane().getActionMap().put("close", hideAction);

		// Escape is also bound on the tree's own maps, so it hides the dialog while the tree has
		// focus.
		tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyS, "escape");
		tree.getActionMap().put("escape", hideAction);
		// Enter on the focused tree opens the selected hit through OpenSelectedHitAction.
		tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
		tree.getActionMap().put("open", new OpenSelectedHitAction(this, owner));

		pack();
		// Adds 100 by 30 pixels of room beyond the packed size.
		setSize(getWidth() + 100, getHeight() + 30);
		DialogPlacement.configureDialog(this);
		setResizable(true);
		// Placed 20 pixels right of and below the owner's corner: an owner at (300, 200) puts the
		// dialog at (320, 220).
		setLocation((int)owner.getLocation().getX() + 20, (int)owner.getLocation().getY() + 20);
	}
	
	/**
	 * Gathers the current control state into a new FindOptions; the path text is included whatever
	 * the scope.
	 */
	private FindOptions buildOptions() {
		Object ob = input.getSelectedItem();
		// A FindSummary picked from history gives its stored search text; any other value is cast
		// to String.
		String searchText = ob instanceof FindSummary ? ((FindSummary)ob).getSearchText() : (String)ob;
		
		// Builds the area bitmask: with only Request URL and Response Body ticked, where = 16 | 8
		// = 24.
		int where = 0;
		where |= whereRequestHeader.isSelected() ? 1 : 0;
		where |= whereRequestBody.isSelected() ? 2 : 0;
		where |= whereResponseHeader.isSelected() ? 4 : 0;
		where |= whereResponseBody.isSelected() ? 8 : 0;
		where |= whereURL.isSelected() ? 16 : 0;

		// Session wins if selected, then Selection; anything else counts as Path.
		Scope scope = (scopeSession.isSelected()) ? Scope.SESSION : scopeSelection.isSelected() ? Scope.SELECTION : Scope.PATH;

		return new FindOptions(caseSensitive.isSelected(), wholeWords.isSelected(), regEx.isSelected(), where, searchText, scope, path.getText());
	}
	
	/**
	 * Reverse of buildOptions: a where of 24 ticks Response Body and Request URL and clears the
	 * other three.
	 */
	private void applyOptions(FindOptions options) {
		regEx.setSelected(options.isRegex());
		caseSensitive.setSelected(options.getCaseSensitive());
		wholeWords.setSelected(options.isWholeWord());
		whereRequestHeader.setSelected((options.getWhere() & 1) != 0);
		whereRequestBody.setSelected((options.getWhere() & 2) != 0);
		whereResponseHeader.setSelected((options.getWhere() & 4) != 0);
		whereResponseBody.setSelected((options.getWhere() & 8) != 0);
		whereURL.setSelected((options.getWhere() & 0x10) != 0);
		// Selecting one scope button clears the other two through their ButtonGroup.
		switch (options.getScope()) {
			case PATH:
				scopePath.setSelected(true);
				break;
			case SELECTION:
				scopeSelection.setSelected(true);
				break;
			case SESSION:
				scopeSession.setSelected(true);
				break;
		}
		path.setText(options.getPath());
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Selects the editor text on showing, so typing replaces the previous search.
			input.getEditor().selectAll();
		}
	}
	
	/**
	 * Switches to Path scope with the given text and clears old hits and status, so earlier
	 * results are not shown against the new path.
	 */
	public void setPath(String searchPath) {
		scopePath.setSelected(true);
		path.setText(searchPath);
		hitsTreeModel.clear();
		statusLabel.setText("");
	}

	/**
	 * Clears old hits, picks the node to search from, locks the controls and starts a background
	 * SearchTask.
	 */
	public void search(FindOptions options) {
		hitsTreeModel.clear();
		
		ModelNode from;
		// Session and Path scopes both start at the session; Selection starts at the node selected
		// in the session frame.
		if (options.getScope() == Scope.SESSION) {
			from = sessionFrame.getSession();
		} else if (options.getScope() == Scope.PATH) {
			from = sessionFrame.getSession();
		} else {
			from = sessionFrame.getSelectedModelNode();
		}
		
		// Status, buttons and cursor show a running search; Find is disabled to block a second
		// concurrent task.
		statusLabel.setText("Searching\u2026");
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		findButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		try {
			new SearchTask(callback, options, from).execute();
		} catch (RuntimeException re) {
			// A RuntimeException thrown while starting the task is reported through
			// CharlesContext's error handler with its message.
			CharlesContext.getInstance().error(re.getMessage());
		}
	}
	
	/**
	 * Moves a search to the top of the history, removing older entries with equal options and
	 * trimming to MAX_HISTORY.
	 */
	private void addToHistory(FindOptions options, int hitCount) {
		for (int c = 0; c < input.getItemCount(); c++) {
			// Every item is cast to FindSummary, so the combo list must only ever hold FindSummary
			// items.
			FindSummary existing = (FindSummary)input.getItemAt(c);
			if (existing.getOptions().equals(options)) {
				// An equal entry already on top means nothing changes, and its stored hit count is
				// kept.
				if (c == 0) {
					return;
				}
				if (input.getSelectedIndex() == c) {
					// Before removing the selected duplicate, the selection is set to its plain
					// text so the editor keeps showing the search.
					input.setSelectedItem(existing.getSearchText());
				}
				input.removeItemAt(c);
				// Steps back so the item that moved into slot c is not skipped.
				c--;
			}
		}
		input.insertItemAt(new FindSummary(options, hitCount), 0);
		// With 50 items a new search makes 51, and the last, oldest, is removed.
		if (input.getItemCount() > MAX_HISTORY) {
			input.removeItemAt(input.getItemCount() - 1);
		}
	}
	
	private void revealHit(ModelNodeHit hit) {
		// Shows the owner frame, brings the session frame forward and selects the hit there.
		if (sessionFrame != null) {
			owner.setVisible(true);
			owner.bringToFront(sessionFrame);
			sessionFrame.select(hit);
		}
	}
	
	/**
	 * Moves the tree selection like the Next button and also reveals the hit in the session frame.
	 */
	public void findNext() {
		ModelNodeHit hit = advanceToNextHit();
		if (hit != null) {
			revealHit(hit);
		}
	}
	
	/**
	 * Starts from the tree selection, or the root when none, and applies nextPath until a leaf is
	 * reached; that leaf is selected, scrolled to, focused and returned.
	 */
	final ModelNodeHit advanceToNextHit() {
		TreeModel treeModel = tree.getModel();
		TreePath treePath = tree.getSelectionPath();
		if (treePath == null) {
			treePath = new TreePath(treeModel.getRoot());
		}

		// Counts passes through the root; a second pass ends the loop with null instead of looping
		// forever when no leaf is reached.
		int countBackAtRoot = 0;
		for (;;) {
			if (treePath.getParentPath() == null) {
				if (++countBackAtRoot > 1) {
					return null;
				}
			}
			// With root→A(h1, h2) and h2 selected, nextPath climbs to the root (count 1), then to
			// A, then to h1, which is a leaf, so the walk wraps round.
			treePath = nextPath(treeModel, treePath);
			 
			if (treeModel.isLeaf(treePath.getLastPathComponent())) {
				break;
			}
		}
		
		tree.setSelectionPath(treePath);
		tree.scrollPathToVisible(treePath);
		tree.requestFocusInWindow();
		
		// The leaf is cast to ModelNodeHit, so every leaf of the hits model must be a hit.
		return (ModelNodeHit)treePath.getLastPathComponent();
	}
	
	// Depth-first successor of the path, wrapping round to the root at the end
	private static TreePath nextPath(TreeModel treeModel, TreePath treePath) {
		Object node = treePath.getLastPathComponent();

		// A node with children steps to its first child.
		if (treeModel.getChildCount(node) > 0) {
			return treePath.pathByAddingChild(treeModel.getChild(node, 0));
		} else {
			TreePath parent = treePath.getParentPath();
			Object child = node;
			// Otherwise climbs until an ancestor has a following sibling; the next sibling is
			// taken at the deepest level where one exists.
			while (parent != null) {
				node = parent.getLastPathComponent();
				int index = treeModel.getIndexOfChild(node, child);
				if (index + 1 < treeModel.getChildCount(node)) {
					return parent.pathByAddingChild(treeModel.getChild(node, index + 1));
				}
				child = node;
				parent = parent.getParentPath();
			}
		}
		// Reached only after the last node in the tree, so the walk starts again at the root.
		return new TreePath(treeModel.getRoot());
	}

	/**
	 * Moves the tree selection like the Previous button and also reveals the hit in the session
	 * frame.
	 */
	public void findPrevious() {
		ModelNodeHit hit = advanceToPreviousHit();
		if (hit != null) {
			revealHit(hit);
		}
	}
	
	/**
	 * Mirror of advanceToNextHit using previousPath, with the same two-passes-through-the-root
	 * stop.
	 */
	final ModelNodeHit advanceToPreviousHit() {
		TreeModel treeModel = tree.getModel();
		TreePath treePath = tree.getSelectionPath();
		if (treePath == null) {
			treePath = new TreePath(treeModel.getRoot());
		}

		int countBackAtRoot = 0;
		for (;;) {
			if (treePath.getParentPath() == null) {
				if (++countBackAtRoot > 1) {
					return null;
				}
			}
			// With root→A(h1, h2), B(h3) and h3 selected, previousPath climbs to A, and since A is
			// not a leaf, the next step descends to its last child h2; from h1 it wraps round via
			// the root to h3.
			treePath = previousPath(treeModel, treePath);

			if (treeModel.isLeaf(treePath.getLastPathComponent())) {
				break;
			}
		}
		
		tree.setSelectionPath(treePath);
		tree.scrollPathToVisible(treePath);
		tree.requestFocusInWindow();
		
		return (ModelNodeHit)treePath.getLastPathComponent();
	}
	
	// Steps backwards through the tree, descending into the last child first, wrapping round to the root
	private static TreePath previousPath(TreeModel treeModel, TreePath treePath) {
		Object node = treePath.getLastPathComponent();
		
		if (treeModel.getChildCount(node) > 0) {
			// Descends into the last child, so the last leaf of a group comes just before the
			// group that follows it.
			return treePath.pathByAddingChild(treeModel.getChild(node, treeModel.getChildCount(node) - 1));
		} else {
			TreePath parent = treePath.getParentPath();
			Object child = node;
			while (parent != null) {
				node = parent.getLastPathComponent();
				int index = treeModel.getIndexOfChild(node, child);
				// An earlier sibling is returned as is; if it has children, the next loop step
				// goes down into it.
				if (index > 0) {
					return parent.pathByAddingChild(treeModel.getChild(node, index - 1));
				}
				child = node;
				parent = parent.getParentPath();
			}
		}
		// Reached after the first node, so the walk wraps round through the root towards the end.
		return new TreePath(treeModel.getRoot());
	}

	/**
	 * Additions and changes need no action; only removals affect the hits tree.
	 */
	public void modelDescendantAdded(ModelEvent event) {
	}

	public void modelDescendantRemoved(ModelEvent event) {
		final ModelNode parent = (ModelNode)event.getSource();
		final ModelNode node = event.getSubject();
		// Removal of node from parent is queued with SwingUtilities.invokeLater, so it runs on the
		// Swing event thread.
		SwingUtilities.invokeLater(new ModelNodeRemovalTask(this, parent, node));
	}

	public void modelDescendantChanged(ModelEvent event) {
	}

	/**
	 * Child events go to the matching descendant handlers, so both registrations share one path.
	 */
	public void modelChildAdded(ModelEvent event) {
		modelDescendantAdded(event);
	}

	public void modelChildRemoved(ModelEvent event) {
		modelDescendantRemoved(event);
	}

	public void modelChanged(ModelEvent event) {
		modelDescendantChanged(event);
	}

	/**
	 * Option check box in the small size variant, so the option row stays compact.
	 */
	static class MyCompactCheckBox extends JCheckBox {
		MyCompactCheckBox(String text) {
			super(text);
			putClientProperty("JComponent.sizeVariant", "small");
		}
	}

	// Accessors for the dialog's listener classes
	static void applyOptions(AdvancedFindDialog dialog, FindOptions options) {
		dialog.applyOptions(options);
	}

	static FindOptions buildOptions(AdvancedFindDialog dialog) {
		return dialog.buildOptions();
	}

	static void revealHit(AdvancedFindDialog dialog, ModelNodeHit hit) {
		dialog.revealHit(hit);
	}

	static void addToHistory(AdvancedFindDialog dialog, FindOptions options, int hitCount) {
		dialog.addToHistory(options, hitCount);
	}
	
}
