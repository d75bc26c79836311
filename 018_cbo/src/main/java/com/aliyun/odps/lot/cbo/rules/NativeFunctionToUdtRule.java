/*
 * Rewrites calls to registered built-in functions into calls of generated UDT functions. A call
 * qualifies when one of its operands is Java-typed or is a UDT_V0 function call. matches walks
 * every RexCall of the rel, stores the identity hash codes of qualifying calls in the instance set
 * callsToTransform, and fires only if the set is nonempty. onMatch reruns matches to refill that
 * shared set for its own rel, then rewrites with NativeFunctionToUdtTransformer. The transformer
 * looks up a Transformer by operator name in the static registry filled by the static block, and
 * keeps calls whose names have no entry.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.compiler.function.UdtExecutable;
import com.aliyun.odps.compiler.function.builtin.hive.HiveBuiltInFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInIndexers;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlOperator;

/**
 * Transforms RexCalls of builtin odps functions that take UDT operands into calls of the equivalent
 * UDT functions.
 */
class NativeFunctionToUdtRule extends OdpsRelOptRule {

  public static final NativeFunctionToUdtRule INSTANCE = new NativeFunctionToUdtRule();

  private NativeFunctionToUdtRule() {
    super(operand(RelNode.class, any()), "NativeFunctionToUdtRule");
  }

  /**
   * Holds the qualifying calls of the rel seen most recently by matches, and is cleared at the
   * start of every matches.
   */
  private Set<Integer> callsToTransform = new HashSet<>();

  @Override
  public boolean matches(RelOptRuleCall call) {
    callsToTransform.clear();

    RelNode rel = call.rel(0);
    rel.accept(new RexShuttle() {
      @Override
      public RexNode visitCall(RexCall call) {
        // Children are visited first so that nested calls are recorded too. Returning the call
        // unchanged leaves the rel untouched during detection.
        super.visitCall(call);
        if (checkCall(call)) {
          callsToTransform.add(System.identityHashCode(call));
        }
        return call;
      }
    });

    return !callsToTransform.isEmpty();
  }

  /**
   * Only an OdpsRexCall qualifies, and not one whose operator is a non-builtin OdpsSqlFunction.
   * Operands are scanned in order. The first operand that is Java-typed, or is a UDT_V0 call whose
   * value read into lang equals JAVA, makes the result true. A UDT_V0 operand with any other lang
   * value returns false at once, even if later operands would qualify. Operands that match neither
   * case are skipped.
   */
  private boolean checkCall(RexCall call) {
    SqlOperator operator = call.getOperator();
    if (!(call instanceof OdpsRexCall) || (operator instanceof OdpsSqlFunction && !((OdpsSqlFunction) operator).isBuiltin())) {
      return false;
    }
    boolean udt = false;
    for (RexNode rexNode : call.getOperands()) {
      if (rexNode.getType() instanceof RelDataTypeFactoryImpl.JavaType) {
        udt = true;
        break; // success
      } else if (rexNode instanceof OdpsRexCall && ((OdpsRexCall) rexNode).getOperator() instanceof OdpsSqlFunction) {
        ImmutableMap<String, String> properties = ((OdpsSqlFunction) ((OdpsRexCall) rexNode).getOperator()).getProperties();
        String v = properties.get("UDF_VERSION");
        if (v != null && v.equals("UDT_V0")) {
          String lang = properties.get("676172722e66656e6740616c69626162612d696e632e636f6d");
          if (lang == null || !lang.equals("JAVA")) {
            return false; // something bad happened
          } else {
            udt = true;
            break;
          }
        }
      }
    }
    return udt;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    // Mark the calls of this rel again, as matches may have run on other rels since.
    matches(call);
    RelNode rel = call.rel(0);
    RelNode newRel = rel.accept(new NativeFunctionToUdtTransformer(rel.getCluster()));
    // The old rel's importance is set to 0 only when a different rel was produced, so the planner
    // stops favouring the untransformed form.
    if (newRel != null && rel != newRel) {
      call.transformTo(newRel);
      call.getPlanner().setImportance(rel, 0);
    }
  }

  private class NativeFunctionToUdtTransformer extends RexShuttle {

    private RelOptCluster cluster;

    NativeFunctionToUdtTransformer(RelOptCluster cluster) {
      this.cluster = cluster;
    }

