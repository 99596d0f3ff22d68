/*
 * Extends the XHTML panel with rubber-band text selection and copying. selectionStart records the
 * drag anchor, and each updateSelection rebuilds a rectangle from the anchor and pointer. It then
 * clears all box selections and reselects every box that falls wholly inside the rectangle.
 * selectionEnd removes only the dashed outline and leaves the text selected. getSelectedText walks
 * the box tree, sorts the selected text pieces and joins them. The transfer handler installed in
 * init copies that text. The drag fields are shared state among these methods.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.xhtmlrenderer.css.style.CssContext;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.InlineLayoutBox;
import org.xhtmlrenderer.render.InlineText;
import org.xhtmlrenderer.render.LineBox;
import org.xhtmlrenderer.render.RenderingContext;

public class SelectAwareXHTMLPanel extends SafeXHTMLPanel {
   /**
    * The platform line separator is used both to break lines in copied text and to check whether
    * the output already ends with a break.
    */
   private static final String lineSeparator = System.getProperty("line.separator");
   /**
    * Rectangle drawn as a dashed outline in paintComponent, or null when no drag outline is shown.
    * It is a private copy, so later changes to dragArea do not move it.
    */
   private Rectangle selectionArea;
   private final Comparator<? super InlineText> textBlockComparator;
   /**
    * True from selectionStart until selectionEnd. It is package-visible, and scrollWhileDragging
    * does nothing while it is false.
    */
   boolean dragging;
   /**
    * One reusable rectangle, normalized so that width and height are never negative, whichever way
    * the pointer moves from the anchor.
    */
   private final Rectangle dragArea;
   private int dragStartX;
   private int dragStartY;
   /**
    * Zero-size rectangle at the last pointer position. It is passed to scrollRectToVisible, and
    * scrollWhileDragging adds its offsets to this point.
    */
   final Rectangle visiblePoint;

   public SelectAwareXHTMLPanel() {
      this.textBlockComparator = new InlineTextPositionComparator(this);
      this.dragging = false;
      this.dragArea = new Rectangle();
      this.dragStartX = 0;
      this.dragStartY = 0;
      this.visiblePoint = new Rectangle();
   }

   public SelectAwareXHTMLPanel(UserAgentCallback callback) {
      super(callback);
      this.textBlockComparator = new InlineTextPositionComparator(this);
      this.dragging = false;
      this.dragArea = new Rectangle();
      this.dragStartX = 0;
      this.dragStartY = 0;
      this.visiblePoint = new Rectangle();
   }

   /**
    * Hook for subclasses. Whatever it returns, here null, is handed to the SelectionMouseListener
    * created in init.
    */
   protected SelectAwareXHTMLPopupMenu createPopupMenu() {
      return null;
   }

   @Override
   protected void init() {
      super.init();
      // One listener object receives both button and motion events, so press, drag and release are
      // seen by the same instance.
      SelectionMouseListener selectionMouseListener = new SelectionMouseListener(this, this.createPopupMenu());
      this.addMouseListener(selectionMouseListener);
      this.addMouseMotionListener(selectionMouseListener);
      this.setFocusable(true);
      this.addComponentListener(new PanelMoveListener(this));
      this.setTransferHandler(new TransferHandler() {
         @Override
         public int getSourceActions(JComponent c) {
            // In Swing, 3 is TransferHandler.COPY_OR_MOVE.
            return 3;
         }

         @Override
         protected Transferable createTransferable(JComponent c) {
            // The transferable holds the selected text at the moment the transfer starts. Later
            // selection changes do not alter it.
            String selectedText = SelectAwareXHTMLPanel.this.getSelectedText();
            return new StringTransferable(this, selectedText);
         }
      });
   }

   /**
    * Pieces are collected in tree order, then sorted by position. Collections.sort is stable, so
    * pieces that compare equal keep tree order. Example: "a" and "b" on one baseline, then "c" on
    * a lower one, give "a    b", a line separator, then "c". A piece whose baseline is equal or
    * higher gets four spaces.
    */
   public String getSelectedText() {
      List selectedInlineTexts = new ArrayList();
      this.collectSelectedTexts(selectedInlineTexts, this.getRootBox());
      Collections.sort(selectedInlineTexts, this.textBlockComparator);
      StringBuffer output = new StringBuffer();
      InlineText last = null;

      // a text on a lower line starts a new line, texts on the same line are separated by spaces
      for(Iterator iterator = selectedInlineTexts.iterator(); iterator.hasNext(); output.append(last.getSelection())) {
         InlineText n = (InlineText)iterator.next();
         if (last != null) {
            InlineLayoutBox lastParent;
            InlineLayoutBox parent;
            if ((lastParent = last.getParent()).getAbsY() + lastParent.getBaseline() < (parent = n.getParent()).getAbsY() + parent.getBaseline()) {
               if (!endsWithLineSeparator(output)) {
                  output.append(lineSeparator);
               }
            } else if (!endsWithLineSeparator(output)) {
               output.append("    ");
            }
         }

         last = n;
      }

      return output.toString();
   }

   /**
    * The trailing characters are compared one by one, so a two-character separator needs both to
    * match. A buffer shorter than the separator, such as an empty one, never matches.
    */
   private static boolean endsWithLineSeparator(StringBuffer buffer) {
      if (buffer.length() < lineSeparator.length()) {
         return false;
      } else {
         for(int i = 0; i < lineSeparator.length(); ++i) {
            if (buffer.charAt(i + buffer.length() - lineSeparator.length()) != lineSeparator.charAt(i)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Depth-first walk. Inline boxes contribute their nested boxes recursively and their selected
    * InlineText pieces directly. Line boxes visit non-flow content before their children. All
    * other boxes visit only their children.
    */
   private void collectSelectedTexts(List<InlineText> selectedInlineTexts, Box box) {
      if (box instanceof InlineLayoutBox) {
         Iterator iterator = ((InlineLayoutBox)box).getInlineChildren().iterator();

         while(iterator.hasNext()) {
            Object n;
            if ((n = iterator.next()) instanceof Box) {
               this.collectSelectedTexts(selectedInlineTexts, (Box)n);
            } else if (n instanceof InlineText && ((InlineText)n).isSelected()) {
               selectedInlineTexts.add((InlineText)n);
            }
         }

      } else {
         Iterator iterator;
         Box n;
         if (box instanceof LineBox) {
            iterator = ((LineBox)box).getNonFlowContent().iterator();

            while(iterator.hasNext()) {
               n = (Box)iterator.next();
               this.collectSelectedTexts(selectedInlineTexts, n);
            }

            iterator = box.getChildren().iterator();

            while(iterator.hasNext()) {
               n = (Box)iterator.next();
               this.collectSelectedTexts(selectedInlineTexts, n);
            }

         } else {
            iterator = box.getChildren().iterator();

            while(iterator.hasNext()) {
               n = (Box)iterator.next();
               this.collectSelectedTexts(selectedInlineTexts, n);
            }

         }
      }
   }

   /**
    * The old outline area is repainted first so its dashes are erased. Then the new bounds are
    * copied in and that area is repainted. Passing null removes the outline.
    */
   private void setSelectionArea(Rectangle r) {
      if (this.selectionArea != null) {
         this.repaintArea(this.selectionArea);
      }

      if (r == null) {
         this.selectionArea = null;
      } else {
         if (this.selectionArea == null) {
            this.selectionArea = new Rectangle(r);
         } else {
            this.selectionArea.setBounds(r);
         }

         this.repaintArea(this.selectionArea);
      }
   }

   /**
    * The margin of 2 pixels on each side covers the dashed stroke at the edges. A rectangle (10,
    * 10, 100, 50) repaints (8, 8, 104, 54).
    */
   private void repaintArea(Rectangle r) {
      this.repaint(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
   }

   @Override
   public void paintComponent(Graphics g) {
      // Antialiasing is set before the superclass paints, so the document content is rendered with
      // it too.
      if (g instanceof Graphics2D) {
         Graphics2D g2d = (Graphics2D)g;
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      super.paintComponent(g);
      // The outline is drawn after the content so it appears on top.
      if (this.selectionArea != null) {
         g.setColor(Color.DARK_GRAY);
         ((Graphics2D)g).setStroke(new BasicStroke(1.0F, 2, 0, 10.0F, new float[]{4.0F, 2.0F}, 2.0F));
         g.drawRect(this.selectionArea.x, this.selectionArea.y, this.selectionArea.width, this.selectionArea.height);
      }

   }

   /**
    * box.clearSelection fills toRepaint with boxes, and only each of those boxes' painting border
    * edge is repainted.
    */
   public void clearSelection(Box box, CssContext ctx) {
      ArrayList toRepaint = new ArrayList();
      box.clearSelection(toRepaint);
      Iterator iterator = toRepaint.iterator();

      while(iterator.hasNext()) {
         Box painted = (Box)iterator.next();
         this.repaint(painted.getPaintingBorderEdge(ctx));
      }

   }

   public void selectionStart(int x, int y) {
      this.dragStartX = x;
      this.dragStartY = y;
      this.dragging = true;
   }

   /**
    * Only the drag state and the outline are reset. The selected inline text stays selected and
    * can still be copied.
    */
   public void selectionEnd(int x, int y) {
      this.dragging = false;
      this.setSelectionArea((Rectangle)null);
   }

   /**
    * x and y are offsets from the last pointer position. After each step the thread sleeps 20 ms,
    * which paces repeated calls.
    */
   void scrollWhileDragging(int x, int y) {
      if (this.dragging) {
         this.updateSelection(this.visiblePoint.x + x, this.visiblePoint.y + y);

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * The anchor (100, 50) and pointer (40, 80) give x=40, width=60, y=50, height=30. Clearing the
    * whole tree before selecting deselects boxes that are no longer inside the rectangle.
    */
   public void updateSelection(int x, int y) {
      if (x > this.dragStartX) {
         this.dragArea.x = this.dragStartX;
         this.dragArea.width = x - this.dragStartX;
      } else {
         this.dragArea.x = x;
         this.dragArea.width = this.dragStartX - x;
      }

      if (y > this.dragStartY) {
         this.dragArea.y = this.dragStartY;
         this.dragArea.height = y - this.dragStartY;
      } else {
         this.dragArea.y = y;
         this.dragArea.height = this.dragStartY - y;
      }

      RenderingContext c = this.getSharedContext().newRenderingContextInstance();
      Box root = this.getRootBox();
      this.clearSelection(root, c);
      this.setSelectionArea(this.dragArea);
      this.selectWithin(this.dragArea, c, root);
      this.repaint(this.dragArea);
      // The pointer point is scrolled into view, so dragging past the edge scrolls the panel.
      this.visiblePoint.setLocation(x, y);
      this.scrollRectToVisible(this.visiblePoint);
   }

   /**
    * Uses the same normalization as updateSelection but changes only dragArea, without selecting
    * or repainting anything.
    */
   private void updateDragArea(int x, int y) {
      if (x > this.dragStartX) {
         this.dragArea.x = this.dragStartX;
         this.dragArea.width = x - this.dragStartX;
      } else {
         this.dragArea.x = x;
         this.dragArea.width = this.dragStartX - x;
      }

      if (y > this.dragStartY) {
         this.dragArea.y = this.dragStartY;
         this.dragArea.height = y - this.dragStartY;
      } else {
         this.dragArea.y = y;
         this.dragArea.height = this.dragStartY - y;
      }

   }

   /**
    * A box whose painting border edge lies wholly inside r is selected in full, and its
    * descendants are not visited. Otherwise the search descends into boxes among the inline
    * children, the line box's non-flow content and the regular children. So only fully covered
    * boxes are ever selected.
    */
   private void selectWithin(Rectangle r, CssContext c, Box box) {
      if (r.contains(box.getPaintingBorderEdge(c))) {
         box.selectAll();
      } else {
         Iterator iterator;
         Object child;
         if (box instanceof InlineLayoutBox) {
            iterator = ((InlineLayoutBox)box).getInlineChildren().iterator();

            while(iterator.hasNext()) {
               if ((child = iterator.next()) instanceof Box) {
                  Box b = (Box)child;
                  this.selectWithin(r, c, b);
               }
            }
         }

         if (box instanceof LineBox) {
            iterator = ((LineBox)box).getNonFlowContent().iterator();

            while(iterator.hasNext()) {
               child = iterator.next();
               this.selectWithin(r, c, (Box)child);
            }
         }

         iterator = box.getChildren().iterator();

         while(iterator.hasNext()) {
            child = iterator.next();
            this.selectWithin(r, c, (Box)child);
         }

      }
   }
}
