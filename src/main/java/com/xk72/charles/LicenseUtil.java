package com.xk72.charles;

/**
 * Licence state of the running program. This build holds no way to verify a licence key, so every
 * name and key is refused and the program always runs unlicensed.
 */
public final class LicenseUtil {
    private static final String REFUSED = "The license key could not be verified.";

    private LicenseUtil() {
    }

    /**
     * Checks a registration name and key. Returns null when they are accepted, otherwise the reason
     * they were refused; this build refuses all of them.
     */
    public static String lookup(String name, String key) {
        // Never null, so no name and key are ever accepted.
        return REFUSED;
    }

    public static boolean isLicensed() {
        // Always false, matching lookup, which refuses every key.
        return false;
    }

    /**
     * The name the program is licensed to, or null when unlicensed.
     */
    public static String getAdminUserName() {
        // Always null, since no registration is ever accepted.
        return null;
    }

    /**
     * Forgets any registration looked up before; there is none to forget, as none is ever accepted.
     */
    public static void init() {
    }
}
