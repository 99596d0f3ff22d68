package com.xk72.charles.gui.ssl;

/**
 * Has no members and holds no state.
 */
final class PlaceholderSslHolder {
}
