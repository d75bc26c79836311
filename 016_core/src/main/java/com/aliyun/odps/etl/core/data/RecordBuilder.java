/*
 * Fluent wrapper that sets values on one ODPS record by column index or name.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.data.Record;

public class RecordBuilder {
    /**
     * Each set changes this record directly, and build returns the same instance, so later set
     * calls still affect a record that was already built.
     */
    protected Record record;

    public RecordBuilder(Record record) {
        this.record = record;
    }

    public RecordBuilder set(int idx, Object val) {
        record.set(idx, val);
        return this;
    }

    public RecordBuilder set(String name, Object val) {
        record.set(name, val);
        return this;
    }

    public Record build() {
        return record;
    }
}
