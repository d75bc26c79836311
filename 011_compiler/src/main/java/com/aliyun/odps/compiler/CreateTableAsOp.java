/*
 * Plan operator for creating a table from a query result. The source op is handed to the unary
 * base as its input and is also kept in dataSource so that toString can print it after the target.
 * Both visitor kinds dispatch straight back to this class.
 */
package com.aliyun.odps.compiler;

import java.util.List;

class CreateTableAsOp extends UnaryTableOp {
    String project;
    String tableName;
    boolean ifNotExists;
    Long lifecycle;
    DataOp dataSource;
    String comment;

    CreateTableAsOp(ParseTreeInfo pt, String project, String tableName, boolean ifNotExists,
        Long lifecycle, String comment, DataOp dataSource) {
        super(pt, dataSource);
        this.project = project;
        this.tableName = tableName;
        this.ifNotExists = ifNotExists;
        this.lifecycle = lifecycle;
        this.comment = comment;
        this.dataSource = dataSource;
    }

    /**
     * Reports no column list; callers receive null.
     */
    @Override
    public List<ColumnInfo> columns() {
        return null;
    }

    @Override
    public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    <R, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    /**
     * With project p, table t, ifNotExists true, lifecycle 7 and no comment, this yields "CREATE
     * TABLE IF NOT EXISTS p.t LIFECYCLE 7 <-" followed by the source's own text.
     */
    @Override
    public StringBuilder toString(StringBuilder buf) {
        buf.append("CREATE TABLE ");
        if (ifNotExists) {
            buf.append("IF NOT EXISTS ");
        }
        buf.append(project).append('.').append(tableName);
        if (lifecycle != null) {
            buf.append(" LIFECYCLE ").append(lifecycle).append(' ');
        }
        if (comment != null) {
            buf.append(" COMMENT ");
            // The comment goes through StringLiteral's literal formatting rather than being
            // appended raw.
            StringLiteral.toLiteralString(buf, comment);
        }
        buf.append("<-");
        return dataSource.toString(buf);
    }
}
