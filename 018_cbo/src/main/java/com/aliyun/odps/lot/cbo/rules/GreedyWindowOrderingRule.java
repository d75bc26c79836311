/*
 * Rewrites a logical Window into a chain of physical windows. Its groups are batched so that each
 * physical window needs one distribution and collation, and consecutive windows reuse the traits
 * below them where they can. apply seeds the current traits from a singleton input, from traits
 * pulled up from the input, or from the group with the fewest partition keys. It then keeps taking
 * the remaining group nearest to those traits, using distance, which is built on
 * minimalRequirement. A group at distance zero joins the pending batch, and any other distance
 * flushes the batch through createWindow. A final Project restores the original output order when
 * batching changed it.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRexWinAggCall;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RequiredTraitFilter;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

/**
 * 贪心地排列Window的各个Group，使相邻的Group尽量共用分布与排序，减少重分区。
 */
public class GreedyWindowOrderingRule extends OdpsRelOptRule {

  public final static RelOptRule INSTANCE = new GreedyWindowOrderingRule();

  /**
   * Orders groups by ascending partition key count, and among equal counts puts the group with
   * more collation fields first. For {a} ordered by x, {a} with no order and {a, b}, that is the
   * order listed. After sorting, index 0 has the fewest keys and the last element has the most.
   */
  private static Comparator<Pair<Integer, Window.Group>>
      LEAST_REQUIREMENT_GROUP_COMPARATOR = (o1, o2) -> {
    int d = o1.getValue().keys.cardinality() - o2.getValue().keys.cardinality();
    if (d == 0) {
      d = o2.getValue().collation().getFieldCollations().size()
          - o1.getValue().collation().getFieldCollations().size();
    }
    return d;
  };

  private GreedyWindowOrderingRule() {
    super(operand(Window.class, Convention.NONE, any()));
  }

