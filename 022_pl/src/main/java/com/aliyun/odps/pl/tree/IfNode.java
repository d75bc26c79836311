/*
 * Evaluates an IF/ELSIF chain. Choices are tested in the order they were added. The block of the
 * first condition that is true runs, and its StatementResult is passed back. If no condition is
 * taken, the result is NORMAL.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.StatementResult;

import java.util.ArrayList;
import java.util.List;

public class IfNode extends DEPLNode{
  private List<Choice> choices;

  public IfNode() {
    choices = new ArrayList<Choice>();
  }

  public void addChoice(DEPLNode e, DEPLNode b) {
    choices.add(new Choice(e, b));
  }

  public StatementResult process() throws DEPLException {
    for (Choice ch : choices) {
      DEPLValue value = ch.expression.evaluate();
      // A null condition counts as not taken, so the next choice is tried instead of raising a
      // type error.
      if (value.isNull()) {
        continue;
      } else if (value.getType() != "boolean") {
        throw new DEPLException("ODPS-0220065: Illegal argument type - illegal expression `" 
                + ch.expression + "` inside if statement, expression return type should be boolean, "
                + "but current got " + value.getType());
      }
      if (value.asBoolean() == true) {
        return ch.block.process();
      }
    }
    return StatementResult.NORMAL;
  }

  /**
   * Pairs a condition with the block it guards. toString replaces newlines with semicolons so the
   * whole chain prints on one line.
   */
  private class Choice {
    DEPLNode expression;
    DEPLNode block;

    Choice(DEPLNode e, DEPLNode b) {
      expression = e;
      block = b;
    }

    public String toString() {
      return "{'expression': '" + expression.toString()
        + "', 'block': '" + block.toString().replaceAll("\n", ";") + "'}";
    }
  }

  public String toString() {
    return choices.toString();
  }
}
