/*
 * Final class with no members other than an empty package-private constructor.
 */
package com.xk72.charles.gui.settings;

final class SettingsPlaceholder {
   SettingsPlaceholder() {
   }
}
