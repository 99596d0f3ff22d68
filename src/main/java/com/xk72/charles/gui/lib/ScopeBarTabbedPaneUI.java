/*
 * Paints a JTabbedPane as flat, rounded-corner tabs over a gradient strip, with no content border.
 * Swing calls installDefaults first, which sets the insets and the color fields that the private
 * getters return. paintTabArea then fills the strip on opaque panes and calls paintTab for each
 * tab inside the clip. paintTab draws the selected or hovered tab's rounded background and then
 * hands off to paintLabel for the text. When the pane's "ScopeBar.tabStyle" client property is
 * "attached", the selected tab takes the selected component's background, and getIndicatorRect
 * stretches that fill to the content edge so tab and content join. setRolloverTab repaints the
 * whole strip each time the hovered tab changes.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tab geometry (rects, tabRuns, runCount, maxTabWidth, maxTabHeight) and tabPane are inherited
 * fields filled in by the base class's layout; the methods here only read them.
 */
public class ScopeBarTabbedPaneUI extends BasicTabbedPaneUI {

  ///////////////////////////////////////////////////////////////////////////

  private static String tabStyleKey = "ScopeBar.tabStyle";
  /**
   * Value the pane's tabStyleKey client property must equal for isAttachedStyle to consider
   * returning true.
   */
  private static String attachedValue = "attached";

  ///////////////////////////////////////////////////////////////////////////

  public static ComponentUI createUI(JComponent c) {
    // A new instance per pane, since each instance holds that pane's inherited state such as
    // tabPane and the rollover index.
    return new ScopeBarTabbedPaneUI();
  }

  /**
   * Demo window with three tabs in attached style placed at the bottom of an opaque pink pane.
   */
  public static void main(String[] args) {

    JFrame frame = new JFrame("Scope Bar Tabbed Pane UI");

    // BOTTOM is the placement whose selected tab also gets a full-width top line.
    JTabbedPane tabPane = new JTabbedPane(JTabbedPane.BOTTOM);
    // Turns on attached style, so the selected tab is filled with its panel's background.
    tabPane.putClientProperty(tabStyleKey, attachedValue);
    tabPane.setBackground(Color.pink);
    tabPane.setOpaque(true);
    tabPane.setUI((TabbedPaneUI)ScopeBarTabbedPaneUI.createUI(tabPane));

    JPanel p1 = new JPanel();
    p1.setBackground(Color.white);
    tabPane.add("Long Label", p1);

    JPanel p2 = new JPanel();
    p2.setBackground(Color.red);
    tabPane.add("P2", p2);

    JPanel p3 = new JPanel();
    // The pane itself is opaque, so isAttachedStyle still returns true while P3 is selected.
    p3.setOpaque(false);
    tabPane.add("P3", p3);

    frame.getContentPane().add(tabPane, BorderLayout.CENTER);

    frame.setBounds(0, 0, 500, 500);
    frame.setVisible(true);

  }


  ///////////////////////////////////////////////////////////////////////////

  protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {

  }

  ///////////////////////////////////////////////////////////////////////////

  private static Font toMediumFont(Font font) {
    // Example: a ".System" font of size 13 becomes ".System.13.Medium", plain, size 13; any other
    // family is returned unchanged.
    if (font.getFamily().startsWith(".System")) {
      return new Font(".System." + font.getSize() + ".Medium", Font.PLAIN, font.getSize());
    }
    return font;
  }

