/*
 * Abstract base for the endpoints of a load statement. It keeps line and field terminators, a null
 * indicator, a field-to-type map and a sorted map of named properties. Subclasses supply
 * getAbsolutePath and expose their own typed options by storing them in the properties map through
 * getProperty and setProperty.
 */
package com.aliyun.openservices.odps.jobs.dt;

import java.util.Map;
import java.util.TreeMap;

public abstract class DTDataSource {
    private Character lineTerminator;
    private Character fieldTerminator;
    private String nullIndicator;
    /**
     * A TreeMap, so iteration runs in alphabetical key order.
     */
    private Map<String, Object> properties;

    /**
     * Not initialised, so getFields returns null until setFields is called.
     */
    private Map<String, DTDataType> fields;

    protected DTDataSource() {
        properties = new TreeMap<String, Object>();
    }

    public abstract String getAbsolutePath();

    public Character getLineTerminator() {
        return lineTerminator;
    }

    public void setLineTerminator(Character lineTerminator) {
        this.lineTerminator = lineTerminator;
    }

    public Character getFieldTerminator() {
        return fieldTerminator;
    }

    public void setFieldTerminator(Character fieldTerminator) {
        this.fieldTerminator = fieldTerminator;
    }

    public String getNullIndicator() {
        return nullIndicator;
    }

    public void setNullIndicator(String nullIndicator) {
        this.nullIndicator = nullIndicator;
    }

    public Map<String, DTDataType> getFields() {
        return fields;
    }

    public void setFields(Map<String, DTDataType> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Unchecked cast whose type the caller chooses. Reading a key with the wrong T fails with
     * ClassCastException at the caller's assignment, not here, and a missing key yields null.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    protected void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return StatementBuilder.build(this);
    }
}
