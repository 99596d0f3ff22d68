/*
 * Parses and formats HTTP authentication header values. parseAuthorization and parseChallenge trim
 * the value and split it at its first space into a scheme and a remainder. They pick a type by
 * comparing the scheme without regard to case, and for parameter-style schemes they run a
 * BNFParser loop that records name/value pairs, and any parse error, on the result.
 * formatAuthorization and formatChallenge go the other way: recorded parameters are written back
 * as quoted name=value pairs, and otherwise the raw remainder follows the scheme. Basic
 * credentials are base64-decoded into a user and a password on parsing, and are re-encoded from
 * those two fields on formatting.
 */
package com.xk72.charles.lib;

import com.app.proxy.Fields;
import com.renleto.util.Strings;
import com.xk72.charles.lib.BNFParser.BNFParseException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed forms of Authorization and WWW-Authenticate header values: a scheme, the raw text
 * after it, and for the generic forms the name/value parameters read from that text.
 */
public final class AuthorizationUtils {

    /**
     * Only static methods are offered, so no instance is made.
     */
    private AuthorizationUtils() {
    }

    /**
     * Base of the parsed credential types; the scheme and the raw remainder are fixed at
     * construction, and subtypes add what was read from the remainder.
     */
    public abstract static class Authorization {
        private final String scheme;
        private final String value;

        protected Authorization(String scheme, String value) {
            this.scheme = scheme;
            this.value = value;
        }

        public String getScheme() {
            return scheme;
        }

        /**
         * The header text after the scheme, as received.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Basic credentials: the base64 text decodes to "user:password"; without a colon the password
     * is null.
     */
    public static class BasicAuthorization extends Authorization {
        /**
         * formatAuthorization encodes from these two fields, not from the stored value, so setting
         * them changes the formatted header.
         */
        private String userId;
        private String password;

