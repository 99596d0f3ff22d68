package com.xk72.lib;

/**
 * Compares a dotted version, such as the Java or OS version, with a minimum version.
 */
public final class VersionChecker {
	private final String version;

	public VersionChecker(String version) {
		this.version = version != null ? version : "";
	}

	public static VersionChecker forJava() {
		return new VersionChecker(System.getProperty("java.version"));
	}

	public static VersionChecker forOs() {
		return new VersionChecker(System.getProperty("os.version"));
	}

	/**
	 * Compares number by number, e.g. "10.10.5" is at least "10.9" and "17.0.1" is at least "1.8".
	 */
	public boolean isAtLeast(String minimum) {
		// Any run of non-digits splits, so "1.8.0_292" gives 1,8,0,292. A leading non-digit gives
		// an empty first part, read as 0.
		String[] have = version.split("[^0-9]+");
		String[] want = minimum.split("[^0-9]+");
		for (int i = 0; i < want.length; i++) {
			// Parts that are missing count as 0, so "10" is at least "10.0".
			int h = i < have.length ? parse(have[i]) : 0;
			int w = parse(want[i]);
			if (h != w) {
				return h > w;
			}
		}
		return true;
	}

	private static int parse(String s) {
		try {
			// A part too large for an int also reads as 0.
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
