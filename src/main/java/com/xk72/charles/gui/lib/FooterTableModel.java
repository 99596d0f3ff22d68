package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

/**
 * table model that supports footer rows
 */
public interface FooterTableModel extends TableModel {

	/**
	 * Number of the model's rows that are footers rather than ordinary data rows.
	 */
	public abstract int getFooterRows();

}
