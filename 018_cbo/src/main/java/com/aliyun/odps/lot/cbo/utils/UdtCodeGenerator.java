package com.aliyun.odps.lot.cbo.utils;

import com.aliyun.odps.compiler.function.udf.OdpsUdfPropertyFlags;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

/**
 * Code of a UDT call (a Java class's method or field, called as a function). A call's code is a
 * pattern with one {@code %s} per operand, e.g. {@code com.x.Foo.bar(%s,%s)}, or
 * {@code new com.x.Foo().bar(%s)} for an instance member; {@link #gen()} gives it as
 * {@code {return com.x.Foo.bar(args[0],args[1]);}}. Nested UDT calls merge into one call whose
 * pattern holds the inner ones' and whose operands are theirs, flattened in order.
 *
 * <p>Java class types travel as BINARY columns (ConvertUtils maps them so), which needs no extra
 * projection around a shuffle: both hooks hand the node on as it is.
 */
public class UdtCodeGenerator {

  /** Property of a merged call holding its pattern. */
  public static final String PROPERTY_CODEGEN_PATTERN = "PROPERTY_CODEGEN_PATTERN";

  private final OdpsRexCall call;

  /** Operand position of the parent -> the inner UDT call merged there. */
  private final Map<Integer, OdpsRexCall> merged = new TreeMap<>();

  public UdtCodeGenerator(OdpsRexCall call) {
    this.call = call;
  }

  /** Below a streamline write: columns leave the stage in their BINARY form. */
  public static RelNode flattenUdtProject(RelNode input) {
    return input;
  }

  /** Above a streamline read: columns enter the stage in their BINARY form. */
  public static RelNode unflattenUdtProject(RelNode read) {
    return read;
  }

  /** Merges the UDT call {@code operand}, the parent's operand at {@code pos}, into the parent. */
  public void addOperand(int pos, OdpsRexCall operand) {
    // A second call at the same position replaces the first.
    merged.put(pos, operand);
  }

  /** The parent with the added operands merged: same operator, the flattened operands. */
  public OdpsRexCall transform(RelOptCluster cluster, ImmutableList<RexNode> operands) {
    Map<String, String> props = new HashMap<>();
    if (call.getProperties() != null) {
      props.putAll(call.getProperties());
    }
    // The merged pattern is stored so that pattern() of the result returns it directly. This lets
    // the merged call be merged again into an outer call.
    props.put(PROPERTY_CODEGEN_PATTERN, mergedPattern());
    return new OdpsRexCall(call.getType(), call.getOperator(), call.getParentOperator(), operands,
        call.getEvaluator(), ImmutableMap.copyOf(props));
  }

  /** The call's code: a body returning its value from the operand values {@code args}. */
  public String gen() {
    String pattern = mergedPattern();
    StringBuilder code = new StringBuilder("{return ");
    int arg = 0;
    int from = 0;
    // Each %s becomes args[i], numbered left to right. "Foo.bar(%s,%s)" gives "{return
    // Foo.bar(args[0],args[1]);}". A field pattern has no %s, so it uses no args.
    for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", from)) {
      code.append(pattern, from, at).append("args[").append(arg++).append(']');
      from = at + 2;
    }
    return code.append(pattern.substring(from)).append(";}").toString();
  }

  private String mergedPattern() {
    String pattern = pattern(call);
    if (merged.isEmpty()) {
      return pattern;
    }
    StringBuilder out = new StringBuilder();
    int pos = 0;
    int from = 0;
    // pos counts the %s placeholders, one per parent operand. A merged operand's %s is replaced by
    // the inner pattern; the others stay %s. Parent "A.f(%s,%s)" with inner "B.g(%s)" at 0 gives
    // "A.f(B.g(%s),%s)". The operands passed to transform must follow the same order: B.g's
    // operand, then the parent's second.
    for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", from)) {
      OdpsRexCall inner = merged.get(pos++);
      out.append(pattern, from, at).append(inner == null ? "%s" : pattern(inner));
      from = at + 2;
    }
    return out.append(pattern.substring(from)).toString();
  }

  private static String pattern(OdpsRexCall call) {
    // The operator's properties name the member; the call's own override them.
    Map<String, String> props = new HashMap<>();
    if (call.getOperator() instanceof OdpsSqlFunction) {
      props.putAll(((OdpsSqlFunction) call.getOperator()).getProperties());
    }
    if (call.getProperties() != null) {
      props.putAll(call.getProperties());
    }
    // A call merged before carries its full pattern, so its own member is not looked up again.
    if (props.containsKey(PROPERTY_CODEGEN_PATTERN)) {
      return props.get(PROPERTY_CODEGEN_PATTERN);
    }
    String owner = props.get(OdpsUdfPropertyFlags.PROPERTY_CLASS_NAME);
    // Only the exact string "true" means static. Otherwise, including when absent, each evaluation
    // creates an instance with the no-argument constructor.
    if (!"true".equals(props.get("UDT_STATIC"))) {
      owner = "new " + owner + "()";
    }
    String method = props.get("UDT_METHOD_NAME");
    if (method == null) {
      // Without a method name this reads a field, and the pattern holds no %s.
      return owner + "." + props.get("UDT_FIELD_NAME");
    }
    StringBuilder args = new StringBuilder();
    for (int i = 0; i < call.getOperands().size(); i++) {
      // One %s per operand, comma-separated. No operands gives "()".
      args.append(i == 0 ? "%s" : ",%s");
    }
    return owner + "." + method + "(" + args + ")";
  }
}
