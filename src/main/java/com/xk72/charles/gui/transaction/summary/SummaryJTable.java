/*
 * Summary table that sizes its columns by fixed weights and shows a transaction's text as the
 * tooltip over cells holding a transaction.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

public class SummaryJTable extends MemoryJTable {
    
    private static final int[] allColumnIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Columns 1, 2 and 4 share width by the weights below, one half, three tenths and one fifth;
     * in SummaryTableModel these are Resource, Host and Mime Type.
     */
    private static final int[] sizedColumnIndices = new int[]{1, 2, 4};
    private static final float[] columnWeights = new float[]{0.5f, 0.3f, 0.2f};
    
    public SummaryJTable(TableModel dm, String columnStatesKey) {
        super(dm, columnStatesKey);
    }
    
    @Override
    protected void layoutColumns() {
        ContainerUtils.growColumnsWidth(this, allColumnIndices, 5);
        ContainerUtils.distributeWidthsIteratively(this, sizedColumnIndices, columnWeights);
    }

	@Override
	public String getToolTipText(MouseEvent e) {
		Point point = e.getPoint();
		int selectedRow = rowAtPoint(point);
		// The view column is mapped to the model column so the lookup stays correct after the user
		// moves columns.
		int selectedColumn = convertColumnIndexToModel(columnAtPoint(point));
		TableModel model = getModel();
		Object value = model.getValueAt(selectedRow, selectedColumn);
		if (value instanceof Transaction) {
			return value.toString();
		} else {
			return null;
		}
	}
        
}
