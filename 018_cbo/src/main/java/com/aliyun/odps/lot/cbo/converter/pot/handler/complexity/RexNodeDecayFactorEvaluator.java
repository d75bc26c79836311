/*
 * Scores a Calcite expression tree by walking it recursively. Each call node contributes 0.8 if it
 * is not a builtin, 0.7 if it is one of the listed regular-expression builtins, and 0.95 for any
 * other builtin. Literals and input references contribute 1.0, so only calls lower the result.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.complexity;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;

/**
 * Computes a decay factor for an expression by multiplying the factors of the functions it calls.
 */

public class RexNodeDecayFactorEvaluator extends RexVisitorImpl<Double> {

  public static final RexNodeDecayFactorEvaluator INSTANCE = new RexNodeDecayFactorEvaluator();

  private static final double USER_DEFINED_FUNCTION_DECAY_FACTOR = 0.8;
  private static final double COMPLEX_BUILTIN_FUNCTION_DECAY_FACTOR = 0.7;
  private static final double COMMON_BUILTIN_FUNCTION_DECAY_FACTOR = 0.95;

  private static final Set<String> complexBuiltinFunctions =
      ImmutableSet.<String>builder()
          .add("REGEXP_EXTRACT")
          .add("REGEXP_INSTR")
          .add("REGEXP_REPLACE")
          .add("REGEXP_SUBSTR")
          .add("REGEXP_COUNT")
          .build();

  private RexNodeDecayFactorEvaluator() {
    // Passing true asks RexVisitorImpl to descend into operands, but visitCall below does its own
    // descent.
    super(true);
  }

  @Override public Double visitLiteral(RexLiteral literal) {
    return 1.0;
  }

  @Override public Double visitInputRef(RexInputRef inputRef) {
    return 1.0;
  }

  @Override
  public Double visitCall(RexCall call) {
    double total = getFunctionDecayFactor(call);
    for (RexNode operand : call.operands) {
      // Operand factors multiply into the call's own factor. If both functions are builtins,
      // UPPER(REGEXP_REPLACE(col, 'a', 'b')) gives 0.95 * 0.7 * 1 * 1 * 1 = 0.665.
      total *= operand.accept(this);
    }
    return total;
  }

  private double getFunctionDecayFactor(RexCall call) {
    if (!OdpsRelOptUtils.isBuiltinFunction(call)) {
      return USER_DEFINED_FUNCTION_DECAY_FACTOR;
    } else {
      // Names are upper-cased before the lookup, so the match ignores case.
      if (complexBuiltinFunctions.contains(call.getOperator().getName().toUpperCase())) {
        return COMPLEX_BUILTIN_FUNCTION_DECAY_FACTOR;
      }
      return COMMON_BUILTIN_FUNCTION_DECAY_FACTOR;
    }
  }
}
