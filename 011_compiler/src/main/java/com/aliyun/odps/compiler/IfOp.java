package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan of an IF statement whose branches each produce a table: the branch its condition picks
 * gives the rows. A branch that is known not to run is set to null.
 */
public class IfOp extends DataOp {

  /**
   * The statement supplies the condition; the branches are separate plan ops.
   */
  final IfStatement ast;
  DataOp trueBranch;
  DataOp falseBranch;
  // the branches are table sinks, which give no rows to a parent
  boolean isForSink;

  public IfOp(ParseTreeInfo pt, IfStatement ast, DataOp trueBranch, DataOp falseBranch) {
    super(pt);
    this.ast = ast;
    this.trueBranch = trueBranch;
    this.falseBranch = falseBranch;
  }

  /**
   * Whether the given branch may run: it is there, and a literal condition does not rule it out.
   */
  boolean branch(boolean which) {
    DataOp op = which ? trueBranch : falseBranch;
    if (op == null) {
      return false;
    }
    Expression condition = ast.getCondition();
    // A BooleanLiteral condition admits only the branch matching its value; any other condition
    // admits both.
    return !(condition instanceof BooleanLiteral) || ((BooleanLiteral) condition).value == which;
  }

  @Override
  public List<ColumnInfo> columns() {
    // At least one branch must be set, or this throws NullPointerException; the true branch's
    // columns win when both are set.
    return trueBranch != null ? trueBranch.columns() : falseBranch.columns();
  }

  @Override
  public List<DataOp> operands() {
    // Only branches that are set are listed, true before false.
    List<DataOp> ops = new ArrayList<DataOp>(2);
    if (trueBranch != null) {
      ops.add(trueBranch);
    }
    if (falseBranch != null) {
      ops.add(falseBranch);
    }
    return ops;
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
    // An unset branch prints as empty parentheses, e.g. ELSE ().
    buf.append("IF ").append(ast.getCondition()).append(" THEN (");
    if (trueBranch != null) {
      trueBranch.toString(buf);
    }
    buf.append(") ELSE (");
    if (falseBranch != null) {
      falseBranch.toString(buf);
    }
    return buf.append(')');
  }
}