  private void apply(Window window, RelOptRuleCall call) {
    OdpsRelMetadataQuery omq = OdpsRelMetadataQuery.instance();

    RelNode input = window.getInput();
    RelOptCluster cluster = input.getCluster();
    // Each group is paired with its position in window.groups, so the original output order can be
    // rebuilt at the end.
    List<Pair<Integer, Window.Group>> groups = getOrderList(window.groups);

    // newGroupOrders records original group indexes in the order the windows are emitted; chosen
    // is the pending batch that will share one set of traits.
    List<Integer> newGroupOrders = Lists.newArrayList();
    RelTraitSet traits = null;
    List<Pair<Integer, Window.Group>> chosen = Lists.newArrayList();

    OptimizerConfig config = OdpsRelContext.getInstance(window.getCluster()).getConfig();
    // A singleton distribution has no keys, so every group is at distance 0 or 1 from it, and
    // these traits are never replaced in the loop below.
    if (OdpsRelOptUtils.singletonApplicable(input)) {
      traits = cluster.traitSet().replace(OdpsRelDistributions.SINGLETON);
    } else {
      // With shuffle removal enabled, traits the input already has are tried first, filtered
      // against the keys of the group with the most keys (the last after sorting). The first
      // surviving set becomes the start traits, and no window is emitted for it until a group is
      // picked.
      if (config.isShuffleRemoveEnabled()) {
        List<RelTraitSet> traitSets = omq.pulledUpTraits(input);
        if (!traitSets.isEmpty()) {
          RequiredTraitFilter
              filter =
              TraitAlignmentUtil
                  .defaultTop1TraitFilter(config.getCorrelatedShuffleType());
          groups.sort(LEAST_REQUIREMENT_GROUP_COMPARATOR);
          Pair<Integer, Window.Group> g = groups.get(groups.size() - 1);
          traitSets = filter.filter(window, traitSets, g.getValue().keys.asList());
          if (traitSets != null && !traitSets.isEmpty()) {
            traits = traitSets.get(0);
          }
        }
      }
    }
    // True until the first window is emitted; that window sits directly on the original input.
    boolean isBottom = true;
    // With no inherited traits, the group with the fewest keys starts the first batch, and its
    // minimal requirement becomes the current traits.
    if (traits == null) {
      groups.sort(LEAST_REQUIREMENT_GROUP_COMPARATOR);
      Pair<Integer, Window.Group> g = groups.remove(0);
      chosen.add(g);
      traits = minimalRequirement(g.getValue(), cluster);
    }

    while (!groups.isEmpty()) {
      int nearestIndex = 0;
      int nearestDistance = Integer.MAX_VALUE;
      // Finds the remaining group nearest to the current traits; the strict comparison keeps the
      // earliest one on ties, so list order decides between equals.
      for (Ord<Pair<Integer, Window.Group>> ord : Ord.zip(groups)) {
        final int d = distance(ord.e.getValue(), traits, cluster);
        if (d < nearestDistance) {
          nearestDistance = d;
          nearestIndex = ord.i;
        }
      }
      Pair<Integer, Window.Group> g = groups.remove(nearestIndex);

      // Distance 0 means the current traits already satisfy this group, so it joins the batch with
      // no new window.
      if (nearestDistance == 0) {
        chosen.add(g);
        continue;
      }
      // A larger distance closes the batch as one physical window and records its original
      // indexes. The batch can be empty here when traits were inherited and the first pick did not
      // fit them.
      if (!chosen.isEmpty()) {
        input = createWindow(input, traits, ValueList.of(chosen), isBottom);
        isBottom = false;

        for (Pair<Integer, Window.Group> gx : chosen) {
          final int i = gx.getKey();
          assert i >= 0;
          newGroupOrders.add(i);
        }
        chosen.clear();
      }

      // At distance 1 the group's keys contain the current distribution keys, so the distribution
      // is kept and createWindow changes only the collation; distance 2 switches to the group's
      // own requirement.
      if (nearestDistance >= 2) {
        traits = minimalRequirement(g.getValue(), cluster);
      }
      chosen.add(g);
    }
    // The loop never emits the batch it ends with, so it is flushed here.
    if (!chosen.isEmpty()) {
      input = createWindow(input, traits, ValueList.of(chosen), isBottom);
      for (Pair<Integer, Window.Group> gx : chosen) {
        final int i = gx.getKey();
        assert i >= 0;
        newGroupOrders.add(i);
      }
    }

    // 通过一个Project重新调整输出列的顺序。与原始的Window的输出一致。
    if (!Ordering.natural().isOrdered(newGroupOrders)) {
      RelDataType dataType = input.getRowType();
      RelDataType windowType = window.getRowType();
      assert dataType.getFieldCount() == windowType.getFieldCount();
      // Each physical window appends its outputs after the input fields, and the trailing fields
      // are treated here as one per group, in emission order.
      int nInputRefs = dataType.getFieldCount() - window.groups.size();

      RelDataTypeField[] newField = new RelDataTypeField[dataType.getFieldCount()];
      // Output position nInputRefs + k must hold original group k, which is at nInputRefs plus k's
      // position in newGroupOrders; with 3 input fields and orders [2, 0, 1], positions 3, 4 and 5
      // read fields 4, 5 and 3.
      for (int i = 0; i < dataType.getFieldCount(); i++) {
        int groupCount = i - nInputRefs;
        if (groupCount < 0) {
          newField[i] = dataType.getFieldList().get(i);
        } else {
          int ref = newGroupOrders.indexOf(groupCount);
          newField[i] = dataType.getFieldList().get(nInputRefs + ref);
        }
      }

      List<RexNode> exprList = new ArrayList<>();
      RexBuilder rexBuilder = window.getCluster().getRexBuilder();
      List<String> names = new ArrayList<>();

      // Names come from the original window's row type, so the project's output matches the window
      // it replaces.
      for (int i = 0; i < dataType.getFieldCount(); i++) {
        exprList.add(rexBuilder.makeInputRef(newField[i].getType(), newField[i].getIndex()));
        names.add(windowType.getFieldList().get(i).getName());
      }

      // The input is converted to the physical convention before the physical project is built on
      // it.
      input = OdpsPhysicalProject.create(
          OdpsRelOptRule.convertRequired(
              input,
              OdpsRel.CONVENTION),
          exprList,
          names);
    }

    call.transformTo(input);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Window window = call.rel(0);
    apply(window, call);
  }