        public BasicAuthorization(String value, String userId, String password) {
            super("Basic", value);
            this.userId = userId;
            this.password = password;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Credentials given as comma-separated name=value parameters. The parameter list is null until
     * one is added; a parse failure is kept, with the parameters read before it.
     */
    public static class GenericAuthorization extends Authorization {
        private List<NameValue> parameters;
        /**
         * Set by parseGenericAuthorization when the BNFParser fails.
         */
        private Exception parseException;

        public GenericAuthorization(String scheme, String value) {
            super(scheme, value);
        }

        public List<NameValue> getParameters() {
            return parameters;
        }

        public void addParameter(String name, String value) {
            if (parameters == null) {
                parameters = new ArrayList<NameValue>();
            }
            parameters.add(new NameValue(name, value));
        }

        public Exception getParseException() {
            return parseException;
        }

        public void setParseException(Exception parseException) {
            this.parseException = parseException;
        }
    }

    /**
     * Credentials whose text could not be read as parameters; only the raw text is kept.
     */
    public static class UnsupportedAuthorization extends GenericAuthorization {
        public UnsupportedAuthorization(String scheme, String value) {
            super(scheme, value);
        }
    }

    /**
     * Parsed authentication challenge: the scheme and the raw remainder as split by
     * parseChallenge. The remainder is null for a bare NTLM or Negotiate.
     */
    public abstract static class Challenge {
        private final String scheme;
        private final String value;

        protected Challenge(String scheme, String value) {
            this.scheme = scheme;
            this.value = value;
        }

        public String getScheme() {
            return scheme;
        }

        public String getValue() {
            return value;
        }
    }

    public static class GenericChallenge extends Challenge {
        /**
         * Null until the first addParameter; formatChallenge takes a null list to mean the raw
         * value is written instead.
         */
        private List<NameValue> parameters;
        private Exception parseException;

        public GenericChallenge(String scheme, String value) {
            super(scheme, value);
        }

        public List<NameValue> getParameters() {
            return parameters;
        }

        public void addParameter(String name, String value) {
            if (parameters == null) {
                parameters = new ArrayList<NameValue>();
            }
            parameters.add(new NameValue(name, value));
        }

        public Exception getParseException() {
            return parseException;
        }

        public void setParseException(Exception parseException) {
            this.parseException = parseException;
        }
    }

    /**
     * A challenge of a scheme whose parameters are not read, such as NTLM; the value may be null.
     */
    public static class UnsupportedChallenge extends GenericChallenge {
        public UnsupportedChallenge(String scheme, String value) {
            super(scheme, value);
        }
    }

    /**
     * One authentication parameter. The name is fixed, the value may be replaced, and
     * formatParameters puts the value in quotes when writing it.
     */
    public static class NameValue {
        private final String name;
        private String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Schemes are compared with equalsIgnoreCase, so a header may use any case; Basic, Digest and
     * OAuth results carry these spellings rather than the header's own.
     */
    private static String DIGEST = "Digest";
    private static String OAUTH = "OAuth";
    private static String PROXY_AUTHENTICATE = "Proxy-Authenticate";
    private static String PROXY_AUTHORIZATION = "Proxy-Authorization";
    private static String WWW_AUTHENTICATE = "WWW-Authenticate";
    private static String BASIC = "Basic";
    private static String NTLM = "NTLM";
    private static String NEGOTIATE = "Negotiate";
    private static String AUTHORIZATION = "Authorization";

    /**
     * Looks only at the field named Authorization; when fields.get gives null, null is returned
     * rather than an exception thrown.
     */
    public static Authorization getAuthorization(Fields fields) throws ParseException {
        String val = fields.get(AUTHORIZATION);
        if (val != null) {
            return parseAuthorization(val);
        } else {
            return null;
        }
    }

    public static Authorization parseAuthorization(String authValue) throws ParseException {
        if (authValue != null) {
            // Trimming first keeps a leading space from being found at index 0 and keeps trailing
            // whitespace out of the remainder.
            String val = authValue.trim();

            int idx = val.indexOf(' ');

            // A value with no space, such as a bare "Basic", has no remainder and is rejected with
            // a ParseException at offset 0.
            if (idx != -1) {
                String scheme = val.substring(0, idx);
                String remainder = val.substring(idx + 1);

                // Example: "digest realm=x" splits at index 6 into scheme "digest" and remainder
                // "realm=x". The Digest branch then returns a GenericAuthorization with scheme
                // "Digest" and one parameter named realm.
                if (scheme.equalsIgnoreCase(BASIC)) {
                    return parseBasicAuthorization(remainder);
                } else if (scheme.equalsIgnoreCase(DIGEST)) {
                    return parseDigestAuthorization(remainder);
                } else if (scheme.equalsIgnoreCase(OAUTH)) {
                    return parseOAuthAuthorization(remainder);
                } else {
                    // Unknown schemes are tried as parameter lists too. Only a clean parse keeps
                    // the parameters; a failure falls back to UnsupportedAuthorization with just
                    // the raw remainder, which formatting echoes unchanged.
                    GenericAuthorization parsed = parseGenericAuthorization(scheme, remainder);
                    if (parsed.getParseException() == null) {
                        return parsed;
                    } else {
                        return new UnsupportedAuthorization(scheme, remainder);
                    }
                }
            } else {
                throw new ParseException("Failed to parse authentication header: " + val, 0);
            }
        } else {
            throw new NullPointerException("Authentication header was null");
        }
    }

    public static String formatAuthorization(Authorization authorization) {
        // Checked first because BasicAuthorization is not a GenericAuthorization; Basic output is
        // rebuilt from the user and password, not from the stored value.
        if (authorization instanceof BasicAuthorization) {
            return formatBasicAuthorization((BasicAuthorization)authorization);
        } else if (authorization instanceof GenericAuthorization) {
            GenericAuthorization genericAuthorization = (GenericAuthorization)authorization;
            List<NameValue> parameters = genericAuthorization.getParameters();
            // Parameters win over the raw text, so a parsed header is written back in quoted form.
            // An object with no parameters is echoed from its value, and an empty or null value
            // leaves the scheme alone.
            if (parameters != null) {
                return genericAuthorization.getScheme() + " " + formatParameters(parameters);
            } else if (genericAuthorization.getValue() != null && genericAuthorization.getValue().length() > 0) {
                return genericAuthorization.getScheme() + " " + genericAuthorization.getValue();
            } else {
                return genericAuthorization.getScheme();
            }
        } else {
            throw new IllegalArgumentException("Unsupported Authorization: " + authorization.getClass().getName());
        }
    }

    public static Challenge parseChallenge(String challengeValue) throws ParseException {
        if (challengeValue != null) {
            String val = challengeValue.trim();
            int idx = val.indexOf(' ');
            if (idx != -1) {
                String scheme = val.substring(0, idx);
                String remainder = val.substring(idx + 1);

                // Basic, Digest and OAuth challenges are read as parameters. Unlike
                // parseAuthorization, unknown schemes are not parsed at all and keep the remainder
                // as raw text.
                if (scheme.equalsIgnoreCase(BASIC)) {
                    return parseBasicChallenge(remainder);
                } else if (scheme.equalsIgnoreCase(DIGEST)) {
                    return parseDigestChallenge(remainder);
                } else if (scheme.equalsIgnoreCase(OAUTH)) {
                    return parseOAuthChallenge(remainder);
                } else {
                    return createUnsupportedChallenge(scheme, remainder);
                }
            } else if (val.equalsIgnoreCase(NTLM)) {
                return createUnsupportedChallenge(val, null);
            } else if (val.equalsIgnoreCase(NEGOTIATE)) {
                return createUnsupportedChallenge(val, null);
            } else {
                throw new ParseException("Failed to parse authentication challenge header: " + val, 0);
            }
        } else {
            throw new NullPointerException("Authentication challenge header was null");
        }
    }

    public static String formatChallenge(Challenge challenge) {
        // UnsupportedChallenge is a GenericChallenge, so every challenge parseChallenge builds is
        // accepted here; for example, parseChallenge("NTLM") formats back to "NTLM".
        if (challenge instanceof GenericChallenge) {
            GenericChallenge genericChallenge = (GenericChallenge)challenge;
            List<NameValue> parameters = genericChallenge.getParameters();
            if (parameters != null) {
                return genericChallenge.getScheme() + " " + formatParameters(parameters);
            } else if (genericChallenge.getValue() != null && genericChallenge.getValue().length() > 0) {
                return genericChallenge.getScheme() + " " + genericChallenge.getValue();
            } else {
                return genericChallenge.getScheme();
            }
        } else {
            throw new IllegalArgumentException("Unsupported Challenge: " + challenge.getClass().getName());
        }
    }

    private static Authorization parseBasicAuthorization(String remainder) {
        byte[] bs;
        try {
            // The whole remainder must be Base64; if decoding fails, this method, and so
            // parseAuthorization, returns null instead of throwing.
            bs = Base64.getDecoder().decode(remainder);
        } catch (IllegalArgumentException e) {
            // value is not valid Base64
            return null;
        }
        String v = new String(bs);

        // The text is split at the first colon, so a password may itself hold colons: decoded
        // "user:pa:ss" gives user "user" and password "pa:ss". With no colon, the whole text is
        // the user id.
        int idx = v.indexOf(':');
        if (idx != -1) {
            String userId = v.substring(0, idx);
            String password = v.substring(idx + 1);
            return new BasicAuthorization(remainder, userId, password);
        } else {
            return new BasicAuthorization(remainder, v, null);
        }
    }

    private static String formatBasicAuthorization(BasicAuthorization authorization) {
        String v = authorization.getUserId() + ":" + authorization.getPassword();
        try {
            return "Basic " + Base64.getEncoder().encodeToString(v.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);  // should never happen
        }
    }

    /**
     * Digest and OAuth share the generic parameter parser. Unlike unknown schemes, they return the
     * result even when parsing failed, with the error recorded on it.
     */
    private static Authorization parseDigestAuthorization(String remainder) {
        return parseGenericAuthorization(DIGEST, remainder);
    }

    private static Authorization parseOAuthAuthorization(String remainder) {
        return parseGenericAuthorization(OAUTH, remainder);
    }

    private static GenericAuthorization parseGenericAuthorization(String scheme, String remainder) {
        GenericAuthorization ga = new GenericAuthorization(scheme, remainder);

        BNFParser parser = new BNFParser(remainder);

        try {
            // Each round reads a name. "=" introduces a value read by readValue; a bare non-empty
            // name is kept with an empty value, and an empty name with no "=" is dropped. So "a=1,
            // flag" gives a with its read value and flag with "". The loop ends when no comma
            // follows.
            do {
                String name = parser.readToken();
                if (parser.acceptLiteral("=")) {
                    String value = parser.readValue();
                    ga.addParameter(name, value);
                } else {
                    if (name.length() > 0) {
                        ga.addParameter(name, "");
                    }
                }
            } while (parser.acceptComma());
        } catch (BNFParseException e) {
            ga.setParseException(e);
        }

        return ga;
    }

    private static String formatParameters(List<NameValue> parameters) {
        // Each pair becomes name="value" and pairs are joined by ", ". Every value is quoted, even
        // one that was a bare token, and the double quotes inside it go through Strings.replace
        // with a backslash-quote replacement; realm with value x gives realm="x".
        StringBuffer sb = new StringBuffer();
        for (NameValue nameValue : parameters) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(nameValue.getName());
            sb.append('=');
            sb.append('"');
            sb.append(Strings.replace(nameValue.getValue(), "\"", "\\\""));
            sb.append('"');
        }
        return sb.toString();
    }

    private static String formatGenericAuthorization(GenericAuthorization genericAuthorization) {
        List<NameValue> parameters = genericAuthorization.getParameters();
        if (parameters != null) {
            return genericAuthorization.getScheme() + " " + formatParameters(parameters);
        } else if (genericAuthorization.getValue() != null && genericAuthorization.getValue().length() > 0) {
            return genericAuthorization.getScheme() + " " + genericAuthorization.getValue();
        } else {
            return genericAuthorization.getScheme();
        }
    }

    private static Authorization createAuthorization(String scheme, String remainder) {
        GenericAuthorization parsed = parseGenericAuthorization(scheme, remainder);
        if (parsed.getParseException() == null) {
            return parsed;
        } else {
            return new UnsupportedAuthorization(scheme, remainder);
        }
    }

    /**
     * Public entry points that skip scheme detection: the remainder is read as parameters under
     * the named scheme, and any failure is stored on the returned GenericChallenge.
     */
    public static Challenge parseBasicChallenge(String remainder) {
        return parseGenericChallenge(BASIC, remainder);
    }

    public static Challenge parseDigestChallenge(String remainder) {
        return parseGenericChallenge(DIGEST, remainder);
    }

    public static Challenge parseOAuthChallenge(String remainder) {
        return parseGenericChallenge(OAUTH, remainder);
    }

    private static Challenge parseGenericChallenge(String scheme, String remainder) {
        // Mirrors the loop in parseGenericAuthorization, filling a GenericChallenge instead, so
        // authorization and challenge parameters are read alike.
        GenericChallenge gc = new GenericChallenge(scheme, remainder);

        BNFParser parser = new BNFParser(remainder);

        try {
            do {
                String name = parser.readToken();
                if (parser.acceptLiteral("=")) {
                    String value = parser.readValue();
                    gc.addParameter(name, value);
                } else {
                    if (name.length() > 0) {
                        gc.addParameter(name, "");
                    }
                }
            } while (parser.acceptComma());
        } catch (BNFParseException e) {
            gc.setParseException(e);
        }

        return gc;
    }

    private static String formatGenericChallenge(GenericChallenge challenge) {
        return challenge.getScheme() + " " + formatParameters(challenge.getParameters());
    }

    /**
     * Keeps the remainder unparsed; callers pass null for schemes given without any text.
     */
    private static Challenge createUnsupportedChallenge(String scheme, String remainder) {
        return new UnsupportedChallenge(scheme, remainder);
    }
}
