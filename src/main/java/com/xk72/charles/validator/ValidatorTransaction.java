package com.xk72.charles.validator;

import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionMetrics;
import com.xk72.charles.model.SourceAware;
import com.xk72.net.Location;

import java.util.Date;
import java.util.List;

/**
 * Wraps a captured transaction with its validation outcome. Time, size and location queries all
 * delegate to the source, so source must be non-null before they are called.
 */
public class ValidatorTransaction extends ModelNode implements TransactionMetrics, SourceAware {
    private static final long serialVersionUID = -4963229498298035126L;
    /**
     * These type constants are not used here; callers pass the literal strings "markup", "feed"
     * and "css".
     */
    private static String MARKUP_TYPE = "markup";
    private static String FEED_TYPE = "feed";
    private static String CSS_TYPE = "css";
    private Transaction source;
    private boolean valid;
    private boolean complete;
    private boolean failed;
    private int warningCount;
    private int errorCount;
    private List<ValidatorMessage> warnings;
    private List<ValidatorMessage> errors;
    private Exception exception;
    private String type;

    /**
     * Leaves source null, so toString and the delegating getters would throw until setSource is
     * called.
     */
    public ValidatorTransaction() {
    }

    public ValidatorTransaction(Transaction transaction, String type) {
        this.source = transaction;
        this.type = type;
    }

    /**
     * Gets the Source attribute of the ValidatorTransaction object
     *
     * @return The Source value
     */
    @Override
    public Transaction getSource() {
        return source;
    }

    /**
     * Sets the Source attribute of the ValidatorTransaction object
     *
     * @param source The new Source value
     */
    public void setSource(Transaction source) {
        this.source = source;
    }

    /**
     * Returns a string representation of the object
     */
    @Override
    public String toString() {
        return source.toString();
    }

    /**
     * Gets the EndTime attribute of the ValidatorTransaction object
     *
     * @return The EndTime value
     */
    @Override
    public Date getEndTime() {
        return source.getEndTime();
    }

    /**
     * Gets the StartTime attribute of the ValidatorTransaction object
     *
     * @return The StartTime value
     */
    @Override
    public Date getStartTime() {
        return source.getStartTime();
    }

    /**
     * Gets the Valid attribute of the ValidatorTransaction object
     *
     * @return The Valid value
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Sets the Valid attribute of the ValidatorTransaction object
     *
     * @param valid The new Valid value
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Gets the Complete attribute of the ValidatorTransaction object
     *
     * @return The Complete value
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Sets the Complete attribute of the ValidatorTransaction object
     *
     * @param complete The new Complete value
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
        fireModelListenerModelChanged(new ModelEvent(this));
    }

    /**
     * Gets the Failed attribute of the ValidatorTransaction object
     *
     * @return The Failed value
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Sets the Failed attribute of the ValidatorTransaction object
     *
     * @param failed The new Failed value
     */
    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Gets the Exception attribute of the ValidatorTransaction object
     *
     * @return The Exception value
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets the Exception attribute of the ValidatorTransaction object
     *
     * @param exception The new Exception value
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Gets the WarningCount attribute of the ValidatorTransaction object
     *
     * @return The WarningCount value
     */
    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Sets the WarningCount attribute of the ValidatorTransaction object
     *
     * @param warningCount The new WarningCount value
     */
    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    /**
     * Gets the ErrorCount attribute of the ValidatorTransaction object
     *
     * @return The ErrorCount value
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Sets the ErrorCount attribute of the ValidatorTransaction object
     *
     * @param errorCount The new ErrorCount value
     */
    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Gets the Warnings attribute of the ValidatorTransaction object
     *
     * @return The Warnings value
     */
    public List<ValidatorMessage> getWarnings() {
        return warnings;
    }

    /**
     * Sets the Warnings attribute of the ValidatorTransaction object
     *
     * @param warnings The new Warnings value
     */
    public void setWarnings(List<ValidatorMessage> warnings) {
        this.warnings = warnings;
    }

    /**
     * Gets the Errors attribute of the ValidatorTransaction object
     *
     * @return The Errors value
     */
    public List<ValidatorMessage> getErrors() {
        return errors;
    }

    /**
     * Sets the Errors attribute of the ValidatorTransaction object
     *
     * @param errors The new Errors value
     */
    public void setErrors(List<ValidatorMessage> errors) {
        this.errors = errors;
    }

    /**
     * Gets the Type attribute of the ValidatorTransaction object
     *
     * @return The Type value
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the Type attribute of the ValidatorTransaction object
     *
     * @param type The new Type value
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Location toLocation() {
        return getSource().toLocation();
    }

    /**
     * Gets the EarliestStartTime attribute of the ValidatorTransaction object
     *
     * @return The EarliestStartTime value
     */
    @Override
    public Date getEarliestStartTime() {
        return getSource().getEarliestStartTime();
    }

    /**
     * Gets the LatestTime attribute of the ValidatorTransaction object
     *
     * @return The LatestTime value
     */
    @Override
    public Date getLatestTime() {
        return getSource().getLatestTime();
    }

    /**
     * Gets the TotalRequestSize attribute of the ValidatorTransaction object
     *
     * @return The TotalRequestSize value
     */
    @Override
    public long getTotalRequestSize() {
        return getSource().getTotalRequestSize();
    }

    /**
     * Gets the TotalResponseSize attribute of the ValidatorTransaction object
     *
     * @return The TotalResponseSize value
     */
    @Override
    public long getTotalResponseSize() {
        return getSource().getTotalResponseSize();
    }

    /**
     * Gets the TotalSize attribute of the ValidatorTransaction object
     *
     * @return The TotalSize value
     */
    @Override
    public long getTotalSize() {
        return getSource().getTotalSize();
    }

    /**
     * Gets the Duration attribute of the ValidatorTransaction object
     *
     * @return The Duration value
     */
    @Override
    public long getDuration() {
        return getSource().getDuration();
    }
}
