/*
 * Renders a table cell as a horizontal timeline bar when its value is a TimelineRowBase, and as
 * default text otherwise. getTableCellRendererComponent stores the row and the selection state on
 * this one shared component. paintComponent then scales the row's times into pixels against the
 * chart's earliest start and latest end. It paints milestones as overlays running to the bar's
 * end, then a duration label to the right of the bar.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTable;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;

public class DefaultChartTableCellRenderer extends DefaultTableCellRenderer {

    private static final int MAX_LANES = 3;

    private static final int BAR_INDEX = 0;
    private static final int END_INDEX = 1;
    private static final int START_INDEX = 2;

    private static final int LANE_COUNT = 3;
    private static final int SEGMENT_LANES = 2;

    /**
     * Colour pairs, unselected then selected: the first pair is for the bar, and each later pair,
     * from START_INDEX on, is for one milestone.
     */
    private static final Color[] normalColors = new Color[] {
        new Color(61, 50, 216),

        new Color(123, 126, 241),
        new Color(57, 124, 203),
        new Color(128, 182, 228),
        new Color(52, 178, 226),
        new Color(128, 227, 251),


        new Color(50, 214, 216),
        new Color(123, 241, 232)
    };

    private static final Color[] errorColors = new Color[] {
        new Color(215, 58, 50),

        new Color(240, 127, 123),
        new Color(202, 57, 176),
        new Color(227, 128, 217),
        new Color(195, 52, 225),
        new Color(224, 128, 250),

        new Color(141, 50, 215),
        new Color(183, 123, 240)
    };

    private static final Color textColor = Color.gray;
    private static final Color selectedTextColor = Color.white;

    private static final int DEFAULT_RIGHT_MARGIN = 35;

    private TimelineRowBase info;

    private boolean selected;

    /**
     * Pixels subtracted from the drawable width on the right, in addition to the 3-pixel padding
     * on each side.
     */
    private final int rightMargin;

    private final StringBuffer buf = new StringBuffer();

    public DefaultChartTableCellRenderer() {
        this(DEFAULT_RIGHT_MARGIN);
    }

    public DefaultChartTableCellRenderer(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (info != null) {
            // Unfinished rows use the second palette.
            Color[] colors = info.ongoing ? errorColors : normalColors;

            int width = getWidth() - (3 * 2) - rightMargin;
            int height = getHeight();

            long range = info.maxEnd - info.minStart;
            // Milliseconds per pixel. Example: a 400-pixel cell gives 400 - 6 - 35 = 359 pixels,
            // and a 3590 ms range gives 10 ms per pixel. A start 500 ms after minStart then lands
            // at s = 50, and a 1000 ms duration gives e = 100, filling x from 53 to 153.
            final double factor = (double) range / width;

            int s = (int) ((info.startTime - info.minStart) / factor);

            int[] mX = null;
            if (info.milestones != null) {
                mX = new int[info.milestones.length];
                for (int i = 0; i < mX.length; i++) {
                    // A milestone of -1 is absent and is skipped when painting.
                    if (info.milestones[i] != -1L) {
                        mX[i] = (int) ((info.milestones[i] - info.minStart) / factor);
                    } else {
                        mX[i] = -1;
                    }
                }
            }

            int e = (int) ((info.endTime - info.startTime) / factor);

            g.setColor(selected ? colors[BAR_INDEX + 1] : colors[BAR_INDEX]);
            g.fillRect(3 + s, 3, e + 1, height - 6 + 1);

            if (mX != null) {
                for (int i = 0; i < mX.length; i++) {
                    if (mX[i] != -1) {
                        g.setColor(selected ? colors[START_INDEX + 1 + (i * SEGMENT_LANES)] : colors[START_INDEX + (i * SEGMENT_LANES)]);
                        // Each milestone repaints from its own position to the bar's end, so
                        // milestones later in the array cover earlier ones where they overlap.
                        g.fillRect(3 + mX[i], 3, e + 1 - (mX[i] - s), height - 6 + 1);
                    }
                }
            }

            g.setColor(selected ? selectedTextColor : textColor);

            String label = info.getDurationLabel();
            if (label != null) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                buf.setLength(0);
                buf.append(label);
                if (info.ongoing) {
                    buf.append("\u2026");
                }

                // The label starts 3 pixels past the bar's end, with its baseline 3 pixels above
                // the bottom.
                g.drawString(buf.toString(), 3 + s + e + 3, height - 3);
            }
        }
    }

    @Override
    public void setFont(Font font) {
        if (font instanceof FontUIResource) {
            // Look-and-feel default fonts are scaled to 80%, so 12 points becomes 10. Keeping the
            // FontUIResource type lets a later look-and-feel change still replace the font.
            super.setFont(new FontUIResource(font.getFamily(), font.getStyle(), (int) Math.round(font.getSize() * 0.8)));
        } else {
            super.setFont(font);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        this.selected = isSelected;

        if (value instanceof TimelineRowBase) {
            // Clearing the text leaves only the painted bar in this cell.
            setText(null);
            info = (TimelineRowBase) value;
        } else {
            info = null;
        }

        return this;
    }

}
