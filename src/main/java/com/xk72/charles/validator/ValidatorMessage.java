/*
 * A serializable holder for one validator finding. The type is fixed when the object is made, and
 * every other field stays null until its setter is called.
 */
package com.xk72.charles.validator;

import java.io.Serializable;

/**
 * One error or warning reported by the validator service, with its position in the validated
 * body when the service gives one.
 */
public class ValidatorMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        ERROR, WARNING
    }

    /**
     * This is the only required value: the constructor takes it, and nothing can change it later.
     */
    private final Type type;
    /**
     * Line and column are boxed so that null can mean the service gave no position, which 0 could
     * not express. Col follows the same rule as line.
     */
    private Integer line;
    private Integer col;
    private String message;
    private String messageId;
    private String explanation;
    private String source;
    private String context;

    public ValidatorMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return message;
    }
}
