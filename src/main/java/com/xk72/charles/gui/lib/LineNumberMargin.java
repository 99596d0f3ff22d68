package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Side margin for a text component that paints 1-based line numbers for the visible rows and
 * selects a whole line when clicked.
 */
public class LineNumberMargin extends JComponent
{
  /** Text component whose lines are numbered */
  private JTextComponent editor = null;

  /** Font metrics to calculate line number string widths */
  private FontMetrics fontMetrics = null;

  int lines = 0;

  public LineNumberMargin(JTextComponent editor)
  {
    this.editor = editor;

    setBackground(UIManager.getColor("control"));
    setForeground(UIManager.getColor("textText"));

    setFont(editor.getFont());
    editor.addCaretListener(new LineNumberCaretListener(this));

    // These 7-pixel left and right insets are added to the digit width in the size methods and in
    // the right edge used to right-align numbers.
    setBorder(new EmptyBorder(0, 7, 0, 7));

    addMouseListener(new MarginClickAdapter(this));
  }

  protected void mouseClicked(MouseEvent e)
  {
    // the line number was clicked; select that line
    selectLineAt(e.getY());
    // Focus goes back to the editor so keyboard input acts on the line just selected.
    LineNumberMargin.this.editor.requestFocusInWindow();
  }

  public Dimension getPreferredSize()
  {
    if (!isVisible())
    {
      return null;
    }
    else
    {
      // Width follows the digit count and height follows the editor, so the margin scrolls
      // alongside the text.
      return new Dimension(
        getInsets().left + getMarginWidth() + getInsets().right,
        editor.getPreferredSize().height
      );
    }
  }

  public Dimension getMaximumSize()
  {
    if (!isVisible())
    {
      return null;
    }
    else
    {
      return new Dimension(
        getInsets().left + getMarginWidth() + getInsets().right,
        editor.getPreferredSize().height
      );
    }

  }

  public Dimension getMinimumSize()
  {
    if (!isVisible())
    {
      return null;
    }
    else
    {
      return new Dimension(
        getInsets().left + getMarginWidth() + getInsets().right,
        editor.getPreferredSize().height
      );
    }
  }

  /**
   * The width needed to display the line numbers
   */
  private int getMarginWidth()
  {
    int w = 0;

    int lineCount = getLineCount();

    // Before any font metrics are cached the digit width stays 0, so only the 14 pixels of insets
    // remain.
    if (fontMetrics != null)
    {
      // special case for large files
      if (lineCount >= 1000000)
      {
        w = fontMetrics.stringWidth("9999999");
      }
      else if (lineCount >= 100000)
      {
        w = fontMetrics.stringWidth("999999");
      }
      else if (lineCount >= 10000)
      {
        w = fontMetrics.stringWidth("99999");
      }
      else if (lineCount >= 1000)
      {
        w = fontMetrics.stringWidth("9999");
      }
      else
      {
        w = fontMetrics.stringWidth("999");
      }
    }

    return w;
  }

  /**
   * Updates the cached font metrics along with the font
   */
  public void setFont(Font font)
  {
    super.setFont(font);
    if (font != null)
    {
      fontMetrics = getFontMetrics(font);
    }
  }

  public void paintComponent(Graphics g)
  {
    if (fontMetrics == null)
    {
      return;
    }

    Rectangle clipBounds = g.getClipBounds();
    g.setColor(getBackground());
    g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
    g.setColor(getForeground());
    FontMetrics fontMetrics = getFontMetrics(editor.getFont());

    // determine the row index range
    int startRowIndex = getLineIndexAt(clipBounds.y);
    int endRowIndex = getLineIndexAt(clipBounds.y + clipBounds.height);
    // The last index is the line under the bottom clip edge; incrementing it lets the exclusive
    // loop bound still draw that partly visible line, but never past the line count.
    if (endRowIndex < getLineCount())
    {
      endRowIndex++;
    }

    ( (Graphics2D)g ).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    // Baseline offset from a line's top y; for example, height 16 and max descent 4 give 11.
    int mDescent = fontMetrics.getHeight() - fontMetrics.getMaxDescent() - 1;

    // Right edge of the number column; each number is drawn at this x minus its own width, so
    // numbers are right-aligned.
    int mw = getInsets().left + getMarginWidth();
    int lineIndex;
    for (int row = startRowIndex; row < endRowIndex; row++)
    {
      try
      {
        String s = String.valueOf(row + 1);
        // determine the row y coordinate
        lineIndex = row;
        Element lineElement = editor.getDocument().getDefaultRootElement().getElement(lineIndex);
        Rectangle r = editor.modelToView(lineElement.getStartOffset());
        int y = r != null ? r.y : -1;

        // modelToView gives null while the editor has no layout, and those rows are skipped.
        if (y == -1)
        {
          // row not displayed
          continue;
        }
        g.drawString(s, mw - this.fontMetrics.stringWidth(s), y + mDescent);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // After the first failure the remaining rows in this paint are left blank.
        break;
      }

    }
  }

  /**
   * Returns the number of lines of text in the attached document
   */
  final int getLineCount()
  {
    return editor.getDocument().getDefaultRootElement().getElementCount();
  }

  /**
   * Returns the vertical pixel offset required to draw the specified line number
   *
   * @param lineIndex The line number to find always 0 based
   */
  private int getLineY(int lineIndex) throws BadLocationException
  {
    Element lineElement = editor.getDocument().getDefaultRootElement().getElement(lineIndex);
    Rectangle r = editor.modelToView(lineElement.getStartOffset());
    return r != null ? r.y : -1;
  }

  /**
   * Return the line index at the specified vertical pixel offset, this value is always 0 based
   */
  private int getLineIndexAt(int pixelOffset)
  {
    Point lineStartPos = new Point(0, pixelOffset);
    // x = 0 takes the offset at the left edge of the row at that height, and the root element maps
    // it to a 0-based line index.
    int rowStartOffset = editor.viewToModel(lineStartPos);
    return editor.getDocument().getDefaultRootElement().getElementIndex(rowStartOffset);
  }

  /**
   * Select the entire line associated with the specified vertical pixel offset
   */
  private void selectLineAt(int pixelOffset)
  {
    int rowStartOffset = editor.viewToModel(new Point(0, pixelOffset));
    // viewToModel returns -1 when no position maps to the point, and the click then selects
    // nothing.
    if (rowStartOffset >= 0)
    {
      Element line = editor.getDocument().getDefaultRootElement().getElement(
        editor.getDocument().getDefaultRootElement().getElementIndex(rowStartOffset));
      if (line != null)
      {
        int start = (line.getStartOffset());
        int end = (line.getEndOffset());  // Select the line.
        // A line's end offset lies past its trailing newline, so end - 1 selects the text without
        // it; max keeps the end from going negative.
        editor.select(start, Math.max(end - 1, 0));
      }
    }
  }

}
