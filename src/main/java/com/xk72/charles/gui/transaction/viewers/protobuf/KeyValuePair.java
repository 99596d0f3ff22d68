/*
 * Holds a key and a value that are set only by the constructor. It also provides static helpers
 * for Basic proxy authentication. One helper tells whether a response's Proxy-Authenticate headers
 * offer the Basic scheme. The other adds a Proxy-Authorization header built from the external
 * proxy credentials stored for a host.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.evtavia.amf.AmfSerializable;
import com.app.proxy.AuthInfoProvider;
import com.app.proxy.Fields;
import com.app.proxy.ProxyAuthInfo;

import java.util.Base64;

public class KeyValuePair<T0, T1> implements AmfSerializable {

    private T0 key;
    private T1 value;

    public KeyValuePair(T0 key, T1 value) {
        this.setKey(key);
        this.setValue(value);
    }

    public final T0 getKey() {
        return this.key;
    }

    private void setKey(T0 key) {
        this.key = key;
    }

    public final T1 getValue() {
        return this.value;
    }

    private void setValue(T1 value) {
        this.value = value;
    }

    public KeyValuePair() {
    }

    private static String authScheme = "Basic";

    /**
     * The match is a case-insensitive prefix test, so "basic realm=x" counts. A missing header
     * gives null values and returns false.
     */
    public static boolean hasBasicChallenge(Fields fields) {
        String[] challenges = fields.getFieldValues("Proxy-Authenticate");
        if (challenges == null) return false;
        for (String challenge : challenges) {
            if (challenge.toUpperCase().startsWith(authScheme.toUpperCase())) return true;
        }
        return false;
    }

    public static void addAuthHeader(final AuthInfoProvider authInfoProvider, final String host, final Fields requestHeader) {

        ProxyAuthInfo authInfo;
        // The header is added only when the host's external proxy requires authentication. For
        // username "u" and password "p", "u:p" is encoded to "dTpw" and the header becomes "Basic
        // dTpw".
        if ((authInfo = authInfoProvider.getExternalProxy(host)).isRequiresAuthentication()) {
            final String authString = authInfo.getUsername() + ":" + authInfo.getPassword();
            final String b64authString = Base64.getEncoder().encodeToString(authString.getBytes());
            requestHeader.addField("Proxy-Authorization", authScheme + " " + b64authString);
        }
    }

}
