package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.treetable.JTreeTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Adapts a SavableJInternalFrame to SaveTarget: the frame chooses, approves and writes the file.
 * The no-argument constructor leaves frame null, so only getFileFilter and the static helpers work
 * on such an instance.
 */
public class ContainerUtils implements SaveTarget
{
    private boolean noFile;
    private SavableJInternalFrame frame;

    ContainerUtils(SavableJInternalFrame frame,
        boolean noFile)
    {
        this.frame = frame;
        this.noFile = noFile;
    }

    /**
     * Returns the file that this object should be saved to.
     */
    @Override
    public final File getFile()
    {
        // When noFile is set, the frame's file is ignored and null is reported.
        if (noFile)
        {
            return null;
        }

        return frame.file;
    }

    /**
     * Returns a FileFilter that describes acceptable files for this object.
     */
    @Override
    public final FileFilter getFileFilter()
    {
        return null;
    }

    /**
     * Called before saving to approve the save target; the frame decides which file is used.
     *
     * @return the file to save to
     */
    @Override
    public final File approveFile(File file)
    {
        return frame.approveFile(file);
    }

    /**
     * Sets this object's save file.
     */
    @Override
    public final void setFile(File file)
    {
        frame.setFile(file);
    }

    /**
     * Saves the object to the given file and marks the frame as clean.
     */
    @Override
    public final void saveToFile(final File file,
        FileFilter fileFilter)
    {
        // The frame is marked clean only after saveToFile returns; if the save throws, the dirty
        // flag stays set.
        frame.saveToFile(file);
        frame.setDirty(false);
    }

    public ContainerUtils()
    {
    }

    /**
     * Applies the default table style to the given table.
     */
    public static void applyTableStyle(final JTable table)
    {
        // An empty option set means stripes on and the default font.
        applyTableStyleOptions(table, EnumSet.noneOf(TableUtils.TableOptions.class));
    }

    /**
     * Apply options controlling the table style.
     */
    public static void applyTableStyleOptions(final JTable table,
        final EnumSet<TableUtils.TableOptions> options)
    {
        UIUtils.setFillsViewport(table);

        // Stripes are on unless NoStripes is given. The same flag also stripes the tree inside a
        // JTreeTable below.
        final boolean supportsStripes = !options.contains(TableUtils.TableOptions.NoStripes);

        if (supportsStripes)
        {
            table.putClientProperty("Quaqua.Table.style", "striped");
        }

        final boolean useCustomFont = options.contains(TableUtils.TableOptions.CustomFont);

        if (useCustomFont)
        {
            Font f = UIUtils.getFontFor("Table");
            table.setFont(f);
            // Row height only ever grows: it becomes the larger of the current height and the font
            // height plus the row margin. For example, current 16, font 15 and margin 1 give 16;
            // font 18 gives 19.
            table.setRowHeight(Math.max(table.getRowHeight(), UIUtils.getFontHeight(table, f) + table.getRowMargin()));

            // A table can have a null header, so only a present header gets the font.
            if (table.getTableHeader() != null)
            {
                table.getTableHeader().setFont(UIUtils.getFontFor("TableHeader"));
            }
        }

        // The tree inside a JTreeTable is its own component, so the font and stripe settings are
        // applied to it as well.
        if (table instanceof JTreeTable)
        {
            JTree tree = ((JTreeTable)table).getTree();

            if (useCustomFont)
            {
                tree.setFont(UIUtils.getFontFor("Tree"));
            }

            if (supportsStripes)
            {
                tree.putClientProperty("Quaqua.Tree.style", "striped");
            }

            ((JTreeTable)table).getTree().putClientProperty("Quaqua.Component.cellRendererFor", table);
            // A new listener is added on every call, so styling the same tree table twice adds two
            // popup listeners.
            tree.addMouseListener(new TreePopupListener(tree, table));
        }
    }

    /**
     * Returns the table column at at a given model index.
     */
    public static TableColumn getColumn2(final JTable table,
        final int index)
    {
        // index is a model index. It is converted to a view position first, so this still finds
        // the column after the user moves columns. A model column absent from the view converts to
        // -1, which getColumn rejects.
        return table.getColumnModel().getColumn(table.convertColumnIndexToView(index));
    }

    /**
     * Returns the cell renderer of the column at a given model index.
     */
    static TableCellRenderer getColumnRenderer(final JTable table,
        final int index)
    {
        // The renderer for row 0 stands for the whole column.
        return table.getCellRenderer(0, table.convertColumnIndexToView(index));
    }

