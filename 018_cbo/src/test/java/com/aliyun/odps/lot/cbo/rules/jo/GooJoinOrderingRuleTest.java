/*
 * Builds small Calcite plans from value tables whose row counts drive the cost estimates, runs
 * them through a HepPlanner program that first flattens binary joins into a multi join with
 * OdpsJoinToMultiJoinRule and then applies one rule under test, and checks the shape findBestExp
 * returns. planner must be called before the cluster is created, since the cluster is bound to
 * that planner, and nodes are built from the cluster afterwards. eq addresses fields by index in
 * the row that concatenates the join inputs left to right.
 */
package com.aliyun.odps.lot.cbo.rules.jo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.planner.OdpsHepPlanner;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataProviderFactory;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.odps.LogicalUserDefinedMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;
import com.aliyun.odps.lot.cbo.rules.OdpsJoinToMultiJoinRule;
import com.aliyun.odps.lot.cbo.rules.OdpsLoptOptimizeJoinRule;
import com.aliyun.odps.lot.cbo.rules.OdpsMultiJoinSplitRule;
import com.aliyun.odps.lot.cbo.rules.udj.UserDefinedJoinMultiJoinRule;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** Join order of three tables of different size: the cheapest join goes first, small on the right. */
public class GooJoinOrderingRuleTest {

  /**
   * One type factory and rex builder serve every plan of a test, so tables, join conditions and
   * clusters share the same types.
   */
  private final JavaTypeFactoryImpl typeFactory = new JavaTypeFactoryImpl();
  private final RexBuilder rexBuilder = new RexBuilder(typeFactory);

  /**
   * Row i holds the value i in both columns, so the table has exactly rows rows and its fields are
   * named prefix0 and prefix1.
   */
  private RelNode table(RelOptCluster cluster, String prefix, int rows) {
    RelDataType type = typeFactory.builder()
        .add(prefix + "0", SqlTypeName.INTEGER).add(prefix + "1", SqlTypeName.INTEGER).build();
    ImmutableList.Builder<ImmutableList<RexLiteral>> tuples = ImmutableList.builder();
    for (int i = 0; i < rows; i++) {
      RexLiteral v = rexBuilder.makeExactLiteral(BigDecimal.valueOf(i));
      tuples.add(ImmutableList.of(v, v));
    }
    return LogicalValues.create(cluster, type, tuples.build());
  }

  private RexNode eq(int left, int right) {
    RelDataType type = typeFactory.createSqlType(SqlTypeName.INTEGER);
    return rexBuilder.makeCall(SqlStdOperatorTable.EQUALS,
        rexBuilder.makeInputRef(type, left), rexBuilder.makeInputRef(type, right));
  }

  /** A planner that flattens the joins into a multi join and orders it again with the rule. */
  private OdpsHepPlanner planner(RelOptRule rule) {
    // The planner's timeout check asks the meta manager for its latency; offline meta serves it.
    Properties meta = new Properties();
    meta.setProperty("meta.metastore.preload.file", "meta/offline/demo.json");
    meta.setProperty("metaservice.running.cluster", "local");
    MetaManagerWrapper.setMetaManager(meta);
    // Rule instances run in the order added, matched bottom-up, so the joins are flattened before
    // the rule under test sees the multi join.
    OdpsHepPlanner planner = new OdpsHepPlanner(HepProgram.builder()
        .addMatchOrder(HepMatchOrder.BOTTOM_UP)
        .addRuleInstance(OdpsJoinToMultiJoinRule.INSTANCE)
        .addRuleInstance(rule)
        .build(), Contexts.of(new OdpsRelContext()));
    // The convention, collation and distribution trait definitions are registered so nodes created
    // in a cluster of this planner can carry those traits.
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    planner.addRelTraitDef(RelCollationTraitDef.INSTANCE);
    planner.addRelTraitDef(RelDistributionTraitDef.INSTANCE);
    return planner;
  }

