package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * RelBuilder of the ODPS planner: typed literals, projects that are always kept, and nodes made
 * for an operator id, which is registered in the OdpsRelContext for the node on top of the stack.
 */
public class OdpsRelBuilder extends RelBuilder {

  /** The cluster, also for callers outside RelBuilder's package. */
  public final RelOptCluster cluster;

  protected OdpsRelBuilder(Context context, RelOptCluster cluster, RelOptSchema relOptSchema) {
    super(context, cluster, relOptSchema);
    this.cluster = cluster;
  }

  /** A factory of OdpsRelBuilders that take their node factories from the context. */
  public static RelBuilderFactory proto(final Context context) {
    return (cluster, schema) -> new OdpsRelBuilder(context, cluster, schema);
  }

  public OdpsRelContext getOdpsRelCtx() {
    return OdpsRelContext.getInstance(cluster);
  }

  /** Registers the node on top of the stack under the operator id (none for an empty id). */
  protected OdpsRelBuilder register(String opId) {
    OdpsRelContext ctx = getOdpsRelCtx();
    if (opId != null && !opId.isEmpty() && ctx != null) {
      ctx.register(peek(), opId);
    }
    return this;
  }

  /** A literal of exactly the given type (precision and length kept). */
  public RexNode literal(Object value, RelDataType type) {
    return getRexBuilder().makeLiteral(value, type, false);
  }

  public RexNode literal(Object value, SqlTypeName typeName) {
    return literal(value, getTypeFactory().createSqlType(typeName));
  }

  /** An ARRAY of the items, which are values of the component type or expressions. */
  public RexNode literalArray(List<Object> items, RelDataType componentType) {
    List<RexNode> operands = new ArrayList<>();
    for (Object item : items) {
      operands.add(item instanceof RexNode ? (RexNode) item : literal(item, componentType));
    }
    RelDataType arrayType = getTypeFactory().createArrayType(componentType, -1);
    return getRexBuilder().makeCall(arrayType, OdpsSqlStdOperatorTable.ARRAY, operands);
  }

  /** A project that is kept even where it only passes its input through. */
  public OdpsRelBuilder transparentProject(List<RexNode> projects) {
    project(projects, ImmutableList.of(), true);
    return this;
  }

  /** An empty relation of the row type. */
  public OdpsRelBuilder values(String opId, RelDataType rowType) {
    values(rowType);
    return register(opId);
  }

  public OdpsRelBuilder values(String opId, Iterable<? extends List<RexLiteral>> tuples,
                               RelDataType rowType) {
    values(tuples, rowType);
    return register(opId);
  }
}
