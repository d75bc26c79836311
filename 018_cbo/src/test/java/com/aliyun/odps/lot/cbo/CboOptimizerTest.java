package com.aliyun.odps.lot.cbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.pot.Pot;
import com.aliyun.odps.compiler.exception.DataVersionExceptoinManager;
import com.aliyun.odps.compiler.meta.QueryContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.optimizer.PlannerContext;
import com.google.common.collect.ImmutableList;
import java.math.BigDecimal;
import java.util.Properties;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalAdhocSink;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.Pair;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** The optimizer's job: a logical plan from the compiler's builder in, a physical plan out. */
public class CboOptimizerTest {

  @Test
  public void optimizesABuiltPlanIntoAnExecutionPlan() {
    CboOptimizer optimizer = new CboOptimizer();
    optimizer.set(PlannerContext.builder().settings(new Properties())
        .queryContext(QueryContext.createDefault())
        .dataVersionExceptionManager(new DataVersionExceptoinManager()).build());
    Pot.ExecutionPlan plan = optimizer.optimize((config, cluster) -> {
      OdpsRelBuilder builder =
          (OdpsRelBuilder) OdpsRelFactories.LOGICAL_BUILDER.create(cluster, null);
      RexBuilder rex = cluster.getRexBuilder();
      RelDataType type = cluster.getTypeFactory().builder().add("x", SqlTypeName.INTEGER)
          .add("y", SqlTypeName.INTEGER).build();
      RexLiteral one = rex.makeExactLiteral(BigDecimal.ONE);
      RexLiteral two = rex.makeExactLiteral(BigDecimal.valueOf(2));
      builder.values("v", ImmutableList.of(ImmutableList.of(one, two)), type);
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
    assertEquals("Values1", ops.get(0).getValues().getId());
    assertEquals("Values1", ops.get(1).getFilter().getParentId());
    assertEquals(2, ops.get(1).getFilter().getSchema().getColumnsCount());
    assertTrue(ops.get(2).getDataSink().hasAdhocSink());
  }
}
