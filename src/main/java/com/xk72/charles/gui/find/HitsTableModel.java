/*
 * Swing table model that shows a list of ModelNodeHit objects in four columns: a 1-based row
 * number, the hit's node text, the hit's own HTML label, and a formatted start time. Each row is
 * the list entry at the same index. setHits replaces the whole list and fires a data-changed event
 * so an attached JTable redraws.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.TransactionMetrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class HitsTableModel extends AbstractTableModel {
    private static final String DATE_FORMAT = "dd MMM yyyy HH:mm:ss.S";
    
    private List<ModelNodeHit> hits;
    
    public HitsTableModel() {
        this.hits = new ArrayList<ModelNodeHit>();
    }
    
    /**
     * Keeps the given list itself, so later changes to it fire no table event.
     */
    public HitsTableModel(List<ModelNodeHit> hits) {
        this.hits = hits;
    }
    
    public void setHits(List<ModelNodeHit> hits) {
        this.hits = hits;
        this.fireTableDataChanged();
    }

    public int getRowCount() {
        return this.hits.size();
    }

    public int getColumnCount() {
        return 4;
    }
    
    @Override
    public Class<?> getColumnClass(int col) {
        switch(col) {
        case 0:
            return Integer.class;
        case 1:
            return String.class;
        case 2:
            return String.class;
        case 3:
            return String.class;
        default:
            return null;
        }
    }
    
    @Override
    public String getColumnName(int col) {
        switch(col) {
        case 0:
            return "#";
        case 1:
            return "URL";
        case 2:
            return "Where";
        case 3:
            return "Time";
        default:
            return null;
        }
    }

    public Object getValueAt(int row, int col) {
        ModelNodeHit hit = this.hits.get(row);
        
        switch(col) {
        // Column -1 is not a displayed column; it returns the hit object itself.
        case -1:
            return hit;
        case 0:
            // Row index 0 shows as 1.
            return new Integer(row + 1);
        case 1:
            return hit.getNode().toString();
        case 2:
            return hit.toString();
        case 3:
            // Only TransactionMetrics nodes have a start time; any other node shows a dash. A new
            // SimpleDateFormat is built on each call.
            if(hit.getNode() instanceof TransactionMetrics) {
                return new SimpleDateFormat(DATE_FORMAT).format(((TransactionMetrics) hit.getNode()).getStartTime());
            } else {
                return "-";
            }
        default:
            return null;
        }
    }
}
