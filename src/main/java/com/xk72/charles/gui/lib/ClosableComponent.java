package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

/**
 * A titled frame or panel shown on the TabbedDesktopPane; "title", "closed" and "selected"
 * changes are fired as property changes.
 */
public interface ClosableComponent {
	public String getTitle();

	public void setTitle(String title);

	public boolean isClosed();

	/**
	 * Throwing PropertyVetoException refuses the close, and the component stays open.
	 */
	public void setClosed(boolean closed) throws PropertyVetoException;

	public boolean isSelected();

	public void setSelected(boolean selected) throws PropertyVetoException;

	/**
	 * The Swing component actually placed in the pane; TabTitleSync finds a component's tab by it.
	 */
	public Component getComponent();

	/**
	 * JTableFrame returns its table here.
	 */
	public Component getInitialFocusComponent();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);
}
