package com.aliyun.odps.lot.cbo.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.google.common.collect.ImmutableList;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** The compiler's plan building: operators made for their ids, and the columns each one made. */
public class OdpsRelBuilderTest {

  @Test
  public void joinsKeepTheColumnsOfTheOperatorsThatMadeThem() {
    OdpsRelContext ctx = new OdpsRelContext();
    JavaTypeFactoryImpl typeFactory = new JavaTypeFactoryImpl();
    RexBuilder rexBuilder = new RexBuilder(typeFactory);
    VolcanoPlanner planner = new VolcanoPlanner(Contexts.of(ctx));
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    planner.addRelTraitDef(RelDistributionTraitDef.INSTANCE);
    planner.addRelTraitDef(RelCollationTraitDef.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    OdpsRelBuilder builder =
        (OdpsRelBuilder) OdpsRelFactories.LOGICAL_BUILDER.create(cluster, null);

    RelDataType ab = typeFactory.builder().add("x", SqlTypeName.INTEGER)
        .add("y", SqlTypeName.INTEGER).build();
    RelDataType bc = typeFactory.builder().add("y", SqlTypeName.INTEGER)
        .add("z", SqlTypeName.INTEGER).build();
    RexLiteral one = rexBuilder.makeExactLiteral(BigDecimal.ONE);
    ImmutableList<ImmutableList<RexLiteral>> row = ImmutableList.of(ImmutableList.of(one, one));

    builder.values("a", row, ab).values("b", row, bc);
    // "y" of b is the first field of the second input
    RexNode by = builder.field("b", "y", 2);
    assertEquals(2, ((RexInputRef) by).getIndex());
    RelNode join = builder.join("j", JoinRelType.INNER,
        builder.equals(builder.field("a", "y", 2), by)).build();
    assertTrue(join instanceof OdpsLogicalJoin);
    assertEquals("j", ctx.getOpId(join));
    assertEquals(Arrays.asList("a", "b"), frameIds(builder, join));

    // the frames find a column by its maker, past the other inputs' columns
    builder.push(join).push(join);
    assertEquals(3, ((RexInputRef) builder.field("b", "z", 2)).getIndex());
    RelNode mapJoin = builder.mapJoin("m", JoinRelType.LEFT,
        ImmutableList.of(builder.equals(builder.field(2, 0, 0), builder.field(2, 1, 0))), 1)
        .build();
    assertTrue(((LogicalMapJoin) mapJoin).isLeftDrive());
    assertEquals(Arrays.asList("a", "b", "a", "b"), frameIds(builder, mapJoin));

    // a project makes new columns: one frame of its own
    RelNode project = builder.push(mapJoin).project("p",
        ImmutableList.of(builder.field(3)), ImmutableList.of("z"), true, true).build();
    assertEquals(Arrays.asList("p"), frameIds(builder, project));
    assertEquals("p", ctx.getOpId(project));
  }

  @Test
  public void aSemiJoinCopiedWithANewConditionMatchesOnThatConditionsKeys() {
    JavaTypeFactoryImpl typeFactory = new JavaTypeFactoryImpl();
    RexBuilder rexBuilder = new RexBuilder(typeFactory);
    VolcanoPlanner planner = new VolcanoPlanner(Contexts.of(new OdpsRelContext()));
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    OdpsRelBuilder builder =
        (OdpsRelBuilder) OdpsRelFactories.LOGICAL_BUILDER.create(cluster, null);
    RelDataType xy = typeFactory.builder().add("x", SqlTypeName.INTEGER)
        .add("y", SqlTypeName.INTEGER).build();
    RexLiteral one = rexBuilder.makeExactLiteral(BigDecimal.ONE);
    ImmutableList<ImmutableList<RexLiteral>> row = ImmutableList.of(ImmutableList.of(one, one));

    builder.values("a", row, xy).values("b", row, xy);
    LogicalOdpsSemiJoin semiJoin = (LogicalOdpsSemiJoin) builder.semiJoin("s",
        builder.equals(builder.field(2, 0, "y"), builder.field(2, 1, "x")), OdpsSemiJoinType.LEFT)
        .build();
    assertEquals(Arrays.asList(1), semiJoin.getLeftKeys());

    // a rule rewrites the condition to a.x = b.y
    builder.push(semiJoin.getLeft()).push(semiJoin.getRight());
    RexNode xEqualsY = builder.equals(builder.field(2, 0, "x"), builder.field(2, 1, "y"));
    LogicalOdpsSemiJoin copy = (LogicalOdpsSemiJoin) semiJoin.copy(semiJoin.getTraitSet(),
        xEqualsY, semiJoin.getLeft(), semiJoin.getRight(), JoinRelType.INNER, false);
    assertEquals(Arrays.asList(0), copy.getLeftKeys());
    assertEquals(Arrays.asList(1), copy.getRightKeys());
  }

  private static List<String> frameIds(OdpsRelBuilder builder, RelNode rel) {
    return builder.getRel2Frame().get(rel).stream().map(p -> p.left).collect(Collectors.toList());
  }
}
