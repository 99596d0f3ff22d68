/*
 * Static helper that returns CSS text reformatted by SimpleFormatter.
 */
package com.renleto.util;

import com.xk72.util.css.SimpleFormatter;

public final class GitHubSettingsPanel {
  public static final String formatCss(String css) {
    return SimpleFormatter.format(css);
  }
}
