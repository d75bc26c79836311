/*
 * Drives CboOptimizer end to end. Each test hands optimize a lambda that builds a logical plan on
 * the cluster it is given and caps it with a LogicalAdhocSink. It then reads the tasks and
 * operator trees of the returned Pot execution plan. Every test passes its optimizer through set
 * first, which installs a PlannerContext with empty settings, a default query context and a fresh
 * data version exception manager.
 */
package com.aliyun.odps.lot.cbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.pot.Pot;
import com.aliyun.odps.compiler.exception.DataVersionExceptoinManager;
import com.aliyun.odps.compiler.meta.QueryContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rules.OptimizePhase;
import com.aliyun.odps.lot.cbo.rules.RuleCollection;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.optimizer.PlannerContext;
import com.google.common.collect.ImmutableList;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalAdhocSink;
import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.Pair;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** The optimizer's job: a logical plan from the compiler's builder in, a physical plan out. */
public class CboOptimizerTest {

  /**
   * Returns its argument, so a test can set up the optimizer and call optimize in one expression.
   */
  private static CboOptimizer set(CboOptimizer optimizer) {
    optimizer.set(PlannerContext.builder().settings(new Properties())
        .queryContext(QueryContext.createDefault())
        .dataVersionExceptionManager(new DataVersionExceptoinManager()).build());
    return optimizer;
  }

  /** select x, sum(y) from (10 rows) group by x, into an adhoc sink. */
  private static RelNode sumOfYByX(RelOptCluster cluster) {
    OdpsRelBuilder builder =
        (OdpsRelBuilder) OdpsRelFactories.LOGICAL_BUILDER.create(cluster, null);
    RexBuilder rex = cluster.getRexBuilder();
    RelDataType type = cluster.getTypeFactory().builder().add("x", SqlTypeName.INTEGER)
        .add("y", SqlTypeName.INTEGER).build();
    ImmutableList.Builder<ImmutableList<RexLiteral>> rows = ImmutableList.builder();
    for (int i = 0; i < 10; i++) {
      // x is i % 3 and y is i, so the ten rows form three groups: x=0 holds y 0, 3, 6, 9, x=1
      // holds 1, 4, 7, and x=2 holds 2, 5, 8.
      rows.add(ImmutableList.of(rex.makeExactLiteral(BigDecimal.valueOf(i % 3)),
          rex.makeExactLiteral(BigDecimal.valueOf(i))));
    }
    // Groups on column 0 and sums field 1 as s, so the aggregate's row is (x, s); the sink's input
    // refs 0 and 1 pick exactly those.
    builder.values("v", rows.build(), type).aggregate("a", false,
        builder.groupKey(new int[] {0}, null), ImmutableList.of(builder.aggregateCall(
            OdpsSqlStdOperatorTable.SUM, true, false, "s", builder.field(1))));
    RelNode agg = builder.build();
    return LogicalAdhocSink.create(agg, ImmutableList.of(
        Pair.of(rex.makeInputRef(agg, 0), "x"), Pair.of(rex.makeInputRef(agg, 1), "s")), "");
  }

  @Test
  public void keepsTheBytesOfABinaryConstantInThePlan() {
    // 0x80 and 0xff have the high bit set and are negative as Java bytes. The whole array is
    // compared, so any byte altered on its way into the plan fails the test.
    byte[] bytes = {0, (byte) 0x80, (byte) 0xff};
    Pot.ExecutionPlan plan = set(new CboOptimizer()).optimize((config, cluster) -> {
      OdpsRelBuilder builder =
          (OdpsRelBuilder) OdpsRelFactories.LOGICAL_BUILDER.create(cluster, null);
      RexBuilder rex = cluster.getRexBuilder();
      RexLiteral b = rex.makeBinaryLiteral(new ByteString(bytes));
      builder.values("v", ImmutableList.of(ImmutableList.of(b)),
          cluster.getTypeFactory().builder().add("b", b.getType()).build());
      RelNode values = builder.build();
      return LogicalAdhocSink.create(values,
          ImmutableList.of(Pair.of(rex.makeInputRef(values, 0), "b")), "");
    });
    // The values operator is expected as operator tree 0 of task 0, and the binary constant as its
    // first tuple's first cell.
    var values = plan.getPot().getTasks(0).getOperatorTree(0).getValues();
    assertArrayEquals(bytes,
        values.getTuples(0).getTuple(0).getConstant().getBinary().toByteArray());
  }

