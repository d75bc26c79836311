package com.aliyun.odps.etl.core.utils;

import com.aliyun.odps.etl.core.api.Record;

import java.util.Map;

/**
 * Renders a record as one line: its values in field order, separated by tabs.
 */
public class RecordRender {

    protected static final String SEPARATOR = "\t";

    public String render(Record record) {
        StringBuilder sb = new StringBuilder();
        // Field order is the iteration order of getFields. A record with no fields renders as an
        // empty string.
        for (Map.Entry<String, Object> e : record.getFields().entrySet()) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(renderValue(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * String.valueOf renders null as "null" and a byte array as its identity string. Subclasses
     * override this.
     */
    protected String renderValue(Object value) {
        return String.valueOf(value);
    }
}
