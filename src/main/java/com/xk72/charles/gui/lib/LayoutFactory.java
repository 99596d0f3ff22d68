package com.xk72.charles.gui.lib;

import java.awt.Font;
import java.awt.LayoutManager;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import com.renleto.util.FileProcessor;

import net.miginfocom.swing.MigLayout;

/**
 * Helpers for building form components and MigLayout managers.
 * An instance also hands processed files to a save target with a file filter.
 */
public class LayoutFactory implements FileProcessor {

  private SaveTarget chooser;
  private FileFilter fileFilter;

  LayoutFactory(SaveTarget chooser, FileFilter fileFilter) {
    this.chooser = chooser;
    this.fileFilter = fileFilter;
  }
  /**
   * Each file is saved through the target with the filter given at construction; an IOException
   * from the target propagates to the caller.
   */
  public final void process(File file) throws IOException {
    chooser.saveToFile(file, fileFilter);
  }

  /**
   * Target and filter stay null here, so only instances built with the two-argument constructor
   * can run process without a NullPointerException.
   */
  public LayoutFactory() {}

  public static TitledBorder titledBorder(String sTitle) {
    return new TitledBorder(sTitle);
  }
	
  public static void setPanelTitle(JPanel jpPanel, String sTitle) {
    UIUtils.setGroupBoxTitle(jpPanel, sTitle);
  }
	
  public static JLabel boldLabel(String sText) {
    final JLabel ret = new JLabel(sText);
    // deriveFont keeps the label's current family and size and changes only the style.
    ret.setFont(ret.getFont().deriveFont(Font.BOLD));
    return ret;
  }

  public static JTextArea wrappedText(String sText) {
    return wrappedTextArea(sText, 500);
  }

  /**
   * Wrapped, read-only, non-focusable and transparent text area
   *
   * @param sText - text to set
   * @param width - width passed to the text area
   * @return configured <code>JTextArea</code>
   */
  public static JTextArea wrappedTextArea(String sText, int width) {
    return styleTextArea(new MyJTextArea(sText, width));
  }

  public static JTextArea plainTextArea(String sText) {
    return styleTextArea(new JTextArea(sText) {

      // Overriding isFocusable keeps the area out of focus traversal even if setFocusable(true) is
      // called later.
      public boolean isFocusable() {
        return false;
      }
    });
  }

  public static JTextArea htmlTextArea(String sText) {
    return styleTextArea(new MyJTextArea(sText) {

      public void setText(String sText) {
        // Every text set gets the "<html>" prefix, so callers pass only the body.
        super.setText("<html>" + sText);
      }
    });
  }

  public static JTextArea codeTextArea(String sText) {
    return styleTextArea(new MyJTextArea(sText) {

      public void setText(String sText) {
        // Every text set is wrapped in code tags, so callers pass plain text.
        super.setText("<code>" + sText + "</code>");
      }
    });
  }

  private static JTextArea styleTextArea(JTextArea jTextArea) {
    // Word wrapping only takes effect together with line wrapping.
    jTextArea.setWrapStyleWord(true);
    jTextArea.setLineWrap(true);

    jTextArea.setEditable(false);
    jTextArea.setFocusable(false);
    // A null background and no opacity let the parent show through, so the area reads like a
    // label.
    jTextArea.setBackground(null);
    jTextArea.setOpaque(false);
    return jTextArea;
  }

  /**
   * Very simple layout manager w/ filled, grow'd row
   *
   * @return a new <code>MigLayout</code> instance set up to fill + grow each row
   */
  private static LayoutManager filledLayout() {
    return buildLayout(null, null, false, true);
  }

  /**
   * Very simple layout manager w/ growable rows
   *
   * @return a new <code>MigLayout</code> instance set up to grow rows
   */
  public static LayoutManager defaultLayout() {
    return buildLayout(null, null, false, false);
  }
	
  public static LayoutManager noInsetLayout() {
    return layoutNoInset(null, false, false);
  }
	
  public static LayoutManager insetLayout() {
    // The inset value comes from UIUtils, with "ins " put in front of it.
    return buildLayout("ins " + UIUtils.getDefaultLayoutConstraints(), null, false, false);
  }

  public static LayoutManager filledNoInsetLayout() {
    return layoutNoInset(null, false, true);
  }
	
  public static LayoutManager dialogLayout() {
    // "ins dialog" uses MigLayout's platform dialog insets around a single filling column.
    return new MigLayout("wrap, fill, ins dialog", "[fill]");
  }

