package com.xk72.proxy.http2;

public final class GitHubSettingsPanel {

    private final Http2Fields fields;
    private final boolean flag;
    
    public GitHubSettingsPanel(Http2Fields fields, boolean flag) {
        this.fields = fields;
        this.flag = flag;
    }
    
    public final Http2Fields getFields() {
        return fields;
    }
    
    public final boolean getFlag() {
        return flag;
    }
    
}
