/*
 * Holds the parsed parts of a CREATE TABLE statement for stream SQL: the table reference, its
 * category, the column declaration, optional primary keys and an optional LOCATION string. accept
 * dispatches back to the visitor with this node. The getters present it with no partition schema
 * and no comment, and toString rebuilds the statement text from the stored parts.
 */
package com.aliyun.odps.compiler;

/**
 * A SQL "CREATE TABLE" statement in a stream SQL.
 */
public class CreateStreamSqlTableStatement extends Statement {
  TableTypeDeclaration columns;
  TableNameRef table;
  OdpsTableCategory category;
  StringLiteral location;
  SyntaxTreeNodeList<Identifier> primaryKeys;

  /**
   * primaryKeys and location may be null, since toString checks both. columnType must not be null,
   * because toString calls getColumns on it.
   */
  public CreateStreamSqlTableStatement(ParseTreeInfo pt, TableNameRef table,
                                       OdpsTableCategory category, TableTypeDeclaration columnType,
                                       SyntaxTreeNodeList<Identifier> primaryKeys,
                                       StringLiteral location) {
    super(pt);
    this.category = category;
    this.table = table;
    this.location = location;
    this.columns = columnType;
    this.primaryKeys = primaryKeys;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public Category getCategory() {
    return Category.STREAM;
  }

  public QualifiedName getTableName() {
    return table.getName();
  }

  public TableTypeDeclaration getColumnSchema() {
    return columns;
  }

  /**
   * Always null, so callers must handle a missing partition schema.
   */
  public TableTypeDeclaration getPartitionSchema() {
    return null;
  }

  /**
   * Always null, so a statement of this class never has a comment.
   */
  public StringLiteral getComment() {
    return null;
  }

  @Override
  public String toString() {
    // Columns are joined by ", ". The PRIMARY KEY clause is added only when primaryKeys is
    // non-null, the LOCATION clause only when location is non-null, and the text always ends with
    // ";".
    final StringBuilder sb = new StringBuilder("CREATE ").append(category).append(" TABLE ")
        .append(table).append("(");
    appendList(sb, columns.getColumns(), ", ");
    if (primaryKeys != null) {
      sb.append(", PRIMARY KEY (");
      appendList(sb, primaryKeys, ", ");
      sb.append(")");
    }
    sb.append(")");
    if (location != null) {
      sb.append(" LOCATION ").append(location);
    }
    return sb.append(";").toString();
  }
}
