/*
 * Holds one label grant on a table together with its expiry text, unchanged after construction,
 * and sorts grants by table name, then by label, both ignoring case.
 */
package com.aliyun.odps.studio.project.privilege;

/**
 * A label granted to a user on a table, with its expiry; sorted by table name, then label.
 */
public class LabelItem implements Comparable<LabelItem> {
    private final String tableName;
    private final String grantedLabel;
    private final String expireTime;

    public LabelItem(String tableName, String grantedLabel, String expireTime) {
        this.tableName = tableName;
        this.grantedLabel = grantedLabel;
        this.expireTime = expireTime;
    }

    public String getTableName() {
        return tableName;
    }

    public String getGrantedLabel() {
        return grantedLabel;
    }

    public String getExpireTime() {
        return expireTime;
    }

    @Override
    public int compareTo(LabelItem o) {
        // String.valueOf turns a null name into the text "null", so comparing null with "orders"
        // compares "null" with "orders" instead of throwing.
        int c = String.valueOf(tableName).compareToIgnoreCase(String.valueOf(o.tableName));
        // Ties on table name fall to the label, so (t, A) sorts before (T, b); expireTime never
        // affects the order.
        return c != 0 ? c : String.valueOf(grantedLabel).compareToIgnoreCase(String.valueOf(o.grantedLabel));
    }
}
