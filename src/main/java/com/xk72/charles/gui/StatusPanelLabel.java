/*
 * Small status-bar label whose colours and border follow three flags and whether its window is
 * active. setEtched, setAlt and setProminent each recompute the colour fields, and the first and
 * last also rebuild the border. paint then fills a rounded or rectangular background and picks the
 * text colour from window activity before the normal label painting.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSIntegrations;
import com.xk72.charles.gui.transaction.viewers.lib.MacOSIntegrationRegistry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

class StatusPanelLabel extends JLabel {
  private static final Color errorColor = Color.RED;

  /**
   * When true, isValidateRoot reports true, so revalidation started inside this label stops here
   * instead of climbing to its ancestors.
   */
  private final boolean validateRoot;

  private boolean etched;
  private boolean lozenge;
  private boolean prominent;
  private boolean alt;

  private Color backgroundColor;
  private Color inactiveBackgroundColor;
  private Color textColor;
  private Color inactiveTextColor;

  public StatusPanelLabel(String text) {
    this(text, false);
  }

  public StatusPanelLabel(String text, boolean validateRoot) {
    super(text);

    this.validateRoot = validateRoot;

    Font font = getFont();
    // Example: a 12-point default font becomes about 9.96 points.
    setFont(font.deriveFont(Font.PLAIN, font.getSize2D() * 0.83f));
    setOpaque(false);

    setText(text);
    updateColors();
  }

  public void setEtched(boolean value) {
    // When MacOSIntegrations is supported, the flag selects the rounded lozenge style with LCD
    // text rendering; otherwise it selects the etched border.
    if (MacOSIntegrations.isSupported()) {
      lozenge = value;
      UIUtils.setLcdTextRendering(this, lozenge);
    } else {
      etched = value;
    }

    updateColors();
    updateBorder();
  }

  public void setAlt(boolean alt) {
    this.alt = alt;
    updateColors();
  }

  public void setProminent(boolean value) {
    prominent = value;

    updateColors();
    updateBorder();
  }

  private void updateBorder() {
    if (etched) {
      setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(0, 4, 0, 4)));
    } else if (lozenge) {
      setBorder(new EmptyBorder(2, 8, 2, 8));
    } else {
      setBorder(null);
    }
  }

  private void updateColors() {
    // The prominent branch leaves inactiveTextColor at its earlier value, which the constructor's
    // call has already set to grey.
    if (prominent) {
      textColor = Color.WHITE;

      backgroundColor = errorColor;
      inactiveBackgroundColor = new Color(128, 0, 0);
    } else {
      if (lozenge) {
        textColor = Color.WHITE;
        inactiveTextColor = new Color(132, 132, 132);

        if (alt) {
          backgroundColor = new Color(166, 166, 166);
          inactiveBackgroundColor = new Color(204, 204, 204);
        } else {
          backgroundColor = new Color(144, 144, 144);
          inactiveBackgroundColor = new Color(182, 182, 182);
        }
      } else {
        textColor = Color.BLACK;
        inactiveTextColor = new Color(132, 132, 132);

        inactiveBackgroundColor = null;
        backgroundColor = null;
      }
    }
  }

  @Override
  public void paint(Graphics graphics) {
    if (lozenge) {
      Graphics2D graphics2D = (Graphics2D) graphics.create();
      // Drawing happens on a copy of the graphics, so the antialiasing hint does not carry into
      // super.paint.
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      graphics2D.setColor(currentBackgroundColor());
      graphics2D.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
    } else if (etched && prominent) {
      Graphics2D graphics2D = (Graphics2D) graphics.create();
      graphics2D.setColor(currentBackgroundColor());

      Insets insets = getBorder().getBorderInsets(StatusPanelLabel.this);

      // Example: with the etched border (2-pixel etch plus 4-pixel padding) the insets are
      // 6,2,6,2, so a 100x20 label is filled from (2,2) at 96x16, covering the area inside the
      // etch.
      int x = insets.left - 4;
      int y = insets.top;
      int width = getWidth() + 8 - (insets.left + insets.right);
      int height = getHeight() - (insets.top + insets.bottom);

      graphics2D.fillRect(x, y, width, height);
    }

    // Set on every paint, so the text colour follows the window's current active state.
    setForeground(UIUtils.isWindowActive(StatusPanelLabel.this) ? textColor : inactiveTextColor);
    super.paint(graphics);
  }

  private Color currentTextColor() {
    return UIUtils.isWindowActive(StatusPanelLabel.this) ? textColor : inactiveTextColor;
  }

  private Color currentBackgroundColor() {
    // Null in the plain style, but paint reads it only on the lozenge and the prominent etched
    // paths, where it is always set.
    return UIUtils.isWindowActive(StatusPanelLabel.this) ? backgroundColor : inactiveBackgroundColor;
  }

  @Override
  public boolean isValidateRoot() {
    if (validateRoot) {
      return true;
    }

    return super.isValidateRoot();
  }
}
