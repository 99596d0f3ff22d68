package com.xk72.charles.lib;

/**
 * Supplies a separate NumberFormatter for each thread.
 */
final class SSLRootCertificateListener extends ThreadLocal {
    private static NumberFormatter newFormatter() {
        return new NumberFormatter();
    }

    @Override
    protected final Object initialValue() {
        // Each thread gets its own formatter on first use.
        return new NumberFormatter();
    }
}
