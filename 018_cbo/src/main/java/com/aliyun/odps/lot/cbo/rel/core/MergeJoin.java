/*
 * Defines a multi-way merge join node in the ODPS convention and works out which sort order and
 * distribution its output can inherit from its inputs. getDeliverTraitInput picks the inputs whose
 * traits survive the chain of join items. getTraitSet takes the first of those whose keys are
 * plain column references and moves its traits into the joined row, whose fields are the inputs'
 * fields laid end to end. When equivalent shuffle is enabled, it also attaches sets of join-key
 * columns that buildEquivalentBitSets found equal across inputs. The shift-mapping helpers
 * translate between one input's field positions and the joined row.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class MergeJoin extends OdpsMultiJoin {
  /**
   * Optional per-key ordering flags: null when built through the create overload without orders,
   * otherwise an immutable copy of the given list.
   */
  protected final List<Boolean> orders;

  protected MergeJoin(RelOptCluster cluster, RelTraitSet traitSet, int leftMostParent,
                      List<RexNode> leftMostParentJoinKeys, List<OdpsJoinItem> joinItems,
                      List<RelNode> inputs, RelDataType rowType, List<Boolean> orders) {
    super(cluster, traitSet, leftMostParent, leftMostParentJoinKeys, joinItems, inputs, rowType);
    this.orders = orders == null ? null : ImmutableList.copyOf(orders);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Reuses this node's key lists, join items and orders; only the trait set and inputs change.
    return new MergeJoin(
        getCluster(), traitSet, this.leftMostParent, this.leftMostParentJoinKeys,
        this.joinItems, inputs, this.rowType, this.orders);
  }

  /**
   * Places the node in OdpsRel.CONVENTION on the first input's cluster, so inputs must be
   * non-empty; orders stay null.
   */
  public static MergeJoin create(int leftMostParent, List<RexNode> leftMostParentSortKeys,
                                 List<OdpsJoinItem> joinItems, List<RelNode> inputs, RelDataType rowType) {
    final RelOptCluster cluster = inputs.get(0).getCluster();
    final RelTraitSet traitSet = cluster.traitSetOf(OdpsRel.CONVENTION);

    return new MergeJoin(cluster, traitSet, leftMostParent, leftMostParentSortKeys, joinItems, inputs, rowType, null);
  }

  public static MergeJoin create(int leftMostParent, List<RexNode> leftMostParentSortKeys,
                                 List<OdpsJoinItem> joinItems, List<RelNode> inputs, RelDataType rowType, List<Boolean> orders) {
    final RelOptCluster cluster = inputs.get(0).getCluster();
    final RelTraitSet traitSet = cluster.traitSetOf(OdpsRel.CONVENTION);

    return new MergeJoin(cluster, traitSet, leftMostParent, leftMostParentSortKeys, joinItems, inputs, rowType, orders);
  }

  /**
   * Returns the indexes of inputs whose traits the joined output keeps, scanning join items left
   * to right. Input 0 starts the list. A non-semi INNER item adds its parent, a RIGHT item
   * replaces the list with its parent, a FULL item empties it, and LEFT or semi items add nothing.
   * Example: items INNER, LEFT, INNER with parents 1, 2, 3 give [0, 1, 3]; appending a FULL item
   * gives [].
   */
  protected static List<Integer> getDeliverTraitInput(List<OdpsJoinItem> joinItems) {
    List<Integer> deliverTraitInputs = new ArrayList<>();
    deliverTraitInputs.add(0);
    for (Ord<OdpsJoinItem> ord : Ord.zip(joinItems)) {
      OdpsJoinItem e = ord.e;
      if (e.getJoinType() == JoinRelType.RIGHT) {
        deliverTraitInputs.clear();;
        deliverTraitInputs.add(e.getParent());
        continue;
      } else if (e.getJoinType() == JoinRelType.FULL) {
        deliverTraitInputs.clear();
      } else {
        assert e.getJoinType() == JoinRelType.INNER || e.getJoinType() == JoinRelType.LEFT;
        if (e.getJoinType() == JoinRelType.INNER && null == e.getSemiJoinType()) {
          deliverTraitInputs.add(e.getParent());
          continue;
        }
      }
      // Except for RIGHT and non-semi INNER items, item i is expected to name input i + 1 as its
      // parent.
      assert e.getParent() == ord.i + 1;
    }
    return deliverTraitInputs;
  }

  public static Mappings.TargetMapping getMappingsTopDown(MergeJoin mergeJoin, final int nthInput, final int maxFieldCount) {
    // Inverting the bottom-up mapping sends joined-row positions back to the chosen input's own
    // positions.
    return getMappingBottomUp(mergeJoin, nthInput, maxFieldCount).inverse();
  }

  public static Mappings.TargetMapping getMappingBottomUp(MergeJoin mergeJoin, final int nthInput, final int maxFieldCount) {
    // Projects the input field, nthInput, of mergeJoin into an array with length of maxFieldCount.
    int shiftSize = 0;
    if (nthInput >= mergeJoin.getInputs().size()) {
      throw new IllegalArgumentException("Input is more than the number of all inputs:" + nthInput);
    }
    int tmpNthInput = 0;
    // Sums the field counts of earlier inputs into shiftSize, then maps field i of the chosen
    // input to shiftSize + i. Example: inputs with 3 and 4 fields and nthInput 1 map fields 0..3
    // to 3..6.
    for (RelNode input : mergeJoin.getInputs()) {
      int fieldCnt = input.getRowType().getFieldCount();
      if (tmpNthInput == nthInput) {
        return Mappings.createShiftMapping(maxFieldCount, new int[] {shiftSize, 0, fieldCnt});

      }
      shiftSize += fieldCnt;
      tmpNthInput++;
    }
    // Reached only for a negative nthInput, since the check above rejects values past the end.
    assert false;
    throw new IllegalArgumentException("Input is more than the number of all inputs:" + nthInput);
  }

  /**
   * Computes the traits the joined output can claim, starting from a simplified Convention.NONE
   * trait set, which is returned unchanged when no input delivers traits. Only input 0 is accepted
   * as the left-most parent. Join keys are RexInputRef indexes into the joined row, so each
   * input's offset is subtracted to reach its own fields.
   */
  public static RelTraitSet getTraitSet(int leftMostParent, List<RexNode> leftMostParentSortKeys,
                                        List<OdpsJoinItem> joinItems, List<RelNode> inputs) {
    final RelOptCluster cluster = inputs.get(0).getCluster();

    assert leftMostParent == 0;
    RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE).simplify();

    List<Integer> deliverTraitInputs = getDeliverTraitInput(joinItems);

    if (deliverTraitInputs.isEmpty()) {
      return traitSet;
    }

    RelCollation deliveredCollation = null;
    RelDistribution deliveredDistribution = null;

    // shiftSizes[k] is input k's offset in the joined row, and joinKeys[k] is its key list:
    // leftMostParentSortKeys for input 0, join item k - 1 otherwise. After the loop, shift holds
    // the total field count.
    List<Integer> shiftSizes = new ArrayList<>();
    List<List<RexNode>> joinKeys = new ArrayList<>();
    int shift = 0;
    for(Ord<RelNode> ord : Ord.zip(inputs)) {
      RelNode input = ord.getValue();
      shiftSizes.add(shift);
      if (ord.getKey() == 0) {
        joinKeys.add(leftMostParentSortKeys);
      } else {
        joinKeys.add(joinItems.get(ord.getKey() - 1).getJoinKeys());
      }
      shift += input.getRowType().getFieldCount();
    }

    List<List<Integer>> allInputKeys = new ArrayList<>();
    for (int nthInput : deliverTraitInputs) {
      List<RexNode> joinKey = joinKeys.get(nthInput);
      List<Integer> keys = new ArrayList<>();
      // A key list containing any non-column expression is dropped whole, so that input neither
      // delivers traits nor joins the equivalence sets.
      for (RexNode rexNode : joinKey) {
        if (!(rexNode instanceof RexInputRef)) {
          keys.clear();
          break;
        }
        keys.add(((RexInputRef)rexNode).getIndex());
      }

      if (!keys.isEmpty()) {
        // for equivalent shuffle.
        allInputKeys.add(keys);
        // Only the first qualifying input supplies the collation and distribution; later ones
        // contribute key lists only.
        if (null == deliveredCollation) {
          // Maps each key column from its input-local position to its joined-row position. For
          // example, key $5 of an input at offset 3 gives 2 -> 5, so the input's distribution keys
          // are re-expressed on the joined row.
          final Map<Integer, Integer> map = new HashMap<>();
          joinKey.stream()
              .filter(rex -> rex instanceof RexInputRef)
              .forEach(rex -> {
                int idx = ((RexInputRef) rex).getIndex();
                assert idx >= shiftSizes.get(nthInput);
                map.put(idx - shiftSizes.get(nthInput), idx);
              });

          final Mappings.TargetMapping mapping = Mappings.target(map::get, shift, shift);
          RelTraitSet inputTrait = inputs.get(nthInput).getTraitSet();
          RelDistribution inputDistribution = inputTrait.getTrait(RelDistributionTraitDef.INSTANCE);
          RelCollation inputCollation = inputTrait.getTrait(RelCollationTraitDef.INSTANCE);
          // The collation is moved by the input's offset, while the distribution goes through the
          // key-only mapping.
          deliveredCollation =
              OdpsRelCollations.shift(inputCollation, shiftSizes.get(nthInput));
          deliveredDistribution = inputDistribution.apply(mapping);
          assert deliveredDistribution.getType() == inputDistribution.getType();
        }
      }
    }

    // 分布信息不对，返回any
    if (null != deliveredDistribution) {
      // for equivalent shuffle.
      OptimizerConfig config = OdpsRelContext.getInstance(inputs.get(0).getCluster()).getConfig();
      // deliveredCollation is non-null here because it is assigned together with
      // deliveredDistribution. Both lists stay empty unless equivalent shuffle is enabled and at
      // least two inputs supplied column keys.
      List<ImmutableBitSet> bitSetList = Lists.newArrayList();
      List<ImmutableBitSet> collationEquivalentBitSets = Lists.newArrayList();
      if (config.enableEquivalentShuffle()) {
        bitSetList = buildEquivalentBitSets(allInputKeys);
        collationEquivalentBitSets = Lists.newArrayList();
        if (!bitSetList.isEmpty()) {
          // For each sort field, records the equivalence set containing its column, or an empty
          // set if there is none, so the list lines up position by position with the field
          // collations.
          for (RelFieldCollation f : deliveredCollation.getFieldCollations()) {
            ImmutableBitSet bitSets = ImmutableBitSet.of();
            for (ImmutableBitSet b : bitSetList) {
              if (b.indexOf(f.getFieldIndex()) != -1) {
                bitSets = b;
                break;
              }
            }
            collationEquivalentBitSets.add(bitSets);
          }
          assert collationEquivalentBitSets.size() == deliveredCollation.getFieldCollations().size();
        }
      }

      // Hash and range outputs are rebuilt with their own parameters plus the equivalence sets.
      // Any other distribution type leaves the trait set unchanged.
      switch (deliveredDistribution.getType()) {
        case HASH_DISTRIBUTED:
          OdpsRelDistributions.RelHashDistribution hashDistribution =
              (OdpsRelDistributions.RelHashDistribution)deliveredDistribution;
          traitSet = traitSet.replace(OdpsRelDistributions.hash(
              hashDistribution.getKeys(), hashDistribution.getBucketNum(), hashDistribution.isJoinHasher(), bitSetList, hashDistribution.getHasher()))
              .replace(OdpsRelCollations.of(deliveredCollation.getFieldCollations(), collationEquivalentBitSets));
          break;
        case RANGE_DISTRIBUTED:
          OdpsRelDistributions.RelRangeDistribution rangeDistribution =
              (OdpsRelDistributions.RelRangeDistribution)deliveredDistribution;
          traitSet = traitSet.replace(OdpsRelDistributions.range(
              rangeDistribution.getCollation(), rangeDistribution.getBoundaryList(), bitSetList))
              .replace(OdpsRelCollations.of(deliveredCollation.getFieldCollations(), collationEquivalentBitSets));
          break;
        default:
          assert deliveredDistribution.getKeys().isEmpty() && deliveredCollation.getFieldCollations().isEmpty();
          break;
      }
    }

    return traitSet;
  }

  /**
   * Groups columns that the join keys force to be equal across inputs. Key position i of every
   * list forms one set, which is merged into the first existing set it overlaps. The method needs
   * at least two lists, each at least as long as the first. Example: [[0, 1], [5, 6]] gives {0,
   * 5}, {1, 6}, and [[0, 0], [3, 4]] gives {0, 3, 4}.
   */
  protected static List<ImmutableBitSet> buildEquivalentBitSets(List<List<Integer>> allInputKeys) {
    List<ImmutableBitSet> bitSetList = new ArrayList<>();
    if (allInputKeys.size() > 1) {
      int keyNum = allInputKeys.get(0).size();

      // build bitSetList
      for (int i = 0; i < keyNum; ++i) {
        ImmutableBitSet tmp = ImmutableBitSet.of();
        int nInput = allInputKeys.size();
        for (int j = 0; j < nInput; ++j) {
          tmp = tmp.set(allInputKeys.get(j).get(i));
        }
        int nth = 0;
        for (ImmutableBitSet b : bitSetList) {
          if (!b.intersect(tmp).isEmpty()) {
            break;
          }
          nth++;
        }
        if (nth < bitSetList.size()) {
          bitSetList.set(nth, bitSetList.get(nth).union(tmp));
        } else {
          bitSetList.add(tmp);
        }
      }
    }
    return bitSetList;
  }

  /**
   * Null when the node was created without orders, so callers must handle that case.
   */
  public List<Boolean> getOrders() {
    return orders;
  }
}
