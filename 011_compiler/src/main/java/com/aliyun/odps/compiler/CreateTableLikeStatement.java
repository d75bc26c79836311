/*
 * Syntax-tree statement for creating a table with the layout of another table, optionally with a
 * lifecycle clause. It is classed as DDL and dispatches to the tree visitor. Its fields are plain
 * references rather than registered child slots, and the setters simply replace them.
 */
package com.aliyun.odps.compiler;

public class CreateTableLikeStatement extends Statement {
    TableNameRef table;
    TableNameRef likeTable;
    /**
     * Optional; when null, toString emits no lifecycle clause.
     */
    private LifecycleClause lifecycle;
    /**
     * When true, toString inserts IF NOT EXISTS.
     */
    boolean checkExists;

    CreateTableLikeStatement(
        ParseTreeInfo parseTreeInfo,
        TableNameRef table,
        boolean checkExists,
        TableNameRef likeTable,
        LifecycleClause lifecycle) {
        super(parseTreeInfo);
        this.table = table;
        this.checkExists = checkExists;
        this.likeTable = likeTable;
        this.lifecycle = lifecycle;
    }

    @Override
    public Category getCategory() {
        return Category.DDL;
    }

    public TableNameRef getTable() {
        return table;
    }

    public void setTable(TableNameRef table) {
        this.table = table;
    }

    public TableNameRef getLikeTable() {
        return likeTable;
    }

    public void setLikeTable(TableNameRef likeTable) {
        this.likeTable = likeTable;
    }

    public LifecycleClause getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(LifecycleClause lifecycle) {
        this.lifecycle = lifecycle;
    }


    @Override
    <R, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    /**
     * With checkExists false, tables a and b, and no lifecycle, this gives "CREATE TABLE a LIKE
     * b;", relying on each part's own toString.
     */
    @Override
    public String toString() {
        return "CREATE TABLE " +
            (checkExists ? "IF NOT EXISTS " : "") +
            table +
            " LIKE " +
            likeTable
            + (lifecycle == null ? "" : " " + lifecycle) + ';';
    }
}
