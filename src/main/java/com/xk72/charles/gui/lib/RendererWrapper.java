/*
 * Decorates an existing table or header renderer so each rendered component takes the table's
 * enabled state; the install methods replace the current default renderer with a wrapper around
 * it.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Wraps a table's renderer so that cells, and header cells, look disabled while the table is
 * disabled.
 */
public final class RendererWrapper implements TableCellRenderer {
	private final TableCellRenderer delegate;

	private RendererWrapper(TableCellRenderer delegate) {
		this.delegate = delegate;
	}

	public static void installRenderer(JTable table, Class<?> columnClass) {
		TableCellRenderer renderer = table.getDefaultRenderer(columnClass);
		// Skipping an existing RendererWrapper keeps repeated installs from wrapping the same
		// renderer twice; a missing renderer is left alone.
		if (renderer != null && !(renderer instanceof RendererWrapper)) {
			table.setDefaultRenderer(columnClass, new RendererWrapper(renderer));
		}
	}

	public static void installHeaderRenderer(JTable table) {
		JTableHeader header = table.getTableHeader();
		if (header != null && header.getDefaultRenderer() != null && !(header.getDefaultRenderer() instanceof RendererWrapper)) {
			header.setDefaultRenderer(new RendererWrapper(header.getDefaultRenderer()));
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// With no table passed, the component is left enabled.
		c.setEnabled(table == null || table.isEnabled());
		return c;
	}
}
