/*
 * Extends the tab-separated record rendering with optional "name=value" labels and a hex form for
 * byte arrays. When showKeys is false, render defers to the base class. The base still calls the
 * overridden renderValue, so byte arrays are turned into hex in both modes.
 */
package com.aliyun.odps.etl.core.utils;

import com.aliyun.odps.etl.core.api.Record;

import java.util.Map;

/**
 * Renders every field, with its name when showKeys is set ("name=value"), and byte arrays in the
 * chosen encoding instead of their identity string.
 */
public class RecordRichRender extends RecordRender {

    /**
     * HEX is the only choice. A null encoding leaves byte arrays to String.valueOf in the base
     * class.
     */
    public enum BinaryEncoding {
        HEX
    }

    private final boolean showKeys;
    private final BinaryEncoding encoding;

    public RecordRichRender(boolean showKeys, BinaryEncoding encoding) {
        this.showKeys = showKeys;
        this.encoding = encoding;
    }

    @Override
    public String render(Record record) {
        if (!showKeys) {
            return super.render(record);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : record.getFields().entrySet()) {
            // The separator goes only between fields, so the line has no leading or trailing tab.
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(e.getKey()).append('=').append(renderValue(e.getValue()));
        }
        return sb.toString();
    }

    @Override
    protected String renderValue(Object value) {
        if (value instanceof byte[] && encoding == BinaryEncoding.HEX) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) value) {
                // Formatter turns a negative byte into its unsigned value for %x. So {0x0a, -1}
                // renders as "0aff", two digits per byte.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        return super.renderValue(value);
    }
}
