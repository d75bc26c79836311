/*
 * Holds a property key and its value as two strings that plain setters replace; the constructor
 * stores both as given, and nothing here checks for null or empty text.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

/**
 * A table property ("key" = "value") of a CREATE TABLE statement.
 */
public class PropEntity {
    private String property;
    private String value;

    public PropEntity(String property, String value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
