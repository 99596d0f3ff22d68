/*
 * Look and feel that reuses the installed look and feel's defaults but swaps every font resource
 * for one small font, with labels getting a bold variant.
 */
package com.xk72.charles.gui;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class CharlesLookAndFeel extends LookAndFeel {
  public CharlesLookAndFeel() {
    super();
  }

  /**
   * @see javax.swing.LookAndFeel#getDescription()
   */
  public final String getDescription() {
    return "Look and Feel for Charles";
  }

  /**
   * @see javax.swing.LookAndFeel#getID()
   */
  public final String getID() {
    return "charles";
  }

  /**
   * @see javax.swing.LookAndFeel#getName()
   */
  public final String getName() {
    return "Charles Look and Feel";
  }

  /**
   * @see javax.swing.LookAndFeel#getDefaults()
   */
  public final UIDefaults getDefaults() {
    // Cloning leaves the live defaults table untouched while entries are replaced.
    final UIDefaults base = (UIDefaults) UIManager.getLookAndFeelDefaults().clone();
    final FontUIResource uiResource = new FontUIResource("Arial,Sans-serif", Font.PLAIN, 11);

    Object key;
    Object value;
    for (final Enumeration enumeration = base.keys(); enumeration.hasMoreElements();) {
      key = enumeration.nextElement();
      value = base.get(key);

      if (value instanceof FontUIResource) {
        // Every FontUIResource entry gets the same shared "Arial,Sans-serif" plain 11-point
        // instance; font values not wrapped as FontUIResource are left alone.
        base.put(key, uiResource);
      }
    }

    // Set after the loop, so labels keep Dialog bold 11 instead of the shared font.
    base.put("Label.font", new FontUIResource("Dialog", Font.BOLD, 11));

    return base;
  }

  /**
   * @see javax.swing.LookAndFeel#isNativeLookAndFeel()
   */
  public final boolean isNativeLookAndFeel() {
    return false;
  }

  /**
   * @see javax.swing.LookAndFeel#isSupportedLookAndFeel()
   */
  public final boolean isSupportedLookAndFeel() {
    return true;
  }
}
