package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.StatementResult;

/** Ends the current pass of the enclosing loop. */
public class ContinueStatementNode extends DEPLNode {
  /**
   * Changes nothing itself. The enclosing loop acts on the CONTINUE result.
   */
  public StatementResult process() {
    return StatementResult.CONTINUE;
  }

  public String toString() {
    return "continue";
  }
}
