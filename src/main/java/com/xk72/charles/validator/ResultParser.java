package com.xk72.charles.validator;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for validator output parsers. Subclasses append to the protected lists, which start empty
 * and belong to this parser.
 */
abstract class ResultParser {
    protected List<ValidatorMessage> errors;
    protected List<ValidatorMessage> warnings;

    /**
     * Constructor for the ResultParser object
     */
    public ResultParser() {
        errors = new ArrayList<ValidatorMessage>();
        warnings = new ArrayList<ValidatorMessage>();
    }

    public abstract void parse(URL base, String result) throws ValidatorException, IOException;

    /**
     * Gets the Errors attribute of the ResultParser object
     *
     * @return The Errors value
     */
    public List<ValidatorMessage> getErrors() {
        return errors;
    }

    /**
     * Sets the Errors attribute of the ResultParser object
     *
     * @param errors The new Errors value
     */
    public void setErrors(List<ValidatorMessage> errors) {
        this.errors = errors;
    }

    /**
     * Gets the Warnings attribute of the ResultParser object
     *
     * @return The Warnings value
     */
    public List<ValidatorMessage> getWarnings() {
        return warnings;
    }

    /**
     * Sets the Warnings attribute of the ResultParser object
     *
     * @param warnings The new Warnings value
     */
    public void setWarnings(List<ValidatorMessage> warnings) {
        this.warnings = warnings;
    }
}
