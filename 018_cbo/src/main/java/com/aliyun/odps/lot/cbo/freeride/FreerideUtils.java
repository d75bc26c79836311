/*
 * Builds Calcite pieces used to plan statistics collection over grouped input. It provides a hash
 * distribution and an ascending, nulls-first collation on the group keys, and string and double
 * types. getTransColsRexCall builds a call to the TRANS_COLS table function and wraps it in an
 * apply call. The input's first groupCount columns must be the group keys, and at least one column
 * must follow them. The remaining helpers render a static partition spec as key=value text and
 * serialize a column reference to JSON.
 */
package com.aliyun.odps.lot.cbo.freeride;

import alsario.odps.ExpressionProtos;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;

public class FreerideUtils {
  /**
   * Prefix of TRANS_COLS output column names, which are numbered from 0.
   */
  private static final String APPLY_COLUMN_PREFIX = "__tf_0_";

  // Name of the UDTF that expands one input row into multiple output rows.
  private static final String TRANS_COLS = "TRANS_COLS";

  public static RelDistribution getDistribution(ImmutableBitSet groupSet) {
    return OdpsRelDistributions.hash(groupSet.asList());
  }

  /**
   * Set bits are visited in ascending order, so a group set {0, 2} yields ascending, nulls-first
   * keys on field 0 then field 2.
   */
  public static RelCollation getCollation(ImmutableBitSet groupSet) {
    ImmutableList.Builder<RelFieldCollation> fieldCollations = ImmutableList.builder();
    for (Integer i : ImmutableBitSet.of(groupSet)) {
      fieldCollations.add(new RelFieldCollation(i, RelFieldCollation.Direction.ASCENDING,
                                                RelFieldCollation.NullDirection.FIRST));
    }
    return OdpsRelCollations.of(fieldCollations.build());
  }

  public static RexCall getTransColsRexCall(RelOptCluster cluster, RelNode input, int groupCount) {
    // The keys are the same hex strings used for the stats UDAF properties, here with fixed
    // values: two "false" flags, the language, a class name and a library path.
    ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
    properties.put("7761796e652e77757740616c69626162612d696e632e636f6d", "false");
    properties.put("68616e6665692e686640616c69626162612d696e632e636f6d", "false");
    properties.put("676172722e66656e6740616c69626162612d696e632e636f6d", "PYTHON");
    properties.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d",
                   "class moye.udf.sqlengine.GenericUDTFTransCols");
    properties.put("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d",
                   "./ctasker.odps/job_runtime/lib/python2.7/site-packages/");

    // Construct RelDataType for the output of TRANS_COLS
    RelDataTypeFactory.FieldInfoBuilder typeBuilder = cluster.getTypeFactory().builder();
    // The output row has a BIGINT column __tf_0_0, then one column per group key copying its type,
    // then one column typed like input field groupCount; for example groupCount 2 gives __tf_0_0
    // through __tf_0_3, with __tf_0_3 typed like input field 2.
    RelDataType bigintType = cluster.getTypeFactory().createSqlType(SqlTypeName.BIGINT);
    typeBuilder.add(APPLY_COLUMN_PREFIX + "0", bigintType);
    for (int i = 0; i < groupCount; i++) {
      typeBuilder.add(APPLY_COLUMN_PREFIX + (i + 1), input.getRowType().getFieldList().get(i)
          .getType());
    }
    typeBuilder.add(APPLY_COLUMN_PREFIX + (groupCount + 1), input.getRowType().getFieldList()
        .get(groupCount).getType());
    RelDataType type = typeBuilder.build();

    // Construct TRANS_COLS SqlFunction
    String defaultProject = OdpsRelContext.getInstance(cluster).getConfig().get("DefaultProject");
    SqlOperator operator = OdpsSqlFunction
        .create(defaultProject, TRANS_COLS, false, properties.build(), type, null, cluster);

    // Operands of TRANS_COLS: the group count literal, followed by all input columns.
    List<RexNode> operands = Lists.newArrayList();
    // The first operand is groupCount as a BIGINT literal, followed by every input column,
    // including any columns beyond groupCount + 1.
    operands.add(cluster.getRexBuilder().makeLiteral(groupCount, bigintType, false));
    for (int i = 0; i < input.getRowType().getFieldCount() ; i++) {
      operands.add(cluster.getRexBuilder().makeInputRef(input, i));
    }
    RexNode rexCall = cluster.getRexBuilder().makeCall(operator, operands);

    // TRANS_COLS emits multiple rows for one row, so its RexCall is wrapped
    // in a WrapApplySqlFunction call.
    SqlOperator wrapFunction =
        new OdpsSqlFunction.WrapApplySqlFunction(Lists.newArrayList(rexCall));
    // The outer call has no operands of its own: the TRANS_COLS call travels inside the wrapper,
    // and the outer call carries the TRANS_COLS row type.
    return (RexCall) cluster.getRexBuilder().makeCall(type, wrapFunction, ImmutableList.<RexNode>of());
  }

  public static RelDataType createStringType(RelOptCluster cluster) {
    // An unbounded VARCHAR, used as the stats aggregate's return type.
    return cluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
  }

  public static RelDataType createDoubleType(RelOptCluster cluster) {
    return cluster.getTypeFactory().createSqlType(SqlTypeName.DOUBLE);
  }

  /**
   * A null partition, a null spec or an empty spec gives "". Otherwise the entries are joined in
   * map iteration order as key=value with '/' between them, so {p1: 'a', p2: 3} gives "p1=a/p2=3".
   */
  public static String getPartitionSpecString(RelOptPartition relPartition) {
    StringBuilder builder = new StringBuilder();
    if (relPartition != null && relPartition.getStaticPartitionSpec() != null &&
        !relPartition.getStaticPartitionSpec().isEmpty()) {
      Map<String, RexLiteral> partitionSpec = relPartition.getStaticPartitionSpec();
      int count = 0;
      for (Map.Entry<String, RexLiteral> entry : partitionSpec.entrySet()) {
        // Fixme. maybe contains special character, such as '/'
        String key = entry.getKey();
        ExpressionProtos.Constant valueConstant = ConvertUtils.convertConstant(entry.getValue());
        // The value text is the toString of the constant's only set field, and that single-field
        // condition is checked only when assertions are enabled.
        assert valueConstant.getAllFields().size() == 1;
        String value = valueConstant.getAllFields().values().iterator().next().toString();
        if (count == 0) {
          builder.append(key).append("=").append(value);
        } else {
          builder.append("/").append(key).append("=").append(value);
        }
        count++;
      }
    }
    return builder.toString();
  }

  public static String getColumnRefString(ColumnStatRef columnStatRef) {
    // Gson renders the reference's fields as a JSON object.
    return new Gson().toJson(columnStatRef);
  }
}
