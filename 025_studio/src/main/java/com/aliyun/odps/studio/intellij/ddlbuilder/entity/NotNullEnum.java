package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

/**
 * Whether a column is declared NOT NULL.
 */
public enum NotNullEnum {
    /**
     * ColumnTab shows TRUE as a checked box and anything else, null included, as unchecked.
     */
    TRUE, FALSE
}
