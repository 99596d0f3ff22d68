/*
 * Immutable pair that keeps a Fields object together with an int index, both set at construction
 * and read through getters.
 */
package com.xk72.proxy.io;

import com.app.proxy.Fields;

public final class IndexedFields {
    private final Fields fields;
    private final int index;

    public IndexedFields(Fields fields, int index) {
        this.fields = fields;
        this.index = index;
    }

    public final Fields getFields() {
        return this.fields;
    }

    public final int getIndex() {
        return this.index;
    }
}
