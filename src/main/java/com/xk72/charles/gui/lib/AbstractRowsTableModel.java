/*
 * Keeps a list of rows of type T as a Swing table model. Each mutator edits the list, marks the
 * model dirty and fires the matching table event so that views refresh. Subclasses supply newRow
 * and the column behaviour. The list is held by reference: getRows returns the live list, and
 * setRows adopts the caller's list. The dirty flag stays set until setDirty(false) is called.
 */
package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractRowsTableModel<T> extends AbstractTableModel implements DirtyAwareModel, EditableTableModel<T> {
	protected List<T> rows;
  protected boolean dirty;
  
	public AbstractRowsTableModel() {
		this(new ArrayList<T>());
	}
	public AbstractRowsTableModel(List<T> rows) {		
		this.rows = rows;
	}
	@Override
	public final int getRowCount() {
		return rows.size();
	}
	@Override
	public abstract T newRow();
	@Override
	public final int addRow(T row) {
		rows.add(row);
		setDirty();
    fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		return rows.size() - 1;
	}
  @Override
  public boolean isRemovable(int rowIndex) {
    return true;
  }
	@Override
	public final void removeRows(int[] preRemoveSelection, int[] selectedIndexes) {
    // Sorting ascending and then removing from the highest index down keeps the lower indexes
    // valid. For example, removing {1,3} from five rows deletes row 3 first, then row 1. Any index
    // outside the list is skipped, and a skipped index neither marks the model dirty nor fires an
    // event.
    Arrays.sort(selectedIndexes);
    for(int x = (selectedIndexes.length - 1); x >= 0; x--) {
      int rowIndex = selectedIndexes[x];
      if(rowIndex >= 0 && rowIndex < rows.size()) {
        rows.remove(rowIndex);
        setDirty();
        fireTableRowsDeleted(rowIndex, rowIndex);
      }
    }
  }
	/**
	 * There is no bounds check here, so an out-of-range row fails inside the list's remove.
	 */
	public final void removeRow(int row) {
    rows.remove(row);
    setDirty();
    fireTableRowsDeleted(row, row);
	}
	@Override
	public final List<T> getRows() {
		return this.rows;
	}
	@Override
	public final void setRows(List<T> rows) {
		this.rows = rows;
		setDirty();
    fireTableDataChanged();
	}
  @Override
  public final T getRowAt(int rowIndex) {
    // An index at or past the end returns null instead of throwing.
    if(rowIndex < rows.size()) {
      return rows.get(rowIndex);
    } else {
      return null;
    }
  }
  @Override
  public void setRowAt(int rowIndex, T row) {
    // A write at or past the end is ignored, with no dirty mark and no event.
    if(rowIndex < rows.size()) {
      rows.set(rowIndex, row);
      setDirty();
      fireTableRowsUpdated(rowIndex, rowIndex);
    }
  }
  @Override
  public int[] moveRows(int[] indexes, int delta) {
    // The sorted indexes move one at a time toward the target edge. Moving up walks from the first
    // index, and moving down walks from the last, so a move never shifts an index still waiting to
    // move. Clamping to 0 or size-1 makes a block that is already at an edge stop at once. For
    // example, with indexes {0,2} and delta -1, index 0 clamps to 0 and the loop breaks, so row 2
    // stays put. With {1,2}, the rows move to {0,1}. The array is updated in place and returned,
    // and the model is marked dirty and refreshed even if nothing moved.
    Arrays.sort(indexes);
    if(delta < 0) {
      for(int x = 0; x < indexes.length; x++) {
      	int index;
      	int newIndex;
        if((newIndex = Math.max((index = indexes[x]) + delta, 0)) == index) {
          break;
        }
        rows.add(newIndex, rows.remove(index));
        indexes[x] = newIndex;
      }
    } else {
      for(int x = indexes.length - 1; x >= 0; x--) {
      	int index;
      	int newIndex;
        if((newIndex = Math.min((index = indexes[x]) + delta, rows.size() - 1)) == index) {
          break;
        }
        rows.add(newIndex, rows.remove(index));
        indexes[x] = newIndex;
      }
    }
    setDirty();
    fireTableDataChanged();
    return indexes;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }
  @Override
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }
  @Override
  public void setDirty() {
    setDirty(true);
  }
}
