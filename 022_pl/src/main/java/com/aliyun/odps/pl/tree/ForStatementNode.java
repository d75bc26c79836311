package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.StatementResult;

/**
 * Runs a block once per bigint value from the lower to the upper boundary, inclusive; a lower
 * boundary above the upper runs the block zero times.
 */
public class ForStatementNode extends DEPLNode {
  private Container cont;
  private DEPLNode loopCounter;
  private DEPLNode lowerBoundary;
  private DEPLNode upperBoundary;
  private DEPLNode statementBlock;

  public ForStatementNode(Container cont) {
    this.cont = cont;
  }

  public void setLoopCounter(DEPLNode counter) {
    loopCounter = counter;
  }

  public void setLowerBoundary(DEPLNode boundary) {
    lowerBoundary = boundary;
  }

  public void setUpperBoundary(DEPLNode boundary) {
    upperBoundary = boundary;
  }

  public void setStatementBlock(DEPLNode block) {
    statementBlock = block;
  }

  public StatementResult process() throws DEPLException {
    DEPLValue counter = loopCounter.evaluate();
    DEPLValue lower = lowerBoundary.evaluate();
    DEPLValue upper = upperBoundary.evaluate();

    // The counter's current value must already be bigint; it is read here so it can be restored
    // after the loop.
    if (!counter.isBigInt()) {
      throw new DEPLException("ODPS-0220065: Illegal argument type - loop counter '" 
              + loopCounter.toString() + "' should be bigint, currently got " + counter.getType());
    }

    if (!lower.isBigInt() || !upper.isBigInt()) {
      throw new DEPLException(
              "ODPS-0220065: Illegal argument type - lower/upper boundary (" + lowerBoundary.toString()
              + "/" + upperBoundary.toString() + ") should be bigint, currently got " 
              + lower.getType() + "/" + upper.getType());
    }

    // A NULL boundary would leave the loop condition undefined, so it is rejected before the
    // counter is touched.
    if (lower.isNull() || upper.isNull()) {
        throw new DEPLException("ODPS-0220135: Illegal argument value - lower/upper boundary "
                + "should not be NULL, currently got " + lower + "/" + upper);
    }

    // cause nested loop with a same loopCounter could cause undiagnosed result, we read-only it
    if (cont.isReadOnly(loopCounter.toString()) == true) {
      throw new DEPLException("ODPS-0220145: Illegal variable reference - loop counter '" 
          + loopCounter.toString() + "' was used by outer for statement.");
    }

    // loop counter should be read-only, it could not be assigned inside of loop block
    // add loop counter in read-only list.
    cont.addReadOnly(loopCounter.toString());

    // assign loop counter using lower boundary value
    cont.assign(loopCounter.toString(), lower);

    // run process and evaluate expression again
    while (loopCounter.evaluate().asBigInt() <= upper.asBigInt()) {
      StatementResult result = statementBlock.process();
      // EXIT stops this loop only; the method still returns NORMAL.
      if (result == StatementResult.EXIT) {
        break;
      }
      // increase the loop counter by 1
      cont.assign(loopCounter.toString(), new DEPLValue(loopCounter.evaluate().asBigInt() + 1L));
    }

    // remove loop counter from read-only list, and reset it
    cont.rmReadOnly(loopCounter.toString());
    // Restores the value the counter held before the loop, so the loop leaves the variable
    // unchanged on normal completion.
    cont.assign(loopCounter.toString(), counter); 
    return StatementResult.NORMAL;
  }

  public String toString() {
    return "FOR " + loopCounter.toString()
      + " IN " + lowerBoundary.toString() + ".." + upperBoundary.toString()
      + "\nloop\n"
      + statementBlock.toString()
      + "\nend loop\n";
  }
}
