/*
 * Labels and icons DOM nodes in a JTree: the base renderer sets its defaults first, then each node
 * kind gets its own text and, for leaves, its own icon. Elements show the qualified node name, or
 * the local name when showLocalName is true. Text, comments, processing instructions and style
 * sheets show no label text.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;

import java.awt.Component;

import javax.swing.JTree;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.stylesheets.StyleSheet;

public final class XMLTreeCellRenderer extends CharlesTreeCellRenderer {
  /**
   * False by default, so the no-argument constructor shows qualified names such as soap:Body,
   * while true shows just Body.
   */
  private boolean showLocalName;

  public XMLTreeCellRenderer() {
  }

  public XMLTreeCellRenderer(boolean showLocalName) {
    this.showLocalName = showLocalName;
  }

  @Override
  public final Component getTreeCellRendererComponent(JTree tree, Object o, boolean selected, boolean expanded, boolean leaf, int i, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, o, selected, expanded, leaf, i, hasFocus);
    // Any non-leaf gets the element icon first, so an attribute or other node with children keeps
    // that icon; only leaves get the type-specific icons below.
    if (!leaf) {
      setIcon(IconLoader.getIcon("element", "tree"));
    }

    if (o instanceof Attr) {
      // Attributes always show the qualified name, whatever showLocalName is.
      setText(((Attr) o).getName());
      if (leaf) {
        setIcon(IconLoader.getIcon("attribute", "tree"));
      }
    } else if (o instanceof Element) {
      if (showLocalName) {
        setText(((Element) o).getLocalName());
      } else {
        setText(((Element) o).getNodeName());
      }
    } else if (o instanceof Text) {
      setText("");
      if (leaf) {
        setIcon(IconLoader.getIcon("text", "tree"));
      }
    } else if (o instanceof DocumentType) {
      setText("DOCTYPE");
    } else if (o instanceof Comment) {
      setText("");
      if (leaf) {
        setIcon(IconLoader.getIcon("comment", "tree"));
      }
    } else if (o instanceof ProcessingInstruction) {
      setText("");
      if (leaf) {
        setIcon(IconLoader.getIcon("info", "tree"));
      }
    } else if (o instanceof StyleSheet) {
      setText("");
      if (leaf) {
        setIcon(IconLoader.getIcon("style", "tree"));
      }
    }
    // Node types not matched above keep the text and icon the base renderer gave them.
    return this;
  }
}
