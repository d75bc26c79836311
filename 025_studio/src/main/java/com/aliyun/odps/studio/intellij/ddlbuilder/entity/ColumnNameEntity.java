package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

/**
 * A column named in a CLUSTERED BY clause.
 */
public class ColumnNameEntity {
    private String name;

    /**
     * The name is stored as given, with no change to case or quoting.
     */
    public ColumnNameEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
