/*
 * Builds the Edit menu. Cut, Copy and Paste come from TransferHandler when that class loads,
 * routed to the focused component, or else from DefaultEditorKit; Select All is looked up by name
 * among DefaultEditorKit's actions; Find, Find Next and Find Previous come from the frame's action
 * switchboard. A Preferences item is appended only when MacOSIntegrations reports no support, and
 * every shortcut uses the toolkit's menu shortcut modifier.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultEditorKit;

public class EditMenu extends JMenu {

	/**
	 * Probes for TransferHandler by loading it; catching Throwable makes a linkage error count as
	 * unavailable too.
	 */
	private static boolean isTransferHandlerAvailable() {
		try {
			Class.forName("javax.swing.TransferHandler");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Constructor for EditMenu
	 */
	public EditMenu(String name, CharlesFrame frame) {
		super(name);
		Action action;

		boolean transferHandlerAvailable = isTransferHandlerAvailable();
		if (transferHandlerAvailable) {
			action = TransferHandler.getCutAction();
			// TransferHandler's actions work on the component given as the event source, which
			// here would be the menu item, so the wrapper substitutes the focused component.
			action = new PermanentFocusAction(action);
		} else {
			action = new DefaultEditorKit.CutAction();
		}
		// Replaces the delegate's own name so the menu shows this label.
		action.putValue(Action.NAME, "Cut");
		JMenuItem menuItem;
		(menuItem = add(action)).setMnemonic('u');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(88, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		if (transferHandlerAvailable) {
			action = TransferHandler.getCopyAction();
			action = new PermanentFocusAction(action);
		} else {
			action = new DefaultEditorKit.CopyAction();
		}
		action.putValue(Action.NAME, "Copy");
		(menuItem = add(action)).setMnemonic('c');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(67, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		if (transferHandlerAvailable) {
			action = TransferHandler.getPasteAction();
			action = new PermanentFocusAction(action);
		} else {
			action = new DefaultEditorKit.PasteAction();
		}
		action.putValue(Action.NAME, "Paste");
		(menuItem = add(action)).setMnemonic('p');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(86, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		(menuItem = add(findEditorAction("select-all"))).setText("Select All");
		menuItem.setMnemonic('s');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(65, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		addSeparator();
		(menuItem = add(frame.getActionSwitchboard().findAction)).setMnemonic('f');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(70, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		(menuItem = add(frame.getActionSwitchboard().findNextAction)).setAccelerator(KeyStroke.getKeyStroke(71, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		(menuItem = add(frame.getActionSwitchboard().findPreviousAction)).setAccelerator(KeyStroke.getKeyStroke(71, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));

		if (!MacOSIntegrations.isSupported()) {
			addSeparator();
			(menuItem = add(frame.preferencesAction)).setMnemonic('p');
			menuItem.setAccelerator(KeyStroke.getKeyStroke(44, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
	}

	/**
	 * Runs a TransferHandler action on the component that had the focus before the menu opened.
	 */
	private static final class PermanentFocusAction extends AbstractAction {
		private final Action delegate;

		PermanentFocusAction(Action delegate) {
			this.delegate = delegate;
		}

		public void actionPerformed(ActionEvent e) {
			// The permanent focus owner ignores the temporary focus shift a menu causes, so it is
			// still the component the user was editing.
			Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
			// When focus is on a non-Swing component or nowhere, the command does nothing.
			if (focusOwner instanceof JComponent) {
				delegate.actionPerformed(new ActionEvent(focusOwner, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
			}
		}
	}

	/**
	 * Matches each action's NAME in turn and returns null when none has the given name.
	 */
	private static Action findEditorAction(String s) {
		Action aaction[] = (new DefaultEditorKit()).getActions();
		for (int i = 0, j = aaction.length; i < j; i++) {
			Action action = aaction[i];
			if (action.getValue(Action.NAME).equals(s)) {
				return action;
			}
		}
		return null;
	}
}
