/*
 * Hosts a list of closable frames in one panel and chooses the layout by frame count: an empty
 * panel, a single frame filling the panel, or every frame as a tab of a tabbed pane. addFrame and
 * removeFrame update the list, attach or detach a shared property listener, then call
 * updateLayout, which rebuilds the panel only when the layout state changes. Selection is an index
 * into the frame list. Selection changes and added or removed frame components are reported to
 * listeners held in one EventListenerList.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public final class TabbedDesktopPane {
	private static final Logger logger = Logger.getLogger(TabbedDesktopPane.class.getName());

	private static final int STATE_NONE = 0; // no frames
	private static final int STATE_SINGLE = 1; // 1 frame, no tabbed pane
	private static final int STATE_TABBED = 2; // 2 or more frames, in tabbed pane
	/**
	 * Records the layout currently shown, so updateLayout can skip rebuilding while the frame
	 * count stays in the same band.
	 */
	private int layoutState = STATE_NONE;

	private final JPanel panel;
	private final List<ClosableComponent> frames = new ArrayList<ClosableComponent>();
	private final PropertyChangeListener propertyListener = new FramePropertyListener(this);
	final JTabbedPane tabbedPane;

	/**
	 * An index into frames, not into the tab strip. It starts at 0 even with no frames, because
	 * the constructor's updateLayout finds the state unchanged; getSelectedComponent range-checks
	 * it for that reason.
	 */
	private int selectedIndex;

	private transient ChangeEvent changeEvent = null;
	private EventListenerList listenerList = new EventListenerList();

	public TabbedDesktopPane(final int tabPlacement) {
		this.panel = new JPanel();
		panel.setLayout(new BorderLayout());
        UIUtils.addAquaContainerListener((Container)panel);
        UIUtils.enableLcdText(panel);

		this.tabbedPane = new MyJTabbedPane(1);
		tabbedPane.putClientProperty("JPopupMenu.noMargin", Boolean.TRUE);
		tabbedPane.addMouseListener(new TabPopupHandler(this));
		UIUtils.addAquaContainerListener((Container)tabbedPane);
		UIUtils.setFramesTabStyle(tabbedPane);

		tabbedPane.setTransferHandler(new TabDropTransferHandler(this));

        // Runs after setTransferHandler, which gives the tabbed pane the drop target used here; if
        // adding the listener fails, only a warning is logged and the pane works without it.
        try {
            tabbedPane.getDropTarget().addDropTargetListener(new TabDropListener(this));
        } catch (TooManyListenersException e) {
            logger.warning("Failed to install drop target listener.");
        }

        tabbedPane.addContainerListener(new TabTitleSync(this, tabbedPane));
        tabbedPane.addChangeListener(new TabChangeListener(this));

		updateLayout();
	}

	public final JComponent getPanel() {
		return panel;
	}

	/**
	 * Maps frames.size() to a band (0, 1, 2 or more). Only a band change clears and refills the
	 * containers, so going from 2 to 3 frames stays STATE_TABBED and the caller must add the new
	 * tab itself, as addFrame does.
	 */
	private void updateLayout() {
		final int size = frames.size();
		int state;
		if (size == 0) {
			state = STATE_NONE;
		} else if (size == 1) {
			state = STATE_SINGLE;
		} else {
			state = STATE_TABBED;
		}

		if (layoutState != state) {
			// Both containers are emptied first because a Swing component has only one parent, and
			// the single frame must leave the panel before it can become a tab, or the reverse.
			panel.removeAll();
			tabbedPane.removeAll();
			layoutState = state;
			// Each rebuild resets the selection to the first frame, or to -1 with no frames, which
			// also moves focus and fires a change event.
			switch (layoutState) {
			case STATE_NONE:
				setSelectedIndex(-1);
				break;

			case STATE_SINGLE:
				panel.add((Component) frames.get(0), BorderLayout.CENTER);
				setSelectedIndex(0);
				break;

			case STATE_TABBED:
				for (ClosableComponent f : frames) {
					tabbedPane.add((Component) f);
				}

				setSelectedIndex(0);
				panel.add(tabbedPane, BorderLayout.CENTER);
				break;
			}

			// Children were swapped inside a panel that may already be on screen, so it must be
			// laid out and painted again.
			panel.validate();
			panel.repaint();
		}
	}

	public final Component getSelectedComponent() {
		if (selectedIndex >= 0 && selectedIndex < frames.size()) {
			return (Component) frames.get(selectedIndex);
		}

		return null;
	}

	public final List<ClosableComponent> getFrames() {
		// Returns the internal list itself; changes made through it skip the layout update and the
		// events.
		return frames;
	}

	public final void addContainerListener(final ContainerListener l) {
		listenerList.add(ContainerListener.class, l);
	}

	private void removeContainerListener(final ContainerListener l) {
		listenerList.remove(ContainerListener.class, l);
	}

	public final void addFrame(final ClosableComponent frame) {
		// A vetoed reopen ends the add silently, and the frame is not added to the list.
		try {
			frame.setClosed(false);
		} catch (PropertyVetoException e) {
			return;
		}
		frames.add(frame);
		frame.addPropertyChangeListener(propertyListener);

		// In tabbed state the tab is added here because updateLayout will not rebuild; a move from
		// 1 to 2 frames is instead handled by updateLayout re-adding every frame.
		if (layoutState == STATE_TABBED) {
			tabbedPane.add(frame.getComponent());
		}

		updateLayout();

		final Component component = frame.getComponent();
		fireComponentAdded(component);
	}

	public final void removeFrame(final ClosableComponent frame) {
		// remove returns false for a frame not in the list; that case is only logged with a stack
		// trace, and no events fire.
		final boolean wasVisible = frames.remove(frame);
		if (wasVisible) {
			if (layoutState == STATE_TABBED) {
				tabbedPane.remove(frame.getComponent());
			}
			frame.removePropertyChangeListener(propertyListener);
			// The layout is updated before listeners are notified, so they see the rebuilt panel.
			updateLayout();

			final Component component = frame.getComponent();
			fireComponentRemoved(component);
			fireStateChanged();
		} else {
			logger.log(Level.SEVERE, "Tried to remove already removed frame: " + frame, new Exception("Stack Trace"));
		}
	}

	public final void removeOtherFrames(final ClosableComponent frame) {
		// Walks backwards because removeFrame shrinks the list. Frames are compared by identity,
		// and each removal fires its own events, so going from 3 to 1 frame passes through the
		// tabbed and then the single layout.
		for (int i = frames.size() - 1; i >= 0; i--) {
			ClosableComponent aFrame = frames.get(i);
			if (aFrame != frame) {
				removeFrame(aFrame);
			}
		}
	}

	public final void removeAllFrames() {
		// Backwards for the same reason as removeOtherFrames; the last removal takes the pane to
		// STATE_NONE.
		for (int i = frames.size() - 1; i >= 0; i--) {
			ClosableComponent frame = frames.get(i);
			removeFrame(frame);
		}
	}

	public final void revalidatePanel() {
		panel.validate();
	}

	public final void selectFrame(final ClosableComponent frame) {
		// Only the tabbed layout has a choice to make, so with one frame or none the call does
		// nothing; selectedIndex is not changed directly here.
		if (layoutState == STATE_TABBED) {
			tabbedPane.setSelectedComponent(frame.getComponent());
			fireStateChanged();
		}
	}

	private void setSelectedIndex(final int newIndex) {
		// Focus goes to the frame's initial focus component if it has one, and to the panel only
		// when the index is out of range; a change event fires in every case.
		selectedIndex = newIndex;
		if (selectedIndex >= 0 && selectedIndex < frames.size()) {
			final ClosableComponent closableComponent = frames.get(selectedIndex);
			final Component initialFocusComponent = closableComponent.getInitialFocusComponent();
			if (initialFocusComponent != null) {
				initialFocusComponent.requestFocusInWindow();
			}
		} else {
			panel.requestFocusInWindow();
		}

		fireStateChanged();
	}

	public final void addChangeListener(final ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	private void removeChangeListener(final ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	private void fireStateChanged() {
		// Guaranteed to return a non-null array
		final Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				// EventListenerList stores (class, listener) pairs, hence the step of 2. One event
				// is built lazily and reused, since its only state is the source, which is always
				// this pane.
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	private void fireComponentAdded(final Component component) {
		// Guaranteed to return a non-null array
		final Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ContainerListener.class) {
				// A new event is built for each listener, with the panel as source, so
				// getContainer() on it returns the panel rather than this object.
				ContainerEvent e = new ContainerEvent(panel, ContainerEvent.COMPONENT_ADDED, component);
				((ContainerListener) listeners[i + 1]).componentAdded(e);
			}
		}
	}

	private void fireComponentRemoved(final Component component) {
		// Guaranteed to return a non-null array
		final Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ContainerListener.class) {
				ContainerEvent e = new ContainerEvent(panel, ContainerEvent.COMPONENT_REMOVED, component);
				((ContainerListener) listeners[i + 1]).componentRemoved(e);
			}
		}
	}

	/**
	 * Static entry point that lets helper classes in this package change the selection, with the
	 * same focus move and change event as any selection change.
	 */
	static void selectFrameAt(TabbedDesktopPane pane, int i) {
		pane.setSelectedIndex(i);
	}

	/**
	 * Context menu for one tab; its actions close that frame, all other frames, or all frames
	 * through the pane's remove methods.
	 */
	static class TabPopupMenu extends JPopupMenu {
		final TabbedDesktopPane desktopPane;

		public TabPopupMenu(final TabbedDesktopPane pane, final ClosableComponent frame) {
			super();
			this.desktopPane = pane;

			add(new AbstractAction("Close") {
				public void actionPerformed(final ActionEvent e) {
					pane.removeFrame(frame);
				}
			});

			add(new AbstractAction("Close Others") {
				public void actionPerformed(final ActionEvent e) {
					pane.removeOtherFrames(frame);
				}
			});

			add(new AbstractAction("Close All") {
				public void actionPerformed(final ActionEvent e) {
					pane.removeAllFrames();
				}
			});
		}
	}

	/**
	 * The tab strip shown once there are two or more frames.
	 */
	static class MyJTabbedPane extends JTabbedPane {
		MyJTabbedPane(final int tabPlacement) {
			super(tabPlacement);
		}
	}
}
