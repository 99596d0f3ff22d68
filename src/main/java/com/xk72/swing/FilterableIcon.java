/*
 * A Swing Icon that can also supply a filtered variant.
 */
package com.xk72.swing;

import javax.swing.Icon;

public interface FilterableIcon extends Icon {
  Icon getFilteredIcon();
}
