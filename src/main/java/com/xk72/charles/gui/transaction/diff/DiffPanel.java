/*
 * Shows a line diff as two aligned lists in a horizontal split. setDiff walks the spans in order
 * with one cursor per side and turns them into DiffLine rows. Each row pairs a left entry and a
 * right entry, either of which may be null with index -1, plus a state code. The same rows go into
 * both list models, so row i on the left and on the right always describes the same step. Each
 * list's cell renderer is built with a flag for its side.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.ColumnStatesSyncListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.glRW.glRW.glRW.vIQL;

public final class DiffPanel {
  private final JList<DiffLine> leftList = new JList<DiffLine>();
  private final JList<DiffLine> rightList = new JList<DiffLine>();
  private final DefaultListModel<DiffLine> leftModel;
  private final DefaultListModel<DiffLine> rightModel;
  private final JSplitPane splitPane;

  public DiffPanel() {
    // Lets the user select one contiguous run of rows.
    leftList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

    leftList.setCellRenderer(new DiffLineCellRenderer(true));
    rightList.setCellRenderer(new DiffLineCellRenderer(false));

    leftModel = new DefaultListModel<DiffLine>();
    rightModel = new DefaultListModel<DiffLine>();

    leftList.setModel(leftModel);
    rightList.setModel(rightModel);

    final JScrollPane leftScrollPane = new JScrollPane(leftList);
    final JScrollPane rightScrollPane = new JScrollPane(rightList);

    final JPanel left = new JPanel(new BorderLayout());
    final JPanel right = new JPanel(new BorderLayout());

    left.add(leftScrollPane, BorderLayout.CENTER);
    right.add(rightScrollPane, BorderLayout.CENTER);

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
    // Extra width is shared evenly between the two sides.
    splitPane.setResizeWeight(0.5d);

    ColumnStatesSyncListener.syncScrollBars(leftScrollPane, rightScrollPane);
  }

  public final void setDiff(final Object[] leftHand, final Object[] rightHand, final List<vIQL> diffs) {
    clear();

    // This is only the initial capacity: rows for unpaired lines can push the list past it.
    final List<DiffLine> diffLineList = new ArrayList<DiffLine>(Math.max(leftHand.length, rightHand.length));
    // The spans must come in ascending order, because pos1 and pos2 only ever move forward.
    int pos1 = 0;
    int pos2 = 0;

    for (final vIQL diff : diffs) {
      final int line1Start = diff.xUFT();
      final int line1End = diff.QNfW();
      final int line2Start = diff.PcqR();
      final int line2End = diff.GyLP();

      // An end of -1 marks an empty range on that side. When both ends are -1, the span adds no
      // rows of its own.
      final boolean deletion = line1End == -1 && line2End != -1;
      final boolean insertion = line2End == -1 && line1End != -1;
      final boolean change = line1End != -1 && line2End != -1;

      // Copies the unchanged lines before the span as state 0 rows. If one side reaches its start
      // first, its cell is null with index -1.
      while (pos1 < line1Start || pos2 < line2Start) {
        final boolean p1 = pos1 < line1Start;
        final boolean p2 = pos2 < line2Start;

        Object entry1 = null;
        Object entry2 = null;
        if (p1) {
          entry1 = leftHand[pos1++];
        }

        if (p2) {
          entry2 = rightHand[pos2++];
        }

        final DiffLine line = new DiffLine(entry1, p1 ? pos1 - 1 : -1, entry2, p2 ? pos2 - 1 : -1, 0);
        diffLineList.add(line);
      }

      // The right range is empty, so the left lines become state 2 rows with no right cell.
      if (insertion) {
        for (int i = line1Start; i <= line1End; i++) {
          final DiffLine diffLine = new DiffLine(leftHand[i], i, null, -1, 2);
          diffLineList.add(diffLine);
        }

        pos1 = line1End + 1;
      } else if (deletion) {
        for (int i = line2Start; i <= line2End; i++) {
          final DiffLine diffLine = new DiffLine(null, -1, rightHand[i], i, 1);
          diffLineList.add(diffLine);
        }

        pos2 = line2End + 1;
      } else if (change) {
        // Pairs the lines as state 3 rows and pads the shorter side with nulls. For example, left
        // [a,b,c] and right [a,x,c] with one span of 1..1 on both sides give (a,a,0), (b,x,3),
        // (c,c,0).
        while (pos1 <= line1End || pos2 <= line2End) {
          final boolean p1 = pos1 <= line1End;
          final boolean p2 = pos2 <= line2End;

          Object entry1 = null;
          Object entry2 = null;
          if (p1) {
            entry1 = leftHand[pos1++];
          }

          if (p2) {
            entry2 = rightHand[pos2++];
          }

          final DiffLine line = new DiffLine(entry1, p1 ? pos1 - 1 : -1, entry2, p2 ? pos2 - 1 : -1, 3);
          diffLineList.add(line);
        }
      }
    }

    // Unchanged lines after the last span are padded the same way.
    while (pos1 < leftHand.length || pos2 < rightHand.length) {
      final boolean p1 = pos1 < leftHand.length;
      final boolean p2 = pos2 < rightHand.length;

      Object entry1 = null;
      Object entry2 = null;
      if (p1) {
        entry1 = leftHand[pos1++];
      }

      if (p2) {
        entry2 = rightHand[pos2++];
      }

      final DiffLine line = new DiffLine(entry1, p1 ? pos1 - 1 : -1, entry2, p2 ? pos2 - 1 : -1, 0);
      diffLineList.add(line);
    }

    // Adding the same row objects to both models keeps the row counts and indexes identical across
    // the two lists.
    for (final DiffLine diffLine : diffLineList) {
      leftModel.addElement(diffLine);
      rightModel.addElement(diffLine);
    }

    // Recentres the divider after each load.
    splitPane.setDividerLocation(0.5d);
  }

  public final JComponent getComponent() {
    return splitPane;
  }

  public final void clear() {
    // setDiff calls this first, so rows from an earlier diff never pile up.
    leftModel.clear();
    rightModel.clear();
  }
}
