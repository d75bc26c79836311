/*
 * Describes a table's row type as an ordered list of column types and implements the compiler's
 * struct type interface over it, so field names, field types and counts are read straight from
 * that list. Name resolution runs through lookup, lookupAll, lookupWildcard and lookupRegex, all
 * of which compare names case-insensitively. join and replaceTableName return new TableType
 * objects (Err excepted) instead of changing this one. Every type-property query answers false or
 * null, and the type reports its name as TABLE.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.type.TypeVisitor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TableType implements StructType, Iterable<ColumnType> {
  /**
   * EMPTY and Err both hold an empty column list and no table name, so equals cannot tell them
   * apart; code that means the error type compares by identity, as replaceTableName does.
   */
  public final static TableType EMPTY = new TableType(null, new ArrayList<ColumnType>(0));
  public final static TableType Err = new TableType(null, new ArrayList<ColumnType>(0));

  SyntaxTreeNode decl;
  String tableName;
  final List<ColumnType> columnTypes;

  /**
   * Copy constructor: takes the other type's declaration and its column list object, with
   * getColumnsType turning a null list into an empty one, but not its tableName.
   */
  TableType(TableType rhs) {
    this(rhs.decl, rhs.getColumnsType());
  }

  TableType(List<ColumnType> columnTypes) {
    this(null, columnTypes);
  }

  TableType(SyntaxTreeNode decl, List<ColumnType> columnTypes) {
    this.decl = decl;
    this.columnTypes = columnTypes;
  }

  public int getColumnCount() {
    return columnTypes.size();
  }

  public boolean isEmpty() {
    return columnTypes.isEmpty();
  }

  public ColumnType getColumn(int index) {
    return columnTypes.get(index);
  }

  @Override
  public Iterator<ColumnType> iterator() {
    return columnTypes.iterator();
  }

  public SyntaxTreeNode getDecl() {
    return decl;
  }

  TableType replaceTableName(String newTableName) {
    return replaceTableName(null, newTableName);
  }

  /**
   * Builds every column anew with newTableName, keeping each column's own declaration when it has
   * one and otherwise using decl; name, type and nullability carry over. Err is returned
   * unchanged, so the error type survives renaming.
   */
  TableType replaceTableName(SyntaxTreeNode decl, String newTableName) {
    if (this == Err) {
      return this;
    }

    ArrayList<ColumnType> columns = new ArrayList<ColumnType>(columnTypes.size());
    for (ColumnType c : columnTypes) {
      columns.add(new ColumnType(decl, newTableName, c.columnDecl != null ? c.columnDecl : decl,
                                 c.columnName, c.type, c.isNullable()));
    }

    return new TableType(decl, columns);
  }

  /**
   * Concatenates the columns, this side's first, as for the row of a join; the declaration comes
   * from this side, and duplicate names are kept for the lookups to deal with.
   */
  TableType join(TableType rhs) {
    ArrayList<ColumnType> result = new ArrayList<ColumnType>(columnTypes);
    result.addAll(rhs.columnTypes);
    return new TableType(decl, result);
  }

  /**
   * Returns the one column whose name matches, and whose table matches when tableName is non-null,
   * or null if none does; a second match throws column.ambiguous. With columns a.x and b.x,
   * lookup(null, "X") throws, while lookup("A", "x") returns a.x.
   */
  ColumnType lookup(String tableName, String columnName) {
    ColumnType result = null;
    int numOfColumns = columnTypes.size();
    for (int i = 0; i < numOfColumns; i++) {
      ColumnType c = columnTypes.get(i);

      boolean found = false;
      if (columnName.equalsIgnoreCase(c.columnName)) {
        if (tableName != null) {
          if (tableName.equalsIgnoreCase(c.tableName)) {
            found = true;
          }
        } else {
          found = true;
        }
        if (found) {
          if (result != null) {
            throw new TypeError(result.pt, "column.ambiguous", columnName, c.tableName, result.tableName);
          }
          result = c;
        }
      }
    }
    return result;
  }

  /**
   * Same matching rule as lookup, but every match is collected instead of a second one throwing.
   */
  List<ColumnType> lookupAll(String tableName, String columnName) {
    List<ColumnType> result = new ArrayList<ColumnType>();
    int numOfColumns = columnTypes.size();
    for (int i = 0; i < numOfColumns; i++) {
      ColumnType c = columnTypes.get(i);

      boolean found = false;
      if (columnName.equalsIgnoreCase(c.columnName)) {
        if (tableName != null) {
          if (tableName.equalsIgnoreCase(c.tableName)) {
            found = true;
          }
        } else {
          found = true;
        }
        if (found) {
          result.add(c);
        }
      }
    }
    // For an unqualified name with several matches, columns without a table name are preferred, so
    // matches {x, t.x} reduce to {x}; if every match belongs to a table, all are returned.
    if (result.size() > 1 && tableName == null) {
      List<ColumnType> columnTypesWithEmptyTable = new ArrayList<ColumnType>();
      for (ColumnType columnType : result) {
        // erase the columnType whose table is defined
        if (columnType.tableName == null) {
          columnTypesWithEmptyTable.add(columnType);
        }
      }
      if (!columnTypesWithEmptyTable.isEmpty()) {
        result = columnTypesWithEmptyTable;
      }
    }
    return result;
  }

  ColumnType lookup(Identifier columnName) {
    return lookup(null, columnName.name);
  }

  /**
   * A null tableName means all columns and returns a copy. Otherwise it returns that table's
   * columns in order, or null when the table contributes none.
   */
  TableType lookupWildcard(String tableName) {
    if (tableName == null) {
      return new TableType(this);
    }

    ArrayList<ColumnType> cols = new ArrayList<ColumnType>();
    for (int i = 0; i < columnTypes.size(); i++) {
      ColumnType c = columnTypes.get(i);
      boolean found = false;
      if (tableName.equalsIgnoreCase(c.tableName)) {
        cols.add(c);
      }
    }

    if (cols.isEmpty()) {
      return null;
    }
    return new TableType(decl, cols);
  }

  /**
   * Takes the candidate columns (the named table's, or all of them) whose whole name matches
   * regex, ignoring case; because matches() is used, "a.*" selects abc but not xa. An unknown
   * table, no match or an invalid pattern each give null, so the declared exception does not
   * propagate.
   */
  TableType lookupRegex(String tableName, String regex) throws PatternSyntaxException {
    try {
      Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      TableType candidates;
      if (tableName != null) {
        candidates = lookupWildcard(tableName);
      } else {
        candidates = this;
      }
      if (candidates == null) {
        return null;
      }

      ArrayList<ColumnType> matchedCols = new ArrayList<ColumnType>();
      for (ColumnType colType : candidates.columnTypes) {
        if (!pattern.matcher(colType.getName()).matches()) {
          continue;
        }
        matchedCols.add(colType);
      }
      if (matchedCols.isEmpty()) {
        return null;
      }
      return new TableType(decl, matchedCols);
    } catch (PatternSyntaxException ex) {
      return null;
    }
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  @Override
  public boolean isEqualityComparable() {
    return false;
  }

  @Override
  public boolean isNumeric() {
    return false;
  }

  @Override
  public String getName() {
    return "TABLE";
  }

  @Override
  public boolean isTypeParameter() {
    return false;
  }

  @Override
  public boolean isGenericType() {
    return false;
  }

  public boolean isGenericTypeDefinition() {
    return false;
  }

  @Override
  public boolean isUdtType() { return false; }

  @Override
  public Type getGenericTypeDefinition() {
    return null;
  }

  public List<TypeParameter> getTypeParameters() {
    return null;
  }

  @Override
  public List<Type> getTypeArguments() {
    return null;
  }

  @Override
  public Type instantiate(List<Type> typeArguments) {
    return null;
  }

  /**
   * Writes (name type, ...) for the columns. From the second column on, a column whose name ends
   * with __var_size_fields__ is left out together with its separator.
   */
  StringBuilder appendColumns(StringBuilder buf) {
    buf.append('(');
    boolean first = true;
    for (ColumnType type : columnTypes) {
      if (first) {
        first = false;
      } else {
        if (type.columnName.endsWith("__var_size_fields__")) {
          continue;
        }
        buf.append(", ");
      }
      buf.append(type.columnName).append(' ').append(type.type);
    }
    buf.append(')');
    return buf;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("TABLE ");
    appendColumns(buf);
    return buf.toString();
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    // The visitor must also implement TableTypeVisitor; otherwise the cast throws
    // ClassCastException.
    return ((TableTypeVisitor<R, P>) v).visit(this, p);
  }

  public List<ColumnType> getColumnsType() {
    return columnTypes == null ? Collections.<ColumnType>emptyList() : columnTypes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TableType that = (TableType) o;

    if (tableName != null ? !tableName.equalsIgnoreCase(that.tableName) : that.tableName != null)
      return false;
    return columnTypes != null ? columnTypes.equals(that.columnTypes) : that.columnTypes == null;

  }

  @Override
  public int hashCode() {
    // Lower-casing the name keeps the hash consistent with the case-insensitive equals.
    int result = tableName != null ? tableName.toLowerCase().hashCode() : 0;
    result = 31 * result + (columnTypes != null ? columnTypes.hashCode() : 0);
    return result;
  }

  @Override
  public List<String> getFieldNames() {
    // Read-only view backed by columnTypes, so it shows the list's current contents rather than a
    // snapshot; getFieldTypes works the same way.
    return new AbstractList<String>() {
      @Override
      public String get(int index) {
        return columnTypes.get(index).getName();
      }

      @Override
      public int size() {
        return columnTypes.size();
      }
    };
  }

  @Override
  public String getFieldName(int index) {
    return columnTypes.get(index).getName();
  }

  @Override
  public List<Type> getFieldTypes() {
    return new AbstractList<Type>() {
      @Override
      public Type get(int index) {
        return columnTypes.get(index).getType();
      }

      @Override
      public int size() {
        return columnTypes.size();
      }
    };
  }

  @Override
  public Type getFieldType(int index) {
    return columnTypes.get(index).type;
  }

  @Override
  public int getFieldCount() {
    return columnTypes.size();
  }
}
