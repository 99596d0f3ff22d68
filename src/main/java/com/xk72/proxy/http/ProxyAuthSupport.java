package com.xk72.proxy.http;

import com.app.proxy.Fields;
import com.app.proxy.ProxyAuthInfo;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * Proxy authentication helpers for HttpRelay: Proxy-Authorization headers and the NTLM handshake
 * with an upstream proxy.
 */
final class ProxyAuthSupport {
    private static final String NTLM = "NTLM";

    private ProxyAuthSupport() {
    }

    static boolean hasProxyAuthorization(Fields fields) {
        return fields.getField(HttpConstants.PROXY_AUTHORIZATION) != null;
    }

    /** The NTLM token after the scheme name, or "" for a bare "NTLM"; null when not NTLM. */
    private static String ntlmToken(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // The scheme name matches in any case.
        if (!v.regionMatches(true, 0, NTLM, 0, NTLM.length())) {
            return null;
        }
        if (v.length() == NTLM.length()) {
            return "";
        }
        // A blank must follow, so a longer scheme name starting with "NTLM" does not count.
        if (v.charAt(NTLM.length()) != ' ') {
            return null;
        }
        return v.substring(NTLM.length() + 1).trim();
    }

    /**
     * Whether an authenticate header asks for NTLM.
     */
    static boolean hasNtlmChallenge(String[] values) {
        for (String value : values) {
            if (ntlmToken(value) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an authenticate header carries an NTLM server message (type 2), so the handshake goes
     * on and the connection must stay open.
     */
    static boolean hasNtlmOffer(String[] values) {
        for (String value : values) {
            String token = ntlmToken(value);
            // A bare "NTLM" only offers the scheme. A token is the proxy's challenge.
            if (token != null && token.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next NTLM message to send for a 407 response: the negotiate message (type 1) when the
     * proxy offers NTLM, the authenticate message (type 3) when it sent its challenge (type 2);
     * null when the proxy does not ask for NTLM or no credentials are set.
     */
    static NtlmHandshake createNtlmHandshake(HttpFields response, ProxyAuthInfo authInfo) throws IOException {
        String[] values = response.getFieldValues(HttpConstants.PROXY_AUTHENTICATE);
        if (values == null || authInfo == null || !authInfo.isRequiresAuthentication()) {
            return null;
        }
        String user = authInfo.getUsername();
        String domain = authInfo.getDomain() != null && authInfo.getDomain().length() > 0 ? authInfo.getDomain() : null;
        if (domain == null && user != null && user.indexOf('\\') > 0) {
            domain = user.substring(0, user.indexOf('\\'));
            user = user.substring(user.indexOf('\\') + 1);
        }
        String workstation = Type1Message.getDefaultWorkstation();
        // The first NTLM header decides. Other schemes, such as Basic, are skipped.
        for (String value : values) {
            String token = ntlmToken(value);
            if (token == null) {
                continue;
            }
            if (token.length() == 0) {
                return new NtlmHandshake(new Type1Message(Type1Message.getDefaultFlags(), domain, workstation), NTLM);
            }
            // The Base64 decoder throws IllegalArgumentException for a token that is not valid
            // Base64.
            Type2Message challenge = new Type2Message(Base64.getDecoder().decode(token));
            return new NtlmHandshake(new Type3Message(challenge, authInfo.getPassword(), domain, user, workstation,
                    Type3Message.getDefaultFlags(challenge)), NTLM);
        }
        return null;
    }
}
