/*
 * Holds one column's editable definition (name, type, type info, not-null flag, comment) and, from
 * construction on, the name and comment it started with. The change checks compare the current
 * name and comment against those starting values, so setName and setComment can be called freely
 * and the changes are still detectable later. The partition and newAdded flags are plain markers
 * set by callers and are not part of any change check.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

public class ColumnEntity {
    private String name;
    private String type;
    private String typeInfo;
    private NotNullEnum notNull;
    private String comment;

    /**
     * Captured once in the constructor and never reassigned, so they always hold the values the
     * entity was created with.
     */
    private String originalName;
    private String originalComment;
    private boolean partition = false;
    private boolean newAdded = false;

    /**
     * Short form: type info defaults to the type string itself, the column is not marked not-null,
     * and the comment is null.
     */
    public ColumnEntity(String name, String type) {
        this(name, type, type, NotNullEnum.FALSE, null);
    }

    public ColumnEntity(String name, String type, String typeInfo, NotNullEnum notNull, String comment) {
        this.name = name;
        this.type = type;
        this.typeInfo = typeInfo;
        this.notNull = notNull;
        this.comment = comment;

        originalName = name;
        originalComment = comment;
    }


    /**
     * True when either the name or the comment differs from its starting value; despite their
     * names, the two locals hold "unchanged" results, hence the final negation. Example: created
     * as ("id", comment null), renamed to "uid" gives true; left alone gives false. Name must be
     * non-null, since equals is called on it.
     */
    public boolean isDataChange() {
        boolean nameChange = name.equals(originalName);
        // Two null comments count as unchanged; null versus non-null in either direction counts as
        // changed.
        boolean commentChange = (comment == null && originalComment == null) || (comment != null && comment.equals(originalComment));

        return !(nameChange && commentChange);
    }

    public boolean isNameChange() {
        return !name.equals(originalName);
    }

    /**
     * Same null rules as isDataChange: comment "x" that started as null reports a change, null to
     * null does not.
     */
    public boolean isCommentChange() {
        boolean commentChange = (comment == null && originalComment == null) || (comment != null && comment.equals(originalComment));
        return !commentChange;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NotNullEnum getNotNull() {
        return notNull;
    }

    public void setNotNull(NotNullEnum notNull) {
        this.notNull = notNull;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A null type info is reported as the empty string, so callers never receive null here.
     */
    public String getTypeInfo() {
        return typeInfo == null ? "" : typeInfo;
    }

    public void setTypeInfo(String typeInfo) {
        this.typeInfo = typeInfo;
    }

    public boolean isPartition() {
        return partition;
    }

    public void setPartition(boolean partition) {
        this.partition = partition;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getOriginalComment() {
        return originalComment;
    }

    public boolean isNewAdded() {
        return newAdded;
    }

    public void setNewAdded(boolean newAdded) {
        this.newAdded = newAdded;
    }
}
