package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a table-valued function to each row of the operand. The columns are the first
 * numOfColumnsToInherit of the operand's, then the function's output columns, qualified by alias.
 * An outer apply keeps a row for which the function gives nothing.
 */
public class ApplyOp extends UnaryTableOp {

  final FunctionCall function;
  final boolean outer;
  final String alias;
  List<ColumnInfo> outputColumns;
  List<ColumnInfo> columns;

  public ApplyOp(ParseTreeInfo pt, DataOp operand, int numOfColumnsToInherit, boolean outer,
      FunctionCall function, List<String> outputColumnNames, String alias) {
    super(pt, operand);
    this.function = function;
    this.outer = outer;
    this.alias = alias;
    resolveColumns(operand, function);
    // numOfColumnsToInherit must not exceed the operand's column count, or subList throws. The
    // inherited ColumnInfo objects are reused as they are.
    columns = new ArrayList<ColumnInfo>(operand.columns().subList(0, numOfColumnsToInherit));
    outputColumns = new ArrayList<ColumnInfo>(outputColumnNames.size());
    Type type = TreeExt.type(function);
    for (int i = 0; i < outputColumnNames.size(); i++) {
      // A tuple result gives output column i the tuple's i-th field; any other type goes to every
      // output column.
      Type colType = type instanceof TupleType ? ((TupleType) type).getFieldType(i) : type;
      // The index is the column's position in the combined list: with 2 inherited columns, the
      // first output column gets index 2.
      ColumnInfo c = new ColumnInfo(this, columns.size(), alias, outputColumnNames.get(i), colType);
      outputColumns.add(c);
      columns.add(c);
    }
  }

  public ApplyOp(ParseTreeInfo pt, DataOp operand, FunctionCall function, List<String> outputColumnNames) {
    // Inherits no columns, keeps no empty rows and uses no alias.
    this(pt, operand, 0, false, function, outputColumnNames, null);
  }

  @Override
  public List<ColumnInfo> columns() {
    return columns;
  }

  @Override
  public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public StringBuilder toString(StringBuilder buf) {
    buf.append(outer ? "OUTER APPLY " : "APPLY ").append(function).append(" AS (");
    appendList(buf, outputColumns, ", ");
    buf.append(")<-");
    return getOperand().toString(buf);
  }
}
