package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

/**
 * A table model that gives the initial view position of each model column (-1 to hide it), used
 * until the user arranges the columns.
 */
public interface TableModelWithPositions extends TableModel {
	public int[] getInitialPositions();
}
