/*
 * Statement node whose EXIT result stops the enclosing blocks and ends the loop.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.StatementResult;

/** Leaves the enclosing loop. */
public class ExitStatementNode extends DEPLNode {
  public StatementResult process() {
    return StatementResult.EXIT;
  }

  public String toString() {
    return "exit";
  }
}
