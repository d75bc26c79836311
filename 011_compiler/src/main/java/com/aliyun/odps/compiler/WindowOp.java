package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes window functions over the operand's rows: the columns are the operand's, then one per
 * window function, named by windowNames.
 */
public class WindowOp extends UnaryTableOp {

  final SyntaxTreeNodeList<WindowFunctionCall> windows;
  List<ColumnInfo> columns;
  // the columns of the window functions, in the order of windows
  List<ColumnInfo> windowCols;

  public WindowOp(ParseTreeInfo pt, DataOp operand, SyntaxTreeNodeList<WindowFunctionCall> windows,
      List<String> windowNames) {
    super(pt, operand);
    this.windows = windows;
    resolveColumns(operand, this.windows);
    // A copy, so adding the window columns leaves the operand's list unchanged.
    columns = new ArrayList<ColumnInfo>(operand.columns());
    // The window columns are also kept apart, in the order of windows.
    windowCols = new ArrayList<ColumnInfo>(windows.size());
    for (int i = 0; i < windows.size(); i++) {
      // Each index is the column's position in columns. With 3 operand columns, the window columns
      // are 3, 4 and so on. windowNames needs an entry per window.
      ColumnInfo col = new ColumnInfo(this, columns.size(), windowNames.get(i), TreeExt.type(windows.get(i)));
      columns.add(col);
      windowCols.add(col);
    }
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
    buf.append("WINDOW ");
    appendList(buf, windows, ", ");
    // Prints as WINDOW calls <- operand.
    buf.append("<-");
    return getOperand().toString(buf);
  }
}
