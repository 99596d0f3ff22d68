/*
 * A savable panel holding one table made by the subclass's makeTable() during construction, shown
 * in a scroll pane and used as the initial focus; saving writes the table's header and rows as
 * UTF-8 tab-separated text.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A desktop frame showing one table, made by makeTable; saving writes the visible table as
 * tab-separated text.
 */
public abstract class JTableFrame extends SavableJPanel {
	private final JTable table;

	public JTableFrame(String title) {
		super(title);
		// makeTable() runs inside this constructor, so the subclass's own fields are not yet
		// initialised when it is called.
		table = makeTable();
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	protected abstract JTable makeTable();

	public JTable getTable() {
		return table;
	}

	@Override
	public Component getInitialFocusComponent() {
		return table;
	}

	@Override
	protected void saveToFile(File file) {
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			StringBuilder line = new StringBuilder();
			for (int column = 0; column < table.getColumnCount(); column++) {
				line.append(column > 0 ? "\t" : "").append(table.getColumnName(column));
			}
			out.println(line);
			// Rows and columns are read in view order through the JTable, so the current sort and
			// column arrangement are kept; null cells become empty fields.
			for (int row = 0; row < table.getRowCount(); row++) {
				line.setLength(0);
				for (int column = 0; column < table.getColumnCount(); column++) {
					Object value = table.getValueAt(row, column);
					line.append(column > 0 ? "\t" : "").append(value != null ? value : "");
				}
				out.println(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
