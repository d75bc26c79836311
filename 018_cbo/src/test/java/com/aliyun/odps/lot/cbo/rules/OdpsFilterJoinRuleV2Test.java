package com.aliyun.odps.lot.cbo.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.planner.OdpsHepPlanner;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.math.BigDecimal;
import java.util.Properties;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** The conditions of a filter over an inner join that read one side go below the join. */
public class OdpsFilterJoinRuleV2Test {

  private final JavaTypeFactoryImpl typeFactory = new JavaTypeFactoryImpl();
  private final RexBuilder rexBuilder = new RexBuilder(typeFactory);
  private final RelDataType intType = typeFactory.createSqlType(SqlTypeName.INTEGER);

  /**
   * Applies op to column field and other. Columns count over the join's whole row: a0, a1 are 0
   * and 1, b0, b1 are 2 and 3.
   */
  private RexNode call(SqlOperator op, int field, RexNode other) {
    return rexBuilder.makeCall(op, rexBuilder.makeInputRef(intType, field), other);
  }

  private RexNode literal(int v) {
    return rexBuilder.makeExactLiteral(BigDecimal.valueOf(v));
  }

  @Test
  public void singleSideConditionsGoBelowTheJoin() {
    // The planner's timeout check reads the meta manager's latency, so offline meta must be set
    // before the planner runs.
    Properties meta = new Properties();
    meta.setProperty("meta.metastore.preload.file", "meta/offline/demo.json");
    meta.setProperty("metaservice.running.cluster", "local");
    MetaManagerWrapper.setMetaManager(meta);
    OdpsHepPlanner planner = new OdpsHepPlanner(
        HepProgram.builder().addRuleInstance(OdpsFilterJoinRuleV2.FILTER_JOIN_RULE).build(),
        Contexts.of(new OdpsRelContext()));
    // Trait defs are added before the cluster is made, so the nodes' trait sets carry convention,
    // collation and distribution.
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    planner.addRelTraitDef(RelCollationTraitDef.INSTANCE);
    planner.addRelTraitDef(RelDistributionTraitDef.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    // Each input is one row of ones; only the row types matter to the rule.
    RexLiteral one = (RexLiteral) literal(1);
    RelNode a = LogicalValues.create(cluster,
        typeFactory.builder().add("a0", intType).add("a1", intType).build(),
        ImmutableList.of(ImmutableList.of(one, one)));
    RelNode b = LogicalValues.create(cluster,
        typeFactory.builder().add("b0", intType).add("b1", intType).build(),
        ImmutableList.of(ImmutableList.of(one, one)));
    // Joins a0 = b0, since column 2 is b's first field.
    RelNode join = OdpsLogicalJoin.create(a, b,
        call(SqlStdOperatorTable.EQUALS, 0, rexBuilder.makeInputRef(intType, 2)),
        JoinRelType.INNER, ImmutableSet.of());
    // a0 > 5 AND b1 = 3: one condition on each side of the join.
    RexNode condition = rexBuilder.makeCall(SqlStdOperatorTable.AND,
        call(SqlStdOperatorTable.GREATER_THAN, 0, literal(5)),
        call(SqlStdOperatorTable.EQUALS, 3, literal(3)));
    RelNode filter = OdpsLogicalFilter.create(join, condition);

    planner.setRoot(filter);
    RelNode result = planner.findBestExp();

    String plan = OdpsRelOptUtils.printRelTree(result);
    assertTrue(plan, result instanceof OdpsLogicalJoin);
    // The join condition is unchanged; only the filter's parts move, one below each side.
    assertEquals(plan, "EQ($0, $2)",
        ((OdpsLogicalJoin) result).getCondition().toString());
    assertTrue(plan, result.getInput(0) instanceof Filter);
    // a0 > 5 keeps $0, as a's columns lead the join row.
    assertEquals(plan, ">($0, 5)", ((Filter) result.getInput(0)).getCondition().toString());
    assertTrue(plan, result.getInput(0).getInput(0) instanceof LogicalValues);
    assertTrue(plan, result.getInput(1) instanceof Filter);
    // b1 = 3 moves from $3 to $1: below the join, b's columns count from 0 again, 3 - 2 = 1.
    assertEquals(plan, "=($1, 3)", ((Filter) result.getInput(1)).getCondition().toString());
  }
}