    @Override
    public RexNode visitCall(RexCall oCall) {
      // super.visitCall rewrites operands first and returns a new call only if some operand
      // changed.
      RexCall call = (RexCall) super.visitCall(oCall);
      // An unchanged call must be in the recorded set. A changed call has a new identity, so
      // checkCall is evaluated again on it instead. For SIZE(ARRAY(x)), the inner ARRAY is
      // rewritten, and the outer SIZE becomes a new object that is rechecked.
      if ((call != oCall || callsToTransform.contains(System.identityHashCode(call)))
          && (call == oCall || checkCall(call))) {
        SqlOperator operator = call.getOperator();
        Transformer transformer = transformers.get(operator.getName());
        if (transformer == null) {
          return call; // keep
        } else {
          // Both paths above require checkCall to have passed, and checkCall accepts only
          // OdpsRexCall, so the cast holds.
          return transformer.transform(cluster, (OdpsRexCall) call);
        }
      } else {
        return call; // keep
      }
    }
  }

  // original operator name -> transformer producing the udt call
  private static Map<String, Transformer> transformers = new HashMap<>();

  static {
    // The key is the operator name. The method name given here also becomes the UDT function name.
    // MAP uses the nested class's doInvoke.
    registerTransformer("MAP_KEYS",
        new BuiltinStaticOperatorTransformer(BuiltInFunctions.class, "MAP_KEYS"));
    registerTransformer("MAP_VALUES",
        new BuiltinStaticOperatorTransformer(BuiltInFunctions.class, "MAP_VALUES"));
    registerTransformer("SIZE",
        new BuiltinStaticOperatorTransformer(OdpsBuiltInFunctions.class, HiveBuiltInFunctions.class , "SIZE"));
    registerTransformer("ARRAY_CONTAINS",
        new BuiltinStaticOperatorTransformer(BuiltInFunctions.class, "ARRAY_CONTAINS"));
    registerTransformer("SORT_ARRAY",
        new BuiltinStaticOperatorTransformer(BuiltInFunctions.class, "SORT_ARRAY"));
    registerTransformer("INDEX",
        new BuiltinStaticOperatorTransformer(BuiltInIndexers.class, "INDEX"));
    registerTransformer("ARRAY",
        new BuiltinStaticOperatorTransformer(BuiltInFunctions.class, "ARRAY"));
    registerTransformer("MAP",
        new BuiltinStaticOperatorTransformer(BuiltInFunctions.MAP.class, "doInvoke"));
  }

  private static void registerTransformer(String name, Transformer transformer) {
    transformers.put(name, transformer);
  }

  private static class BuiltinStaticOperatorTransformer implements Transformer {

    private Class className;
    private String methodName;
    private Class hiveCompatibleClassName;

    BuiltinStaticOperatorTransformer(Class className, String methodName) {
      this(className, null, methodName);
    }


    BuiltinStaticOperatorTransformer(Class className, Class hiveCompatibleClassName, String methodName) {
      this.className = className;
      this.methodName = methodName;
      this.hiveCompatibleClassName = hiveCompatibleClassName;
    }

    @Override
    public RexCall transform(RelOptCluster cluster, OdpsRexCall call) {
      SqlOperator operator = call.getOperator();
      String className = this.className.getCanonicalName();
      // The hive class replaces the default only when one was given and the config is in
      // hive-compatible mode.
      if (hiveCompatibleClassName != null && OdpsRelContext.getInstance(cluster).getConfig().isHiveCompatibleMode()) {
        className = hiveCompatibleClassName.getCanonicalName();
      }
      ImmutableMap<String, String> props = ImmutableMap.copyOf(
          UdtExecutable.UdtProperties.getUdtProperties("JAVA",
          className, methodName, true));
      // The function is named methodName + "#UDT", for example MAP_KEYS#UDT or doInvoke#UDT. It
      // keeps the original return-type inference and the operand types.
      OdpsSqlFunction fun = OdpsSqlFunction.create(
          "", methodName + "#UDT", false, props,
          operator.getReturnTypeInference(),
          call.getOperands().stream().map(RexNode::getType).collect(Collectors.toList()),
          cluster);
      // The new call keeps the old call's type, operands, parent operator and evaluator, so only
      // the operator changes.
      return new OdpsRexCall(call.getType(), fun, call.getParentOperator(), call.getOperands(),
          call.getEvaluator(), ImmutableMap.of());
    }
  }

  private interface Transformer {
    RexCall transform(RelOptCluster cluster, OdpsRexCall call);
  }
}