  @Test
  public void smallTablesJoinFirstOnTheRight() {
    OdpsHepPlanner planner = planner(GooJoinOrderingRule.UNGROUP);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    RelNode big = table(cluster, "a", 1000);
    RelNode mid = table(cluster, "c", 100);
    RelNode small = table(cluster, "b", 10);
    // (big JOIN mid ON a1 = c0) JOIN small ON a0 = b0: the written order joins the larger pair first.
    RelNode bigMid = OdpsLogicalJoin.create(big, mid, eq(1, 2), JoinRelType.INNER, ImmutableSet.of());
    // Adding small puts b0 at 4, so eq(0, 4) is a0 = b0.
    RelNode all = OdpsLogicalJoin.create(bigMid, small, eq(0, 4), JoinRelType.INNER, ImmutableSet.of());

    planner.setRoot(all);
    RelNode result = planner.findBestExp();

    // The multi join's field order is restored on top of the reordered joins.
    assertTrue(result instanceof Project);
    // The names stay a0, a1, c0, c1, b0, b1 in the written order even though the joins beneath run
    // in another.
    assertEquals(all.getRowType().getFieldNames(), result.getRowType().getFieldNames());
    RelNode top = result.getInput(0);
    assertTrue(top instanceof OdpsLogicalJoin);
    RelNode first = top.getInput(0);
    assertTrue(first instanceof OdpsLogicalJoin);
    // The 10-row table is joined to the 1000-row one first, on the right, and the 100-row table
    // joins last.
    assertEquals(ImmutableList.of("a0", "a1"), first.getInput(0).getRowType().getFieldNames());
    assertEquals(ImmutableList.of("b0", "b1"), first.getInput(1).getRowType().getFieldNames());
    assertEquals(ImmutableList.of("c0", "c1"), top.getInput(1).getRowType().getFieldNames());
    // Inside the first join a0 is $0 and b0 is $2; the top join sees a0, a1, b0, b1 at 0 to 3, so
    // a1 is $1 and c0 is $4.
    assertEquals("=($0, $2)", ((OdpsLogicalJoin) first).getCondition().toString());
    assertEquals("=($1, $4)", ((OdpsLogicalJoin) top).getCondition().toString());
  }

