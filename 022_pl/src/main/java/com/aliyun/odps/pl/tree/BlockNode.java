package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.StatementResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Statements run in order. A CONTINUE or EXIT result stops the block and is handed to the
 * enclosing loop.
 */
public class BlockNode extends DEPLNode {
  private List<DEPLNode> statements = new ArrayList<DEPLNode>();

  public void addStatement(DEPLNode statement) {
    statements.add(statement);
  }

  public StatementResult process() throws DEPLException {
    for (DEPLNode statement : statements) {
      StatementResult result = statement.process();
      // Any result other than NORMAL ends the block at once, and later statements do not run. The
      // result goes up unchanged, so nested blocks pass it out to the loop.
      if (result != StatementResult.NORMAL) {
        return result;
      }
    }
    return StatementResult.NORMAL;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (DEPLNode statement : statements) {
      sb.append(statement).append(";\n");
    }
    // trim drops the last newline. An empty block prints as an empty string.
    return sb.toString().trim();
  }
}
