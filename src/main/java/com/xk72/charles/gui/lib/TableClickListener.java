/*
 * Mouse listener for a JTable. An unconsumed double-click in one chosen model column opens a
 * read-only, wrapping text dialog showing that cell's value, optionally titled by another model
 * column's value. showValue opens the same dialog for any value. The static helpers act on every
 * TableClickListener registered on a component: one removes them all, and reattachListeners
 * removes and re-adds each, so they are registered after the other mouse listeners.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public final class TableClickListener extends MouseAdapter
{
    private static final int COLUMNS_WIDTH = 40;

    private static final int MIN_ROWS = 5, MAX_ROWS = 20;

    /**
     * Both are model indexes; valueColumn is -1 when the dialog gets no title value.
     */
    private final int column, valueColumn;

    public TableClickListener(int column)
    {
        this(column, -1);
    }

    public TableClickListener(int column, int valueColumn)
    {
        this.column = column;
        this.valueColumn = valueColumn;
    }

    private static void removeDetailListeners(Component c)
    {
        MouseListener[] mis = c.getMouseListeners();
        for (MouseListener mi : mis)
        {
            if (mi instanceof TableClickListener)
            {
                c.removeMouseListener(mi);
            }
        }
    }

    public static void reattachListeners(Component c)
    {
        MouseListener[] mis = c.getMouseListeners();
        for (MouseListener mi : mis)
        {
            if (mi instanceof TableClickListener)
            {
                c.removeMouseListener(mi);
                c.addMouseListener(mi);
            }
        }
    }

    @Override
    public final void mouseClicked(MouseEvent mouseEvent)
    {
        // A click another listener already handled is ignored, so only one dialog opens per click.
        if (mouseEvent.isConsumed())
        {
            return;
        }

        if (mouseEvent.getClickCount() == 2)
        {
            JTable t = (JTable) mouseEvent.getSource();
            Point p = mouseEvent.getPoint();
            int row = t.rowAtPoint(p);
            int col = t.columnAtPoint(p);

            if (row >= 0 && col >= 0)
            {
                // Comparing model indexes keeps the match correct after the user reorders columns.
                if (t.convertColumnIndexToModel(col) == column)
                {
                    // get the cell data
                    Object val = t.getValueAt(row, col);

                    // does this have a value name?
                    Object detailValue = null;
                    if (valueColumn != -1)
                    {
                        // valueColumn is a model index, so it is converted to a view index before
                        // getValueAt.
                        detailValue = t.getValueAt(row, t.convertColumnIndexToView(valueColumn));
                    }

                    showText(val, detailValue != null ? detailValue.toString() : null, p, t);
                    // Consuming the event makes later listeners on this same click skip it.
                    mouseEvent.consume();
                }
            }
        }
    }

    /**
     * Counts newline characters only, so text with one line break gives 1, not 2; empty text gives
     * 0.
     */
    private static int countLines(String text)
    {
        int lines = 0;
        for (char element : text.toCharArray())
        {
            if (element == '\n')
            {
                lines++;
            }
        }
        return lines;
    }

    public static void showValue(Object value, Point focusPoint, Component dialogOrigin)
    {
        showText(value, null, focusPoint, dialogOrigin);
    }

    private static void showText(Object value, String valueName, Point focusPoint, Component dialogOrigin)
    {
        String valueStr = value != null ? value.toString() : "<null>";
        int newlines = countLines(valueStr);
        // Rows follow the newline count or the length at 40 characters per row, whichever is
        // larger, clamped to 5..20. Example: a 300-character single line asks 300/40 = 7 rows, a
        // 2000-character value asks 50 and gets 20, and a short value gets 5.
        int requested = Math.max(newlines, valueStr.length() / COLUMNS_WIDTH);

        JTextArea ta = new JTextArea(valueStr, Math.max(Math.min(requested, MAX_ROWS), MIN_ROWS), COLUMNS_WIDTH);

        UIUtils.styleTextComponent(ta);
        UIUtils.enableLcdText(ta);
        ta.setEditable(false);
        ta.setLineWrap(true);

        JScrollPane sp = new JScrollPane(ta);
        sp.setMaximumSize(new Dimension(800, 600));
        sp.setMinimumSize(new Dimension(500, 200));

        JDialog dlg = DialogPlacement.showPositionedDialog(valueName, sp, dialogOrigin, focusPoint);
        dlg.setResizable(true);
    }
}