  /**
   * 最小需求。最小程度的满足当前{@link org.apache.calcite.rel.core.Window.Group}
   */
  private static RelTraitSet minimalRequirement(Window.Group group, RelOptCluster cluster) {
    // An empty key set maps to singleton distribution; otherwise the distribution is a hash on the
    // group's keys.
    RelDistribution
        d =
        group.keys.isEmpty() ? OdpsRelDistributions.SINGLETON : OdpsRelDistributions
            .hash(group.keys.asList());

    // The required sort is the distribution keys first, then the group's own order keys not among
    // them, then DISTINCT aggregate operands not already covered. For keys {1}, order by (2 DESC,
    // 1 ASC) and a DISTINCT call on column 3, it is 1 ASC, 2 DESC, 3 with the constructor's
    // default direction. Prefix keys come out in ascending column index order.
    RelCollation c = group.collation();
    ImmutableBitSet orderingKeys = TraitAlignmentUtil.getCollationKeys(c);
    ImmutableMap<Integer, RelFieldCollation> orderingMap = TraitAlignmentUtil.getCollationMap(c);
    ImmutableBitSet prefix = ImmutableBitSet.of(d.getKeys());
    orderingKeys = orderingKeys.except(prefix);
    ImmutableBitSet postfix = ImmutableBitSet.of();
    // 添加所有有Distinct的聚合列的引用。
    for (Window.RexWinAggCall aggCall : group.aggCalls) {
      OdpsRexWinAggCall call = (OdpsRexWinAggCall) aggCall;
      // Both checks must hold; only input references are collected, and literal operands add
      // nothing.
      if (call.hasDistinct() && call.isDistinct()) {
        for (RexNode aggRexNode : aggCall.getOperands()) {
          if (aggRexNode instanceof RexInputRef) {
            postfix = postfix.set(((RexInputRef) aggRexNode).getIndex());
          } else {
            assert aggRexNode instanceof RexLiteral;
          }
        }
      }
    }
    postfix = postfix.except(prefix).except(orderingKeys);

    // With neither distribution keys nor DISTINCT columns, the group's own collation is returned
    // unchanged.
    if (!prefix.isEmpty() || !postfix.isEmpty()) {
      List<OdpsRelFieldCollation> fields = Lists.newArrayList();
      for (Integer i : prefix) {
        if (orderingMap.containsKey(i)) {
          fields.add(new OdpsRelFieldCollation(i, orderingMap.get(i).direction));
        } else {
          fields.add(new OdpsRelFieldCollation(i));
        }
      }
      for (RelFieldCollation f : c.getFieldCollations()) {
        assert f instanceof OdpsRelFieldCollation;
        if (orderingKeys.get(f.getFieldIndex())) {
          fields.add((OdpsRelFieldCollation) f);
        }
      }
      for (Integer i : postfix) {
        fields.add(new OdpsRelFieldCollation(i));
      }
      c = OdpsRelCollations.of(fields);
    }

    return cluster.traitSet()
        .replace(d)
        .replace(c);
  }

  /**
   * Returns 0 when the group needs exactly the current distribution keys and the current collation
   * satisfies its sort, 1 when its keys merely contain the current ones, and 2 otherwise. Only key
   * sets are compared, not distribution types. With hash on {a}, a group on {a, b} is at distance
   * 1 and a group on {b} is at distance 2.
   */
  private static int distance(Window.Group group, RelTraitSet traits, RelOptCluster cluster) {
    RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);

    RelTraitSet t = minimalRequirement(group, cluster);
    RelDistribution gd = t.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation gc = t.getTrait(RelCollationTraitDef.INSTANCE);

    if (gd.getKeys().containsAll(d.getKeys())) {
      if (gd.getKeys().size() == d.getKeys().size()) {
        if (c.satisfies(gc)) {
          return 0;
        }
        return 1;
      }
      return 1;
    }
    return 2;
  }

  private static RelNode createWindow(
      RelNode input,
      RelTraitSet traits,
      List<Window.Group> groups,
      boolean converted) {
    RelDataTypeFactory factory = input.getCluster().getTypeFactory();
    RelDataTypeFactory.Builder builder = factory.builder();

    // The row type is the input fields followed by one field per aggregate call, in group order.
    builder.addAll(input.getRowType().getFieldList());
    for (Window.Group g : groups) {
      for (Window.RexWinAggCall call : g.aggCalls) {
        assert call instanceof OdpsRexWinAggCall;
        builder.add(((OdpsRexWinAggCall) call).name, call.type);
      }
    }

    // The collation comes from the first group of the batch and replaces the one held in traits.
    RelCollation
        collation =
        minimalRequirement(groups.get(0), input.getCluster())
            .getTrait(RelCollationTraitDef.INSTANCE);
    traits = traits.replace(collation).replace(OdpsRel.CONVENTION);
    // The bottom window converts the original input to the traits; a window stacked on an earlier
    // one goes through repartition instead.
    if (converted) {
      input = OdpsRelOptRule.convertRequired(input, traits);
    } else {
      input = repartition(input, traits, true);
    }

    return OdpsPhysicalWindow
        .create(traits, input, builder.build(), groups);
  }

  /**
   * Exposes the values of a list of index and group pairs as a plain list, without copying. It
   * keeps the given list itself, so later changes to that list show through, and as an
   * AbstractList it rejects modification.
   */
  private static class ValueList<E> extends AbstractList<E> {
    private List<Pair<Integer, E>> inner;

    ValueList(List<Pair<Integer, E>> inner) {
      this.inner = inner;
    }

    static <E> ValueList<E> of(List<Pair<Integer, E>> inner) {
      return new ValueList<>(inner);
    }

    @Override
    public E get(int index) {
      return inner.get(index).getValue();
    }

    @Override
    public int size() {
      return inner.size();
    }
  }

  /**
   * Pairs each element with its original index, so later sorting and removal do not lose that
   * position.
   */
  private <E> List<Pair<Integer, E>> getOrderList(List<E> list) {
    List<Pair<Integer, E>> result = Lists.newLinkedList();
    for (int i = 0; i < list.size(); ++i) {
      result.add(Pair.of(i, list.get(i)));
    }
    return result;
  }
}
