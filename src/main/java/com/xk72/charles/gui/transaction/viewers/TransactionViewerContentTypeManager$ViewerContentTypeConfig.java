package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;

/**
 * Bean properties are kept because the config is stored by property name.
 */
@Keep
@KeepBeanProperties
public class TransactionViewerContentTypeManager$ViewerContentTypeConfig implements Cloneable {
    private TransactionViewer$ViewerContentType type;
    private String protobufMessageType;
    /**
     * Defaults to false, for both the no-arg and the persisted form.
     */
    private boolean json = false;

    /**
     * A Boolean, so null can mean the delimited setting was never given, separate from true or
     * false.
     */
    private Boolean protobufDelimited;

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig(
            TransactionViewer$ViewerContentType type,
            String protobufMessageType,
            boolean json,
            Boolean protobufDelimited) {
        this.type = type;
        this.protobufMessageType = protobufMessageType;
        this.json = json;

        this.protobufDelimited = protobufDelimited;
    }

    public TransactionViewer$ViewerContentType getType() {
        return this.type;
    }

    public void setType(TransactionViewer$ViewerContentType type) {
        this.type = type;
    }

    public String getProtobufMessageType() {
        return this.protobufMessageType;
    }

    public void setProtobufMessageType(String protobufMessageType) {
        this.protobufMessageType = protobufMessageType;
    }

    public Boolean isProtobufDelimited() {
        return protobufDelimited;
    }

    public void setProtobufDelimited(Boolean protobufDelimited) {
        this.protobufDelimited = protobufDelimited;
    }

    public boolean isJson() {
        return this.json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }
}
