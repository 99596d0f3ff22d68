package com.xk72.charles.gui.lib;

/**
 * Table style options, see ContainerUtils.applyTableStyleOptions.
 */
public final class TableUtils {
	public enum TableOptions {
		NoStripes, CustomFont
	}

	private TableUtils() {
	}
}