    /**
     * Instructs the table to stop editing when it loses focus.
     *
     * @param table the table/tree table to change behaviour for
     */
    public static void enableTerminateEditOnFocusLost(final JTable table)
    {
        // terminateEditOnFocusLost is a client property read by JTable. When set, moving focus
        // elsewhere stops the edit instead of leaving the editor open.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * Work out the best width of a column using the renderers for the cells and the header.
     */
    public static int computeColumnWidth(final JTable table,
        final int col)
    {
        // The result is the widest preferred width among the header and the rendered cells, with
        // no padding; callers add any margin.
        final TableModel model = table.getModel();
        final int rowCount = table.getRowCount();
        int minWidth = 0;
        Component comp;

        // Without a header, measurement starts from 0.
        if (table.getTableHeader() != null)
        {
            final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
            comp = headerRenderer.getTableCellRendererComponent(table, getColumn2(table, col).getHeaderValue(), false, false, 0, 0);
            minWidth = comp.getPreferredSize().width;
        }

        final TableCellRenderer cellRenderer = getColumnRenderer(table, col);

        if (rowCount > 0)
        {
            // Every row is rendered, so the cost grows with the row count.
            for (int row = 0; row < rowCount; row++)
            {
                comp = cellRenderer.getTableCellRendererComponent(table, model.getValueAt(row, col), false, false, row, col);
                int size = comp.getPreferredSize().width;

                if (size > minWidth)
                {
                    minWidth = size;
                }
            }
        }
        else
        {
            // An empty table is measured with a null value, so the result is never below the
            // renderer's empty width.
            comp = cellRenderer.getTableCellRendererComponent(table, null, false, false, 0, col);
            int size = comp.getPreferredSize().width;

            if (size > minWidth)
            {
                minWidth = size;
            }
        }

        return minWidth;
    }

    public static void setColumnWidth(final JTable table,
        final int modelIndex,
        final int width)
    {
        getColumn2(table, modelIndex).setPreferredWidth(width);
    }

    /**
     * Fit a table column to show the given value.
     */
    public static int fitColumnWidth(final JTable table,
        final int col,
        final int viewportWidth,
        final Object value,
        final boolean resize)
    {
        // The table must have a header here; unlike computeColumnWidth, a null header is not
        // checked.
        final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
        Component comp = headerRenderer.getTableCellRendererComponent(table, getColumn2(table, col).getHeaderValue(), false, false, 0, 0);
        int minWidth = comp.getPreferredSize().width;

        final TableCellRenderer cellRenderer = getColumnRenderer(table, col);
        comp = cellRenderer.getTableCellRendererComponent(table, value, false, false, 0, col);
        int size = comp.getPreferredSize().width;

        if (size > minWidth)
        {
            minWidth = size;
        }

        // This adds 5 pixels of padding past the wider of header and value. For example, header 40
        // and value 62 give 67.
        minWidth += 5;
        setColumnWidth(table, col, minWidth);
        return minWidth;
    }

    /**
     * Grow the width of the given column by the given number of pixels beyond the size needed to display all of its contents.
     */
    public static int growColumnWidth(final JTable table,
        final int col,
        final int amount)
    {
        // Returns the content width, not the width set. For example, content 80 and amount 10 set
        // 90 but return 80.
        final int minWidth = computeColumnWidth(table, col);
        getColumn2(table, col).setPreferredWidth(minWidth + amount);
        return minWidth;
    }

    /**
     * Grow the width of a set of columns by extra pixels beyond the content size.
     */
    public static void growColumnsWidth(final JTable table,
        final int[] columns,
        final int amount)
    {
        // Each column is measured on its own; the indices are model indices.
        for (final int col : columns)
        {
            growColumnWidth(table, col, amount);
        }
    }

    /**
     * Set the width of the first column to its content width plus 15 pixels, and stop it from growing beyond that.
     */
    public static int setFirstColumnWidth(final JTable table,
        int iconWidth,
        final int firstColModelIndex)
    {
        // Max width equals preferred width, so the column cannot be dragged or stretched wider.
        // For example, content 120 gives 135 for both.
        final int minWidth = computeColumnWidth(table, 0) + 15;
        final TableColumn c = getColumn2(table, 0);
        c.setPreferredWidth(minWidth);
        c.setMaxWidth(minWidth);
        return minWidth;
    }

    /**
     * Resizes the given column to fill exactly the width not used by the other columns.
     */
    public static void fitColumnToRemaining(final JTable table,
        final int theCol)
    {
        int usedWidth = 0;
        // theCol is a model index, while the loop runs over view positions, so it is compared with
        // the converted index. Preferred widths are summed, not current widths.
        int col = table.convertColumnIndexToView(theCol);

        for (int i = 0; i < table.getColumnCount(); i++)
        {
            if (i != col)
            {
                usedWidth += table.getColumnModel().getColumn(i).getPreferredWidth();
            }
        }

        // For example, a table 500 wide with others totalling 420 leaves 80. getWidth is 0 before
        // layout, and setPreferredWidth keeps the result within the column's min and max.
        final int remainingWidth = table.getWidth() - usedWidth;
        getColumn2(table, theCol).setPreferredWidth(remainingWidth);
    }

    /**
     * Find the total of the preferred column widths for all columns except those given.
     */
    private static int totalWidthExcluding(final JTable table,
        final int[] cols)
    {
        int usedWidth = 0;

        for (int i = 0; i < table.getColumnCount(); i++)
        {
            boolean found = false;
            // cols holds model indices, so each view column is converted back before comparing.
            int modeli = table.convertColumnIndexToModel(i);

            for (int ii : cols)
            {
                if (ii == modeli)
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                usedWidth += table.getColumnModel().getColumn(i).getPreferredWidth();
            }
        }

        return usedWidth;
    }

    /**
     * Given a set of relative column widths, change the real width of the given columns to match them, in the range 0-1.
     */
    public static void distributeWidths(final JTable table,
        final int[] cols,
        final float[] toWidths)
    {
        // toWidths are fractions of the space the other columns leave, paired with cols by
        // position and not normalised. For example, width 600, others 200 and fractions 0.25 and
        // 0.75 give 100 and 300.
        final int usedWidth = totalWidthExcluding(table, cols);
        final int remainingWidth = table.getWidth() - usedWidth;

        for (int i = 0; i < cols.length; i++)
        {
            getColumn2(table, cols[i]).setPreferredWidth(Math.round(remainingWidth * toWidths[i]));
        }
    }

    /**
     * Given a set of relative column widths, change the real width of the given columns to match them, in the range 0-1. This
     * version adjusts the widths iteratively, balancing columns that grow against columns that shrink.
     */
    public static void distributeWidthsIteratively(final JTable table,
        final int[] cols,
        final float[] toWidths)
    {
        final int usedWidth = totalWidthExcluding(table, cols);
        final int remainingWidth = table.getWidth() - usedWidth;
        int delta = 0;
        int gaps = 0;
        final int[] originalWidths = new int[cols.length];

        for (int i = 0; i < cols.length; i++)
        {
            TableColumn c = getColumn2(table, cols[i]);
            final int originalWidth = c.getPreferredWidth();
            originalWidths[i] = originalWidth;
        }

        final int[] wantedWidths = new int[cols.length];

        for (int i = 0; i < cols.length; i++)
        {
            // Floor rather than round keeps the wanted widths from summing above remainingWidth
            // when the fractions add up to 1.
            wantedWidths[i] = (int)Math.floor(remainingWidth * toWidths[i]);
        }

        // Each pass sums growth wanted (delta) and shrinkage wanted (gaps). Growing columns are
        // reset to their original width plus their share of the growth not matched by shrinkage.
        // Shrinking columns move back toward their original width by their share of the matched
        // amount.
        while (true)
        {
            delta = 0;
            gaps = 0;

            float gapPercent = 0;
            float deltaPercent = 0;

            for (int i = 0; i < cols.length; i++)
            {
                int dw = wantedWidths[i] - originalWidths[i];

                if (dw > 0)
                {
                    delta += dw;
                    deltaPercent += toWidths[i];
                }
                else if (dw < 0)
                {
                    gaps -= dw;
                    gapPercent += toWidths[i];
                }
            }

            // If no column grows, or none shrinks, the loop stops. For example, originals 100 and
            // 100 with remaining 300 and fractions 0.5 and 0.5 exit at once with 150 and 150.
            if (delta <= 0 || gaps <= 0)
            {
                break;
            }

            final int totalChange = Math.min(delta, gaps);
            int dgl = delta - totalChange;

            for (int i = 0; i < cols.length; i++)
            {
                final int dw = wantedWidths[i] - originalWidths[i];
                int nudge = 0;

                if (dw > 0)
                {
                    nudge = (int)Math.floor(dgl * toWidths[i] / deltaPercent);
                    wantedWidths[i] = originalWidths[i] + nudge;
                }
                else if (dw < 0)
                {
                    nudge = (int)Math.floor(totalChange * toWidths[i] / gapPercent);
                    wantedWidths[i] += nudge;
                }
            }
        }

        for (int i = 0; i < cols.length; i++)
        {
            getColumn2(table, cols[i]).setPreferredWidth(wantedWidths[i]);
        }

        totalWidthExcluding(table, new int[0]);
    }

    /**
     * Like <code>JTable.stopCellEditing()</code> but handles recursion into nested containers rather than just looking at the
     * top level container. Returns true if editing terminated or there was no editing.
     */
    public static boolean stopAllCellEditing(java.awt.Container c)
    {
        // A table ends the recursion, so its child components, including an open editor, are not
        // searched.
        if (c instanceof JTable)
        {
            final JTable aTable = (JTable)c;

            if (aTable.getCellEditor() != null)
            {
                return aTable.getCellEditor().stopCellEditing();
            }
            else
            {
                return true;
            }
        }

        // Every child is visited even after one fails, so every table gets a stop attempt. An
        // empty container returns true; any refusal makes the result false.
        boolean stopped = true;

        for (final java.awt.Component comp : c.getComponents())
        {
            if (comp instanceof java.awt.Container)
            {
                boolean thisStopped = stopAllCellEditing((java.awt.Container)comp);

                if (!thisStopped)
                {
                    stopped = false;
                }
            }
        }

        return stopped;
    }
}