  public static LayoutManager wideLayout() {
    return columnLayout(500);
  }
  public static LayoutManager mediumLayout() {
    return columnLayout(400);
  }

  public static LayoutManager columnLayout(int width) {
    // The width is in logical pixels, so 500 gives the column spec "[500lp, fill]".
    return new MigLayout("wrap, fillx, ins 0", "[" + width + "lp, fill]");
  }

  private static LayoutManager columnSpecLayout(String sp) {
    return buildLayout(null, sp, false, false);
  }

  private static LayoutManager constraintsLayout(String con) {
    return layoutNoInset(con, false, false);
  }
	
  private static LayoutManager columnsStyleLayout(String sColumns, boolean col) {
    return buildLayout(null, sColumns, col, false);
  }
			
  /**
   * Simple layout manager w/ growable rows
   *
   * @param sColumns - column constraints put before "fill,grow", <code>null</code> for default
   * @param bAll     - <code>true</code> for related gaps between rows,
   *                 - <code>false</code> for unrelated gaps
   * @param bFill    - <code>true</code> to also fill vertically
   * @return a new <code>MigLayout</code> instance set up to grow rows
   */
  public static LayoutManager layout(String sColumns, boolean bAll, boolean bFill) {
    return buildLayout(null, sColumns, bAll, bFill);
  }
  /**
   * Simple layout manager w/ growable rows, zero insets and related row gaps.
   * The parameters are not used.
   *
   * @param sColumns - not used
   * @param bAll     - not used
   */
  public static LayoutManager stretchedLayout(String sColumns, boolean bAll) {
    return layoutNoInset(null, true, false);
  }
			
  /**
   * Simple layout manager w/ growable rows.  Zero insets and customizable column behavior
   *
   * @param sColumns - column constraints put before "fill,grow", <code>null</code> for default
   * @param bAll     - <code>true</code> for related gaps between rows,
   *                 - <code>false</code> for unrelated gaps
   * @param bFill    - <code>true</code> to also fill vertically
   * @return a new <code>MigLayout</code> instance set up to grow rows and columns w/ customizable column spec
   */
  public static LayoutManager layoutNoInset(String sColumns, boolean bAll, boolean bFill) {
    return buildLayout("ins 0", sColumns, bAll, bFill);
  }
			
  /**
   * Very simple layout manager w/ growable rows and zero top and bottom insets
   *
   * @return a pre-built <code>MigLayout</code> instance
   */
  public static LayoutManager zeroMarginLayout() {
    // Top and bottom insets are zero, while "n" leaves left and right at their default.
    return buildLayout("ins 0 n 0 n", null, false, false);
  }

  /**
   * Null format or columns are left out of the constraint strings. For example, buildLayout("ins
   * 0", "pref", true, true) gives "wrap,fillx,filly,ins 0", "[pref,fill,grow]" and "[fill]r".
   */
  public static LayoutManager buildLayout(String sFormat, String sColumns, boolean bAll, boolean bFill) {
    if (sColumns == null) {
      sColumns = "";
    } else {
      // The comma separates the caller's column constraints from the trailing "fill,grow".
      sColumns += ",";
    }
    if (sFormat == null) {
      sFormat = "";
    } else {
      sFormat = "," + sFormat;
    }
    String sLayout = "wrap,fillx" + (bFill ? ",filly" : "") + sFormat;
    String sColumn = "[" + sColumns + "fill,grow]";
    // The row gap is related ("r") or unrelated ("u"), depending on bAll.
    String sRow = "[fill]" + (bAll ? "r" : "u");
    return new MigLayout(sLayout, sColumn, sRow);
  }

  /**
   * Simple layout manager w/ zero insets and a label column followed by a growing column
   *
   * @return a new <code>MigLayout</code> instance
   */
  public static LayoutManager defaultLabelLayout() {
    return labelLayout(null);
  }
	
  public static LayoutManager labelLayout(String sFormat) {
    if (sFormat == null) {
      sFormat = "";
    } else {
      sFormat = "," + sFormat;
    }
    // For example, labelLayout("gap 0") gives "wrap,fillx,ins 0,gap 0": a label-sized first column
    // and a growing second column.
    return new MigLayout("wrap,fillx,ins 0" + sFormat, "[label][fill,grow]");
  }

  /**
   * Simple line that divides parts of groupbox
   *
   * @param jpPopulate - panel to add the separator to
   */
  public static void addSeparator(JPanel jpPopulate) {
    // The separator spans every column and grows horizontally but not vertically, with an
    // unrelated gap above and below.
    jpPopulate.add(new JSeparator(), "span, growx, growy 0, gapy u u");
  }
}
