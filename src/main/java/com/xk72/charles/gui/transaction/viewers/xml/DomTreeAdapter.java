/*
 * Adapts a W3C DOM tree to the generic object tree model, giving each node a type label, a value
 * text and children. A node's attributes come first among its children, followed by its child
 * nodes. getChild and getChildCount keep that same order, and both count attributes through
 * filterAttributes, which a subclass can override to hide some of them. Objects that are not DOM
 * nodes fall through to the superclass.
 */
package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.lib.ObjectTreeAdapter;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.stylesheets.StyleSheet;

public class DomTreeAdapter extends ObjectTreeAdapter {
  public DomTreeAdapter(Object o) {
    super(o);
  }

  /**
   * CDATASection is tested before Text because CDATASection extends Text; in the other order CDATA
   * would be labelled Text.
   */
  protected String getTypeName(Object object) {
    if (object instanceof Document) {
      return "Document";
    } else if (object instanceof Element) {
      return "Element";
    } else if (object instanceof Attr) {
      return "Attribute";
    } else if (object instanceof CDATASection) {
      return "CDATA";
    } else if (object instanceof Text) {
      return "Text";
    } else if (object instanceof DocumentType) {
      return "Document Type";
    } else if (object instanceof Comment) {
      return "Comment";
    } else if (object instanceof StyleSheet) {
      return "Stylesheet";
    } else if (object instanceof ProcessingInstruction) {
      return "Processing Instruction";
    } else {
      return super.getTypeName(object);
    }
  }

  protected Object getValueText(Object object) {
    if (object instanceof Document) {
      return null;
    } else if (object instanceof Element) {
      Element element;
      // An element whose only child is a text node shows that text as its value, so <a>hi</a>
      // gives "hi". Any other element gives an empty string.
      if (((element = (Element)object).getChildNodes().getLength() == 1) && (element.getFirstChild() instanceof Text)) {
        return ((Text)element.getFirstChild()).getData();
      } else {
        return "";
      }
    } else if (object instanceof Attr) {
      return ((Attr)object).getValue();
    } else if (object instanceof Text) {
      return ((Text)object).getData();
    } else if (object instanceof DocumentType) {
      String s1 = ((DocumentType)object).getPublicId();
      String s2 = ((DocumentType)object).getSystemId();
      // Joins whichever ids are present and then trims. A system id alone gives SYSTEM "x.dtd"
      // with no leading space, and no ids give an empty string.
      return (((s1 != null) ? ("PUBLIC \"" + s1 + "\"") : "") + " " + ((s2 != null) ? ("SYSTEM \"" + s2 + "\"") : "")).trim();
    } else if (object instanceof Comment) {
      return ((Comment)object).getData();
    } else if (object instanceof StyleSheet) {
      // A null href or type shows as the word null, because of string concatenation.
      return "href=\"" + ((StyleSheet)object).getHref() + "\" type=\"" + ((StyleSheet)object).getType() + "\"";
    } else if (object instanceof ProcessingInstruction) {
      return ((ProcessingInstruction)object).getData();
    } else {
      return super.getValueText(object);
    }
  }

  /**
   * Returns the map unchanged. An override must give the same length to getChildCount and
   * getChild, since both use that length to split the index between attributes and child nodes.
   */
  protected NamedNodeMap filterAttributes(NamedNodeMap namednodemap) {
    return namednodemap;
  }

  /**
   * Indexes below the attribute count select an attribute, and larger ones are shifted down. With
   * 2 attributes, i = 3 selects child node 1.
   */
  public Object getChild(Object object, int i) {
    if (object instanceof Node) {
      Node node;
      NamedNodeMap namednodemap;
      if ((node = (Node)object).hasAttributes()) {
        namednodemap = filterAttributes(node.getAttributes());
        if (i < namednodemap.getLength()) {
          return namednodemap.item(i);
        } else {
          i -= namednodemap.getLength();
        }
      }

      // An index past the end of the child list gives null from NodeList.item.
      return node.getChildNodes().item(i);
    } else {
      return super.getChild(object, i);
    }
  }

  public int getChildCount(Object object) {
    // Attribute nodes are shown as leaves, even though DOM gives them text children.
    if (object instanceof Attr) {
      return 0;
    } else if (object instanceof Node) {
      Node node;
      int j = ((node = (Node)object).hasAttributes()) ? filterAttributes(node.getAttributes()).getLength() : 0;
      int k = node.getChildNodes().getLength();
      Node node2;
      // When a node has no attributes and a single text child, that child is hidden, because
      // getValueText already shows its text. So <a>hi</a> has 0 children while <a x="1">hi</a> has
      // 2.
      return j + ((j == 0) && (k == 1) && ((node2 = node.getFirstChild()) instanceof Text) ? 0 : k);
    } else if (object instanceof NamedNodeMap) {
      NamedNodeMap namednodemap;
      return (namednodemap = (NamedNodeMap)object).getLength();
    } else {
      return super.getChildCount(object);
    }
  }
}
