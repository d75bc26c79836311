/*
 * Evaluates an expression and writes four things to standard output: the expression's text, a
 * dashed separator, the value and a blank line. Execution then continues with NORMAL.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.StatementResult;

public class PrintStatementNode extends DEPLNode {
  protected DEPLNode rhs;

  public PrintStatementNode(DEPLNode node) {
    rhs = node;
  }

  public StatementResult process() throws DEPLException {
    DEPLValue value = rhs.evaluate();
    System.out.println(rhs.toString());
    System.out.println("------------------------------");
    System.out.println(value);
    System.out.println("");
    return StatementResult.NORMAL;
  }

  public String toString() {
    return String.format("print %s", rhs);
  }
}
