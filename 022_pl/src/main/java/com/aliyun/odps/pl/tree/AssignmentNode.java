package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.StatementResult;

/**
 * identifier := expression. The container checks the declaration and the implicit cast; a loop
 * counter cannot be assigned inside its loop.
 */
public class AssignmentNode extends DEPLNode {
  private String identifier;
  private DEPLNode expression;
  private Container cont;

  public AssignmentNode(String identifier, DEPLNode expression, Container cont) {
    this.identifier = identifier;
    this.expression = expression;
    this.cont = cont;
  }

  public StatementResult process() throws DEPLException {
    // The read-only check comes before the right side is evaluated, so assigning to a loop counter
    // fails without evaluating the expression.
    if (cont.isReadOnly(identifier)) {
      throw new DEPLException("ODPS-0220125: Illegal assignment - variable '"
          + identifier.toUpperCase() + "' cannot be used as an assignment target");
    }
    // The value is evaluated before the container sees it, so an error in the expression leaves
    // the variable unchanged.
    cont.assign(identifier, expression.evaluate());
    return StatementResult.NORMAL;
  }

  public String toString() {
    return identifier.toUpperCase() + " := " + expression;
  }
}
