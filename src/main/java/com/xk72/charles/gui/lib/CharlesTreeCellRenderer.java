/*
 * Tree renderer that lets a node draw itself when it is a TreeRendererVisitor, and otherwise picks
 * a generic, open-folder or closed-folder icon. For a HighlightTree it stores the node's highlight
 * level, and getBackgroundNonSelectionColor blends the normal background toward translucent yellow
 * by that level. The level lives in a field because the colour is requested later, while this
 * shared renderer paints the cell.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.tree.HighlightTree;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CharlesTreeCellRenderer extends DefaultTreeCellRenderer {
  
  private float highlight = 0.0f;
  private static final Color highlightColor = new Color(255, 255, 0, 128);
	
	@Override
	public Component getTreeCellRendererComponent(JTree jtree, Object treeNode, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(jtree, treeNode, isSelected, isExpanded, isLeaf, row, hasFocus); 
		if(treeNode != null) {
			if (treeNode instanceof TreeRendererVisitor) {
			  ((TreeRendererVisitor)treeNode).renderWith(this);		
			} else {
				if(isLeaf) {
          setIcon(IconLoader.getIcon("generic", "tree"));
        } else if(isExpanded) {
          setIcon(IconLoader.getIcon("folderopen", "tree"));
        } else {
          setIcon(IconLoader.getIcon("folderclosed", "tree"));
        }
			}
      // Clears any font left over from an earlier node or visitor.
      setFont(null);
		  if(jtree instanceof HighlightTree) {
		    highlight = ((HighlightTree)jtree).getHighlightLevel(treeNode);
		  } else {
		    // Resets the level to zero so that a highlight from a previously rendered node is not
		    // reused.
		    highlight = 0.0f;
		  }
		} else {
			setIcon(null);
		}
		return this;
	}
	
	@Override
	public Color getBackgroundNonSelectionColor() {
	  Color defaultColor = super.getBackgroundNonSelectionColor();
	  if(highlight > 0.0f) {
  	  int r, g, b, a;
  	  // A fully transparent default is treated as transparent white, so the blend tints toward
  	  // yellow instead of starting from black.
  	  if(defaultColor.getAlpha() == 0) {
  	    r = g = b = 255;
        a = 0;
  	  } else {
  	    r = defaultColor.getRed();
    	  g = defaultColor.getGreen();
    	  b = defaultColor.getBlue();
  	    a = defaultColor.getAlpha();
  	  }
  	  // Each channel moves linearly from the base toward the highlight by the level. For example,
  	  // opaque white at level 0.5 gives red 255 and green 255, blue 255+(int)(-127.5)=128, and
  	  // alpha 255+(int)(-63.5)=192.
  	  int red = r + (int)((highlightColor.getRed() - r) * highlight);
      int green = g + (int)((highlightColor.getGreen() - g) * highlight);
      int blue = b + (int)((highlightColor.getBlue() - b) * highlight);
      int alpha = a + (int)((highlightColor.getAlpha() - a) * highlight);
      return new Color(red, green, blue, alpha);
	  } else {
	    return defaultColor;
	  }
	}
}