  /**
   * Rectangle joining a tab to the content side of the strip: it starts 8 pixels inside the tab's
   * content-facing edge and runs to the strip's far edge, so filling it squares off the rounded
   * corners on that side. The local named tabAreaInsets holds the pane's own insets. TOP example:
   * tab (10, 4, 60, 20), strip height 28, bottom inset 0 gives y = 4 + 20 - 8 = 16, height = 28 -
   * 0 - 16 = 12, width 58.
   */
  private Rectangle getIndicatorRect(Rectangle tabRect, int tabPlacement) {
    int height = tabPane.getHeight();
    Insets tabAreaInsets = tabPane.getInsets();

    switch (tabPlacement) {
      case LEFT: {
        return new Rectangle(tabRect.x + tabRect.width - 8, tabRect.y, tabAreaInsets.left + calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth) - (tabRect.x + tabRect.width - 8), tabRect.height);
      }
      case RIGHT: {
        // RIGHT: spans from the strip's left edge to 8 pixels into the tab.
        int tabAreaX = tabPane.getWidth() - tabAreaInsets.right - calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        return new Rectangle(tabAreaX, tabRect.y, tabRect.x + 8 - tabAreaX, tabRect.height);
      }
      case BOTTOM: {
        // BOTTOM example: pane height 500, bottom inset 0, strip height 28 gives tabAreaY 472; a
        // tab at y 476 gives height 476 + 8 - 472 = 12.
        int tabAreaY = height - tabAreaInsets.bottom - calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);

        return new Rectangle(tabRect.x, tabAreaY, tabRect.width - 2, tabRect.y + 8 - tabAreaY);
      }
      case TOP:
      default: {
        return new Rectangle(tabRect.x, tabRect.y + tabRect.height - 8, tabRect.width - 2, calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight) - tabAreaInsets.bottom - (tabRect.y + tabRect.height - 8));
      }
    }
  }

  /**
   * Strip bounds for each placement inside the pane's insets, running the full length of its side;
   * setRolloverTab builds the same rectangles inline.
   */
  private Rectangle getTabAreaRect(int tabPlacement) {
    int width = tabPane.getWidth();
    int height = tabPane.getHeight();
    Insets tabAreaInsets = tabPane.getInsets();

    switch (tabPlacement) {
      case LEFT: {
        return new Rectangle(tabAreaInsets.left, tabAreaInsets.top, calculateTabAreaWidth(tabPlacement, runCount, maxTabHeight), height - tabAreaInsets.top - tabAreaInsets.bottom);
      }
      case BOTTOM: {
        int tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        int tabAreaY = height - tabAreaInsets.bottom - tabAreaHeight;
        return new Rectangle(tabAreaInsets.left, tabAreaY, width - tabAreaInsets.right - tabAreaInsets.left, tabAreaHeight);
      }
      case RIGHT: {
        int tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabHeight);
        return new Rectangle(width - tabAreaInsets.right - tabAreaWidth, tabAreaInsets.top, tabAreaWidth, height - tabAreaInsets.top - tabAreaInsets.bottom);
      }
      case TOP:
      default: {
        int tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        return new Rectangle(tabAreaInsets.left, tabAreaInsets.top, width - tabAreaInsets.right - tabAreaInsets.left, tabAreaHeight);
      }
    }
  }

  /**
   * The gradient runs from tabAreaColor at the pane's outer edge to gradientMidColor toward the
   * content. BOTTOM and RIGHT swap the two colors, so tabAreaColor still sits at the outer edge.
   */
  private void paintTabAreaBackground(Graphics g, int tabPlacement) {
    int tabAreaHeight;
    int tabAreaWidth;
    int tabAreaX;
    int tabAreaY;

    int width = tabPane.getWidth();
    int height = tabPane.getHeight();
    Insets tabAreaInsets = tabPane.getInsets();

    // Fill region behind tabs with a gradient
    Graphics2D g2d = (Graphics2D)g;

    switch (tabPlacement) {
      case LEFT: {
        tabAreaX = tabAreaInsets.left;
        tabAreaY = tabAreaInsets.top;
        tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        tabAreaHeight = height;
        g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getTabAreaColor(), tabAreaX + tabAreaWidth, tabAreaY, getGradientMidColor()));
        break;
      }
      case BOTTOM: {
        tabAreaX = tabAreaInsets.left;
        tabAreaWidth = width;
        tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        tabAreaY = height - tabAreaInsets.bottom - tabAreaHeight;
        g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getGradientMidColor(), tabAreaX, tabAreaY + tabAreaHeight, getTabAreaColor()));
        break;
      }
      case RIGHT: {
        tabAreaY = tabAreaInsets.top;
        tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        tabAreaX = width - tabAreaInsets.right - tabAreaWidth;
        tabAreaHeight = height;
        g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getGradientMidColor(), tabAreaX + tabAreaWidth, tabAreaY, getTabAreaColor()));
        break;
      }
      case TOP:
      default: {
        tabAreaX = tabAreaInsets.left;
        tabAreaY = tabAreaInsets.top;
        tabAreaWidth = width;
        tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getTabAreaColor(), tabAreaX, tabAreaY + tabAreaHeight, getGradientMidColor()));
        break;
      }
    }

    // Fill the tab area, limited to the clip bounds
    Rectangle clipRect = g.getClipBounds();
    int x1 = Math.max(clipRect.x, tabAreaInsets.left);
    int y1 = Math.max(clipRect.y, tabAreaInsets.top);
    int x2 = Math.min(clipRect.x + clipRect.width, tabAreaX + tabAreaWidth);
    int y2 = Math.min(clipRect.y + clipRect.height, tabAreaY + tabAreaHeight);
    g.fillRect(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Requires the client property; it then returns false only when the pane is not opaque and the
   * selected component's background equals the pane's. With no selected component or a null
   * background it returns true.
   */
  private boolean isAttachedStyle() {
    if (!attachedValue.equals(tabPane.getClientProperty(tabStyleKey))) {
      return false;
    }
    Component selectedComponent = tabPane.getSelectedComponent();
    if (selectedComponent != null && selectedComponent.getBackground() != null) {
      Color background = selectedComponent.getBackground();
      if (!tabPane.isOpaque() && background.equals(tabPane.getBackground())) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Zero shifts keep every label fixed; otherwise the base class offsets the selected tab's label.
   */
  protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
    return 0;
  }

  protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
    return 0;
  }

  /**
   * Draws the title with its baseline at textRect.y plus the ascent, in the same font paintTab
   * measured with, so the text matches the rect layoutLabel computed.
   */
  private void paintLabel(Graphics g, Font selectedFont, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean selected, boolean rolloverTab) {
    g.setFont(selectedFont);

    if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
      Color color;
      // Selected wins over rollover, so a hovered selected tab keeps the selected text color.
      if (selected) {
        color = getSelectedTextColor();
      } else if (rolloverTab) {
        color = getRolloverTextColor();
      } else {
        color = getTextColor();
      }
      g.setColor(color);
      g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
    } else { // tab disabled
      // Disabled text is drawn twice from the tab's background color: brighter at the position,
      // then darker one pixel up and to the left.
      g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
      g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
      g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
      g.drawString(title, textRect.x - 1, textRect.y + metrics.getAscent() - 1);
    }
  }

  /**
   * Strip first, then the tabs on top, so tab backgrounds cover the gradient.
   */
  protected void paintTabArea(Graphics gc, int placement, int selectedIdx) {

    // Only draw background if the pane is opaque; otherwise, we're done
    if (tabPane.isOpaque()) {

      // Fill region behind tabs with a gradient
      Graphics2D g2d = (Graphics2D)gc;

      int tabAreaHeight = 0;
      int tabAreaWidth = 0;
      int tabAreaX = 0;
      int tabAreaY = 0;

      int width = tabPane.getWidth();
      int height = tabPane.getHeight();
      Insets tabAreaInsets = tabPane.getInsets();

      switch (placement) {
        case LEFT: {
          tabAreaHeight = height;
          tabAreaWidth = calculateTabAreaWidth(placement, runCount, maxTabWidth);
          tabAreaX = tabAreaInsets.left;
          tabAreaY = tabAreaInsets.top;
          g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getTabAreaColor(), tabAreaX + tabAreaWidth, tabAreaY, getGradientMidColor()));
          break;
        }
        case RIGHT: {
          tabAreaHeight = height;
          tabAreaWidth = calculateTabAreaWidth(placement, runCount, maxTabWidth);
          tabAreaX = width - tabAreaInsets.right - tabAreaWidth;
          tabAreaY = tabAreaInsets.top;

          g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getGradientMidColor(), tabAreaX + tabAreaWidth, tabAreaY, getTabAreaColor()));
          break;
        }
        case BOTTOM: {
          tabAreaHeight = calculateTabAreaHeight(placement, runCount, maxTabHeight);
          tabAreaWidth = width;
          tabAreaX = tabAreaInsets.left;
          tabAreaY = height - tabAreaInsets.bottom - tabAreaHeight;

          g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getGradientMidColor(), tabAreaX, tabAreaY + tabAreaHeight, getTabAreaColor()));
          break;
        }
        case TOP:
        default: {
          tabAreaHeight = calculateTabAreaHeight(placement, runCount, maxTabHeight);
          tabAreaWidth = width;
          tabAreaX = tabAreaInsets.left;
          tabAreaY = tabAreaInsets.top;

          g2d.setPaint(new GradientPaint(tabAreaX, tabAreaY, getTabAreaColor(), tabAreaX, tabAreaY + tabAreaHeight, getGradientMidColor()));
          break;
        }
      }


      // Fill the tab area, limited to the clip bounds
      Rectangle clipRect = gc.getClipBounds();
      // Intersects the strip with the clip, so a partial repaint such as a hover change refills
      // only that part.
      int x1 = Math.max(clipRect.x, tabAreaX);
      int y1 = Math.max(clipRect.y, tabAreaY);
      int x2 = Math.min(clipRect.x + clipRect.width, tabAreaX + tabAreaWidth);
      int y2 = Math.min(clipRect.y + clipRect.height, tabAreaY + tabAreaHeight);

      gc.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    int tabCount = tabPane.getTabCount();
    Rectangle iconRect = new Rectangle(), textRect = new Rectangle();

    Rectangle clipRect = gc.getClipBounds();

    // Walks runs from last to first. Each run covers tabRuns[i] up to one before the next run's
    // start; the last run looks at tabRuns[0], and a next start of 0 means the run ends at the
    // final tab. Example: 5 tabs in runs {0, 3} paint 3..4, then 0..2.
    for (int i = runCount - 1; i >= 0; i--) {
      int start = tabRuns[i];
      int next = tabRuns[i == (runCount - 1) ? 0 : i + 1];
      int end = (next != 0 ? next - 1 : tabCount - 1);
      for (int j = start; j <= end; j++) {
        // Tabs outside the clip are skipped.
        if (rects[j].intersects(clipRect)) {
          paintTab(gc, placement, rects, j, iconRect, textRect);
        }
      }
    }

  }

  /**
   * layoutLabel fills iconRect and textRect in place; paintLabel later draws into textRect.
   */
  protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {

    Rectangle selectedRect = rects[tabIndex];

    int selectedIndex = tabPane.getSelectedIndex();
    boolean selected = (selectedIndex == tabIndex);
    String title = tabPane.getTitleAt(tabIndex);


    // The label is measured in its medium form, so layout and drawing use the same metrics.
    Font selectedFont = toMediumFont(tabPane.getFont());
    FontMetrics metrics = g.getFontMetrics(selectedFont);

    Icon icon = getIconForTab(tabIndex);

    layoutLabel(tabPlacement, metrics, tabIndex, title, icon, selectedRect, iconRect, textRect, selected);

		Component tabComponent = tabPane.getTabComponentAt(tabIndex);
		// A tab with its own component gets no background, indicator or label from this method.
		if (tabComponent != null) {
			return;
		}

    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    UIUtils.applyDesktopHints(g2d);

    // Paint the tab background for selected or rollover tabs
    boolean rolloverTab = getRolloverTab() == tabIndex;
    // Only the selected and hovered tabs get a background; the rest show the strip gradient.
    if (selected || rolloverTab) {
      boolean attachedStyle = isAttachedStyle();

      if (selected) {
        Color c;
        if (attachedStyle) {
          Component comp = tabPane.getSelectedComponent();
          if (comp != null && comp.getBackground() != null) {
            // In attached style the tab takes the selected component's background, or white if it
            // has none, so tab and content form one surface.
            c = comp.getBackground();
          } else {
            c = Color.white;
          }
        } else {
          // Not attached, so getSelectedBackground returns its window-activity gray.
          c = getSelectedBackground();
        }
        g.setColor(c);
      } else if (rolloverTab) {
        g.setColor(getHoverColor());
      }


      // Corners use 8-pixel arcs; the width is 2 less than the tab rect, which leaves a 2-pixel
      // gap before the next tab.
      g2d.fillRoundRect(selectedRect.x, selectedRect.y, selectedRect.width - 2, selectedRect.height, 8, 8);

      // In attached style the indicator is also filled for a hovered tab, in the hover color.
      if (attachedStyle) {
        Rectangle indicatorRect = getIndicatorRect(selectedRect, tabPlacement);

        // Whenever some tab is selected, the indicator's first pixel row is left unfilled; with no
        // selection the whole rectangle is filled.
        if (selectedIndex != -1) {
          g.fillRect(indicatorRect.x, indicatorRect.y + 1, indicatorRect.width, indicatorRect.height - 1);
        } else {
          g.fillRect(indicatorRect.x, indicatorRect.y, indicatorRect.width, indicatorRect.height);
        }
        if (selected) {
          switch (tabPlacement) {
            case BOTTOM:
              Insets insets = tabPane.getInsets();

              //Top line
              g.fillRect(insets.left, indicatorRect.y, tabPane.getWidth() - insets.right - insets.left, 1);
              break;
          }
        }

      }

    }

    // The label is drawn last so it lies over the background and indicator.
    paintLabel(g, selectedFont, metrics, tabIndex, title, textRect, selected, rolloverTab);

  }

  /**
   * Calls super first, then replaces its insets and colors. The color fields stay null until this
   * runs.
   */
  protected void installDefaults() {
    super.installDefaults();

    // This is the inherited field that the base layout uses, not the pane insets read in the
    // methods above.
    tabAreaInsets = new Insets(4, 4, 4, 4);
    // Tabs get 12 pixels of padding before the label and 14 after, none above or below.
    tabInsets = new Insets(0, 12, 0, 14);
    // With zero content border insets and paintContentBorder drawing nothing, the content reaches
    // the tab strip.
    contentBorderInsets = new Insets(0, 0, 0, 0);
    // A negative overlay leaves a 2-pixel gap between rows of tabs instead of overlapping them.
    tabRunOverlay = -2;

    darkTextColor = new Color(80, 80, 80);
    inactiveTextColor = new Color(162, 162, 162);
    rolloverTextColor = Color.white;
    attachedSelectedTextColor = Color.white;
    selectedTextColor = new Color(0x84, 0x84, 0x84);
    attachedSelectedColor = new Color(0x90, 0x90, 0x90);
    hoverColor = new Color(0xb6, 0xb6, 0xb6);
    // A selected tab in an inactive window shares the hover gray.
    unselectedColor = hoverColor;
    gradientMidColor = new Color(0xda, 0xda, 0xda);
    tabAreaColor = new Color(0xed, 0xed, 0xed);

  }

  /**
   * Records the hovered index through super. Only when it changed does it repaint the whole strip,
   * so the old tab loses its hover background and the new one gets it in one pass. Example: a TOP
   * pane 500 wide with zero insets repaints (0, 0, 500, strip height).
   */
  protected void setRolloverTab(int index) {
    // Read before super overwrites it.
    final int old = getRolloverTab();

    super.setRolloverTab(index);

    if (old != index) {

      JTabbedPane tabPane = this.tabPane;

      int tabPlacement = tabPane.getTabPlacement();

      //Get the tab area rect
      ScopeBarTabbedPaneUI ui = this;
      int tabAreaHeight = 0;
      int tabAreaWidth = 0;
      int tabAreaX = 0;
      int tabAreaY = 0;

      int width = tabPane.getWidth();
      int height = tabPane.getHeight();

      Insets tabAreaInsets = tabPane.getInsets();
      Rectangle rect = null;
      switch (tabPlacement) {
        case LEFT: {
          tabAreaHeight = height;
          tabAreaWidth = ui.calculateTabAreaWidth(tabPlacement, ui.runCount, ui.maxTabHeight);
          tabAreaX = tabAreaInsets.left;
          tabAreaY = tabAreaInsets.top;

          rect = new Rectangle(tabAreaX, tabAreaY, tabAreaWidth, height - tabAreaInsets.top - tabAreaInsets.bottom);
          break;
        }
        case RIGHT: {
          tabAreaHeight = height;
          tabAreaWidth = ui.calculateTabAreaWidth(tabPlacement, ui.runCount, ui.maxTabHeight);
          tabAreaX = width - tabAreaInsets.right - tabAreaWidth;
          tabAreaY = tabAreaInsets.top;

          rect = new Rectangle(tabAreaX, tabAreaY, tabAreaWidth, height - tabAreaInsets.top - tabAreaInsets.bottom);
          break;
        }
        case BOTTOM: {
          tabAreaHeight = ui.calculateTabAreaHeight(tabPlacement, ui.runCount, ui.maxTabHeight);
          tabAreaWidth = width;
          tabAreaX = tabAreaInsets.left;
          tabAreaY = height - tabAreaInsets.bottom - tabAreaHeight;

          rect = new Rectangle(tabAreaX, tabAreaY, width - tabAreaInsets.right - tabAreaInsets.left, tabAreaHeight);
          break;
        }
        case TOP:
        default: {
          tabAreaHeight = ui.calculateTabAreaHeight(tabPlacement, ui.runCount, ui.maxTabHeight);
          tabAreaWidth = width - tabAreaInsets.right - tabAreaInsets.left;
          tabAreaX = tabAreaInsets.left;
          tabAreaY = tabAreaInsets.top;

          rect = new Rectangle(tabAreaX, tabAreaY, width - tabAreaInsets.right - tabAreaInsets.left, tabAreaHeight);
          break;
        }
      }
      tabPane.repaint(rect);
    }
  }

  ////////////////////

  private Color darkTextColor;
  /**
   * Set in installDefaults and read through the getters below, several of which switch on window
   * activity.
   */
  private Color rolloverTextColor;
  private Color attachedSelectedTextColor;
  private Color inactiveTextColor;
  private Color selectedTextColor;
  private Color hoverColor;
  private Color attachedSelectedColor;
  private Color unselectedColor;
  private Color gradientMidColor;
  private Color tabAreaColor;

  private final static int topPlacement = 1;

  private Color getHoverColor() {
    return hoverColor;
  }

  /**
   * Outside attached style, an active window gives attachedSelectedColor and an inactive one gives
   * unselectedColor.
   */
  private Color getSelectedBackground() {
    if (isAttachedStyle()) {
      Component comp = tabPane.getSelectedComponent();
      if (comp != null && comp.getBackground() != null) {
        return comp.getBackground();
      } else {
        return Color.white;
      }
    } else {
      return UIUtils.isWindowActive(tabPane) ? attachedSelectedColor : unselectedColor;
    }
  }

  /**
   * Dark gray text when UIUtils.isWindowActive reports the window active, lighter gray otherwise.
   */
  private Color getTextColor() {
    return UIUtils.isWindowActive(tabPane) ? darkTextColor : inactiveTextColor;
  }

  private Color getRolloverTextColor() {
    return rolloverTextColor;
  }

  /**
   * Attached style keeps dark text on the component-colored tab; otherwise the text is white when
   * the window is active and selectedTextColor when inactive.
   */
  private Color getSelectedTextColor() {
    if (isAttachedStyle()) {
      return darkTextColor;
    } else {
      return UIUtils.isWindowActive(tabPane) ? attachedSelectedTextColor : selectedTextColor;
    }
  }

  private Color getGradientMidColor() {
    return gradientMidColor;
  }

  private Color getTabAreaColor() {
    return tabAreaColor;
  }

  private boolean isTabPaneOpaque() {
    return UIUtils.isWindowActive(tabPane);
  }


}
