package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed forms of Authorization and WWW-Authenticate header values: a scheme, the raw text
 * after it, and for the generic forms the name/value parameters read from that text.
 */
public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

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
}
