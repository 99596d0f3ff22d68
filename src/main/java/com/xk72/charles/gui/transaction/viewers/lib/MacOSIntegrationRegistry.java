package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.macos.MacOSIntegration;

import java.awt.Component;

/**
 * Holds the main, row-header and column-header components of one viewer result; any of them may be
 * null. Also lazily loads the platform integration.
 */
public class MacOSIntegrationRegistry {
	private Component mainView;

	private Component rowHeader;

	private Component columnHeader;

	public MacOSIntegrationRegistry(Component mainView, Component rowHeader, Component columnHeader) {
		super();
		this.mainView = mainView;
		this.rowHeader = rowHeader;
		this.columnHeader = columnHeader;
	}

	public MacOSIntegrationRegistry(Component mainView, Component rowHeader) {
		this(mainView, rowHeader, null);
	}

	public MacOSIntegrationRegistry(Component mainView) {
		this(mainView, null);
	}

	public MacOSIntegrationRegistry() {
	}

	public final Component getMainView() {
		return this.mainView;
	}

	public final Component getRowHeader() {
		return this.rowHeader;
	}

	public final Component getColumnHeader() {
		return this.columnHeader;
	}

	/**
	 * Hooks that showResult calls before and after installing the components. Empty by default.
	 */
	public void beforeShow() {

	}

	public void afterShow() {

	}

	/**
	 * Any failure, including a missing class, yields false, so callers never see an exception.
	 */
	public static boolean isAvailable() {
		try {
			Class.forName("com.xk72.charles.macos.iFaq");
			return MacOSIntegrationRegistry.getPlatformImpl().isAvailable();
		} catch (Throwable throwable) {
			return false;
		}
	}

	public static MacOSIntegration platformImpl;

	/**
	 * Synchronized lazy initialisation that tries the first class and falls back to the second.
	 * Only a failure of the fallback is thrown, as a RuntimeException without the original cause.
	 * Once set, the instance is reused.
	 */
	public static synchronized MacOSIntegration getPlatformImpl() {
		if (MacOSIntegrationRegistry.platformImpl == null) {
			try {
				MacOSIntegrationRegistry.platformImpl = (MacOSIntegration) Class.forName("com.xk72.charles.macos.gui.vIQL").newInstance();
			} catch (Throwable ignore1) {
				/* ignore */
			}
			if (MacOSIntegrationRegistry.platformImpl == null) {
				try {
					MacOSIntegrationRegistry.platformImpl = (MacOSIntegration) Class.forName("com.xk72.charles.macos.iFaq").newInstance();
				} catch (Throwable e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}
		return MacOSIntegrationRegistry.platformImpl;
	}

}
