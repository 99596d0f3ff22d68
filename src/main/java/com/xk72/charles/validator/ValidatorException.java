package com.xk72.charles.validator;

/**
 * The validator service's answer could not be parsed.
 */
public class ValidatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }

    /**
     * Wraps the failure that stopped the answer being parsed, kept as the cause.
     */
    public ValidatorException(Throwable cause) {
        super(cause);
    }
}
