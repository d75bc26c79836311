package com.aliyun.odps.lot.cbo.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.planner.OdpsHepPlanner;
import com.google.common.collect.ImmutableList;
import java.math.BigDecimal;
import java.util.Properties;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** A filter above a union is pushed below it, onto every input. */
public class OdpsFilterSetOpTransposeRuleTest {

  @Test
  public void filterGoesBelowEachUnionInput() {
    // The planner's timeout check asks the meta manager for its latency; offline meta serves it.
    Properties meta = new Properties();
    meta.setProperty("meta.metastore.preload.file", "meta/offline/demo.json");
    meta.setProperty("metaservice.running.cluster", "local");
    MetaManagerWrapper.setMetaManager(meta);
    OdpsHepPlanner planner = new OdpsHepPlanner(
        HepProgram.builder().addRuleInstance(OdpsFilterSetOpTransposeRule.INSTANCE).build(),
        Contexts.of(new OdpsRelContext()));
    // Only the convention trait is registered; the rule needs no collation or distribution.
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    JavaTypeFactoryImpl typeFactory = new JavaTypeFactoryImpl();
    RexBuilder rexBuilder = new RexBuilder(typeFactory);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    RelDataType rowType = typeFactory.builder().add("a", SqlTypeName.INTEGER).build();
    RexLiteral one = rexBuilder.makeExactLiteral(BigDecimal.ONE);
    RelNode left = LogicalValues.create(cluster, rowType, ImmutableList.of(ImmutableList.of(one)));
    RelNode right = LogicalValues.create(cluster, rowType, ImmutableList.of(ImmutableList.of(one)));
    // A UNION ALL of two one-row inputs with the same row type.
    RelNode union = LogicalUnion.create(ImmutableList.of(left, right), true);
    // Both inputs share the union's row type, so the condition is copied onto each unchanged as
    // >($0, 1).
    RelNode filter = LogicalFilter.create(union, rexBuilder.makeCall(
        SqlStdOperatorTable.GREATER_THAN, rexBuilder.makeInputRef(union, 0), one));

    planner.setRoot(filter);
    RelNode result = planner.findBestExp();

    // The filter is gone from the top: the root is now the union itself, and each input is a
    // filter right over its values.
    assertTrue(result instanceof LogicalUnion);
    assertEquals(2, result.getInputs().size());
    for (RelNode input : result.getInputs()) {
      assertTrue(input instanceof LogicalFilter);
      assertEquals(">($0, 1)", ((LogicalFilter) input).getCondition().toString());
      assertTrue(input.getInput(0) instanceof LogicalValues);
    }
  }
}
