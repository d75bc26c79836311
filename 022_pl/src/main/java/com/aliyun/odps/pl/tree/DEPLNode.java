package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.StatementResult;

/**
 * Base of every node the tree walker builds. Expression nodes override evaluate, statement nodes
 * override process; calling the other one is an internal error.
 */
public abstract class DEPLNode {
  public DEPLValue evaluate() throws DEPLException {
    // The message embeds this node's toString, so nodes should print readable text.
    throw new DEPLException("ODPS-0220009: Internal error - `" + this + "` is not an expression");
  }

  public StatementResult process() throws DEPLException {
    throw new DEPLException("ODPS-0220009: Internal error - `" + this + "` is not a statement");
  }

  /**
   * A fixed name, the same for every node that does not override it.
   */
  public String getName() {
    return "DEPLNode";
  }
}
