/*
 * Describes a column by name, optional table name, type and nullability, plus the declaration
 * nodes and parse location it came from. Names compare case-insensitively, and hashCode lowercases
 * them so that equal instances hash alike.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

public class ColumnType {

  public static final String VAR_SIZE_FIELDS_NAME = "__var_size_fields__";

  final SyntaxTreeNode tableDecl;
  final SyntaxTreeNode columnDecl;

  final String tableName;
  final String columnName;
  final String comment;
  final Type type;
  final boolean nullable;

  final ParseTreeInfo pt;

  /**
   * Builds a column with no declaration nodes, using the given parse info as its location.
   */
  ColumnType(ParseTreeInfo pt, Type type, String columnName, String tableName, boolean nullable) {
    assert columnName != null;
    assert type != null;
    this.tableDecl = null;
    this.columnDecl = null;
    this.pt = pt;
    this.tableName = tableName;
    this.columnName = columnName;
    this.comment = null;
    this.type = type;
    this.nullable = nullable;
  }

  ColumnType(SyntaxTreeNode columnDecl, String columnName, Type type, boolean nullable) {
    this(null, null, columnDecl, columnName, type, nullable);
  }

  ColumnType(SyntaxTreeNode tableDecl, String tableName, SyntaxTreeNode columnDecl,
             String columnName, Type type, boolean nullable) {
    assert columnName != null;
    assert type != null;
    this.tableDecl = tableDecl;
    this.tableName = tableName;
    this.columnDecl = columnDecl;
    this.columnName = columnName;
    this.comment = null;
    // Without a declaration node the location falls back to Token.EOF.
    this.pt = columnDecl == null ? Token.EOF : columnDecl.parseTreeInfo();
    this.type = type;
    this.nullable = nullable;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    if (tableName != null) {
      buf.append(tableName).append('.');
    }
    buf.append(columnName).append(' ').append(type);
    if(!nullable) buf.append(" NOT NULL");
    if (comment != null) {
      buf.append(" COMMNET ");
      StringLiteral.toLiteralString(buf, comment);
    }
    return buf.toString();
  }

  public String getName() {
    return columnName;
  }

  public Type getType() {
    return type;
  }

  public String getTableName() {
    return tableName;
  }

  public String getComment() {
    return comment;
  }

  public boolean isNullable() {
    return nullable;
  }

  public SyntaxTreeNode getTableDecl() {
    return tableDecl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ColumnType that = (ColumnType) o;

    // Names match ignoring case, so T.A equals t.a when type and nullability also match.
    if (tableName != null ? !tableName.equalsIgnoreCase(that.tableName) : that.tableName != null) return false;
    if (columnName != null ? !columnName.equalsIgnoreCase(that.columnName) : that.columnName != null) return false;
    if (nullable != that.nullable) return false;
    return type != null ? type.equals(that.type) : that.type == null;

  }

  /**
   * Same match as equals but without the nullable check and without the exact-class check.
   */
  public boolean equalsIgnoreNullable(ColumnType that){
    if (this == that) return true;
    if(that == null) return false;

    if (tableName != null ? !tableName.equalsIgnoreCase(that.tableName) : that.tableName != null) return false;
    if (columnName != null ? !columnName.equalsIgnoreCase(that.columnName) : that.columnName != null) return false;
    return type != null ? type.equals(that.type) : that.type == null;
  }

  @Override
  public int hashCode() {
    // Lowercased names keep hashCode consistent with the case-insensitive equals.
    int result = tableName != null ? tableName.toLowerCase().hashCode() : 0;
    result = 31 * result + (columnName != null ? columnName.toLowerCase().hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + Boolean.hashCode(nullable);
    return result;
  }
  
}
