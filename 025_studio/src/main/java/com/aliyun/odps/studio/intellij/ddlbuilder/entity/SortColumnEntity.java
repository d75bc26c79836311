/*
 * Pairs a column name with an IndexEntity.Sort direction; the constructor stores both as given,
 * the setters can replace them, and nothing checks for null.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

/**
 * A column of a SORTED BY clause with its direction.
 */
public class SortColumnEntity {
    private String name;
    private IndexEntity.Sort sort;

    public SortColumnEntity(String name, IndexEntity.Sort sort) {
        this.name = name;
        this.sort = sort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IndexEntity.Sort getSort() {
        return sort;
    }

    public void setSort(IndexEntity.Sort sort) {
        this.sort = sort;
    }
}
