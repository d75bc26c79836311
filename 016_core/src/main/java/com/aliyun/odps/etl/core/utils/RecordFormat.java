package com.aliyun.odps.etl.core.utils;

import com.aliyun.odps.etl.core.api.Record;

/**
 * Renders the named fields through a format string, e.g. ("%s, %s", "name", "size").
 */
public class RecordFormat extends RecordRender {

    private final String fmt;
    private final String[] fields;

    public RecordFormat(String fmt, String... fields) {
        this.fmt = fmt;
        this.fields = fields;
    }

    @Override
    public String render(Record record) {
        // Values go through renderValue, so a subclass's encoding applies. Too few fields for the
        // specifiers makes String.format throw, and extra values are ignored.
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = renderValue(record.get(fields[i]));
        }
        return String.format(fmt, values);
    }
}
