/*
 * Renders name/value tables: column 0 shows names right-aligned in a bold gray font, every other
 * column shows values left-aligned in the normal font and foreground, and selected cells turn
 * white when the renderer is opaque or the table has focus.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class NameValueTableCellRenderer extends DefaultTableCellRenderer.UIResource {
    /**
     * Names get 2 pixels of inset on their right and values 2 on their left, so both sides of the
     * boundary between the two columns are padded equally.
     */
    protected Border normalBorder = new EmptyBorder(0,2,0,1);
    protected Border emphasisedBorder = new EmptyBorder(0,1,0,2);
    private Font normalFont;
    private Font emphasisedFont;
    private Color normalColor;
    private Color emphasisedColor;
    private Color selectedColor;

    /**
     * Derives both fonts from the renderer's current font, falling back to a 10-point Dialog font,
     * and captures the current foreground as the value colour; it runs on first use of either font
     * accessor rather than at construction.
     */
    private void initFontsAndColors() {
        Font f = getFont();
        if (f == null)
            f = new Font("Dialog", Font.PLAIN, 10);
        normalFont = new Font(f.getFamily(), f.getStyle(), f.getSize());
        emphasisedFont = new Font(f.getFamily(), Font.BOLD, f.getSize());

        normalColor = getForeground();
        emphasisedColor = Color.gray;
        selectedColor = Color.white;
    }

    protected Font normalFont() {
        if (normalFont == null)
            initFontsAndColors();
        return normalFont;
    }

    protected Font emphasisedFont() {
        if (emphasisedFont == null)
            initFontsAndColors();
        return emphasisedFont;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
        if (column == 0) {
            // names
            setFont(emphasisedFont());
            setForeground((isSelected && (isOpaque() || table.isFocusOwner()) ? selectedColor : emphasisedColor));
            setHorizontalAlignment(RIGHT);
            setBorder(emphasisedBorder);
        } else {
            // values
            setFont(normalFont());
            setForeground((isSelected && (isOpaque() || table.isFocusOwner()) ? selectedColor : normalColor));
            setHorizontalAlignment(LEFT);
            setBorder(normalBorder);
        }

        return this;
    }
}
