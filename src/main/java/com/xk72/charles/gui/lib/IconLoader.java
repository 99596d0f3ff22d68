/*
 * Loads icons from classpath resources under /icons/<ext>/, trying PNG before GIF, and caches each
 * icon it finds under the resource name joined to ext. If a matching @2x resource exists and the
 * charles.hidpi.disabled system property is not true, the icon wraps a two-resolution toolkit
 * image so high-DPI displays can use the sharper one. It also makes greyed copies of image icons
 * for disabled states.
 */
package com.xk72.charles.gui.lib;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import sun.awt.image.MultiResolutionToolkitImage;

import com.xk72.charles.ConfigImporter;

public class IconLoader {
	private static final GrayFilter disabledFilter = new GrayFilter(true, 50);
	private static Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

	/**
	 * Synchronized because the shared HashMap cache is both read and written here; misses are not
	 * cached, so a missing icon is searched for again on every call.
	 */
	public synchronized static ImageIcon getIcon(final String resourceName, final String ext) {
		final ImageIcon cachedIcon = (ImageIcon) iconCache.get(resourceName + ext);
		if (cachedIcon != null) {
			return cachedIcon;
		}

		ImageIcon icon = loadIcon(resourceName, ext, "png");
		if (icon == null) {
			icon = loadIcon(resourceName, ext, "gif");
		}

		if (icon != null) {
			iconCache.put(resourceName + ext, icon);
		}
		return icon;
	}

	private static ImageIcon loadIcon(final String resourceName, final String ext, final String pictureExt) {
		final String name = "/icons/" + ext + "/" + resourceName + "." + pictureExt;
		final URL resource = IconLoader.class.getResource(name);
		if (resource != null) {
			if (!isHiDpiDisabled()) {
				final String hiDpiName = toRetinaName(name);
				final URL hiDpiResource = IconLoader.class.getResource(hiDpiName);
				if (hiDpiResource != null) {
					final Image normalRes = Toolkit.getDefaultToolkit().getImage(resource);
					final Image hiDpiRes = Toolkit.getDefaultToolkit().getImage(hiDpiResource);
					return new ImageIcon(new MultiResolutionToolkitImage(normalRes, hiDpiRes));
				}
			}

			return new ImageIcon(resource);
		}

		return null;
	}

	private static String toRetinaName(final String name) {
		final int i = name.lastIndexOf('.');
		if (i != -1) {
			final String hiDpiName = name.substring(0, i) + "@2x" + name.substring(i);
			return hiDpiName;
		}

		return name + "@2x";
	}

	private static boolean isHiDpiDisabled() {
		return Boolean.getBoolean("charles.hidpi.disabled");
	}

	private static ImageIcon loadIconResource(final String name) {
		final URL resource = IconLoader.class.getResource(name);
		if (resource != null) {
			if (!isHiDpiDisabled()) {
				final String hiDpiName = toRetinaName(name);
				final URL hiDpiResource = IconLoader.class.getResource(hiDpiName);
				if (hiDpiResource != null) {
					final Image normalRes = Toolkit.getDefaultToolkit().getImage(resource);
					final Image hiDpiRes = Toolkit.getDefaultToolkit().getImage(hiDpiResource);
					return new ImageIcon(new MultiResolutionToolkitImage(normalRes, hiDpiRes));
				}
			}

			return new ImageIcon(resource);
		}

		return null;
	}

	public static Icon toDisabledIcon(final Icon icon) {
		if (!(icon instanceof ImageIcon)) {
			return null;
		}

		// Icons that are not ImageIcons give null; image icons pass through a grey filter that
		// also brightens them by 50 percent.
		return new ImageIcon(ConfigImporter.filterImage(((ImageIcon) icon).getImage(), disabledFilter));
	}
}
