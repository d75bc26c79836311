/*
 * A mutable, ordered map from field names to values, used as the record type of the api
 * interfaces. Fields keep insertion order because the backing map is a LinkedHashMap, so toString
 * lists them in the order they were put.
 */
package com.aliyun.odps.etl.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Record {

    /**
     * The live backing map; getFields hands out this same object, so callers that change the
     * returned map change this record.
     */
    private Map<String, Object> fields;

    public Record() {
        fields = new LinkedHashMap<String, Object>();
    }

    private Record(Map<String, Object> fields) {
        this.fields = new LinkedHashMap<String, Object>(fields);
    }

    public boolean has(String key) {
        return fields.containsKey(key);
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    /**
     * Stores each argument under a positional key "c" plus its index: putAll("x", 5) gives {c0=x,
     * c1=5}. Keys that already exist are overwritten, and other keys are kept.
     */
    public void putAll(Object... arr) {
        for (int i = 0; i < arr.length; ++i) {
            fields.put("c" + i, arr[i]);
        }
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void removeAll() {
        fields.clear();
    }

    public void remove(String key) {
        fields.remove(key);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and the hash both come from the field maps, so two records with the same keys
        // and values are equal even if they were filled in a different order.
        if (other instanceof Record)
            return fields.equals(((Record) other).getFields());
        else
            return false;
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return fields.toString();
    }

}
