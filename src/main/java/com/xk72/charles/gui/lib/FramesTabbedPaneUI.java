/*
 * Paints a flat tabbed pane with one row of equal-width tabs. Each tab gets a solid fill chosen by
 * selection, hover and whether the pane's window is active, a bold label, and thin lines between
 * tabs and under the row. The nested layout fills rects, which paintTabArea reads to paint only
 * tabs inside the clip and to place the dividers. setRolloverTab repaints just the old and new
 * hover cells. installDefaults sets the colours and zero insets that painting and layout depend
 * on, so it must run before either.
 */
package com.xk72.charles.gui.lib;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class FramesTabbedPaneUI extends BasicTabbedPaneUI {

   /**
    * Set in installDefaults; the "Alt", inactive and disabledSelected variants are used while the
    * pane's window is not active.
    */
   private Color unselectedTabText, hoverTabText, selectedTabText, inactiveTabText, disabledSelectedTabText;
   private Color unselectedTabFill, unselectedTabFillAlt, hoverTabFill, selectedTabFill, selectedTabFillAlt;
   private Color gridLineColor;

   /**
    * Returns a fresh delegate per call, so no colour or layout state is shared between panes.
    */
   public static ComponentUI createUI(JComponent component) {
      return new FramesTabbedPaneUI();
   }

   /**
    * Opens a 500×500 demo window with a pink pane and three tabs: a white panel, a red panel and a
    * non-opaque panel.
    */
   public static void main(String[] args) {
      JFrame frame = new JFrame("Frames Tabbed Pane UI");
      JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
      tabbedPane.setBackground(Color.PINK);
      tabbedPane.setUI((TabbedPaneUI)FramesTabbedPaneUI.createUI(tabbedPane));

      JPanel whitePanel = new JPanel();
      whitePanel.setBackground(Color.WHITE);
      tabbedPane.add("Long Label", whitePanel);

      JPanel redPanel = new JPanel();
      redPanel.setBackground(Color.RED);
      tabbedPane.add("P2", redPanel);

      JPanel transparentPanel = new JPanel();
      transparentPanel.setOpaque(false);
      tabbedPane.add("P3", transparentPanel);

      frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
      frame.setBounds(0, 0, 500, 500);
      frame.setVisible(true);
   }

   @Override
   protected LayoutManager createLayoutManager() {
      // Installs the single-row layout below so rects holds the equal-width cells that painting
      // reads.
      return new FramesTabbedPaneLayout(this);
   }

   /**
    * Left empty so no border is drawn around the content, consistent with the zero
    * contentBorderInsets.
    */
   @Override
   protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
   }

   // Paints each visible tab, then the dividers between them.
   @Override
   protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
      int tabCount = tabPane.getTabCount();

      Rectangle iconRect = new Rectangle();
      Rectangle textRect = new Rectangle();
      // Tabs whose rectangle misses these clip bounds are not repainted.
      Rectangle clearRect = g.getClipBounds();

      for(int i = 0; i < tabCount; ++i) {
         if(rects[i].intersects(clearRect)) {
            paintTab(g, tabPlacement, rects, i, iconRect, textRect);
         }
      }

      // Dividers are drawn after all tabs so no tab fill can cover them.
      paintTabDividers(g, rects, tabCount);
   }

   @Override
   protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
      Rectangle tabRect = rects[tabIndex];

      int selectedIndex;

      selectedIndex = tabPane.getSelectedIndex();
      boolean selected = selectedIndex == tabIndex;
 
      String title = tabPane.getTitleAt(tabIndex);

      Font font = tabPane.getFont().deriveFont(Font.BOLD);
      FontMetrics metrics = g.getFontMetrics(font);

      Icon icon = getIconForTab(tabIndex);

      // Fills iconRect and textRect for this tab using the bold font's metrics, so the text is
      // placed for the font actually drawn.
      layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, selected);

      // When a custom tab component is set, neither fill nor label is painted here.
      if(tabPane.getTabComponentAt(tabIndex) == null) {
         String text = title;
         Graphics2D g2d = (Graphics2D)g;
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         boolean hoverTab = getRolloverTab() == tabIndex;

         // Fill precedence is selected, then hover, then plain unselected; only the selected and
         // unselected fills change with window activity.
         if(selected) {
            g.setColor(getSelectedTabFill());
         }else {
            g.setColor(hoverTab ? getHoverTabFill() : getUnselectedTabFill());
         }

         g2d.fillRect(tabRect.x, tabRect.y, tabRect.width, tabRect.height);

         paintTabLabel(g, font, metrics, tabIndex, text, textRect, selected, hoverTab);
      }
   }

   private void paintTabDividers(Graphics g, Rectangle[] rects, int tabCount) {
      // Works on a copy of g so the transform, stroke and hint changes here do not leak into later
      // painting.
      Graphics2D g2d = (Graphics2D)g.create();
      // This transform carries the display scale, for example 2.0 on a HiDPI screen.
      AffineTransform xform = g2d.getFontRenderContext().getTransform();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setColor(getGridLineColor());

      float scale;

      // Draw in device space so that the lines stay sharp on scaled displays
      try {
         // Applying the inverse puts g2d in device pixels; endpoints are then mapped through xform
         // by hand so lines fall on whole pixels.
         g2d.transform(xform.createInverse());
         scale = (float)xform.getScaleX();
      }catch(NoninvertibleTransformException nte) {
         scale = 1;
      }

      // At scale 2 the stroke is 2 device pixels, one logical pixel; at scale 1 or below the
      // default stroke is kept.
      if(scale > 1) {
         g2d.setStroke(new BasicStroke(scale));
      }

      float[] pts = new float[4];
      int firstX = -1, lastX = -1, maxY = -1;

      // One divider per gap, at the right edge of every tab except the last. With fewer than two
      // tabs nothing is drawn here and firstX stays -1.
      for(int i = 0; i < tabCount - 1; ++i) {
         Rectangle r = rects[i];

         int x = r.x + r.width;
         pts[0] = x;
         pts[1] = r.y;

         pts[2] = x;
         pts[3] = r.height - 1;

         if(i == 0) {
            firstX = r.x;
         }

         // Tracks the right end and lowest bottom for the line under the row. For a tab at x 0 and
         // width 100, the divider is at x 100 and lastX becomes 201.
         lastX = x + r.width + 1;
         maxY = Math.max(r.y + r.height, maxY);

         // Maps both endpoints from user space to device space in place.
         xform.transform(pts, 0, pts, 0, 2);
         g2d.drawLine((int)pts[0] - 1, (int)pts[1], (int)pts[2] - 1, (int)pts[3] - 1);
      }

      // The line under the row is drawn only when the loop ran at least once, that is with two or
      // more tabs.
      if(firstX != -1 && lastX != -1 && maxY != -1) {
         pts[0] = firstX;
         pts[1] = maxY;

         pts[2] = lastX;
         pts[3] = maxY;

         xform.transform(pts, 0, pts, 0, 2);
         g2d.drawLine((int)pts[0], (int)pts[1] - 1, (int)pts[2] + 1, (int)pts[3] - 1);
      }
   }

   // Labels do not shift when a tab is selected.
   @Override
   protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
      // Zero shifts keep the selected tab's label at the same spot as the others.
      return 0;
   }

   @Override
   protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
      return 0;
   }

   private void paintTabLabel(Graphics g, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean selected, boolean hover) {
      g.setFont(font);

      // Enabled tabs draw once in the state colour. Disabled tabs draw an etched label: a brighter
      // copy, then a darker copy one pixel up and left, both taken from the tab background.
      if(tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
         Color color = selected ? getSelectedTabText() : (hover ? getHoverTabText() : getUnselectedTabText());
         g.setColor(color);

         g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
      }else {
         g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
         g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
         g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
         g.drawString(title, textRect.x - 1, textRect.y + metrics.getAscent() - 1);
      }
   }

   @Override
   protected void installDefaults() {
      super.installDefaults();

      // Zero tab-area and content insets start the row at the pane's own insets and let content
      // fill the rest; the 5-pixel tabInsets pad each label.
      tabAreaInsets = new Insets(0, 0, 0, 0);
      tabInsets = new Insets(5, 5, 5, 5);
      contentBorderInsets = new Insets(0, 0, 0, 0);

      unselectedTabText = new Color(103, 103, 103);
      // Hover text reuses the unselected colour, so hovering changes only the fill.
      hoverTabText = unselectedTabText;
      selectedTabText = new Color(33, 33, 33);
      inactiveTabText = new Color(107, 107, 107);
      disabledSelectedTabText = new Color(119, 119, 119);

      unselectedTabFill = new Color(196, 196, 196);
      unselectedTabFillAlt = new Color(236, 236, 236);
      hoverTabFill = new Color(189, 189, 189);
      selectedTabFill = new Color(212, 212, 212);
      selectedTabFillAlt = new Color(246, 246, 246);

      // Black at alpha 33 of 255, so lines darken whatever fill lies beneath them.
      gridLineColor = new Color(0, 0, 0, 33);
   }

   @Override
   protected void setRolloverTab(int rolloverTabIndex) {
      // Read before super updates it so the previous hover index is still known.
      int prevTab = getRolloverTab();

      super.setRolloverTab(rolloverTabIndex);

      // Repaints only when the hover index changes; the region is the old cell, the new cell, or
      // their union.
      if(prevTab != rolloverTabIndex) {
         Rectangle repaint = null;

         tabPane.getTabPlacement();

         if(prevTab != -1) {
            repaint = rects[prevTab];
         }

         if(rolloverTabIndex != -1) {
            if(repaint != null) {
               repaint = repaint.union(rects[rolloverTabIndex]);
            }else {
               repaint = rects[rolloverTabIndex];
            }
         }

         // The two indices differ here, so at least one is not -1 and repaint is never null.
         tabPane.repaint(repaint);
      }
   }

   private Color getHoverTabFill() {
      return hoverTabFill;
   }

   private Color getSelectedTabFill() {
      return UIUtils.isWindowActive(tabPane) ? selectedTabFill : selectedTabFillAlt;
   }

   private Color getUnselectedTabFill() {
      return UIUtils.isWindowActive(tabPane) ? unselectedTabFill : unselectedTabFillAlt;
   }

   private Color getUnselectedTabText() {
      return UIUtils.isWindowActive(tabPane) ? unselectedTabText : inactiveTabText;
   }

   private Color getGridLineColor() {
      return gridLineColor;
   }

   private Color getHoverTabText() {
      return hoverTabText;
   }

   private Color getSelectedTabText() {
      return UIUtils.isWindowActive(tabPane) ? selectedTabText : disabledSelectedTabText;
   }

   private boolean isWindowActive() {
      return UIUtils.isWindowActive(tabPane);
   }

   /**
    * An implementation of the Swing class that positions the tabs and their contents. The tabs are laid out in a single row
    * across the tab area; the width of the container is divided by the number of tabs, and the last tab takes the remaining
    * width.
    *
    * @see javax.swing.plaf.basic.BasicTabbedPaneUI.TabbedPaneLayout
    */
   final class FramesTabbedPaneLayout extends BasicTabbedPaneUI.TabbedPaneLayout
   {
       /**
        * The user-interface delegate instance.
        */
       private FramesTabbedPaneUI ui;

       /**
        * Create a typical Swing layout that works with Frames-style tabbed panes.
        *
        * @param ui the user interface delegate
        */
       public FramesTabbedPaneLayout(final FramesTabbedPaneUI ui)
       {
           // TabbedPaneLayout is an inner class of BasicTabbedPaneUI, so its constructor needs an
           // enclosing instance; ui supplies it.
           ui.super();
           this.ui = ui;
       }

       /**
        * Lays out the tabs.
        *
        * @param tabPlacement the tab placement (TOP or BOTTOM)
        * @param tabCount the number of tabs to place
        */
       @Override
       protected final void calculateTabRects(int tabPlacement,
           int tabCount)
       {
           Dimension size = ui.tabPane.getSize();
           Insets insets = ui.tabPane.getInsets();
           Insets areaInsets = ui.getTabAreaInsets(tabPlacement);

           // Only TOP and BOTTOM are laid out; LEFT and RIGHT throw. With no tabs the column width
           // is 0 and no rects are set.
           if ((tabPlacement != SwingConstants.TOP) && (tabPlacement != SwingConstants.BOTTOM))
           {
               throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);
           }

           // each tab gets an equal share of the container width
           int colWidth = (tabCount > 0) ? size.width / tabCount : 0;

           // Stored on the delegate; every tab in the row gets this same height.
           ui.maxTabHeight = ui.calculateMaxTabHeight(tabPlacement);

           int colX = insets.left + areaInsets.left;
           int rowY = insets.top + areaInsets.top;

           for (int i = 0; i < tabCount; i++)
           {
               Rectangle r = ui.rects[i];

               r.x = colX;
               r.y = rowY;
               r.width = (i < tabCount - 1) ? colWidth : (size.width - colX);
               r.height = ui.maxTabHeight;
               colX += colWidth;
           }

           // Lets the base class enlarge the selected tab's rectangle by its selected-tab pad
           // insets.
           padSelectedTab(tabPlacement, ui.tabPane.getSelectedIndex());
       }
   }
}
