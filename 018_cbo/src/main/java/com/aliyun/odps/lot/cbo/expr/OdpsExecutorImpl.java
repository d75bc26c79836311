/*
 * Constant-folds Calcite row expressions for the optimizer by walking each expression and passing
 * its calls to a chain of executors chosen from the context's executor type. reduce unflattens
 * each input expression, runs a fresh ExecutorVisitor over it and appends the result. The visitor
 * handles casts and special operators first, then children, and finally asks the executors in list
 * order, keeping the first literal result. The executor list is built once, lazily, from the
 * context, so set must run before any reduction; instance does this. ExecuteRexCall is a call type
 * carrying per-executor executable flags that its clones share.
 */
package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.Configurable;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.OdpsRexSimplify;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutor;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdpsExecutorImpl implements RexExecutor, Configurable<OdpsRelContext> {

  private static final Log LOG = LogFactory.getLog(OdpsExecutorImpl.class);
  /**
   * Shared JNI executor used only by verify to cross-check Java results; it is a separate object
   * from any JNIExecutor in the executor list.
   */
  private static final JNIExecutor JNI_EXECUTOR = new JNIExecutor();

  /**
   * Built lazily by getExecutors and then reused; the order matters because the visitor keeps the
   * first executor that yields a literal.
   */
  private Collection<OdpsExecutor> executors;
  private OdpsRelContext ctx;

  private OdpsExecutorImpl() {}

  /**
   * The constructor is private, so callers come through here, which sets the context before any
   * reduction can run.
   */
  public static RexExecutor instance(OdpsRelContext ctx) {
    OdpsExecutorImpl executor = new OdpsExecutorImpl();
    executor.set(ctx);
    return executor;
  }

  @Override
  public void reduce(final RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
    // Signed user functions are folded by default.
    reduce(rexBuilder, constExps, reducedValues, true);
  }

  public void reduce(final RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues, boolean foldSignedFunctions) {
    // With no parameters map, any input reference inside the expression makes the visitor throw.
    reduce(rexBuilder, constExps, null, reducedValues, foldSignedFunctions);
  }

  public void reduce(final RexBuilder rexBuilder, List<RexNode> constExps,
      Map<Integer, Object> parameters, List<RexNode> reducedValues) {
    reduce(rexBuilder, constExps, parameters, reducedValues, true);
  }

  /**
   * Picks the executor chain from the configured executor type on the first call and caches it;
   * the context must already be set. An unknown type throws UnsupportedOperationException before
   * anything is cached, so the next call tries again.
   */
  public Collection<OdpsExecutor> getExecutors() {
    if (executors == null) {
      switch (ctx.getConfig().getExecutorType()) {
        case HIVE: {
          // hive only support java/signed executor
          executors = ImmutableList.of(new JavaExecutor(), new SignedFunctionExecutor());
          break;
        }

        case MOCK: {
          // hive-compatible mock order: Signed -> Local Java.
          // otherwise: Signed -> Local Java -> Mock
          if (ctx.getConfig().isHiveCompatibleMode()) {
            executors = ImmutableList.of(new SignedFunctionExecutor(), new LocalJavaExecutor());
          } else {
            executors = ImmutableList.of(new SignedFunctionExecutor(), new LocalJavaExecutor(), new MockExecutor());
          }
          break;
        }

        case DEFAULT: {
          // common execution mode, support signed/jni.
          executors = ImmutableList.of(new SignedFunctionExecutor(), new JNIExecutor());
          break;
        }

        case UNSAFE: {
          // support java/signed/jni executors
          executors = ImmutableList.of(new JavaExecutor(), new SignedFunctionExecutor(), new JNIExecutor());
          break;
        }

        case JAVA: {
          // java executor only
          executors = ImmutableList.of(new JavaExecutor());
          break;
        }

        default: {
          throw new UnsupportedOperationException("Executor type: " + ctx.getConfig().getExecutorType() + " unsupported.");
        }
      }
      // Each executor receives the same context as this instance before it is used.
      executors.forEach(e -> e.set(ctx));
      LOG.info("executorType: " + ctx.getConfig().getExecutorType());
    }
    return executors;
  }

  public void reduce(final RexBuilder rexBuilder, List<RexNode> constExps, Map<Integer, Object> parameters,
                     List<RexNode> reducedValues, boolean foldSignedFunctions) {
    // One visitor per expression; results are appended in input order, so reducedValues lines up
    // with constExps only when it starts empty.
    for (RexNode node : constExps) {
      ExecutorVisitor visitor = new ExecutorVisitor(rexBuilder, parameters, foldSignedFunctions);
      RexNode newNode = OdpsRelOptUtils.unflatten(node).accept(visitor);
      if (LOG.isDebugEnabled()) {
        LOG.debug("node: " + node + ", newNode: " + newNode);
      }
      reducedValues.add(newNode);
    }
  }


  @Override
  public void set(OdpsRelContext c) {
    this.ctx = c;
  }

  /**
   * A RexShuttle that folds constant calls through the configured executors.
   */
  private class ExecutorVisitor extends RexShuttle {
    private RexBuilder rexBuilder;
    private boolean foldSigned;
    /**
     * Maps an input field index to its value; null means no input references are allowed.
     */
    private Map<Integer, Object> parameters;

    public ExecutorVisitor(RexBuilder rexBuilder, Map<Integer, Object> parameters, boolean foldSigned) {
      this.rexBuilder = rexBuilder;
      this.foldSigned = foldSigned;
      this.parameters = parameters;
    }

    /**
     * Replaces an input reference with a literal of the reference's type, built from the matching
     * parameter: parameters {0: 5} turn $0 into the literal 5. A missing index or a null map
     * throws.
     */
    public RexNode visitInputRef(RexInputRef inputRef) {
      if (parameters == null) {
        throw new RuntimeException("Unknown input ref: " + inputRef);
      }
      int index = inputRef.getIndex();
      if (parameters.containsKey(index)) {
        return rexBuilder.makeLiteral(parameters.get(index), inputRef.getType(), false);
      }
      throw new RuntimeException("Unknown input ref: " + inputRef);
    }

    /**
     * Order of work: casts, then operators simplified operand by operand, then children, then the
     * executors; if no executor yields a literal, the call comes back with only its children
     * folded.
     */
    @Override public RexNode visitCall(RexCall call) {
      // The operand is folded first and then cast again, so the result keeps the cast's type.
      if (call.getOperator() == SqlStdOperatorTable.CAST) {
        assert (call.getOperands().size() == 1);
        return rexBuilder.makeCast(call.getType(), call.getOperands().get(0).accept(this));
      }

      // For these operators the operands are reduced one at a time, and after each step the
      // rebuilt call is simplified; as soon as that changes it, the simplified form is visited
      // again and returned, so later operands are handled in that recursive visit.
      if (OdpsRexUtil.BEYONDSQLOPERATORS.contains(call.getOperator())) {
        List<RexNode> reducedOperands = Lists.newArrayList(call.getOperands());
        for (int i = 0; i < call.getOperands().size(); i++) {
          reducedOperands.set(i, reducedOperands.get(i).accept(this));

          RexNode newCall = call.clone(call.getType(), reducedOperands);
          // The simplifier gets its own executor built from the same context, so its constant
          // reduction uses the same executor type.
          RexSimplify simplifier =
              new OdpsRexSimplify(rexBuilder, RelOptPredicateList.EMPTY, false,
                  OdpsExecutorImpl.instance(ctx));
          RexNode simplified = simplifier.simplify(newCall);
          if (!RexUtil.eq(simplified, newCall)) {
            return simplified.accept(this);
          }
        }

        // Once every operand is reduced, a plain simplify runs; the result is compared with the
        // call by string form, and any textual change sends the new node through the visitor
        // again.
        RexNode newNode = RexUtil.simplify(rexBuilder, call.clone(call.getType(), reducedOperands));
        if (!newNode.toString().equals(call.toString())) {
          return newNode.accept(this);
        }
      }

      // visit children first
      call = (RexCall) super.visitCall(call);

      // skip folded function
      if (ExecutorUtils.FOLDED_FUNCTIONS.contains(call.getOperator().getName())) {
        // Calls whose operator is recorded as folded are returned untouched, so they are not
        // evaluated again.
        return call;
      }

      for (OdpsExecutor e : getExecutors()) {
        if (e.supports(call)) {
          // With foldSigned false, only the signed executor is skipped; another executor that
          // supports the call may still fold it.
          if (!foldSigned && e instanceof SignedFunctionExecutor) {
            continue;
          }

          List<RexNode> value = Lists.newArrayList();
          e.reduce(rexBuilder, ImmutableList.of(call), value);
          // The first literal result ends the search; isLiteral with false does not count a cast
          // wrapped around a literal.
          if (!value.isEmpty() && RexUtil.isLiteral(value.get(0), false)) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("visit.call: " + call + ", value: " + value);
            }

            // cross-check the java result against the jni executor
            if (ctx.getConfig().getBool("odps.optimizer.verify.function", false)
                && ctx.getConfig().getExecutorType() == OptimizerConfig.ExecutorType.UNSAFE
                && e instanceof JavaExecutor) {
              // Verification runs only when odps.optimizer.verify.function is on, the executor
              // type is UNSAFE and the literal came from a JavaExecutor; a mismatch throws.
              verify(call, value.get(0));
            }
            return value.get(0);
          } else if (!value.isEmpty()
              && value.get(0) instanceof RexCall) {
            // An executor may return a call instead of a literal; if its operator is in
            // FOLDED_FUNCTIONS it is final, otherwise the loop moves on to the next executor with
            // the original call.
            RexCall newCall = (RexCall) value.get(0);

            // record folded call, avoid fold in next time.
            if (ExecutorUtils.FOLDED_FUNCTIONS.contains(newCall.getOperator().getName())) {
              return newCall;
            }
          }
        }
      }
      // No executor produced a usable result, so the call keeps only its folded children.
      return call;
    }

    /**
     * Doubles are compared with an epsilon, and two null doubles count as equal; for every other
     * type the string forms must match. A non-literal JNI result, or a non-DOUBLE one when Java
     * gave a DOUBLE, counts as a mismatch. Calls the JNI executor does not support are not
     * checked.
     */
    private void verify(RexCall call, RexNode result) {
      if (JNI_EXECUTOR.supports(call)) {
        List<RexNode> jniValue = Lists.newArrayList();
        JNI_EXECUTOR.reduce(rexBuilder, ImmutableList.of(call), jniValue);
        boolean valid;
        if (!jniValue.isEmpty() && RexUtil.isLiteral(jniValue.get(0), false)) {
          switch (result.getType().getSqlTypeName()) {
            case DOUBLE: {
              if (jniValue.get(0).getType().getSqlTypeName() != SqlTypeName.DOUBLE) {
                valid = false;
                break;
              }
              Object javaValue = OdpsRelOptUtils.getLiteralValue((RexLiteral) result);
              Object nativeValue = OdpsRelOptUtils.getLiteralValue((RexLiteral) jniValue.get(0));
              if (javaValue == null && nativeValue == null) {
                valid = true;
              } else if (javaValue != null && nativeValue != null) {
                valid = OdpsRelOptUtils.isEqWithEpsilon((Double) javaValue, (Double) nativeValue);
              } else {
                valid = false;
              }
              break;
            }
            default: {
              valid = jniValue.get(0).toString().equals(result.toString());
              break;
            }
          }
        } else {
          valid = false;
        }
        if (!valid) {
          throw new RuntimeException(String.format(
              "For function %s, Result of JavaExecutor %s is not equal to result of JNIExecutor %s",
              call.toString(), result.toString(), jniValue.get(0).toString()));
        }
      }
    }
  }

  /**
   * Call type that remembers, per executor, whether that executor can run it.
   */
  public static class ExecuteRexCall extends OdpsRexCall {

    private Map<OdpsExecutor, Boolean> executeMap;

    /**
     * Returns null when no flag has been recorded for the executor.
     */
    public Boolean getExecutable(OdpsExecutor executor) {
      return executeMap.get(executor);
    }

    public void setExecutable(OdpsExecutor executor, boolean value) {
      executeMap.put(executor, value);
    }

    public ExecuteRexCall(RelDataType type, SqlOperator operator, String parentFunction,
        List<? extends RexNode> operandList,
        Function<Object[], Object> evaluator, ImmutableMap<String, String> properties,
        Map<OdpsExecutor, Boolean> executeMap) {
      super(type, operator, parentFunction, operandList, evaluator, properties);
      this.executeMap = executeMap;
    }

    /**
     * Copies an existing call and starts it with an empty flag map.
     */
    public ExecuteRexCall(OdpsRexCall odpsRexCall) {
      this(odpsRexCall.getType(), odpsRexCall.getOperator(), odpsRexCall.getParentOperator(),
          odpsRexCall.getOperands(), odpsRexCall.getEvaluator(), odpsRexCall.getProperties(),
          Maps.newHashMap());
    }

    @Override
    public RexCall clone(RelDataType type, List<RexNode> operands) {
      // The clone receives the same executeMap object, so a flag set on any clone is seen by the
      // original and by all the other clones.
      ExecuteRexCall newCall = new ExecuteRexCall(type, op, getParentOperator(), operands,
          getEvaluator(), getProperties(), executeMap);
      return newCall;
    }
  }
}