  /** Partial hash aggregate before the shuffle on the keys, final aggregate after it. */
  private static void assertSplitAggregate(Pot.ExecutionPlan plan) {
    // The map task holds the values, the partial hash aggregate and the shuffle write at trees 0
    // to 2. The reduce task reads the shuffle and finishes the sum.
    assertEquals(2, plan.getPot().getTasksCount());
    var map = plan.getPot().getTasks(0).getOperatorTreeList();
    assertTrue(map.get(1).hasHashAggregate());
    assertEquals("Partial_1",
        map.get(1).getHashAggregate().getAggregationItems(0).getFunction().getStage().name());
    // The shuffle key is the group column x, so every partial row of one group reaches the same
    // final aggregate.
    assertEquals("x", map.get(2).getStreamlineWrite().getShuffleBy(0).getName());
    var reduce = plan.getPot().getTasks(1).getOperatorTreeList();
    assertTrue(reduce.get(0).hasStreamlineRead());
    // After the read, the final stage runs as a streamed aggregate, not a hash one.
    assertEquals("Final",
        reduce.get(1).getStreamedAggregate().getAggregationItems(0).getFunction().getStage().name());
  }

  @Test
  public void splitsAnAggregateIntoPartialAndFinal() {
    assertSplitAggregate(set(new CboOptimizer()).optimize((config, cluster) -> sumOfYByX(cluster)));
  }

  @Test
  public void retriesWithTheReducedRuleSetWhenARuleFails() {
    // Counts onMatch calls; the test expects exactly one, so the broken rule must not run again
    // after the failure.
    AtomicInteger failures = new AtomicInteger();
    // Takes the OPTIMIZE phase's rule set and adds a rule that matches any OdpsLogicalAggregate
    // and always throws.
    Set<RelOptRule> rules = RuleCollection.builder(OptimizePhase.OPTIMIZE).build();
    // A rule's broken result (a row type that doesn't match ...) fails as an AssertionError.
    rules.add(new RelOptRule(RelOptRule.operand(OdpsLogicalAggregate.class, RelOptRule.any()),
        "BrokenRule") {
      @Override
      public void onMatch(RelOptRuleCall call) {
        failures.incrementAndGet();
        throw new AssertionError("broken");
      }
    });
    Pot.ExecutionPlan plan = set(new CboOptimizer(rules)).optimize((config, cluster) -> {
      // the compiler's settings go into the context here; only a compile in the service falls back
      OdpsRelContext.getInstance(cluster).getConfig().set("odps.compiler.runmode", "Service");
      return sumOfYByX(cluster);
    });
    // Despite the failure, the plan has the same split shape as the plain test, so planning went
    // on without the broken rule.
    assertEquals(1, failures.get());
    assertSplitAggregate(plan);
  }

  @Test
  public void optimizesABuiltPlanIntoAnExecutionPlan() {
    CboOptimizer optimizer = set(new CboOptimizer());
    Pot.ExecutionPlan plan = optimizer.optimize((config, cluster) -> {
      OdpsRelBuilder builder =
          (OdpsRelBuilder) OdpsRelFactories.LOGICAL_BUILDER.create(cluster, null);
      RexBuilder rex = cluster.getRexBuilder();
      RelDataType type = cluster.getTypeFactory().builder().add("x", SqlTypeName.INTEGER)
          .add("y", SqlTypeName.INTEGER).build();
      RexLiteral one = rex.makeExactLiteral(BigDecimal.ONE);
      RexLiteral two = rex.makeExactLiteral(BigDecimal.valueOf(2));
      builder.values("v", ImmutableList.of(ImmutableList.of(one, two)), type);
      // Keeps rows whose x equals 1; the single row (1, 2) passes.
      builder.filter(builder.equals(builder.field(0), one));
      // the compiler puts a sink on top of a query's result
      RelNode filter = builder.build();
      return LogicalAdhocSink.create(filter,
          ImmutableList.of(Pair.of(rex.makeInputRef(filter, 0), "x"),
              Pair.of(rex.makeInputRef(filter, 1), "y")), "");
    });
    // one task: the values, the filter over them, the sink over the filter
    assertEquals(1, plan.getPot().getTasksCount());
    var ops = plan.getPot().getTasks(0).getOperatorTreeList();
    assertEquals(3, ops.size());
    // Operators point to their input by id: the filter names the values operator Values1 as its
    // parent.
    assertEquals("Values1", ops.get(0).getValues().getId());
    assertEquals("Values1", ops.get(1).getFilter().getParentId());
    // The filter cuts rows only, so both columns x and y stay in its schema.
    assertEquals(2, ops.get(1).getFilter().getSchema().getColumnsCount());
    assertTrue(ops.get(2).getDataSink().hasAdhocSink());
  }
}
