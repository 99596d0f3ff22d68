/*
 * Reloads the SSL manager's root certificate on every property change it receives, whatever the
 * property.
 */
package com.xk72.charles.ssl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class SslConfigListener implements PropertyChangeListener {

    private SSLManager target;

    SslConfigListener(final SSLManager r) {
        target = r;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent e) {
        target.reloadRootCertificate();
    }

}
