/*
 * Tree renderer that draws expanded branch nodes in bold, and leaves and collapsed nodes in a
 * plain font, always with no icon and a one-pixel left inset. Both fonts are built lazily from the
 * renderer's current font the first time either one is requested.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CharlesBasicTreeCellRenderer extends DefaultTreeCellRenderer  {

  private Font normalFont;
  private Font emphasisedFont;
  protected Border border = new EmptyBorder(0, 1, 0, 0);
  
  private void initFonts() {
    Font defaultFont;
    // If no font is set yet, it falls back to 10-point plain Dialog so that both derived fonts can
    // still be built.
    if((defaultFont = getFont()) == null) {
      defaultFont = new Font("Dialog", Font.PLAIN, 10);
    }
    // Both fonts keep the base family and size. The normal font keeps the base style, while the
    // emphasised font forces bold.
    normalFont = new Font(defaultFont.getFamily(), defaultFont.getStyle(), defaultFont.getSize());
    emphasisedFont = new Font(defaultFont.getFamily(), Font.BOLD, defaultFont.getSize());
  }
  
  protected Font normalFont() {
    if(normalFont == null) {
      initFonts();
    }
    return normalFont;
  }
  protected Font emphasisedFont() {
    if(emphasisedFont == null) {
      initFonts();
    }
    return emphasisedFont;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree jtree, Object treeNode, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
    // The superclass sets the text and colours first. apply then overrides the font, icon and
    // border, and this renderer returns itself as the component to paint.
    super.getTreeCellRendererComponent(jtree, treeNode, isSelected, isExpanded, isLeaf, row, hasFocus);    
    apply(isExpanded, isLeaf);
    return this;
  }

  protected void apply(boolean isExpanded, boolean isLeaf) {
    if(isLeaf || !isExpanded) {
      setFont(normalFont());
    } else {
      setFont(emphasisedFont());
    }
    setIcon(null);
    setBorder(border);
  }
}