  @Test
  public void loptOrdersAMultiJoinOfInnerJoins() {
    // the optimizer's own metadata, as it installs it for a compile
    RelMetadataQuery.THREAD_PROVIDERS.set(
        JaninoRelMetadataProvider.of(OdpsRelMetadataProviderFactory.simple()));
    OdpsHepPlanner planner = planner(OdpsLoptOptimizeJoinRule.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    // Here eq(0, 2) is a0 = b0 and, one level up, eq(1, 4) is a1 = c0.
    RelNode ab = OdpsLogicalJoin.create(table(cluster, "a", 100), table(cluster, "b", 10),
        eq(0, 2), JoinRelType.INNER, ImmutableSet.of());
    planner.setRoot(OdpsLogicalJoin.create(ab, table(cluster, "c", 10), eq(1, 4),
        JoinRelType.INNER, ImmutableSet.of()));
    RelNode result = planner.findBestExp();
    // Walks down the left input at each level to a leaf and checks that no multi join is left
    // along that chain.
    for (RelNode n = result; !n.getInputs().isEmpty(); n = n.getInput(0)) {
      assertFalse(n instanceof MultiJoin);
    }
  }

  @Test
  public void multiJoinSplitsBeforeTheInputThatOverflowsTheSmallTables() {
    RelMetadataQuery.THREAD_PROVIDERS.set(
        JaninoRelMetadataProvider.of(OdpsRelMetadataProviderFactory.simple()));
    OdpsHepPlanner planner = planner(OdpsMultiJoinSplitRule.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    // 128 bytes a row: the small tables may hold 25 rows together, all inputs but the largest.
    OdpsRelContext.getInstance(cluster).getConfig()
        .set("odps.optimizer.auto.mapjoin.threshold", String.valueOf(25 * 128));
    // Sizes 10, 30, 1, 40: the small tables are 10, then 11, then 41 once 40 takes over from 30.
    List<RelNode> inputs = ImmutableList.of(table(cluster, "a", 10), table(cluster, "b", 30),
        table(cluster, "c", 1), table(cluster, "d", 40));
    RelDataType intType = typeFactory.createSqlType(SqlTypeName.INTEGER);
    // a0 is field 0, the key every join item compares against.
    RexInputRef a0 = rexBuilder.makeInputRef(intType, 0);
    List<OdpsJoinItem> items = new ArrayList<>();
    RelDataTypeFactory.Builder rowType = typeFactory.builder();
    // Each input adds two fields, so input i's first column is at 2 * i: b0 at 2, c0 at 4, d0 at
    // 6; input 0 has no join item as the others join onto it.
    for (int i = 0; i < inputs.size(); i++) {
      rowType.addAll(inputs.get(i).getRowType().getFieldList());
      if (i > 0) {
        // input i joins on a0 = its first column
        RexInputRef key = rexBuilder.makeInputRef(intType, 2 * i);
        items.add(new OdpsJoinItem(i, JoinRelType.INNER, eq(0, 2 * i),
            ImmutableList.of(OdpsJoinItem.EqualExprs.of(a0, key, false)), ImmutableList.of(),
            ImmutableList.of(), ImmutableList.of(), ImmutableList.of(key), null));
      }
    }
    // The root is built as a multi join directly rather than from binary joins.
    planner.setRoot(new OdpsMultiJoin(cluster, cluster.traitSet(), ImmutableList.of(a0), items,
        inputs, rowType.build()));
    // At the last step 41 rows of 128 bytes make 5248 bytes, over the 3200-byte threshold, so the
    // split comes before d.
    RelNode result = planner.findBestExp();

    // a, b and c join first; d joins their result.
    assertTrue(result instanceof OdpsMultiJoin);
    // The outer multi join has two inputs: the three-way join of a, b and c, and d itself.
    assertEquals(2, result.getInputs().size());
    assertTrue(result.getInput(0) instanceof OdpsMultiJoin);
    assertEquals(3, result.getInput(0).getInputs().size());
    assertEquals(ImmutableList.of("d0", "d1"), result.getInput(1).getRowType().getFieldNames());
  }

  @Test
  public void userDefinedMergeJoinKeysEachInputOnItsOwnColumns() {
    OdpsHepPlanner planner = planner(UserDefinedJoinMultiJoinRule.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, rexBuilder);
    List<RelNode> inputs = new ArrayList<>();
    RelDataTypeFactory.Builder rowType = typeFactory.builder();
    for (String prefix : ImmutableList.of("a", "b", "c")) {
      // the rows without their sort orders: the rule asks each input for one collation
      LogicalValues values = (LogicalValues) table(cluster, prefix, 10);
      // The copy reuses the row type and tuples and changes only the trait set.
      inputs.add(new LogicalValues(cluster, cluster.traitSetOf(Convention.NONE),
          values.getRowType(), values.getTuples()));
      // The combined row is a0, a1, b0, b1, c0, c1 at 0 to 5, so eq(0, 2) below is a0 = b0 and
      // eq(3, 4) is b1 = c0.
      rowType.addAll(values.getRowType().getFieldList());
    }
    RelDataType all = rowType.build();
    UserDefineJoinInfo info = UserDefineJoinInfo.create("Udj", ImmutableList.of(),
        ImmutableMap.of(), false, false, false, null, null, null, null, ImmutableList.of(),
        ImmutableList.of(), null, null, ImmutableList.of(), ImmutableList.of());
    List<JoinRelType> inner = ImmutableList.of(JoinRelType.INNER, JoinRelType.INNER,
        JoinRelType.INNER);
    // a0 = b0 AND b1 = c0: b joins its two neighbours on different columns; sort orders are
    // given for a and b only.
    planner.setRoot(new LogicalUserDefinedMultiJoin(cluster, inputs,
        rexBuilder.makeCall(SqlStdOperatorTable.AND, eq(0, 2), eq(3, 4)), all, false,
        ImmutableList.of(), inner, ImmutableList.of(), ImmutableMap.of(), null, info,
        ImmutableList.of(), ImmutableList.of(), ImmutableList.of(),
        ImmutableList.of(OdpsRelCollations.EMPTY, OdpsRelCollations.EMPTY),
        ImmutableList.of(info, info), all));
    RelNode result = planner.findBestExp();

    assertTrue(result instanceof OdpsPhysicalUserDefinedMergeJoin);
    // $0 is a0, a's own column, not the b0 it is compared with.
    assertEquals("[$0]",
        ((OdpsPhysicalUserDefinedMergeJoin) result).getLeftMostParentJoinKeys().toString());
  }
}
